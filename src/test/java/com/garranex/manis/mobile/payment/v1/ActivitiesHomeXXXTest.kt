/*
 * Runs the tabbed home screen with the real TabHost code under Robolectric. Three shadow classes
 * are involved: two empty ones replace Robolectric's own tab shadows so the framework methods run,
 * and one builds each tab's activity through Robolectric and hands back its window for the tab to
 * show. The test then checks the tab count, the screen of the current tab, and the title colors
 * after switching tabs.
 */
package com.garranex.manis.mobile.payment.v1

import android.app.Activity
import android.app.LocalActivityManager
import android.content.Intent
import android.graphics.Color
import android.view.ViewGroup
import android.view.Window
import android.widget.TabHost
import android.widget.TextView

import com.garranex.manis.mobile.payment.R

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

/** Robolectric's own TabHost and TabSpec shadows keep the tabs out of the TabWidget; these let the real ones run. */
@Implements(TabHost::class)
class RealTabHost : ShadowViewGroup()

/**
 * Having no methods, this shadow leaves every TabSpec call to the real code.
 */
@Implements(TabHost.TabSpec::class)
class RealTabSpec

/** The host has no ActivityThread to embed a tab's activity: build it through Robolectric instead. */
@Implements(LocalActivityManager::class)
class HostLocalActivityManager {
    /**
     * Stands in for LocalActivityManager.startActivity. It loads the class named by the intent's
     * component and drives it through create, start and resume before returning its window. An
     * intent without a component fails on the non-null assertion.
     */
    @Implementation
    fun startActivity(id: String, intent: Intent): Window {
        // The class name comes from an intent, so the cast to an Activity class cannot be checked.
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).create().start().resume().get().window
    }
}

/**
 * Config applies the three shadows only to the tests in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealTabHost::class, RealTabSpec::class, HostLocalActivityManager::class])
class ActivitiesHomeXXXTest {

    /** The activity whose layout the current tab shows. */
    private fun shown(tabHost: TabHost) = tabHost.currentView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).context.javaClass

    @Test fun tabsOpenTheirScreensAndHighlightTheCurrentOne() {
        val home = Robolectric.buildActivity(ActivitiesHomeXXX::class.java).setup().get()
        val tabHost = home.findViewById<TabHost>(android.R.id.tabhost)
        assertEquals(4, tabHost.tabWidget.tabCount)
        // The first tab opens on the menu screen.
        assertEquals(ActivitiesMenu::class.java, shown(tabHost))

        tabHost.tabWidget.getChildTabViewAt(2).performClick()

        val title = { i: Int -> tabHost.tabWidget.getChildTabViewAt(i).findViewById<TextView>(R.id.tvTitle) }
        // Tab 2 is tagged C. Its title turns black, while the unselected titles take the grey
        // #97A2A5.
        assertEquals("C", tabHost.currentTabTag)
        assertEquals(ActivitiesNotifications::class.java, shown(tabHost))
        assertEquals("Notifications", title(2).text.toString())
        assertEquals(Color.BLACK, title(2).currentTextColor)
        assertEquals(Color.parseColor("#97A2A5"), title(0).currentTextColor)
    }
}
