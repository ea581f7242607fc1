package com.garranex.manis.mobile.payment.v1

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.bluetooth.BluetoothSerial
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.listener.FragmentsListener
import com.garranex.manis.mobile.payment.listener.MenuListener
import com.garranex.manis.mobile.payment.v1.adapter.AdapterActivitiesHomeSidebar
import com.garranex.manis.mobile.payment.v1.adapter.AdapterHelpersList
import com.garranex.manis.mobile.payment.v1.adapter.AdapterViewPager
import com.garranex.manis.mobile.payment.v1.fragments.FragmentsMenu
import com.garranex.manis.mobile.payment.v1.fragments.FragmentsNotifications
import com.garranex.manis.mobile.payment.v1.fragments.FragmentsProfile
import com.garranex.manis.mobile.payment.v1.fragments.FragmentsTransaction
import com.garranex.manis.mobile.payment.v1.helpers.MenuControllers

import org.json.JSONException
import org.json.JSONObject

/**
 * The home screen every sign-in path ends on. Its tabs (menu, transactions, notifications,
 * settings) read the shared state set here and call back the members below.
 */
class ActivitiesHome : ActivitiesMaster() {

    companion object {
        lateinit var activity: AppCompatActivity
        /** The menu item Home was opened with (the "data" extra), empty when none. */
        var data = JSONObject()
        /** The printer link, when one is connected. */
        var bluetoothSerial: BluetoothSerial? = null
    }

    /** The fonts of the tabs: the same order as fontContinuum. */
    @get:JvmName("font")
    val font: Array<Typeface?> get() = arrayOf(*fontContinuum)

    private var fragmentsListenerMenu: FragmentsListener? = null
    private var fragmentsListenerNotifications: FragmentsListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_home)

        objectsDeclaration()
        objectsDefault()
    }

    /** Back in front, Home takes back the shared class name and page parameters that the screens it opened set as theirs. */
    override fun onResume() {
        super.onResume()
        className = "act_home"
        objectsDefaultJson()
    }

    private fun objectsDeclaration() {
        activity = this
        className = "act_home"
        data = try {
            JSONObject(intent.getStringExtra("data") ?: "")
        } catch (e: JSONException) {
            JSONObject()
        }
        objectsDeclarationNotificationsUpdate()
    }

    private fun objectsDefault() {
        objectsDefaultJson()
        objectsDefaultToolbar()
        objectsDefaultSidebar()
        objectsDefaultViewPager()
        countUnReadMessage()
    }

    /**
     * The menus, banners, settings and customer-service rows of the stored configuration, and this
     * screen's page parameters (the start[] entry whose page is "act_home"). Opened without a menu
     * item, Home stands for the sidebar's "home" entry, whose parameters the tabs and the receipt read.
     */
    private fun objectsDefaultJson() {
        val menu = JSONObject(sharedPreferences.getPreferences("menuAndConfigurations"))
        jsonApplication = menu.getJSONObject("application")
        jsonSidebar = menu.getJSONArray("sidebar")
        jsonBanner = menu.getJSONArray("banner")
        jsonGroupOnMenu = menu.getJSONObject("groupOnMenu")
        jsonPengaturan = menu.getJSONArray("pengaturan")
        jsonCustomerService = menu.getJSONArray("customerService")
        val start = menu.getJSONArray("start")
        for (i in 0 until start.length()) {
            try {
                val mParameter = JSONObject(start.getJSONObject(i).getString("mParameter"))
                if (mParameter.optString("page") == className) jsonMParameter = mParameter
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        if (data.isNull("mParameter")) {
            for (i in 0 until jsonSidebar.length()) {
                if (jsonSidebar.getJSONObject(i).getString("mSystemMenu") == "home") data = jsonSidebar.getJSONObject(i)
            }
        }
    }

    /** The pages show and hide the menu items by position; until the first page is drawn the menu page's items show. */
    private fun objectsDefaultToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setBackgroundColor(Color.parseColor(color[0]))
        toolbar.inflateMenu(R.menu.menu_activities_home)
        for (i in 1 until toolbar.menu.size()) toolbar.menu.getItem(i).isVisible = false
        toolbar.menu.getItem(0).isVisible = jsonCustomerService.length() != 0
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.menuCS) menuCS()
            true
        }
        toolbar.setNavigationIcon(R.mipmap.icon_sidebar)
        toolbar.setNavigationOnClickListener { findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.START) }
        findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.app_name)
        findViewById<TextView>(R.id.toolbarTitle).typeface = fontContinuum[0]
    }

    /** A sidebar row goes to the menu dispatch. */
    private fun objectsDefaultSidebar() {
        findViewById<ListView>(R.id.listSidebar).adapter = AdapterActivitiesHomeSidebar(this, jsonSidebar, object : AdapterListener {
            override fun result(result: JSONObject) {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
                MenuControllers.init(this@ActivitiesHome, color[0]!!, fontContinuum[2]).execute(result, object : MenuListener {
                    override fun continueExec(any: Any?) {}
                    override fun cancelExec(any: Any?) {}
                })
            }
        })
    }

    /** The four tabs, in the order and with the icons of the tab host home. */
    private fun objectsDefaultViewPager() {
        val fragments = arrayOf<Fragment>(FragmentsMenu(), FragmentsTransaction(), FragmentsNotifications(), FragmentsProfile())
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.offscreenPageLimit = fragments.size - 1
        viewPager.adapter = AdapterViewPager(supportFragmentManager, fragments)
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        tabLayout.setupWithViewPager(viewPager)
        val icons = arrayOf(R.mipmap.icon_grid, R.mipmap.icon_transaction, R.mipmap.icon_notifications, R.mipmap.icon_settings)
        val titles = arrayOf(R.string.home_tab_menu, R.string.home_tab_transaction, R.string.home_tab_notifications, R.string.home_tab_settings)
        for (i in fragments.indices) {
            val tab = layoutInflater.inflate(R.layout.activities_home_tab_widget_item, null)
            tab.findViewById<ImageView>(R.id.ivIcon).setImageResource(icons[i])
            tab.findViewById<TextView>(R.id.tvTitle).text = getString(titles[i])
            tab.findViewById<TextView>(R.id.tvTitle).typeface = fontContinuum[2]
            tabLayout.getTabAt(i)!!.customView = tab
        }
        tabColor(tabLayout)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = tabColor(tabLayout)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    /** Grey tabs, the selected one black. */
    private fun tabColor(tabLayout: TabLayout) {
        for (i in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(i)!!
            val tint = if (tab.isSelected) Color.BLACK else Color.parseColor("#97A2A5")
            tab.customView!!.findViewById<ImageView>(R.id.ivIcon).setColorFilter(tint, PorterDuff.Mode.SRC_ATOP)
            tab.customView!!.findViewById<TextView>(R.id.tvTitle).setTextColor(tint)
        }
    }

    /** The customer-service sheet: its rows open the live chat or the row's link. */
    fun menuCS() {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.helpers_list, null)
        view.findViewById<FrameLayout>(R.id.frameTitle).setBackgroundColor(Color.parseColor(color[0]))
        view.findViewById<TextView>(R.id.tvTitle).text = "Hubungi Kami"
        view.findViewById<TextView>(R.id.tvTitle).typeface = fontContinuum[2]
        view.findViewById<ListView>(R.id.listItem).adapter = AdapterHelpersList(this, jsonCustomerService, 0, fontContinuum)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        view.findViewById<ImageView>(R.id.ivClose).setOnClickListener { dialog.dismiss() }
    }

    /** The popup of [messageBuilder] (icon, title, subtitle) handed over as one array. */
    @JvmName("buildPopupMessageArray")
    fun buildPopupMessage(mParameterPage: JSONObject?, messageBuilder: Array<String>): JSONObject {
        return buildPopupMessage(mParameterPage, *messageBuilder)
    }

    /** A pushed message (listener 99) refreshes the menu and notifications tabs and the unread count. */
    private fun objectsDeclarationNotificationsUpdate() {
        notificationsUpdate = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null && intent.getIntExtra("listener", 0) == 99) {
                    fragmentsListenerMenu?.execute(99)
                    fragmentsListenerNotifications?.execute(99)
                    countUnReadMessage()
                }
            }
        }
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(notificationsUpdate!!, IntentFilter("notifications.update"))
    }

    fun getFont(): Array<Typeface?> = font

    fun dpToPixel(dp: Int): Int {
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    fun setFragmentsListenerMenu(listener: FragmentsListener) {
        fragmentsListenerMenu = listener
    }

    fun setFragmentsListenerNotifications(listener: FragmentsListener) {
        fragmentsListenerNotifications = listener
    }

    /** The signed-in user's unread messages, also shown on the notifications tab. */
    fun countUnReadMessage(): Int {
        val cursor = sqLiteDatabase.rawQuery("SELECT message_id FROM messages WHERE user_id=? AND read!='1'", arrayOf(sharedPreferences.getPreferences("user_id")))
        val count = cursor.count
        cursor.close()
        val title = findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.customView!!.findViewById<TextView>(R.id.tvTitle)
        title.text = if (count == 0) getString(R.string.home_tab_notifications) else "${getString(R.string.home_tab_notifications)} ($count)"
        return count
    }

    override fun onDestroy() {
        super.onDestroy()
        unRegisterBrodcast()
    }
}
