/*
 * Builds the home menu page. It shows a balance card with the user's name, a rotating banner pager
 * with dot indicators, a scrolling information strip, and a stack of menu groups, each backed by a
 * grid. onCreateView runs declaration, default content, styling and actions in that order, and all
 * content comes from static JSON and preferences held by ActivitiesMaster. The host ActivitiesHome
 * drives the page from outside: it calls the listener registered here to refresh the balance and
 * information, and it triggers setUserVisibleHint so the page can adjust the shared toolbar. Menu
 * taps go through MenuControllers, and a "load" result rebuilds the groups in place.
 */
package com.garranex.manis.mobile.payment.v1.fragments

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.crashlytics.android.Crashlytics
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.listener.FragmentsListener
import com.garranex.manis.mobile.payment.listener.MenuListener
import com.garranex.manis.mobile.payment.mix.GridViewWrapContent
import com.garranex.manis.mobile.payment.mix.WrapContentHeightViewPager
import com.garranex.manis.mobile.payment.v1.ActivitiesHome
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.v1.adapter.AdapterFragmentsMenuBanner
import com.garranex.manis.mobile.payment.v1.adapter.AdapterFragmentsMenuContainer
import com.garranex.manis.mobile.payment.v1.helpers.MenuControllers

import java.text.NumberFormat
import java.util.Random
import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONObject

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class FragmentsMenu : Fragment(), Toolbar.OnMenuItemClickListener {

    /**
     * Root view returned by onCreateView; every findViewById lookup goes through it.
     */
    private lateinit var fragView : View

    private lateinit var activitiesHome: ActivitiesHome
    /**
     * Prefix for parameter and preference keys, built by objectsDeclarationClassName.
     */
    private lateinit var className : String

    private lateinit var clBannerBalance : ConstraintLayout
    private lateinit var linearBalance: LinearLayout
    private lateinit var tvBalance: TextView
    private lateinit var tvName: TextView
    private lateinit var btnDeposit: Button

    private lateinit var linearBanner: LinearLayout
    private lateinit var viewPagerBanner: WrapContentHeightViewPager
    private lateinit var linearBannerDots: LinearLayout

    private lateinit var cardInformation: CardView
    private lateinit var tvInformation: TextView

    private lateinit var linearMenu: LinearLayout
    /**
     * runSlider creates a new Timer in each onStart and onPause cancels it. A cancelled Timer
     * cannot be scheduled again, which is why a fresh one is made every time.
     */
    private lateinit var timer: Timer

    /**
     * The sidebar entry used by the deposit button. It may never be set, so btnDeposit checks
     * isInitialized before using it.
     */
    private lateinit var jsonDeposit : JSONObject

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragView = inflater?.inflate(R.layout.fragments_menu, container, false)!!

        objectsDeclaration()
        objectsDefault()
        objectsStylish()
        objectsAction()

        return fragView
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // setUserVisibleHint can be called before onCreateView, while activitiesHome is still
        // unset; this guard skips the toolbar work in that case.
        if (this::activitiesHome.isInitialized) {
            if (isVisibleToUser) {
                // The toolbar menu is shared by all pages and addressed by position. This page
                // shows item 0 only when customer-service data exists and hides items 1 to 7. Item
                // 0 is never switched off here, so with no data it keeps whatever state the
                // previous page left.
                if (ActivitiesMaster.jsonCustomerService.length() != 0) {
                    activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).isVisible = true
                }
                activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(1).isVisible = false
                activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(2).isVisible = false
                activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(3).isVisible = false
                activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(4).isVisible = false
                activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(5).isVisible = false
                activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(6).isVisible = false
                activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(7).isVisible = false
                // Points the shared toolbar's click handling at this fragment each time the page
                // becomes visible.
                activitiesHome.findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener(this)
            }
        }
    }

    private fun objectsDeclaration() {
        objectsDeclarationClassName()

        activitiesHome = activity as ActivitiesHome

        clBannerBalance = fragView.findViewById(R.id.clBannerBalance)

        linearBalance = fragView.findViewById(R.id.linearBalance)
        tvBalance = fragView.findViewById(R.id.tvBalance)
        tvName = fragView.findViewById(R.id.tvName)
        btnDeposit = fragView.findViewById(R.id.btnDeposit)

        linearBanner = fragView.findViewById(R.id.linearBanner)
        viewPagerBanner = fragView.findViewById(R.id.viewPagerBanner)
        linearBannerDots = fragView.findViewById(R.id.linearBannerDots)

        cardInformation = fragView.findViewById(R.id.cardInformation)
        tvInformation = fragView.findViewById(com.garranex.manis.mobile.payment.arba.R.id.tvInformation)

        linearMenu = fragView.findViewById(R.id.linearMenu)

        objectsDeclarationFragmentsListener()
    }

    private fun objectsDeclarationClassName() {
        // Builds the key prefix: "FragmentsMenu" lowercases to "fragmentsmenu", which becomes
        // "fragments_menu".
        className = javaClass.simpleName.toLowerCase().replace("fragments", "fragments_", false)
    }

    private fun objectsDeclarationFragmentsListener() {
        // The host calls execute with a result code. Only 99 refreshes the information strip and
        // the name and balance; other codes are ignored.
        activitiesHome.setFragmentsListenerMenu(object : FragmentsListener {
            override fun execute(result: Int) {
                if (result == 99) {
                    objectsDefaultInformation()
                    objectsDefaultDeposit()
                }
            }
        })
    }

    private fun objectsDefault() {
        // Runs first so that jsonDeposit is resolved before the deposit button can be pressed.
        objectsDefaultJson()

        objectsDefaultInformation()
        objectsDefaultDeposit()
        objectsDefaultBanner()
        objectsDefaultMenu()
    }

    // mJson mSidebar to get deposit menu container
    private fun objectsDefaultJson() {
        // Keeps the last sidebar entry whose mParameter page is "act_deposit". If none matches,
        // jsonDeposit stays uninitialised and the deposit button does nothing when pressed.
        for (x in 0 until ActivitiesMaster.jsonSidebar.length()) {
            val item = ActivitiesMaster.jsonSidebar.getJSONObject(x)
            // mParameter is a JSON string and is parsed again on each check. Entries without a
            // "page" key are skipped, and an mParameter that is not valid JSON throws
            // JSONException.
            if (!JSONObject(item.getString("mParameter")).isNull("page")) {
                if (JSONObject(item.getString("mParameter")).getString("page") == "act_deposit") {
                    jsonDeposit = item
                }
            }
        }
    }

    private fun objectsDefaultInformation() {
        // A null, empty or literal "null" value, in any letter case, hides the whole card, which
        // is this TextView's parent.
        val information : String? = ActivitiesMaster.sharedPreferences.getPreferences("server_information")
        tvInformation.text = information
        // Marquee scrolling only runs when the view is selected and single-line, so all three
        // settings are needed together.
        tvInformation.ellipsize = TextUtils.TruncateAt.MARQUEE
        tvInformation.isSelected = true
        tvInformation.isSingleLine = true

        if (information == null || information.isEmpty() || information.toLowerCase() == "null") {
            (tvInformation.parent as CardView).visibility = View.GONE
        } else {
            (tvInformation.parent as CardView).visibility = View.VISIBLE
        }
    }

    private fun objectsDefaultDeposit() {
        tvName.text = ActivitiesMaster.sharedPreferences.getPreferences("user_name")
        tvBalance.text = if (ActivitiesMaster.sharedPreferences.getPreferences("user_balance").isNotEmpty()) "Rp. ${NumberFormat.getInstance().format(ActivitiesMaster.sharedPreferences.getPreferences("user_balance").toDouble())}" else "Rp. 0"
    }

    private fun objectsDefaultBanner() {
        val jsonBanner = ActivitiesMaster.jsonBanner
        viewPagerBanner.adapter = AdapterFragmentsMenuBanner(context!!, jsonBanner)
        // Turning clipToPadding off, together with the side padding, lets the neighbouring banners
        // show at the edges of the current one.
        viewPagerBanner.clipToPadding = false
        viewPagerBanner.setPadding(activitiesHome.dpToPixel(8), 0, activitiesHome.dpToPixel(8), 0)
        viewPagerBanner.currentItem = 0

        // Draws the dots for the first page now. The listener below redraws them on every page
        // change, including changes made by the slider timer.
        createDots(0)

        viewPagerBanner.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                createDots(position)
            }
        })
    }

    /**
     * Rebuilds every menu group from scratch. With no argument it uses the group names listed
     * under "init" in jsonGroupOnMenu; a "load" action passes its own list instead. Each name is
     * then looked up as a key in jsonGroupOnMenu.
     */
    internal fun objectsDefaultMenu(jsonGroupMenu: JSONArray? = null) {
        // When the "_layout_menu_status" flag is true, the layout choice comes from the user's
        // stored preference; otherwise it comes from the server parameter. In both cases only the
        // exact value "box" selects the box layout.
        val balance : Boolean = ActivitiesMaster.jsonMParameter.getBoolean("${className}_layout_menu_status")
        val layoutType : String = ActivitiesMaster.sharedPreferences.getPreferences("${className}_layout_menu")
        val isBox = if (balance) {
            layoutType == "box"
        } else {
            ActivitiesMaster.jsonMParameter.getString("${className}_layout_menu") == "box"
        }
        val balanceUnderBanner = ActivitiesMaster.jsonMParameter.getBoolean("${className}_balance_under_banner")

        // Clearing first stops repeated calls, such as a "load" rebuild, from stacking new groups
        // on top of the old ones.
        linearMenu.removeAllViews()

        val jsonGroup = jsonGroupMenu ?: ActivitiesMaster.jsonGroupOnMenu.getJSONArray("init")

        for (x in 0 until jsonGroup.length()) {
            val item = jsonGroup.getString(x)
            val jsonMenu : JSONObject = ActivitiesMaster.jsonGroupOnMenu.getJSONObject(item)

            val viewContainer = LayoutInflater.from(context).inflate(R.layout.fragments_menu_container, null, false)
            val cl : ConstraintLayout = viewContainer.findViewById(R.id.cl)
            val ivLeft : ImageView = viewContainer.findViewById(R.id.ivLeft)
            val tvTitle : TextView = viewContainer.findViewById(com.garranex.manis.mobile.payment.arba.R.id.tvTitle)
            val ivRight : ImageView = viewContainer.findViewById(R.id.ivRight)
            val tvSubtitle : TextView = viewContainer.findViewById(com.garranex.manis.mobile.payment.arba.R.id.tvSubtitle)
            val menuGridView: GridViewWrapContent = viewContainer.findViewById(R.id.menuGridView)

            // Groups that are not boxes drop the side icons and centre the title and subtitle by
            // constraining them to both edges of the container.
            if (!isBox) {
                ivLeft.visibility = View.GONE
                ivRight.visibility = View.GONE

                val layoutParamsTvTitle = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
                    leftToLeft = cl.id
                    topToTop = cl.id
                    rightToRight = cl.id
                }
                tvTitle.layoutParams = layoutParamsTvTitle

                val layoutParamsTvSubtitle = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
                    leftToLeft = cl.id
                    rightToRight = cl.id
                    topToBottom = tvTitle.id
                }
                tvSubtitle.layoutParams = layoutParamsTvSubtitle

                // When the package name contains "aet", the title is instead pinned to the left
                // with 16dp margins, 7dp padding and a light background. The dp values are scaled
                // by the display density, so on a density-2.0 screen 16dp becomes 32 pixels.
                if (context!!.packageName.contains("aet")) {
                    val dpMargin = 16
                    val pixelMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpMargin.toFloat(), resources.displayMetrics).toInt()

                    val dpPadding = 7
                    val pixelPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpPadding.toFloat(), resources.displayMetrics).toInt()

                    val layoutParamsAetTvSubtitle = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
                        leftToLeft = cl.id
                        topToTop = cl.id
                        leftMargin = pixelMargin
                        rightMargin = pixelMargin
                    }
                    tvTitle.layoutParams = layoutParamsAetTvSubtitle
                    tvTitle.setPadding(pixelPadding, pixelPadding, pixelPadding, pixelPadding)
                    tvTitle.setBackgroundColor(Color.parseColor("#F0F0F0"))
                }

                // apply changes the existing params object in place, so the 9dp top margin takes
                // effect without assigning the params back.
                val menuGridViewLayoutParams = (menuGridView.layoutParams as ConstraintLayout.LayoutParams).apply {
                    topMargin = activitiesHome.dpToPixel(9)
                }
                val menuLeft = activitiesHome.dpToPixel(5)
                val menuRight = activitiesHome.dpToPixel(5)
                menuGridView.setPadding(menuLeft, 0, menuRight, activitiesHome.dpToPixel(5))
            }

            // Sets the order of banner and balance. With balanceUnderBanner the banner sits at the
            // top and the balance below it; otherwise the balance is on top. Both are centred
            // horizontally. Because this runs inside the loop, it only applies when there is at
            // least one group.
            val linearBannerLayoutParams = linearBanner.layoutParams as ConstraintLayout.LayoutParams
            linearBannerLayoutParams.leftToLeft = clBannerBalance.id
            linearBannerLayoutParams.rightToRight = clBannerBalance.id

            val linearBalanceLayoutParams = linearBalance.layoutParams as ConstraintLayout.LayoutParams
            linearBalanceLayoutParams.leftToLeft = clBannerBalance.id
            linearBalanceLayoutParams.rightToRight = clBannerBalance.id

            if (balanceUnderBanner) {
                linearBannerLayoutParams.topToTop = clBannerBalance.id

                linearBalanceLayoutParams.topToBottom = linearBanner.id
            } else {
                linearBannerLayoutParams.topToBottom = linearBalance.id

                linearBalanceLayoutParams.topToTop = clBannerBalance.id
            }

            linearBanner.layoutParams = linearBannerLayoutParams
            linearBalance.layoutParams = linearBalanceLayoutParams

            tvTitle.text = jsonMenu.getString("gomTitle")
            tvSubtitle.text = jsonMenu.getString("gomSubtitle")

            // An empty subtitle is hidden so the grid sits directly under the title.
            if (jsonMenu.getString("gomSubtitle") == null || jsonMenu.getString("gomSubtitle").isEmpty()) {
                tvSubtitle.visibility = View.GONE
            }

            // Each grid tap is passed to MenuControllers. If it reports back an item whose
            // mSystemMenu is "load", the menu is rebuilt from that item's mParameter "load" array,
            // replacing the current groups.
            val listener = object : AdapterListener {
                override fun result(result: JSONObject) {
                    val controllers = MenuControllers.init(activitiesHome, ActivitiesMaster.color[0]!!, activitiesHome.getFont()[0]!!)
                    controllers.execute(result, object : MenuListener {
                        override fun continueExec(any: Any?) {
                            val itemJsonMenuContainer = any as JSONObject

                            val mSystemMenu : String = itemJsonMenuContainer.getString("mSystemMenu")
                            if (mSystemMenu == "load") {
                                val mParameter = JSONObject(itemJsonMenuContainer.getString("mParameter"))
                                objectsDefaultMenu(mParameter.getJSONArray("load"))
                            }
                        }
                        override fun cancelExec(any: Any?) {}
                    })
                }
            }
            // The adapter receives the group's JSON and the layout flag, and reports taps through
            // listener.
            menuGridView.adapter = AdapterFragmentsMenuContainer(context!!, jsonMenu, isBox, listener)

            ivLeft.setColorFilter(Color.parseColor(ActivitiesMaster.color[0]), android.graphics.PorterDuff.Mode.SRC_ATOP)
            ivRight.setColorFilter(Color.parseColor(ActivitiesMaster.color[0]), android.graphics.PorterDuff.Mode.SRC_ATOP)
            tvTitle.setTextColor(Color.parseColor(ActivitiesMaster.color[0]))

            tvTitle.typeface = ActivitiesMaster.fontContinuum[2]
            tvSubtitle.typeface = ActivitiesMaster.fontContinuum[2]

            linearMenu.addView(viewContainer)
        }
    }

    override fun onStart() {
        super.onStart()
        // The slider starts here and stops in onPause, so it only runs while the fragment is
        // started.
        runSlider()
    }

    private fun runSlider() {
        // Handler() binds to the calling thread's looper, which is the main thread in onStart. The
        // TimerTask runs on the Timer's own thread, so it posts the page change back to the main
        // thread.
        val handler = Handler()
        val update = Runnable {
            // Wraps around after the last page: with three banners, page 2 moves to page 0.
            val newPosition = if (viewPagerBanner.currentItem + 1 == viewPagerBanner.adapter!!.count) 0 else viewPagerBanner.currentItem + 1
            viewPagerBanner.currentItem = newPosition
        }

        timer = Timer()
        // The first advance comes after 5000 ms, then one every 5000 ms after that.
        timer.schedule(object : TimerTask() {
            override fun run() {
                handler.post(update)
            }
        }, 5000, 5000)
    }

    private fun updateColorBalance() {
        val random = Random()

        val r = random.nextInt(256 - 55)
        val g = random.nextInt(256 - 55)
        val b = random.nextInt(256 - 55)
    }

    override fun onPause() {
        super.onPause()
        timer.cancel()
    }

    /**
     * Redraws one bullet TextView per banner page. All bullets are white except the one at
     * position, which is black.
     */
    fun createDots(position: Int) {
        linearBannerDots.removeAllViews()

        try {
            for (i in 0 until viewPagerBanner.adapter!!.count) {
                val linearLayoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                val tv = TextView(context)
                tv.layoutParams = linearLayoutParams
                tv.text = Html.fromHtml("&#8226;")
                tv.textSize = 35f
                tv.setTextColor(Color.parseColor("#FFFFFF"))

                if (i == position) {
                    tv.setTextColor(Color.BLACK)
                }

                linearBannerDots.addView(tv)
            }
        } catch (e: NullPointerException) {
            // Reached when the adapter is null and the !! throws. The error is logged and the dots
            // row stays empty.
            Crashlytics.log(Log.ERROR, "FragmentsMenu", e.message)
        }
    }

    private fun objectsStylish() {
        objectsStylishInformation()
        objectsStylishBalance()
        objectsStylishFonts()
    }

    private fun objectsStylishInformation() {
        cardInformation.setCardBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]))
    }

    private fun objectsStylishBalance() {
        // The "fragments_menu_balance_background" value picks a style. "transparent" keeps the
        // card clear and colours the text with the primary colour; "default" fills the card with
        // the primary colour. Any other value is parsed as a colour string, and Color.parseColor
        // throws IllegalArgumentException if it is not one.
        if (ActivitiesMaster.jsonMParameter.getString("fragments_menu_balance_background") == "transparent") {
            objectsStylishBalanceTransparent()
        } else if (ActivitiesMaster.jsonMParameter.getString("fragments_menu_balance_background") == "default") {
            objectsStylishBalanceDefault()
        } else {
            objectsStylishBalanceOthers()
        }
    }

    private fun objectsStylishBalanceTransparent() {
        linearBalance.setBackgroundColor(Color.TRANSPARENT)

        tvBalance.setTextColor(Color.parseColor(ActivitiesMaster.color[0]))
        tvName.setTextColor(Color.parseColor(ActivitiesMaster.color[0]))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The background property setter needs API 16, so older versions use
            // setBackgroundDrawable instead.
            btnDeposit.background = ActivitiesMaster.customDrawable.buttonClearWithRadius(ActivitiesMaster.color[0], "#FFFFFF")
        } else {
            btnDeposit.setBackgroundDrawable(ActivitiesMaster.customDrawable.buttonClearWithRadius(ActivitiesMaster.color[0], "#FFFFFF"))
        }
    }

    private fun objectsStylishBalanceDefault() {
        linearBalance.setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btnDeposit.background = ActivitiesMaster.customDrawable.buttonClearWithRadius(ActivitiesMaster.color[0], "#FFFFFF")
        } else {
            btnDeposit.setBackgroundDrawable(ActivitiesMaster.customDrawable.buttonClearWithRadius(ActivitiesMaster.color[0], "#FFFFFF"))
        }
    }

    private fun objectsStylishBalanceOthers() {
        linearBalance.setBackgroundColor(Color.parseColor(ActivitiesMaster.jsonMParameter.getString("fragments_menu_balance_background")))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btnDeposit.background = ActivitiesMaster.customDrawable.buttonClearWithRadius(ActivitiesMaster.color[0], "#FFFFFF")
        } else {
            btnDeposit.setBackgroundDrawable(ActivitiesMaster.customDrawable.buttonClearWithRadius(ActivitiesMaster.color[0], "#FFFFFF"))
        }
    }

    private fun objectsStylishFonts() {
        val typeface = ActivitiesMaster.fontContinuum

        tvName.typeface = typeface[2]
        tvBalance.typeface = typeface[2]
        btnDeposit.typeface = typeface[2]
        tvInformation.typeface = typeface[2]
    }

    private fun objectsAction() {
        btnDeposit.setOnClickListener { btnDeposit() }
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        if (item!!.itemId == R.id.menuCS) {
            activitiesHome.menuCS()
        }

        // Always reports the click as handled; only the customer-service item does anything.
        return true
    }

    private fun btnDeposit() {
        if (!this::jsonDeposit.isInitialized) return
        // Runs the deposit sidebar entry through MenuControllers with callbacks that do nothing,
        // so this page ignores the outcome of that action.
        val controllers = MenuControllers.init(activitiesHome, ActivitiesMaster.color[0]!!, ActivitiesMaster.fontContinuum[2]!!)
        controllers.execute(jsonDeposit, object : MenuListener {
            override fun continueExec(any: Any?) {}
            override fun cancelExec(any: Any?) {}
        })
    }
}
