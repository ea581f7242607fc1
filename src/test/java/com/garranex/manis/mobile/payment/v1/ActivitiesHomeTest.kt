/*
 * Checks the home screen's menu tab: the profile name and balance, the banner pages, and the menu
 * groups whose items go through the shared menu dispatch. A load item swaps the group list for its
 * sub-group. The sidebar's home row restarts Home with that menu and finishes the old screen. The
 * second test checks that the swap still works after Home was paused for another activity and
 * resumed.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.Intent
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import backend.Core
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.TestSupport
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.text.NumberFormat

@RunWith(RobolectricTestRunner::class)
class ActivitiesHomeTest {

    @Test fun menuTabShowsTheUserBannersAndMenuGroupsWhoseItemsGoThroughTheMenuDispatch() {
        HomeSupport.signIn()
        val home = HomeSupport.home()

        assertEquals("Budi Santoso", home.findViewById<TextView>(R.id.tvName).text.toString())
        // The balance is formatted with the default locale's NumberFormat. Building the expected
        // text the same way keeps the check independent of the locale's grouping sign.
        assertEquals("Rp. ${NumberFormat.getInstance().format(500000.0)}", home.findViewById<TextView>(R.id.tvBalance).text.toString())
        assertEquals(2, home.findViewById<ViewPager>(R.id.viewPagerBanner).adapter!!.count)
        val groups = home.findViewById<LinearLayout>(R.id.linearMenu)
        assertEquals(listOf("Payments", "More"), (0 until 2).map { groups.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() })

        // "Insurance" is a load item: its sub-group replaces the groups shown
        item(groups, 1, 0).performClick()
        // After the tap, linearMenu holds only the loaded sub-group.
        assertEquals(1, groups.childCount)
        assertEquals("Insurance", groups.getChildAt(0).findViewById<TextView>(R.id.tvTitle).text.toString())
        item(groups, 0, 0).performClick()
        // The sub-group's item has no screen yet, so the dispatch answers with a toast.
        assertEquals("Health insurance is coming soon", ShadowToast.getTextOfLatestToast())

        // the sidebar's home row reopens Home with that menu item
        val sidebar = home.findViewById<ListView>(R.id.listSidebar)
        // The sidebar has one row per entry of the configuration's sidebar array.
        assertEquals(Core.configuration().getJSONArray("sidebar").length(), sidebar.adapter.count)
        sidebar.adapter.getView(0, null, sidebar).findViewById<android.view.View>(R.id.frameRow).performClick()
        val next = HomeSupport.nextStarted(home)
        assertEquals(ActivitiesHome::class.java.name, next.component!!.className)
        assertEquals("home", JSONObject(next.getStringExtra("data")!!).getString("mSystemMenu"))
        // Home finishes itself after starting the new Home, so only one copy stays open.
        assertTrue(home.isFinishing)
    }

    @Test fun aLoadItemStillOpensItsGroupAfterComingBackFromAnotherScreen() {
        HomeSupport.signIn()
        val controller = Robolectric.buildActivity(ActivitiesHome::class.java, Intent(HomeSupport.app, ActivitiesHome::class.java)).setup()
        val home = controller.get()
        val groups = home.findViewById<LinearLayout>(R.id.linearMenu)
        // Group 2 item 0 opens the form screen. The pause, the form built from that intent and the
        // resume together stand for leaving Home and coming back.
        item(groups, 2, 0).performClick()
        controller.pause()
        Robolectric.buildActivity(ActivitiesDynamicForm::class.java, HomeSupport.nextStarted(home)).setup().pause()
        controller.resume()
        item(groups, 1, 0).performClick()
        assertEquals("Insurance", groups.getChildAt(0).findViewById<TextView>(R.id.tvTitle).text.toString())
        // After the round trip the sub-group shows the same single item.
        assertEquals(1, groups.getChildAt(0).findViewById<GridView>(R.id.menuGridView).adapter.count)
    }

    /** The tappable icon of item [index] in menu group [group] (the user's layout is the ring one), as its grid shows it. */
    private fun item(groups: LinearLayout, group: Int, index: Int): android.view.View {
        val grid = groups.getChildAt(group).findViewById<GridView>(R.id.menuGridView)
        TestSupport.waitFor { true }
        // A grid that has not laid out its children has no child at that index, so the adapter
        // builds the view instead. Either way, the icon frame is the view that gets tapped.
        return (grid.getChildAt(index) ?: grid.adapter.getView(index, null, grid)).findViewById(R.id.frameIcon)
    }
}
