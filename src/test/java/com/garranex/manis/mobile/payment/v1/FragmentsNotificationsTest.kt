/*
 * Tests the notifications tab on Home. Messages are written straight into the groups and messages
 * tables: two for user 1, who is signed in, and one for user 2. The test checks that only the
 * signed-in user's messages are listed, newest first. It then covers search with a "title:"
 * filter, marking a message read by tapping it, the unread count in the tab title, copying,
 * deleting with a long press and read-all. A message pushed through MessageService must reload the
 * list and the count. Deleting all must keep the other user's message.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.v1.database.DatabaseHandler
import com.garranex.manis.mobile.payment.v1.firebase.MessageService
import com.garranex.manis.mobile.payment.v1.fragments.FragmentsNotifications
import com.google.firebase.messaging.RemoteMessage
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FragmentsNotificationsTest {

    /**
     * Lazy, so the database opens on first use after the application exists.
     */
    private val db by lazy { DatabaseHandler(HomeSupport.app).writableDatabase }

    /** Stores a message the way the push service does. */
    private fun message(user: Int, group: String, title: String, text: String, time: Long) {
        // With CONFLICT_IGNORE a conflicting group insert is skipped instead of failing, and the
        // group id is then looked up by name either way.
        db.insertWithOnConflict("groups", null, ContentValues().apply {
            // The group named promo gets type "promotion" and every other group gets "message";
            // the description is the name in upper case.
            put("type", if (group == "promo") "promotion" else "message"); put("name", group); put("description", group.uppercase())
        }, android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE)
        // use closes the cursor, and the id comes from the first row matching the name.
        val groupId = db.rawQuery("SELECT group_id FROM groups WHERE name=?", arrayOf(group)).use { it.moveToFirst(); it.getInt(0) }
        db.insert("messages", null, ContentValues().apply {
            put("user_id", user); put("group_id", groupId); put("image", ""); put("title", title); put("message", text)
            // read is stored as the string "0" and time in epoch milliseconds.
            put("link", ""); put("read", "0"); put("time", time)
        })
    }

    /**
     * Returns null when no message has that title, which is how the test shows a deletion.
     */
    private fun read(title: String) = db.rawQuery("SELECT read FROM messages WHERE title=?", arrayOf(title)).use { if (it.moveToFirst()) it.getString(0) else null }

    private fun row(rv: RecyclerView, i: Int): View {
        // The list is measured and laid out at a fixed 480x2000 so its children are bound;
        // getChildAt then indexes the visible rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 2000)
        return rv.getChildAt(i)
    }

    @Test fun listsTheUsersMessagesSearchesMarksReadCopiesDeletesAndShowsAPushedOne() {
        HomeSupport.signIn()
        message(1, "billing", "Bill paid", "Your PLN bill is paid", 1715000000000)
        message(1, "promo", "Cashback 10%", "This week only", 1715100000000)
        // This message belongs to user 2, who is not signed in, and must never be listed.
        message(2, "billing", "Not yours", "Another user's message", 1715200000000)
        val home = HomeSupport.home()
        val tabs = home.findViewById<TabLayout>(R.id.tabLayout)
        // Tab index 2 is the notifications tab.
        tabs.getTabAt(2)!!.select()
        // An always-true condition only lets queued work run before the list is read.
        TestSupport.waitFor { true }
        // The tab's custom title holds the unread count.
        val badge = { tabs.getTabAt(2)!!.customView!!.findViewById<TextView>(R.id.tvTitle).text.toString() }

        // the tab's own views: the transaction tab holds views of the same ids
        val page = home.supportFragmentManager.fragments.first { it is FragmentsNotifications }.requireView()
        val rv = page.findViewById<RecyclerView>(R.id.rvListItem)
        // Only user 1's two messages are listed.
        assertEquals(2, rv.adapter!!.itemCount)

        HomeSupport.menu(home, R.id.menuSearch)
        assertEquals(View.VISIBLE, page.findViewById<FrameLayout>(R.id.frameSearch).visibility)
        // The "title:" filter matches titles only, and only the row titled "Bill paid" matches.
        page.findViewById<EditText>(R.id.etSearch).setText("title:bill")
        TestSupport.waitFor("the search") { rv.adapter!!.itemCount == 1 }
        page.findViewById<View>(R.id.ivClose).performClick()
        // Closing the search restores the full list.
        TestSupport.waitFor("all again") { rv.adapter!!.itemCount == 2 }

        // newest first: the promotion, then the message
        row(rv, 1).findViewById<TextView>(R.id.tvMsgInformation).performClick()
        // Tapping the older message, in row 1, marks it read with the flag "1".
        assertEquals("1", read("Bill paid"))
        // One message, the cashback one, is still unread.
        assertEquals("Notifications (1)", badge())
        row(rv, 1).findViewById<View>(R.id.ivMsgCopy).performClick()
        val clipboard = HomeSupport.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Your PLN bill is paid", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // A long press on the close icon deletes the message from the database.
        row(rv, 1).findViewById<View>(R.id.ivMsgClose).performLongClick()
        assertEquals(null, read("Bill paid"))

        HomeSupport.menu(home, R.id.menuReadAllMessage)
        assertEquals("1", read("Cashback 10%"))
        // With nothing unread the title shows no count.
        assertEquals("Notifications", badge())

        // a push for the signed-in user is stored and the open tab and its unread count follow it
        Robolectric.setupService(MessageService::class.java).onMessageReceived(RemoteMessage(mapOf("type" to "message",
            "group_name" to "billing", "group_type" to "message", "group_description" to "BILLING", "message_title" to "Top-up done",
            "message_body" to "Your balance is topped up", "message_image" to "", "message_link" to "")))
        // The list holds two again: the cashback message and the pushed one.
        TestSupport.waitFor("the reload") { rv.adapter!!.itemCount == 2 }
        // The pushed message is the newest, so it is row 0.
        assertEquals("Top-up done", row(rv, 0).findViewById<TextView>(R.id.tvMsgTitle).text.toString())
        // The new push arrives unread, which brings the count back to one.
        assertEquals("Notifications (1)", badge())

        // deleting all clears the signed-in user's messages and keeps another user's
        HomeSupport.menu(home, R.id.menuDeleteMessage)
        TestSupport.waitFor("the delete prompt") { page.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        page.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // Confirming through the snackbar empties the signed-in user's list.
        TestSupport.waitFor("the empty list") { rv.adapter!!.itemCount == 0 }
        // A non-null read flag shows the other user's message row is still stored.
        assertEquals("1", read("Not yours"))
    }
}
