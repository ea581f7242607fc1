/*
 * Covers the receipt screen. It is opened with a water-bill payment request and the backend's real
 * answer, then checked for its header, rows and footer. The test shares the receipt as a PNG
 * through a content URI, sees printing refused without a printer, and sees the receipt redrawn
 * from a push message for the same transaction. A second test opens the screen with a menu item
 * that has no screen of its own.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import backend.Backend
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v1.firebase.MessageService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ActivitiesFinishTest {
    /**
     * Reads each child's tvTitle. A child without one yields the text "null", because toString on
     * a null gives that, so the list keeps one entry per child.
     */
    private fun texts(layout: LinearLayout) = (0 until layout.childCount).map { layout.getChildAt(it).findViewById<TextView>(R.id.tvTitle)?.text.toString() }

    @Test fun theReceiptIsShownSharedAndUpdatedByANotification() {
        PayFixture.signIn()
        val request = JSONObject("""{"area":"PDAM-BDG","area_":"PDAM Kota Bandung","idpel":"0099812","service":"ppob_pdam","type":"payment",
            "user":{"user_username":"budi"},"payment":{"pin":"123456"}}""")
        val response = JSONObject(Backend.answer(request.toString()))
        val finish = PayFixture.open(ActivitiesFinish::class.java, PayFixture.menu("pay_pdam"), request, response)
        assertEquals("PDAM water bill", texts(finish.findViewById(R.id.linearHeader))[1])
        val content = finish.findViewById<LinearLayout>(R.id.linearContent)
        // The payment answer fills twelve content rows before any notification arrives.
        assertEquals(12, content.childCount)
        assertEquals(listOf("Terima kasih"), texts(finish.findViewById(R.id.linearFooter)))

        finish.findViewById<Button>(R.id.btnShare).performClick()
        // The share renders the image and starts the chooser through main-looper work, and idling
        // lets both finish.
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(finish).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream URI uses the app's own authority string, and the image written to the cache
        // must not be empty.
        assertEquals(finish.getString(R.string.app_authorities), stream.authority)
        assertTrue(File(finish.cacheDir, "images/image.png").length() > 0)
        // bluetoothSerial is shared static state. Clearing it leaves no printer connection, so
        // print can only report that none is connected.
        ActivitiesPrinter.bluetoothSerial = null
        finish.findViewById<Button>(R.id.btnPrint).performClick()
        assertEquals("Belum terhubung ke printer", ShadowToast.getTextOfLatestToast())

        // The push message of the transaction's new status reaches the open receipt.
        Robolectric.setupService(MessageService::class.java).onMessageReceived(RemoteMessage(mapOf("type" to "message", "group_name" to "Transaksi",
            "group_type" to "info", "message_title" to "Status", "message_body" to "Refund", "message_image" to "", "message_link" to "",
            "trx_id" to response.getString("trx_id"), "print_order" to "[\\\"Trx ID\\\",\\\"Total\\\",\\\"Status\\\",\\\"Referensi\\\"]",
            "status" to "Refund", "referensi" to "RF-01")))
        // Idling delivers the message that the service passed to the main thread. The receipt then
        // keeps only the four rows named in print_order, so the row at index 2 shows the new
        // status.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, content.childCount)
        assertEquals(": Refund", content.getChildAt(2).findViewById<TextView>(R.id.tvValue).text.toString())
    }

    @Test fun aMenuWithoutItsScreenShowsComingSoon() {
        PayFixture.signIn()
        // A menu item whose system menu has no screen. mParameter holds an empty JSON object as
        // text.
        val item = JSONObject().put("mImage", "").put("mTitle", "Games").put("mSystemMenu", "games").put("mParameter", "{}")
        val finish = PayFixture.open(ActivitiesFinish::class.java, item)
        assertEquals(listOf("Coming soon"), texts(finish.findViewById(R.id.linearHeader)))
        assertEquals("CLOSE", finish.findViewById<Button>(R.id.btnAction).text.toString())
    }
}
