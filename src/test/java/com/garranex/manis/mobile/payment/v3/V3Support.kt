/*
 * Prepares Robolectric tests of the v3 screens by rebuilding what a run up to Home leaves behind,
 * then opening one screen directly. signedIn writes the configuration and the user fields into the
 * shared preferences before it builds the splash, so the splash already finds a signed-in user,
 * and then returns a menu item. A test builds a request with formRequest, gets the reply from
 * Backend.answer through answer, and passes the item, request and reply to start. texts walks a
 * view tree depth-first so that assertions can look for the strings a screen shows.
 */
package com.garranex.manis.mobile.payment.v3

import android.app.Activity
import android.provider.Settings
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import backend.Core
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.v1.HomeSupport
import com.garranex.manis.mobile.payment.v2.ActivitiesSplashScreen
import com.garranex.manis.mobile.payment.v2.helpers.SharedPref
import com.squareup.picasso.PicassoProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The state the v3 screens start from, and the extras each screen of the chain hands the next. */
object V3Support {
    /**
     * A getter, so each read asks Robolectric for the current test's application instead of
     * keeping the one from the first test that touched this object.
     */
    val context get() = RuntimeEnvironment.getApplication()

    /**
     * What the start and the sign-in leave behind: the configuration stored and user "budi" signed
     * in. Returns the v3 form's item of Home's menu.
     */
    fun signedIn(): JSONObject {
        TestSupport.backend()
        // As at the app's start, Picasso's provider hands it the context.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val pref = SharedPref(context, context.getString(R.string.sharedPref))
        pref.set("menuAndConfigurations", Core.configuration().toString())
        for ((key, value) in listOf("isLogin" to "true", "user_id" to "1", "user_username" to "budi", "user_name" to "Budi Santoso"))
            pref.set(key, value)
        // The app starts at its launcher, the v2 splash, which passes a signed-in user on; its
        // master leaves the shared state (preferences, fonts, colours, database) the v2 helpers read.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val splash = Robolectric.buildActivity(ActivitiesSplashScreen::class.java).setup().get()
        // Each read removes one recorded intent, so the loop empties the queue, and a test that
        // later asks for the next started activity sees only what its own screen started.
        while (shadowOf(splash).nextStartedActivity != null) continue
        return HomeSupport.item("v3.ActDynamicForm")
    }

    /** The form's request after the user entered [msisdn] and chose [operator], as the dynamic form sends it. */
    fun formRequest(msisdn: String, operator: String) = JSONObject().put("service", "v3_transaction")
        .put("form", JSONObject().put("msisdn", msisdn).put("operator", operator).put("notify", false)
            .put("service", "v3_transaction").put("type", "list").put("action", "v3.ActivitiesDynamicList"))

    /** The server's answer to [request], as the screen receives it. */
    fun answer(request: JSONObject) = JSONObject(Backend.answer(request.toString()))

    /**
     * The item, request and reply go into the intent as JSON text under "data", "request" and
     * "response". setup() then runs the screen through create, start and resume, so its views can
     * be read as soon as it is returned.
     */
    fun <T : Activity> start(cls: Class<T>, item: JSONObject, request: JSONObject, response: JSONObject): T =
        Robolectric.buildActivity(cls, Intent(context, cls).putExtra("request", request.toString())
            .putExtra("response", response.toString()).putExtra("data", item.toString())).setup().get()

    /** Every text shown in [view]'s tree. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
