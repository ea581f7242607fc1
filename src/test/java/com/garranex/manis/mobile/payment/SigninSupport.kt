/*
 * Sets up the shared state the sign-in screens read: the backend started fresh, its configuration
 * stored in the app's preferences under menuAndConfigurations, and the permissions they ask for
 * granted. configure can edit one page's parameters before storing them, and nextStarted gives the
 * screen that a sign-in step opens next.
 */
package com.garranex.manis.mobile.payment

import android.Manifest
import android.app.Activity
import android.content.Intent
import backend.Core
import com.garranex.manis.mobile.payment.v2.helpers.SharedPref
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the sign-in tests share: the stored configuration, the permissions, the next screen. */
object SigninSupport {
    /**
     * These are getters, so each use reads the application of the current test.
     */
    val app get() = RuntimeEnvironment.getApplication()
    val pref get() = SharedPref(app, app.getString(R.string.sharedPref))

    /** Starts the backend and stores its configuration as the start does; [page] may change one page's parameters. */
    fun configure(page: String? = null, change: (JSONObject) -> Unit = {}) {
        TestSupport.backend()
        val config = Core.configuration()
        val start = config.getJSONArray("start")
        for (i in 0 until start.length()) {
            val parameter = JSONObject(start.getJSONObject(i).getString("mParameter"))
            // A null page makes every item continue, so the configuration is stored unchanged.
            // Otherwise the target is the block under key page, or the whole parameter when its
            // own "page" equals page; other items are skipped.
            val target = if (parameter.has(page ?: continue)) parameter.getJSONObject(page) else if (parameter.optString("page") == page) parameter else continue
            change(target)
            // mParameter is held as a string, so the edited copy has to be written back for the
            // change to reach the stored configuration.
            start.getJSONObject(i).put("mParameter", parameter.toString())
        }
        pref.set("menuAndConfigurations", config.toString())
    }

    fun grantPermissions() = shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Waits until [activity] starts another screen and returns its intent. */
    fun nextStarted(activity: Activity): Intent {
        // Peeking leaves the intent in place while waiting; reading nextStartedActivity then takes
        // it off the list.
        TestSupport.waitFor("the next screen") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }
}
