package com.garranex.manis.mobile.payment

import android.app.Activity
import android.os.Looper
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
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * The screen [activity] started for a result. Robolectric keeps it in its list of started screens
     * too, where a later wait for the next screen would find it: it is taken off there as well.
     */
    fun startedForResult(activity: Activity) = shadowOf(activity).nextStartedActivityForResult.also { shadowOf(activity).nextStartedActivity }
}
