/*
 * Follows Home's customer-service entry into the live chat. It checks that a sent message lands in
 * three places: the local chat table, the list adapter and the cleared input. The chat activity is
 * built by hand from the intent Home started, because Robolectric does not launch started
 * activities itself.
 */
package com.garranex.manis.mobile.payment.v1

import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.v1.database.DatabaseHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ActivitiesChatTest {

    @Test fun customerServiceSheetOpensTheLiveChatWhichKeepsWhatIsSent() {
        HomeSupport.signIn()
        val home = HomeSupport.home()
        HomeSupport.menu(home, R.id.menuCS)

        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("Hubungi Kami", sheet.findViewById<TextView>(R.id.tvTitle).text.toString())
        val list = sheet.findViewById<ListView>(R.id.listItem)
        // The sheet lists two ways to make contact. Row 0 is the one whose intent opens the chat
        // screen.
        assertEquals(2, list.adapter.count)
        list.adapter.getView(0, null, list).findViewById<android.view.View>(R.id.frameItem).performClick()

        val chat = Robolectric.buildActivity(ActivitiesChat::class.java, HomeSupport.nextStarted(home)).setup().get()
        chat.findViewById<EditText>(R.id.etMessage).setText("My token did not arrive")
        chat.findViewById<android.view.View>(R.id.ivSend).performClick()
        TestSupport.waitFor { true }

        // The row is read straight from DatabaseHandler's readable database, so this check does
        // not depend on what the list shows. Type "me" is the value stored with the text the user
        // sent.
        val rows = DatabaseHandler(chat).readableDatabase.rawQuery("SELECT type, message FROM chat", null)
        rows.moveToFirst()
        assertEquals("me" to "My token did not arrive", rows.getString(0) to rows.getString(1))
        val rv = chat.findViewById<RecyclerView>(R.id.rvListItem)
        assertEquals(1, rv.adapter!!.itemCount)
        // An empty input after sending shows that the field is cleared once the message is stored.
        assertEquals("", chat.findViewById<EditText>(R.id.etMessage).text.toString())
    }
}
