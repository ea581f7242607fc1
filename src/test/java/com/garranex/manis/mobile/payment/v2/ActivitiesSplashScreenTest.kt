/*
 * Tests the launcher activity. launch builds it from the package's own launcher intent, and next
 * waits for the screen it starts and takes that intent. The tests cover a new user fetching and
 * storing the configuration, and an offline start that waits on the lost-connection screen until a
 * connectivity broadcast. They also cover a failed answer that leaves everything as it was, and a
 * signed-in user going home with no request.
 */
package com.garranex.manis.mobile.payment.v2

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import backend.Backend
import backend.Core
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.v1.ActivitiesHome
import com.garranex.manis.mobile.payment.v1.ActivitiesLostConnection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The start, from the launcher activity as the launcher intent starts it. */
@RunWith(RobolectricTestRunner::class)
class ActivitiesSplashScreenTest {
    private val context = RuntimeEnvironment.getApplication()
    private val pref = context.getSharedPreferences(context.getString(R.string.sharedPref), Context.MODE_PRIVATE)
    /**
     * Kept as a class-name string and compared with the started intent's component.
     */
    private val userChecking = "com.garranex.manis.mobile.payment.v2.ActivitiesUserChecking"

    // A device has an ANDROID_ID; the host starts without one.
    @Before fun device() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    private fun launch(): ActivityController<out Activity> {
        // Resolving the launcher intent also checks that the manifest's launcher entry points at
        // an activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup()
    }

    private fun next(activity: Activity): Intent {
        TestSupport.waitFor("the next screen") { shadowOf(activity).peekNextStartedActivity() != null }
        // The peek leaves the intent in place for the wait; this call then takes it off the queue.
        return shadowOf(activity).nextStartedActivity
    }

    @Test fun newUserGetsTheConfigurationAndGoesToUserChecking() {
        TestSupport.backend()
        val splash = launch().get()
        assertEquals(userChecking, next(splash).component!!.className)
        assertTrue(splash.isFinishing)
        // Exactly one request is expected, and it carries the app's package name.
        val request = Backend.requests.single()
        assertEquals(context.packageName, request.getString("appPackage"))
        val stored = JSONObject(pref.getString("menuAndConfigurations", "")!!)
        // The stored configuration points the app at the test backend's URL.
        assertEquals(Backend.url, stored.getJSONObject("application").getString("appServerURL"))
        assertTrue(stored.getJSONArray("start").length() > 0)
    }

    @Test fun offlineStartOpensLostConnectionUntilTheNetworkIsBack() {
        TestSupport.backend()
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        // Kept so the real network can be restored after the offline launch.
        val network = context.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val splash = launch()
        val lostIntent = shadowOf(splash.get()).nextStartedActivity
        assertEquals(ActivitiesLostConnection::class.java.name, lostIntent.component!!.className)
        val lost = Robolectric.buildActivity(ActivitiesLostConnection::class.java, lostIntent).setup().get()
        // No request goes out while offline.
        assertTrue(Backend.requests.isEmpty())

        connectivity.setActiveNetworkInfo(network)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Idling delivers the broadcast so the lost-connection screen sees the network and
        // finishes.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(lost.isFinishing)
        // back on the splash, which retries
        splash.pause().resume()
        // The retry reaches user checking, just as a new user's first start does.
        assertEquals(userChecking, next(splash.get()).component!!.className)
    }

    @Test fun answerThatIsNotSuccessLeavesTheSplashAndStoresNothing() {
        TestSupport.backend()
        // With Core.available false, the backend still receives the request but gives no success
        // answer, as the assertions below require.
        Core.available = false
        try {
            val splash = launch().get()
            TestSupport.waitFor("the request") { Backend.requests.isNotEmpty() }
            // Waits a full second of wall-clock time, so a late answer would have had time to
            // start a screen or store data.
            val end = System.currentTimeMillis() + 1000
            TestSupport.waitFor("the answer") { System.currentTimeMillis() > end }
            assertNull(shadowOf(splash).nextStartedActivity)
            assertFalse(splash.isFinishing)
            assertEquals("", pref.getString("menuAndConfigurations", ""))
        } finally {
            // Restored in finally so a failed assertion cannot leave the backend unavailable for
            // later tests.
            Core.available = true
        }
    }

    @Test fun signedInUserWithThePermissionsGoesHome() {
        TestSupport.backend()
        // commit writes synchronously, so the value is in place before the activity reads it.
        pref.edit().putString("isLogin", "true").commit()
        // These three permissions, together with the login flag, send the splash straight home.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val splash = launch().get()
        assertEquals(ActivitiesHome::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // The signed-in start skips the configuration request entirely.
        assertTrue(Backend.requests.isEmpty())
    }
}
