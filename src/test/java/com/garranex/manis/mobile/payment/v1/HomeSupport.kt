/*
 * Sets up the shared state the Home tests start from and drives Home as a user would. signIn
 * starts the backend through TestSupport, stores the configuration read from Core and writes the
 * keys of a signed-in session. home then builds Home, which runs after those preferences are set,
 * so signIn comes first. tap and nextStarted both take intents off the activity's started-activity
 * queue, so each intent can be read only once.
 */
package com.garranex.manis.mobile.payment.v1

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.GridView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import backend.Core
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import com.garranex.manis.mobile.payment.v1.adapter.AdapterFragmentsMenuContainer
import com.garranex.manis.mobile.payment.v2.helpers.SharedPref
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the home tests share: a signed-in user with the downloaded configuration, and Home opened as the splash opens it. */
object HomeSupport {
    /**
     * These are getters, so every access returns the current application and a fresh SharedPref
     * over the file named by R.string.sharedPref.
     */
    val app get() = RuntimeEnvironment.getApplication()
    val pref get() = SharedPref(app, app.getString(R.string.sharedPref))

    /** Starts the backend, stores its configuration and the keys the sign-in stores for budi. */
    fun signIn() {
        TestSupport.backend()
        // The configuration is stored as JSON text under menuAndConfigurations.
        pref.set("menuAndConfigurations", Core.configuration().toString())
        for ((key, value) in listOf("isLogin" to "true", "user_id" to "1", "user_username" to "budi",
                "user_name" to "Budi Santoso", "user_balance" to "500000", "password" to "rahasia1")) pref.set(key, value)
    }

    fun home(): ActivitiesHome = Robolectric.buildActivity(ActivitiesHome::class.java, Intent(app, ActivitiesHome::class.java)).setup().get()

    /** Taps a toolbar menu item of [activity]. */
    fun menu(activity: Activity, id: Int) {
        // performIdentifierAction runs the item's action as a tap would, without opening the menu.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        TestSupport.waitFor { true }
    }

    /** The item of Home's "areas" menu group whose mSystemMenu is [system], as the downloaded configuration has it. */
    fun item(system: String): JSONObject {
        val items = Core.configuration().getJSONObject("groupOnMenu").getJSONObject("areas").getJSONArray("data")
        // single fails when no item, or more than one item, has that mSystemMenu.
        return (0 until items.length()).map { items.getJSONObject(it) }.single { it.getString("mSystemMenu") == system }
    }

    /** Opens Home and taps the item of its menu tab whose mSystemMenu is [system]; the intent of the screen the item opens. */
    fun tap(system: String): Intent {
        val home = home()
        TestSupport.waitFor { true }
        val groups = home.findViewById<LinearLayout>(R.id.linearMenu)
        // Every group's grid is searched and every matching item is clicked, so a menu id present
        // in two groups is tapped twice.
        for (grid in (0 until groups.childCount).map { groups.getChildAt(it).findViewById<GridView>(R.id.menuGridView) }) {
            val items = (grid.adapter as AdapterFragmentsMenuContainer).menu.getJSONArray("data")
            for (i in 0 until items.length()) if (items.getJSONObject(i).getString("mSystemMenu") == system)
                grid.adapter.getView(i, null, grid).findViewById<View>(R.id.frameIcon).performClick()
        }
        var opened: Intent? = null
        TestSupport.waitFor("the $system screen") {
            // Started intents are popped until one's data extra holds the item's mSystemMenu;
            // JSONObject.toString writes no spaces, so the quoted fragment matches. Intents popped
            // here that do not match are lost to later calls.
            opened = generateSequence { shadowOf(home).nextStartedActivity }.firstOrNull { it.getStringExtra("data").orEmpty().contains("\"mSystemMenu\":\"$system\"") }
            opened != null
        }
        return opened!!
    }

    /** Waits until [activity] starts another screen and returns its intent. */
    fun nextStarted(activity: Activity): Intent {
        // Peeking first lets the wait run without using up the intent; the pop that follows then
        // consumes it, so a second call waits for the next start.
        TestSupport.waitFor("the next screen") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }
}
