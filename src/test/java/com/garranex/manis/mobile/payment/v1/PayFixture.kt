/*
 * Sets up the v1 payment tests. signIn resets preferences to a signed-in state with the
 * configuration from Core, menu finds a page in that configuration, and the open overloads launch
 * a screen with the extras a menu tap or a server answer would give it. next follows a chain of
 * screens by taking the intent the current one started and building the next activity from it. The
 * dialog helpers read the most recent dialog Robolectric recorded.
 */
package com.garranex.manis.mobile.payment.v1

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ListView
import backend.Backend
import backend.Core
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the v1 payment tests share: a signed-in user, the menu pages and the way screens are opened. */
object PayFixture {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Starts the stand-in and leaves the app as the start and sign-in do: configuration stored, budi signed in. */
    fun signIn(pin: String = ""): Backend {
        val backend = TestSupport.backend()
        // clear removes every other key, so only these three are set, and commit writes them
        // before any screen is built; pin is stored as given under user_pin.
        context.getSharedPreferences(context.getString(R.string.sharedPref), Context.MODE_PRIVATE).edit().clear()
            .putString("menuAndConfigurations", Core.configuration().toString())
            .putString("user_username", "budi").putString("user_pin", pin).commit()
        return backend
    }

    /** The configuration's page (a menu item) whose mParameter.page is [page]. */
    fun menu(page: String): JSONObject {
        val start = Core.configuration().getJSONArray("start")
        // Each start item keeps mParameter as JSON text, so it is parsed per item; optString gives
        // an empty string for a missing page, and first throws if no item matches.
        return (0 until start.length()).map { start.getJSONObject(it) }.first { JSONObject(it.getString("mParameter")).optString("page") == page }
    }

    /** Opens [cls] as MenuControllers does for a menu item: an Intent with extra "data". */
    fun <T : Activity> open(cls: Class<T>, item: JSONObject): T =
        Robolectric.buildActivity(cls, Intent(context, cls).putExtra("data", item.toString())).setup().get()

    /** Opens [cls] as the screens hand a server answer on: extras data, request and response. */
    fun <T : Activity> open(cls: Class<T>, item: JSONObject, request: JSONObject, response: JSONObject): T =
        Robolectric.buildActivity(cls, Intent(context, cls).putExtra("data", item.toString())
            .putExtra("request", request.toString()).putExtra("response", response.toString())).setup().get()

    /** Waits until [from] has started an activity, checks it is [cls] and opens it with the same Intent. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        var intent: Intent? = null
        // nextStartedActivity removes the intent from the queue, so the wait polls until one
        // appears, and that same intent is then used for the build.
        TestSupport.waitFor("${cls.simpleName} started") { intent = shadowOf(from).nextStartedActivity; intent != null }
        // A started intent for any other class fails here instead of building the wrong screen.
        assertEquals(cls.name, intent!!.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Taps row [position] of a list's adapter (the adapters set their click on the row view). */
    fun tapRow(list: ListView, position: Int, id: Int) {
        // getView returns a new, unattached row, so the click reaches only the listener the
        // adapter set on that view.
        list.adapter.getView(position, null, list).findViewById<View>(id).performClick()
    }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * This is false both when no dialog was ever shown and when the latest one was dismissed.
     */
    fun dialogShown(): Boolean = ShadowDialog.getLatestDialog()?.isShowing == true
}
