/*
 * Shows a profile screen with a personal tab and an accounts tab in a ViewPager. All titles, the
 * request and the timeout come from JSON passed in the "data" intent extra. onCreate runs objCall,
 * which parses the parameter, builds the toolbar, pager and tabs, sends the request, applies
 * colours and fonts, and then wires the toolbar actions. A response whose status is "success" is
 * stored in fragmentsData and announced to whichever tab listeners are set. The parameter must be
 * parsed before any default step reads "text", "request" or "timeout".
 */
package com.garranex.manis.mobile.payment.v2

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.crashlytics.android.Crashlytics
import com.google.android.material.tabs.TabLayout
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.adapter.AdapterViewPager
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v2.fragments.FragmentsActivitiesProfileAccounts
import com.garranex.manis.mobile.payment.v2.fragments.FragmentsActivitiesProfilePersonal
import com.garranex.manis.mobile.payment.v2.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v2.information.AppVersion
import com.garranex.manis.mobile.payment.v2.network.Request
import com.garranex.manis.mobile.payment.v3.information.Device

import org.json.JSONException
import org.json.JSONObject

/*
    ====================================================
    Intent "data"
        ====================================================
            String    : String data berformat JSON
                        |   mParameter
                        |   ---- ClassName
                        |   -------- text
                        |   ------------ title
                        |   ------------ tab
                        |   -------- request
                        |   -------- timeout
 */

// activity untuk profile
class ActivitiesProfile : ActivitiesMaster() {

	// variable
	override var className: String = javaClass.simpleName.replace("Activities", "Act")

	/**
	 * Starts empty and is replaced by the object stored under className, so "ActivitiesProfile"
	 * looks up the key "ActProfile".
	 */
	override var parameter: JSONObject = JSONObject()

	/**
	 * Index 0 is personal and 1 is accounts, matching tab positions and the titles at text.tab[0]
	 * and text.tab[1].
	 */
	lateinit var fragments: Array<Fragment>
	/**
	 * Set only in onRequest; reading it before then throws UninitializedPropertyAccessException,
	 * so callers check getFragmentsDataStatus first.
	 */
	lateinit var fragmentsData: JSONObject

	// listener
	lateinit var fragAPPListener: AnyListener
	/**
	 * Neither listener is assigned in this class; onRequest calls only those that have been set.
	 */
	lateinit var fragAPAListener: AnyListener


	// #1
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// memanggil views
		setContentView(R.layout.v2_activities_profile)

		// memanggil fungsi
		objCall()
	}

	// #2
	override fun objCall() {
		// Declarations come first because the default steps read parameter and fragments, and the
		// styling uses objectsDefaults built there.
		objDeclaration()
		objDefault()
		objStylish()
		objAction()
	}

	// #3 >> deklarasi
	override fun objDeclaration() {
		// untuk deklarasi fragment
		fragments = arrayOf(
			FragmentsActivitiesProfilePersonal(),
			FragmentsActivitiesProfileAccounts()
		)

		// memanggil fungsi objDeclaration Helpers
		objDeclarationParameter()
		// Runs after parsing so that ObjectsDefaults receives the parsed parameter rather than the
		// empty initial object.
		objDeclarationHelpers()
	}

	// #3.1 >> deklarasi parameter
	override fun objDeclarationParameter() {

		// untuk mengambil intent dari activities / fragment
		val jsonObjectParameter = JSONObject(intent.getStringExtra("data"))
			.getString("mParameter")

		// untuk mengambil parameter milik class ini
		parameter = JSONObject(jsonObjectParameter)
			.getJSONObject(className)
	}

	// #3.2 >> deklarasi helpers
	override fun objDeclarationHelpers() {
		objectsDefaults = ObjectsDefaults(this, parameter)
	}

	// #4 >> default
	override fun objDefault() {
		objDefaultToolbar()
		objDefaultViewPager()
		objDefaultTabLayout()
		objDefaultData()
	}

	// #4.1 untuk default toolbar
	override fun objDefaultToolbar() {
		// setContentInsetsAbsolute takes the left inset, 0, and the right inset, which is set to
		// contentInsetStartWithNavigation.
		findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_activities_profile)
		findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.icon_arrow_back)
		findViewById<Toolbar>(R.id.toolbar).setContentInsetsAbsolute(
			0,
			findViewById<Toolbar>(R.id.toolbar).contentInsetStartWithNavigation)
		// A missing "text" or "title" key throws JSONException, and nothing in onCreate catches
		// it.
		findViewById<TextView>(R.id.tvToolbarTitle).text = parameter
			.getJSONObject("text")
			.getString("title")
	}

	// #4.2 untuk default view pager
	private fun objDefaultViewPager() {
		// With two pages, a limit of 2 keeps both fragments retained instead of destroying the
		// page not on screen.
		findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 2
		findViewById<ViewPager>(R.id.viewPager).adapter = AdapterViewPager(
			supportFragmentManager,
			fragments
		)
	}

	// #4.3 untuk default tab layout
	private fun objDefaultTabLayout() {
		// Must follow objDefaultViewPager, because the tabs are built from the adapter's pages;
		// with fewer than two pages, the getTabAt calls below return null and the !! throws.
		findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById(R.id.viewPager))

		// personal
		findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.customView = createTabLayout(
		parameter
			.getJSONObject("text")
			.getJSONArray("tab")
			.getString(0)
		)

		// Account
		findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.customView = createTabLayout(
			parameter
				.getJSONObject("text")
				.getJSONArray("tab")
				.getString(1)
		)
	}

	// #4.4 >> default request
	private fun objDefaultData() {
		// The same call is reused by the refresh menu item, so a refresh resends the identical
		// request object.
		parameter.getJSONObject("request")
			.also { request(it) }
	}

	// #5 >> stylish
	override fun objStylish() {

		// statusBarColor exists only from API 21; the toolbar and tabs use color[0], while the
		// status bar uses color[2].
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.statusBarColor = Color.parseColor(color[2])
		}
		objStylishBackground()
		objStylishToolbar()
		objStylishTabLayout()
		objStylishFont()
	}

	// #5.1 >> stylish background
	override fun objStylishBackground() {
		val layout: ConstraintLayout = findViewById(R.id.background)
		objectsDefaults.background(layout)

	}

	// #5.2 >> stylish Toolbar
	private fun objStylishToolbar() {
		findViewById<Toolbar>(R.id.toolbar)
			.setBackgroundColor(Color.parseColor(color[0]))
	}

	// #5.3 >> stylish tab layout
	private fun objStylishTabLayout() {
		findViewById<TabLayout>(R.id.tabLayout)
			.setBackgroundColor(Color.parseColor(color[0]))
		findViewById<TabLayout>(R.id.tabLayout)
			.setSelectedTabIndicatorColor(Color.WHITE)
	}

	// #5.4 >> stylish font's
	override fun objStylishFont() {
		findViewById<TextView>(R.id.tvToolbarTitle).typeface = fonts["continuum_second"]
	}

	// #6 >> action
	override fun objAction() {
		objActionToolbar()
	}

	// #6.1 untuk action toolbar
	private fun objActionToolbar() {
		findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
			onBackPressed()
		}

		findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { item ->
			when (item.itemId) {
				R.id.menuRefresh -> {
					objDefaultData()
				}

			}
			// Returns true for every item, marking the click handled even when it is not refresh.
			true
		}
	}

	/**
	 * Device.set and AppVersion receive the request before it is sent through Request with the URL
	 * from Configurations.
	 */
	private fun request(request: JSONObject) {

		Device.set(this, request)
		AppVersion(this, request)

		// parameter
		val requestParameter = request

		// execute getRequest class
		val requestSender = Request.init(this, requestParameter, object : AnyListener {
			override fun result(vararg any: Any?) {
				try {
					// data response
					val response = any[0] as String
					// A body that is not JSON, or that lacks "status", throws JSONException; it is
					// logged with className as the tag, and the tabs get nothing.
					val jsonObjectResponse = JSONObject(response)
					// Any status other than "success" is ignored, leaving any earlier
					// fragmentsData in place.
					if (jsonObjectResponse.getString("status") == "success") {
						onRequest(requestParameter, jsonObjectResponse)
					}

				} catch (e: JSONException) {
					Crashlytics.log(Log.ERROR, className, e.message)
				}
			}
		})

		val requestConfig = Configurations.init(this)
		val urlAPI = requestConfig.url
		// The timeout comes from this class's parameter, as a string, not from the request object.
		val timeOut = parameter.getString("timeout")

		requestSender.send(urlAPI, timeOut)
	}

	// on request
	private fun onRequest(requestData: JSONObject, response: JSONObject) {

		// simpan data response
		fragmentsData = response

		// send data; a tab created after this reads fragmentsData itself when it starts
		if (::fragAPPListener.isInitialized) fragAPPListener.result("defaultsForm")
		// Each tab gets its own command: "defaultsForm" for personal and "defaultsList" for
		// accounts.
		if (::fragAPAListener.isInitialized) fragAPAListener.result("defaultsList")
	}

	fun getIntentData(): JSONObject {
		// Parses the extra again on each call and returns the whole intent data, not only this
		// class's parameter.
		return JSONObject(intent.getStringExtra("data"))
	}

	fun getFragmentsDataStatus(): Boolean {
		// False until the first successful response arrives.
		return ::fragmentsData.isInitialized
	}

	private fun createTabLayout(title: String): View {
		val root = LayoutInflater.from(applicationContext).inflate(R.layout.v2_activities_profile_tablayout, null)

		// The title id is taken from the arba R class, not from the app's own R.
		val tvTitle = root.findViewById<View>(com.garranex.manis.mobile.payment.arba.R.id.tvTitle) as TextView

		tvTitle.text = title
		tvTitle.typeface = fonts["continuum_second"]
		tvTitle.setTextColor(Color.WHITE)

		return root
	}

	override fun onBackPressed() {
		// The toolbar's back arrow also lands here, so both exits use the home_in/home_out
		// transition.
		finish()
		overridePendingTransition(R.anim.home_in, R.anim.home_out)
	}

}
