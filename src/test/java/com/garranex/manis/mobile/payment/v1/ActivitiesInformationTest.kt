/*
 * Covers the confirmation screen that follows a product choice. With a resale price set, the
 * action goes through a price dialog and then the pin screen, whose result sends the payment and
 * opens the receipt. With a wrong pin, nothing is paid. The confirmation helper builds the screen
 * from a request plus the backend's own answer to it.
 */
package com.garranex.manis.mobile.payment.v1

import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.TextView
import backend.Backend
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.v1.PayFixture.dialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivitiesInformationTest {
    /** ActivitiesInformation as ActivitiesDynamicList opens it for a tapped product. */
    private fun confirmation(page: String, request: JSONObject): ActivitiesInformation {
        // Backend.answer runs the request as the app would send it, so the screen gets a real
        // inquiry answer.
        val response = JSONObject(Backend.answer(request.toString()))
        return PayFixture.open(ActivitiesInformation::class.java, PayFixture.menu(page), request, response)
    }

    /**
     * The pulsa inquiry for product TSEL10, as the list screen would send it.
     */
    private val pulsa = JSONObject("""{"msisdn":"081234567890","operator":"-","action":"ActivitiesInformation","service":"ppob_pulsa","type":"inquiry",
        "user":{"user_username":"budi"},"product":{"code":"TSEL10","title":"Telkomsel 10,000"}}""")

    @Test fun aSetPriceAndThePinPayAndOpenTheReceipt() {
        val backend = PayFixture.signIn()
        val information = confirmation("pay_pulsa", pulsa)
        information.findViewById<Button>(R.id.btnAction).performClick()
        // The price is typed with a dot for grouping.
        dialog().findViewById<EditText>(R.id.etPrice).setText("12.000")
        dialog().findViewById<Button>(R.id.btnSimpan).performClick()

        val asked = TestSupport.startedForResult(information)
        // The pin screen is asked for with request code 33.
        assertEquals(33, asked.requestCode)
        // Drains the queued start, so the next started activity read by the test is the receipt.
        shadowOf(information).nextStartedActivity
        val pin = Robolectric.buildActivity(ActivitiesPin::class.java, asked.intent).setup().get()
        val keys = pin.findViewById<GridView>(R.id.gridViewPin)
        // Taps keypad grid positions 0 to 5 and then 11. The pin screen finishes with result code
        // 33 and a result intent, and the test hands both back to the confirmation by hand.
        for (key in listOf(0, 1, 2, 3, 4, 5, 11)) keys.adapter.getView(key, null, keys).findViewById<FrameLayout>(R.id.frameNumber).performClick()
        assertEquals(33, shadowOf(pin).resultCode)
        shadowOf(information).receiveResult(asked.intent, 33, shadowOf(pin).resultIntent)

        val finish = PayFixture.next(information, ActivitiesFinish::class.java)
        // The account is debited 10900, not the 12,000 typed in. That price appears only in the
        // receipt's printed body.
        assertEquals(500000L - 10900, backend.users["budi"]!!.getLong("balance"))
        val paid = backend.transactions.single()
        // The receipt's response carries the id of the single stored transaction.
        assertEquals(paid.getString("trx_id"), finish.jsonMenuResponse.getString("trx_id"))
        assertTrue(paid.getJSONObject("print").getJSONArray("body").toString().contains("Rp. 12,000"))
    }

    @Test fun aWrongPinPaysNothing() {
        // The sign-in is given a different pin, and the action ends in a popup titled Wrong PIN.
        val backend = PayFixture.signIn(pin = "111111")
        val request = JSONObject("""{"area":"PDAM-BDG","area_":"PDAM Kota Bandung","idpel":"0099812","action":"ActivitiesInformation",
            "service":"ppob_pdam","type":"inquiry","user":{"user_username":"budi"}}""")
        val information = confirmation("pay_pdam", request)
        information.findViewById<Button>(R.id.btnAction).performClick()
        // The popup appears only after the backend replies, so it is awaited.
        TestSupport.waitFor("popup") { PayFixture.dialogShown() }
        assertEquals("Wrong PIN", dialog().findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals(500000L, backend.users["budi"]!!.getLong("balance"))
        assertTrue(backend.transactions.isEmpty())
        // Balance, transactions and started screens all stay unchanged.
        assertEquals(null, shadowOf(information).nextStartedActivity)
    }
}
