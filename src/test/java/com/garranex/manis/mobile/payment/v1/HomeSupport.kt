package com.garranex.manis.mobile.payment.v1

import android.app.Activity
import android.content.Intent
import androidx.appcompat.widget.Toolbar
import backend.Core
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.v2.helpers.SharedPref
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the home tests share: a signed-in user with the downloaded configuration, and Home opened as the splash opens it. */
object HomeSupport {
    val app get() = RuntimeEnvironment.getApplication()
    val pref get() = SharedPref(app, app.getString(R.string.sharedPref))

    /** Starts the backend, stores its configuration and the keys the sign-in stores for budi. */
    fun signIn() {
        TestSupport.backend()
        pref.set("menuAndConfigurations", Core.configuration().toString())
        for ((key, value) in listOf("isLogin" to "true", "user_id" to "1", "user_username" to "budi",
                "user_name" to "Budi Santoso", "user_balance" to "500000", "password" to "rahasia1")) pref.set(key, value)
    }

    fun home(): ActivitiesHome = Robolectric.buildActivity(ActivitiesHome::class.java, Intent(app, ActivitiesHome::class.java)).setup().get()

    /** Taps a toolbar menu item of [activity]. */
    fun menu(activity: Activity, id: Int) {
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        TestSupport.waitFor { true }
    }

    /** Waits until [activity] starts another screen and returns its intent. */
    fun nextStarted(activity: Activity): Intent {
        TestSupport.waitFor("the next screen") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }
}
