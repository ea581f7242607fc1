/*
 * Enters a meter number on the dynamic form and follows it to the token screen, which shows the
 * customer found for that number and keeps the unsold frame hidden. Confirming without a nominal
 * is refused with a toast and sends nothing. After a nominal is picked from the dialog, the
 * confirm request carries that nominal and the customer's tariff.
 */
package com.garranex.manis.mobile.payment.v1

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v1.PayFixture.dialog
import com.garranex.manis.mobile.payment.v1.PayFixture.tapRow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivitiesPlnTokenTest {
    @Test fun aNominalIsChosenForTheMeterAndConfirmed() {
        val backend = PayFixture.signIn()
        val form = PayFixture.open(ActivitiesDynamicForm::class.java, PayFixture.menu("pay_pln"))
        // The form's first row holds the number input; the expected name and tariff below are what
        // the backend returns for this number.
        form.findViewById<LinearLayout>(R.id.linearContainer).getChildAt(0).findViewById<EditText>(R.id.etInput).setText("14234567890")
        form.findViewById<Button>(R.id.btnSimpan).performClick()
        val token = PayFixture.next(form, ActivitiesPlnToken::class.java)
        assertEquals("Budi Santoso", token.findViewById<TextView>(R.id.tvNameValue).text.toString())
        assertEquals(View.GONE, token.findViewById<FrameLayout>(R.id.frameUnsold).visibility)

        // The request count is taken before the refused click so the test can show that click sent
        // nothing.
        val sent = backend.requests.size
        token.findViewById<Button>(R.id.btnSimpan).performClick()
        // The expected toast text begins with a space, and the match is exact.
        assertEquals(" must be chosen", ShadowToast.getTextOfLatestToast())
        assertEquals(sent, backend.requests.size)

        token.findViewById<FrameLayout>(R.id.frameNominal).performClick()
        // Row index 1 of the nominal dialog's list is tapped on its clickable frame; the later
        // assertion expects that row to be the 50000 nominal.
        tapRow(dialog().findViewById(R.id.listItem), 1, R.id.frameRow)
        token.findViewById<Button>(R.id.btnSimpan).performClick()
        PayFixture.next(token, ActivitiesInformation::class.java)
        // The newest recorded request is the one the token screen sent when it moved on to the
        // information screen.
        val confirm = backend.requests.last()
        assertEquals("confirm", confirm.getString("type"))
        assertEquals("50000", confirm.getJSONObject("token").getString("nominal"))
        assertEquals("R1", confirm.getJSONObject("customer").getString("tarif"))
    }
}
