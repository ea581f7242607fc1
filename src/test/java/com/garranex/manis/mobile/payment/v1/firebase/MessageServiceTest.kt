/*
 * Checks the v1 Firebase message service built with Robolectric.setupService. A new token is
 * stored in the application preferences, and an incoming data message becomes a grouped
 * notification that opens Home. The first test opens Home before the message arrives and idles the
 * main looper afterwards, so work the service posted has run before Home's unread count is read.
 */
package com.garranex.manis.mobile.payment.v1.firebase

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.garranex.manis.mobile.payment.SigninSupport
import com.garranex.manis.mobile.payment.v1.ActivitiesHome
import com.garranex.manis.mobile.payment.v1.helpers.MySharedPreferences
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This reads the same application file the service writes the token to.
     */
    private val prefs = MySharedPreferences(app, "application")
    private val manager get() = app.getSystemService(NotificationManager::class.java)

    /**
     * mapOf keeps the last value for a repeated key, so entries in more are added to the defaults
     * and replace any default with the same key.
     */
    private fun promo(vararg more: Pair<String, String>) = RemoteMessage(mapOf("type" to "message", "group_name" to "Promo",
        "group_type" to "info", "message_title" to "Diskon", "message_body" to "Diskon pulsa 10%", "message_image" to "", "message_link" to "", *more))

    @Test fun messageForTheSignedInUserIsStoredAndNotified() {
        SigninSupport.configure()
        prefs.setPreferences("user_id", "7")
        val home = Robolectric.buildActivity(ActivitiesHome::class.java).setup().get()
        val service = Robolectric.setupService(MessageService::class.java)
        service.onNewToken("fcm-token-1")
        assertEquals("fcm-token-1", prefs.getPreferences("token"))

        service.onMessageReceived(promo("group_description" to "Promo terbaru"))
        // Runs what the service posted to the main thread before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, home.countUnReadMessage())
        val notification = shadowOf(manager).allNotifications.single()
        // The title joins the group name with the message count, one here.
        assertEquals("Promo (1 Pesan)", notification.extras.getString(Notification.EXTRA_TITLE))
        // group_description becomes the description of notification channel 1.
        assertEquals("Promo terbaru", manager.getNotificationChannel("1").description)
        // The tap intent is unwrapped from the PendingIntent through its shadow.
        assertEquals(ActivitiesHome::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test fun messageWithoutGroupDescriptionIsNotified() {
        Robolectric.setupService(MessageService::class.java).onMessageReceived(promo())
        assertEquals("Promo (1 Pesan)", shadowOf(manager).allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        // Without group_description, channel 1 still exists but has no description, and the
        // notification needs no user or Home setup.
        assertNull(manager.getNotificationChannel("1").description)
    }
}
