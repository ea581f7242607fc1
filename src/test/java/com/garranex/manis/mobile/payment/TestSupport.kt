/*
 * Holds the waiting and bookkeeping helpers the other test supports use: a fresh backend per test,
 * a poll that runs the main looper until a condition holds, the intent of a screen started for a
 * result, and a contacts provider that answers with one number.
 */
package com.garranex.manis.mobile.payment

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import backend.Backend
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in (fresh state) and waits for the app's background work. */
object TestSupport {
    fun backend(): Backend = Backend.start()

    /** Runs the main looper until [done] holds; the app's requests answer on background threads. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling runs the callbacks that background answers have posted to the main thread,
            // and the condition is checked only after that.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Once timeoutMs has passed, this fails with the name of what was awaited, for example
            // "timed out waiting for 3 flights".
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // The short sleep gives background threads time to post their answers.
            Thread.sleep(20)
        }
    }

    /**
     * The screen [activity] started for a result. Robolectric keeps it in its list of started screens
     * too, where a later wait for the next screen would find it: it is taken off there as well.
     */
    fun startedForResult(activity: Activity) = shadowOf(activity).nextStartedActivityForResult.also { shadowOf(activity).nextStartedActivity }

    /** The phone's contacts for the forms' contact pickers: one number. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the uri, columns and filters: every query gets the same single row with a NUMBER
         * column.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply { addRow(arrayOf("+62 813-2222-3333")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
