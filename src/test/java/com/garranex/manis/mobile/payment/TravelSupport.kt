/*
 * Sets up a signed-in user for the travel tests and opens screens the way the app does. The first
 * intent comes from the tapped menu item, and each following screen opens from the intent the
 * previous one started. configure comes first so the preferences already hold the configuration
 * and the user when the screens start.
 */
package com.garranex.manis.mobile.payment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import backend.Core
import com.garranex.manis.mobile.payment.v1.HomeSupport
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the travel tests share: a signed-in user with the configuration stored, screens opened as the app opens them. */
object TravelSupport {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** Fresh backend; the configuration stored and "budi" signed in with [balance] (the login keeps it as user_balance). */
    fun configure(balance: Long = 5_000_000) {
        TestSupport.backend()
        // The balance is set on the backend's user as well as stored locally, so both sides agree
        // on it.
        Backend.users["budi"]!!.put("balance", balance)
        // commit writes synchronously, so the values are in place before the test opens a screen.
        app.getSharedPreferences(app.getString(R.string.sharedPref), Context.MODE_PRIVATE).edit()
            .putString("menuAndConfigurations", Core.configuration().toString())
            .putString("user_username", "budi").putString("user_balance", balance.toString()).commit()
    }

    /** The intent of the [cls] screen that Home's menu item [name] (its mSystemMenu) opens when tapped. */
    fun <T : Activity> menu(cls: Class<T>, name: String): Intent = HomeSupport.tap(name).also { assertEquals(cls.name, it.component!!.className) }

    /**
     * setup takes the activity through create, start and resume and makes it visible.
     */
    fun <T : Activity> open(cls: Class<T>, intent: Intent): ActivityController<T> = Robolectric.buildActivity(cls, intent).setup()

    /** Waits until [from] starts a screen of type [cls] and opens it with the intent it built. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): ActivityController<T> {
        // Peeking leaves the intent in place during the wait; it is then taken off so a later
        // follow sees only newer screens.
        TestSupport.waitFor("${cls.simpleName} to start") { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        // Fails when the app opened a different screen than expected.
        assertEquals(cls.name, intent.component!!.className)
        return open(cls, intent)
    }

    /** Row [position] of a list, laid out as on a phone screen. */
    fun row(list: RecyclerView, position: Int): View {
        // An exact 1080 by 1920 measure and layout makes the list create holders for the rows that
        // fit. A position outside that area has no holder, and the !! then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }
}
