/*
 * Shows a screen, built from a JSON configuration, that lists items from a prior response, lets
 * the user narrow them with filter buttons and, when an item is picked, sends a request and opens
 * the next screen. onCreate runs objCall, which calls declaration, default, stylish and action
 * steps in that order. The declaration step parses `parameter` and `data` and creates `loading`,
 * and every later step reads them. Filter buttons and the list adapter must both exist before
 * objDefaultListSelected clicks a button, because each click handler casts the list's adapter to
 * run its filter.
 */
package com.garranex.manis.mobile.payment.v3

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v2.network.Request
import com.garranex.manis.mobile.payment.v3.adapter.AdapterActivitiesDynamicListTopup
import com.garranex.manis.mobile.payment.v3.dialog.DialogLoading
import com.garranex.manis.mobile.payment.v3.dialog.DialogMessage
import com.garranex.manis.mobile.payment.v3.form.Stepper
import com.garranex.manis.mobile.payment.v3.helpers.Animation
import com.garranex.manis.mobile.payment.v3.information.App
import com.garranex.manis.mobile.payment.v3.information.Device
import org.json.JSONException
import org.json.JSONObject

@Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN", "NAME_SHADOWING")
class ActivitiesDynamicList : ActivitiesMaster() {
    //Variable
    override var className = ActivitiesDynamicList::class.java.simpleName.replace("Activities", "Act")
    override var parameter = JSONObject()

    //Necessary
    companion object {
        // Set to true in objDeclarationInit once this screen starts setting up.
        var isActive = false
        // Holds this screen's instance, assigned in objDeclarationInit.
        lateinit var activity: AppCompatActivity
    }

    //Default
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3_activities_dynamic_list)
        // Any exception aborts the remaining setup steps and is only printed, so a missing
        // configuration key can leave later steps such as objAction unrun.
        try {
            objCall()
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        } catch (e: RuntimeException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun objCall() {
        objDeclaration()
        objDefault()
        objStylish()
        objAction()
    }

    override fun objDeclaration() {
        objDeclarationInit()
        objDeclarationParameter()
    }

    override fun objDeclarationInit() {
        activity = this
        isActive = true
    }

    override fun objDeclarationParameter() {
        // The "data" extra must hold a JSON object string; it is also forwarded unchanged to the
        // next screen in onRequest.
        data = JSONObject(intent.getStringExtra("data"))
        // "mParameter" is a JSON string nested inside data, so it is parsed a second time before
        // this screen's section is taken.
        parameter = JSONObject(data.getString("mParameter")).getJSONObject(className)
        // A "default" background is replaced with the first theme colour. The timeout is read as a
        // long here but as a string in request.
        loading = DialogLoading(this, parameter.getJSONObject("loading").getString("background").replace("default", color[0]!!), parameter.getLong("timeout"))
    }

    override fun objDefault() {
        objDefaultBackground()
        objDefaultStepper()
        objDefaultToolbar()
        objDefaultForm()
        objDefaultList()
        objDefaultListSelected()
    }

    override fun objDefaultBackground() {
        findViewById<ConstraintLayout>(R.id.background).setBackgroundColor(Color.parseColor(parameter.getJSONObject("background").getString("color")))
    }

    override fun objDefaultStepper() {
        // As with other colours, the literal "default" is swapped for the first theme colour
        // before parsing.
        findViewById<LinearLayout>(R.id.linearStepper).setBackgroundColor(Color.parseColor(parameter.getJSONObject("stepper").getJSONObject("color").getJSONObject("background").getString("main").replace("default", color[0]!!)))
        val stepper = Stepper(applicationContext, findViewById(R.id.linearStepper), fonts)
        stepper.build(parameter.getJSONObject("stepper"))
    }

    override fun objDefaultToolbar() {
        val intent = JSONObject(intent.getStringExtra("data"))
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.icon_arrow_back)
        findViewById<Toolbar>(R.id.toolbar).contentInsetStartWithNavigation = 0
        findViewById<TextView>(R.id.tvToolbarTitle).text = parameter.getJSONObject("toolbar").getString("title")
        // The menu is added only when the configuration has a non-null "information" entry.
        if (!parameter.isNull("information")) findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_activities_dynamic_form)
    }

    override fun objDefaultForm() {
        objDefaultFormFilter()
    }

    private fun objDefaultFormFilter() {
        // A response without options.filter.list silently skips the whole filter row.
        try {
            val response    = JSONObject(intent.getStringExtra("response"))
            val array       = response.getJSONObject("options").getJSONObject("filter").getJSONArray("list")
            // Buttons are built only for more than two entries; for example, a list of 3 gives 3
            // buttons, while a list of 2 leaves the row as the layout defines it.
            if (array.length() > 2) {
                findViewById<HorizontalScrollView>(R.id.hsFilter).visibility = View.VISIBLE

                for (i in 0 until array.length()) {
                    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPixel(34))
                    // Only the first button gets a left margin, so the gap between buttons comes
                    // from each button's 8dp right margin.
                    if (i == 0)
                        params.setMargins(dpToPixel(8), dpToPixel(4), dpToPixel(8), dpToPixel(6))
                    else
                        params.setMargins(dpToPixel(0), dpToPixel(4), dpToPixel(8), dpToPixel(6))

                    val button = Button(this)
                    button.layoutParams = params
                    button.text = array.getString(i)
                    button.isAllCaps = false
                    button.setTextColor(Color.WHITE)
                    button.setPadding(dpToPixel(10),dpToPixel(4),dpToPixel(10),dpToPixel(4))
                    // The first button starts highlighted in the theme colours and the rest start
                    // white with black text.
                    if (i == 0)
                        button.background = customDrawable.buttonWithRadius(color[0], color[1])
                    else {
                        button.background = customDrawable.buttonWithRadius("#FFFFFF", "#F0F0F0")
                        button.setTextColor(Color.BLACK)
                    }
                    // Resets every child of llFilter to the unselected look, highlights the
                    // clicked one and passes its text to the adapter's filter. This requires every
                    // child to be a Button and rvList's adapter to be the one set in
                    // objDefaultList.
                    button.setOnClickListener {
                        for (j in 0 until findViewById<LinearLayout>(R.id.llFilter).childCount) {
                            (findViewById<LinearLayout>(R.id.llFilter).getChildAt(j) as Button).background = customDrawable.buttonWithRadius("#FFFFFF", "#F0F0F0")
                            (findViewById<LinearLayout>(R.id.llFilter).getChildAt(j) as Button).setTextColor(Color.BLACK)
                        }
                        val view = it as Button
                        view.background = customDrawable.buttonWithRadius(color[0], color[1])
                        view.setTextColor(Color.WHITE)
                        val rvList = (findViewById<RecyclerView>(R.id.rvList).adapter as AdapterActivitiesDynamicListTopup)
                        rvList.filter.filter(view.text.toString())
                    }

                    findViewById<LinearLayout>(R.id.llFilter).addView(button)
                }
            }
        } catch (e:JSONException) {}
    }

    /**
     * Any JSONException while building the adapter leaves the list empty with no message.
     */
    private fun objDefaultList() {
        try {
            val result = JSONObject(intent.getStringExtra("response"))
            val requestJson = JSONObject(intent.getStringExtra("request"))
            val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            val parameterList = HashMap<String, Any>()
            parameterList["colors"] = color
            parameterList["drawable"] = customDrawable
            parameterList["parameter"] = parameter
            parameterList["options"] = result.getJSONObject("options")
            findViewById<RecyclerView>(R.id.rvList).layoutManager = layoutManager
            // The listener receives the chosen item as its first argument and turns it into a
            // request.
            findViewById<RecyclerView>(R.id.rvList).adapter = AdapterActivitiesDynamicListTopup(this, result.getJSONArray("data"), parameterList, object: AnyListener {
                override fun result(vararg any: Any?) {
                    try {
                        val item: JSONObject = any[0] as JSONObject
                        // The item is stored in the request under the key named by the form's
                        // "information" value.
                        requestJson.put(parameter.getJSONObject("form").getString("information"), item)
                        // Copy form values into the request unless the key pattern matches the "skip" value
                        for (key in parameter.getJSONObject("form").keys()) {
                            // The key is used as the regular expression and must match the whole
                            // skip string. For example, with skip "skip", the key "skip" matches
                            // itself and is not copied, while "action" is copied. The request must
                            // already contain a "form" object, or nothing is sent.
                            val children = parameter.getJSONObject("form").getString("skip")
                            if (!children.matches(key.toRegex())) requestJson.getJSONObject("form").put(key, parameter.getJSONObject("form").getString(key))
                        }
                        // A "sendBack" block from the response is forwarded in the request when
                        // present.
                        if (!result.isNull("sendBack")) requestJson.put("sendBack", result.getJSONObject("sendBack"))
                        request(requestJson)
                    } catch (e: JSONException) { e.printStackTrace() }
                }
            })
        } catch (e: JSONException) {}
    }

    private fun objDefaultListSelected() {
        // A response without an "options" or "filter" block has no preselection, so the
        // lookup returns early and objStylish and objAction still run.
        val filter = JSONObject(intent.getStringExtra("response")).optJSONObject("options")?.optJSONObject("filter") ?: return
        // Unlike the steps before it, a "response" extra that does not parse throws from here to
        // onCreate and stops objStylish and objAction.
        if (!filter.isNull("selected")) {
            for (j in 0 until findViewById<LinearLayout>(R.id.llFilter).childCount) {
                val button = (findViewById<LinearLayout>(R.id.llFilter).getChildAt(j) as Button)
                // Clicking the matching button highlights it and filters the list exactly as a
                // user tap would.
                if (button.text == filter.getString("selected")) {
                    button.performClick()
                    // Posted so that it runs after layout gives button.left a value; subtracting
                    // 8dp keeps the first button's left margin in view.
                    findViewById<HorizontalScrollView>(R.id.hsFilter).post { findViewById<HorizontalScrollView>(R.id.hsFilter).scrollTo(button.left - dpToPixel(8), 0)}
                }
            }
        }
    }

    override fun objStylish() {
        // The status bar takes the third theme colour, only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) window.statusBarColor = Color.parseColor(color[2])
        objStylishToolbar()
        objStylishInformation()
        objStylishForm()
        objStylishFont()
        objStylishAnimation()
        objStylishOthers()
    }

    override fun objStylishToolbar() {
        val color = parameter.getJSONObject("toolbar").getJSONObject("color")
        // The local `color` shadows the shared theme colours, so those are named through
        // ActivitiesMaster. A "default" text colour becomes white.
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(color.getString("background").replace("default", ActivitiesMaster.color[0]!!)))
        findViewById<TextView>(R.id.tvToolbarTitle).setTextColor(Color.parseColor(color.getString("text").replace("default", "#FFFFFF")))
    }

    override fun objStylishForm() {
        findViewById<AppBarLayout>(R.id.appBarLayout).setBackgroundColor(Color.parseColor(color[0]))
    }

    private fun objStylishInformation() {

    }

    override fun objStylishFont() {

    }

    private fun objStylishAnimation() {
        // A missing "animation" flag throws, which stops the remaining stylish steps.
        if (parameter.getJSONObject("form").getBoolean("animation")) {
            Animation.ttbAlphaTranslate(findViewById<Toolbar>(R.id.toolbar) as View, 0L)
            Animation.bttAlphaTranslate(findViewById<TextView>(R.id.tvToolbarTitle) as View, 0L)
        }
    }

    private fun objStylishOthers() {

    }

    override fun objAction() {
        // The toolbar's back arrow behaves the same as the system back button.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    private fun request(request: JSONObject) {
        // The loading dialog is shown before sending and dismissed first in the callback, whatever
        // the outcome.
        loading.show()
        // The request is passed to App.set and Device.set before sending.
        App.set(this, request)
        Device.set(this, request)
        Request.init(this, request, object: AnyListener {
            override fun result(vararg any: Any?) {
                loading.dismiss()
                try {
                    val resultObject = JSONObject(any[0] as String)
                    // Only a "success" status moves on. Any other status shows a dialog built from
                    // the response, and an unparseable response shows a generic error dialog.
                    if (resultObject.getString("status") == "success") onRequest(request, resultObject)
                    else DialogMessage.show(this@ActivitiesDynamicList, DialogMessage.getOptions(this@ActivitiesDynamicList, resultObject), null)
                } catch (e: JSONException) { DialogMessage.show(this@ActivitiesDynamicList, DialogMessage.getError(this@ActivitiesDynamicList), null) }
            }
        }).send(Configurations.init(this).url, parameter.getString("timeout"))
    }

    private fun onRequest(object1: JSONObject, result: JSONObject) {
        // The form's "action" names a class relative to the payment package; for example,
        // "v3.ActivitiesX" resolves to com.garranex.manis.mobile.payment.v3.ActivitiesX. An
        // unknown name makes Class.forName throw.
        val intent = Intent(this, Class.forName("com.garranex.manis.mobile.payment." + parameter.getJSONObject("form").getString("action")))
        // The next screen receives the same "request", "response" and "data" extras that this
        // screen reads.
        intent.putExtra("request", object1.toString())
        intent.putExtra("response", result.toString())
        intent.putExtra("data", data.toString())
        startActivity(intent)
        overridePendingTransition(R.anim.all_in, R.anim.all_out)
    }

    override fun onBackPressed() {
        finish()
        // Closes this screen with the home transition rather than the forward one used in
        // onRequest.
        overridePendingTransition(R.anim.home_in, R.anim.home_out)
    }
}
