/*
 * Walks the deposit flow from Home. A method row opens a nominal dialog, the check icon refuses an
 * empty amount with a toast, and a preset nominal fills the field before the flow moves on to the
 * information screen. The backend fixture then holds exactly one waiting transaction, and its
 * amount is the one the information screen shows.
 */
package com.garranex.manis.mobile.payment.v1

import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import backend.Backend
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v1.PayFixture.dialog
import com.garranex.manis.mobile.payment.v1.PayFixture.tapRow
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivitiesDepositTest {
    @Test fun aMethodAndNominalAskForTheTransfer() {
        HomeSupport.signIn()
        val home = HomeSupport.home()
        home.findViewById<Button>(R.id.btnDeposit).performClick()
        val deposit = PayFixture.next(home, ActivitiesDeposit::class.java)
        tapRow(deposit.findViewById(R.id.listItem), 0, R.id.frameRow)
        dialog().findViewById<ImageView>(R.id.ivCheck).performClick()
        assertEquals("Nominal belum diisi", ShadowToast.getTextOfLatestToast())
        // Row 1 of the preset list is the one that puts 100000 into the nominal field.
        tapRow(dialog().findViewById<ListView>(R.id.listItem), 1, R.id.frameItem)
        assertEquals("100000", dialog().findViewById<EditText>(R.id.etNominal).text.toString())
        dialog().findViewById<ImageView>(R.id.ivCheck).performClick()

        val information = PayFixture.next(deposit, ActivitiesInformation::class.java)
        assertEquals("100000", JSONObject(information.intent.getStringExtra("request")!!).getString("nominal"))
        // single() also asserts that exactly one transaction was recorded. W is the status the
        // backend stores for this pending deposit.
        val pending = Backend.transactions.single()
        assertEquals("W", pending.getString("status"))
        // Item 4 of the information data carries the amount. It is compared as text with the
        // stored amount rather than with 100000, so the check follows whatever amount the backend
        // recorded.
        assertEquals(pending.getLong("amount").toString(), information.jsonMenuResponse.getJSONArray("data").getJSONObject(4).getString("content"))
    }
}
