package com.garranex.manis.mobile.payment.v1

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

@RunWith(RobolectricTestRunner::class)
class ActivitiesDepositTest {
    @Test fun aMethodAndNominalAskForTheTransfer() {
        val backend = PayFixture.signIn()
        val request = JSONObject("""{"service":"deposit","type":"method","action":"ActivitiesDeposit","user":{"user_username":"budi"}}""")
        val deposit = PayFixture.open(ActivitiesDeposit::class.java, PayFixture.menu("pay_deposit"), request, JSONObject(Backend.answer(request.toString())))
        tapRow(deposit.findViewById(R.id.listItem), 0, R.id.frameRow)
        tapRow(dialog().findViewById<ListView>(R.id.listItem), 1, R.id.frameItem)
        assertEquals("100000", dialog().findViewById<EditText>(R.id.etNominal).text.toString())
        dialog().findViewById<ImageView>(R.id.ivCheck).performClick()

        val information = PayFixture.next(deposit, ActivitiesInformation::class.java)
        val pending = backend.transactions.single()
        assertEquals("W", pending.getString("status"))
        assertEquals(pending.getLong("amount").toString(), information.jsonMenuResponse.getJSONArray("data").getJSONObject(4).getString("content"))
    }
}
