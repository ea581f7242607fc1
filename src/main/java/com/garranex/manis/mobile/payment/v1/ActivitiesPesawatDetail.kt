/*
 * Shows a flight detail screen with two tabs, each backed by a fragment, and builds it from JSON
 * strings passed in the launching intent. onCreate runs three phases in a fixed order.
 * objectsDefault parses the extras, fills the companion and inherited fields, and sets up the
 * toolbar, pager and tabs. objectsStylish then applies colors, background and fonts, and
 * objectsAction wires the close button. The companion fields are public and static, so they are
 * shared by every instance, and each new creation overwrites them.
 */
package com.garranex.manis.mobile.payment.v1

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v1.adapter.AdapterViewPager
import com.garranex.manis.mobile.payment.v1.fragments.FragmentsActivitiesPesawatDetailFare
import com.garranex.manis.mobile.payment.v1.fragments.FragmentsActivitiesPesawatDetailFlight
import com.garranex.manis.mobile.payment.v1.helpers.ObjectsDefaults
import org.json.JSONObject
import androidx.viewpager.widget.ViewPager

class ActivitiesPesawatDetail : ActivitiesMaster() {

    companion object {
        lateinit var activities: AppCompatActivity
        lateinit var className: String

        lateinit var request: JSONObject
        lateinit var result: JSONObject
    }

    lateinit var data: JSONObject

    /**
     * The order sets the page order: flight is page 0 and fare is page 1, which is what
     * objectsDefaultTablayout assumes when it labels the tabs.
     */
    var fragments: Array<Fragment> = arrayOf(
            FragmentsActivitiesPesawatDetailFlight(),
            FragmentsActivitiesPesawatDetailFare()
    )

    /**
     * Styling must come after objectsDefault, because objectsStylishBackground uses
     * objectsDefaults, which objectsDeclaration creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_pesawat_detail)

        objectsDefault()
        objectsStylish()
        objectsAction()
    }

    /**
     * The icon is resolved by name among mipmap resources, and getIdentifier returns 0 when the
     * name is not found.
     */
    private fun createTabLayout(image: String, title: String): View {
        val view = LayoutInflater.from(applicationContext).inflate(R.layout.activities_pesawat_detail_tab, null)

        // These view ids come from the arba package's R class, not this module's.
        val ivIcon = view.findViewById<ImageView>(com.garranex.manis.mobile.payment.arba.R.id.ivIcon)
        val tvTitle = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvTitle)

        ivIcon.setImageResource(resources.getIdentifier(image, "mipmap", applicationContext.packageName))
        tvTitle.text = title
        tvTitle.typeface = fontContinuum[0]

        return view
    }

    private fun objectsDefault() {
        this.objectsDefaultJson()
        this.objectsDefaultToolbar()
        // The pager needs its adapter before the tab layout is set up, because setupWithViewPager
        // creates the tabs from the adapter's pages. Without that, getTabAt would return null and
        // the non-null assertions would throw.
        this.objectsDefaultViewPager()
        this.objectsDefaultTablayout()
    }

    private fun objectsDefaultJson() {
        val data = intent.getStringExtra("data")
        // Malformed JSON in any extra throws a JSONException here and aborts onCreate.
        this.data = JSONObject(data)

        val request = intent.getStringExtra("request")
        Companion.request = JSONObject(request)

        val result = intent.getStringExtra("result")
        Companion.result = JSONObject(result)

        // mParameter holds a JSON string nested inside data, so it is parsed a second time.
        val mParameter = this.data.getString("mParameter")
        jsonMParameter = JSONObject(mParameter)

        // This must run after jsonMParameter is assigned, because the helpers write into it.
        this.objectsDeclaration()
    }

    private fun objectsDeclaration() {
        // For example, ActivitiesPesawatDetail becomes activitiespesawatdetail and then
        // act_pesawatdetail, so the title key is act_pesawatdetail_title.
        Companion.activities = this
        // Lower-cased class name with "activities" shortened to "act_", used as key prefix
        Companion.className = this.javaClass.simpleName.toLowerCase().replace("activities", "act_")

        // The extra keys are added before ObjectsDefaults is constructed, so it receives mImage,
        // className and both colors.
        this.objectsDefaultJsonHelpers()
        objectsDefaults = ObjectsDefaults(applicationContext, jsonMParameter)
    }

    private fun objectsDefaultJsonHelpers() {
        jsonMParameter.put("mImage", this.data.getString("mImage"))
        jsonMParameter.put("className", Companion.className)
        jsonMParameter.put("colorEnabled", color[0])
        jsonMParameter.put("colorPressed", color[1])
    }

    private fun objectsDefaultToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.icon_close)
        findViewById<Toolbar>(R.id.toolbar).setContentInsetStartWithNavigation(0)
        findViewById<TextView>(R.id.tvTitle).text = jsonMParameter.getString("${Companion.className}_title")
    }

    private fun objectsDefaultTablayout() {
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
        // Tab 0 gets the airline icon and tab 1 the rates icon, each labelled from a
        // class-prefixed key.
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.customView = this.createTabLayout("icon_airline", jsonMParameter.getString("${Companion.className}_tab_airline"))
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.customView = this.createTabLayout("icon_rates", jsonMParameter.getString("${Companion.className}_tab_rates"))
    }

    private fun objectsDefaultViewPager() {
        // With only two pages, a limit of 2 keeps both fragments alive when switching tabs.
        findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 2
        findViewById<ViewPager>(R.id.viewPager).adapter = AdapterViewPager(supportFragmentManager, this.fragments)
    }

    private fun objectsStylish() {
        // statusBarColor exists only from Lollipop on, so older devices keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Color.parseColor throws IllegalArgumentException if color[2] is not a recognised
            // color string.
            window.statusBarColor = Color.parseColor(color[2])
        }

        this.objectsStylishBackground()
        this.objectsStylishToolbar()
        this.objectsStylishFonts()
    }

    private fun objectsStylishBackground() {
        objectsDefaults.background(findViewById<LinearLayout>(R.id.background))
    }

    private fun objectsStylishToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(color[0]))
    }

    private fun objectsStylishFonts() {
        findViewById<TextView>(R.id.tvTitle).typeface = fontContinuum[0]
    }

    private fun objectsAction() {
        // The close icon set in objectsDefaultToolbar behaves like the system back action.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

}
