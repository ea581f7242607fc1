/*
 * Builds a four-tab home screen in which each tab runs a full activity inside a TabHost, hosted by
 * a LocalActivityManager. The manager is created in onCreate before TabHost.setup. onResume,
 * onPause and onDestroy forward this activity's lifecycle to the manager, so the embedded
 * activities follow the host. tabColor repaints the tab indicators after every selection change.
 */
package com.garranex.manis.mobile.payment.v1

import android.annotation.SuppressLint
import android.app.LocalActivityManager
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TabHost
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.garranex.manis.mobile.payment.R

class ActivitiesHomeXXX : AppCompatActivity() {
    private lateinit var localActivityManager: LocalActivityManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_home_xxx)
        findViewById<TabHost>(android.R.id.tabhost).apply {
            // singleMode false lets several embedded activities stay alive at once. dispatchCreate
            // hands them the saved state before any tab starts an activity. setup needs this
            // manager because every tab's content is an Intent.
            localActivityManager = LocalActivityManager(this@ActivitiesHomeXXX, false).also { it.dispatchCreate(savedInstanceState) }
            setup(localActivityManager)
            // The order of these calls fixes the indices 0 to 3 that tabColor walks. The tags only
            // name the tabs.
            addTab(this, "A", R.mipmap.icon_grid, "Menu", ActivitiesMenu::class.java)
            addTab(this, "B", R.mipmap.icon_transaction, "Transaction", ActivitiesTransaction::class.java)
            addTab(this, "C", R.mipmap.icon_notifications, "Notifications", ActivitiesNotifications::class.java)
            addTab(this, "D", R.mipmap.icon_settings, "Settings", ActivitiesSettings::class.java)
            setOnTabChangedListener {
                tabColor(this)
            }
            // The change listener is attached after the tabs are added, so the first selection is
            // coloured by calling tabColor directly here.
            currentTab = 0
            tabColor(this)
        }
    }

    override fun onResume() {
        super.onResume()
        localActivityManager.dispatchResume()
    }

    override fun onPause() {
        // Passing isFinishing lets the manager tell the embedded activities whether this is a
        // final pause or destroy or only a temporary one.
        localActivityManager.dispatchPause(isFinishing)
        super.onPause()
    }

    override fun onDestroy() {
        localActivityManager.dispatchDestroy(isFinishing)
        super.onDestroy()
    }

    // Grey out every tab, then highlight the selected one
    private fun tabColor(tabHost: TabHost) {
        // The fixed count of 4 must match the number of addTab calls. A fifth tab would never be
        // greyed, and with fewer tabs getChildTabViewAt would return null.
        for (i in 0 until 4) {
            val tabWidget = tabHost.tabWidget.getChildTabViewAt(i)
            with(tabWidget.findViewById<ImageView>(com.garranex.manis.mobile.payment.arba.R.id.ivIcon)) {
                setColorFilter(Color.parseColor("#97A2A5"), PorterDuff.Mode.SRC_ATOP)
            }
            with(tabWidget.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvTitle)) {
                setTextColor(Color.parseColor("#97A2A5"))
            }
        }
        val tabView: View  = tabHost.currentTabView
        with(tabView.findViewById<ImageView>(com.garranex.manis.mobile.payment.arba.R.id.ivIcon)) {
            setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP)
        }
        with(tabView.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvTitle)) {
            setTextColor(Color.BLACK)
        }
    }

    /**
     * Each indicator is a freshly inflated item view carrying the icon and label. Because the
     * content is an Intent, selecting the tab starts className inside the local activity manager.
     */
    private fun addTab(tabHost: TabHost, tagName: String, tabIcon: Int, tabName: String, className: Class<*>) {
        val intent = Intent(this, className)
        // The view is inflated without a parent because TabHost attaches it as the indicator. The
        // annotation silences lint's warning about that.
        @SuppressLint("InflateParams")
        val tabWidget = layoutInflater.inflate(R.layout.activities_home_tab_widget_item, null)
        with(tabWidget) {
            findViewById<ImageView>(com.garranex.manis.mobile.payment.arba.R.id.ivIcon).setImageResource(tabIcon)
            findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvTitle).text = tabName
        }
        tabHost.newTabSpec(tagName).apply {
            setIndicator(tabWidget)
            setContent(intent)
            tabHost.addTab(this)
        }
    }
}
