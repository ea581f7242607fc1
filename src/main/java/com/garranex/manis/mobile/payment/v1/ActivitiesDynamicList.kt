/*
 * Shows a list screen built from JSON passed in the launching intent's "data", "request" and
 * "response" extras, with an optional text box or pick-from-list filter above the list. onCreate
 * runs setup in a fixed order: the extras are parsed and the shared parameters set first, because
 * the toolbar, stepper, description, filter and list builders all read them. Tapping a row either
 * sends a follow-up request built from this screen's form settings or, when the row carries a
 * menuItemId, opens a matching sidebar menu. A successful request opens the next screen with the
 * same three extras; a failed one shows a popup. While work runs, the stepper is hidden and a
 * sliding progress bar is shown in its place.
 */
package com.garranex.manis.mobile.payment.v1

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.crashlytics.android.Crashlytics
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.listener.MenuListener
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.v1.adapter.AdapterActivitiesDynamicFormSelect
import com.garranex.manis.mobile.payment.v1.adapter.AdapterActivitiesDynamicList
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v1.helpers.MenuControllers
import com.garranex.manis.mobile.payment.v1.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v1.network.Request

import org.json.JSONException
import org.json.JSONObject

/**
 * Relies on members set or used through ActivitiesMaster (jsonMParameter, jsonMenuResponse,
 * className, objectsDefaults, color, fontContinuum, jsonSidebar), which objectsDefaultJson and
 * objectsDeclaration fill before anything else reads them.
 */
class ActivitiesDynamicList : ActivitiesMaster() {
    /**
     * Parsed from the "data" extra and passed on unchanged as the "data" extra of the next screen
     * in onRequest.
     */
    lateinit var data: JSONObject
    /**
     * Mutated in place by the row listener before each send, so repeated taps reuse and overwrite
     * the same object's action, service, type and container entries.
     */
    lateinit var jsonMenuRequest: JSONObject

    companion object {
        /**
         * Set to true in objectsDeclaration when the screen is created.
         */
        var isActive = false
        /**
         * Holds the most recently created instance of this screen, assigned in objectsDeclaration.
         */
        lateinit var activities: AppCompatActivity
    }

    /**
     * objectsDefault must run before objectsStylish, because styling uses objectsDefaults, which
     * is created inside objectsDefault.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_dynamic_list)
        objectsDefault()
        objectsStylish()
        objectsAction()
    }

    /**
     * If the image view no longer holds an animation, one is rebuilt before start is called, so
     * start is not called on a missing animation.
     */
    private fun startProgressBar() {
        findViewById<FrameLayout>(R.id.frameStepper).visibility = View.GONE
        findViewById<FrameLayout>(R.id.frameProgressBar).visibility = View.VISIBLE
        if (findViewById<ImageView>(R.id.ivProgressBar).animation == null) objectsDefaultProgressBar()
        findViewById<ImageView>(R.id.ivProgressBar).animation.start()
    }

    /**
     * Reverses startProgressBar: shows the stepper again and cancels the sliding animation if one
     * is attached.
     */
    private fun stopProgressBar() {
        findViewById<FrameLayout>(R.id.frameStepper).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.frameProgressBar).visibility = View.GONE
        if (findViewById<ImageView>(R.id.ivProgressBar).animation != null) {
            findViewById<ImageView>(R.id.ivProgressBar).animation.cancel()
        }
    }

    /**
     * objectsDefaultJson must stay first, since every later builder reads the JSON and
     * objectsDefaults that it sets up.
     */
    private fun objectsDefault() {
        objectsDefaultJson()
        objectsDefaultToolbar()
        objectsDefaultStepper()
        objectsDefaultProgressBar()
        objectsDefaultDescription()
        objectsDefaultFilter()
        objectsDefaultListItem()
    }

    /**
     * Example: "ActivitiesDynamicList" lowercases to "activitiesdynamiclist" and becomes
     * "act_dynamiclist", which later forms keys such as "act_dynamiclist_form" and
     * "act_dynamiclist_color_striped". className is put into jsonMParameter before ObjectsDefaults
     * is built from it.
     */
    private fun objectsDeclaration() {
        isActive = true
        activities = this
        className = javaClass.simpleName.toLowerCase().replace("activities", "act_")
        jsonMParameter.put("className", className)
        objectsDefaults = ObjectsDefaults(applicationContext, jsonMParameter)
    }

    private fun objectsDefaultJson() {
        // All three extras must be present as valid JSON text; a malformed one throws
        // JSONException out of onCreate.
        data = JSONObject(intent.getStringExtra("data"))
        // "mParameter" is stored inside data as a JSON string, so it is parsed a second time into
        // its own object.
        jsonMParameter = JSONObject(data.getString("mParameter"))
        jsonMenuRequest = JSONObject(intent.getStringExtra("request"))
        jsonMenuResponse = JSONObject(intent.getStringExtra("response"))
        objectsDeclaration()
    }

    private fun objectsDefaultToolbar() {
        objectsDefaults.toolbar(
            findViewById(R.id.toolbar),
            findViewById(R.id.toolbarTitle),
            findViewById(R.id.toolbarSubTitle)
        )
    }

    private fun objectsDefaultStepper() {
        objectsDefaults.Stepper(findViewById(R.id.frameStepper))
    }

    /**
     * Slides the image 80.3 pixels to the right every 300 ms and repeats forever; it is only
     * attached here, and startProgressBar starts it.
     */
    private fun objectsDefaultProgressBar() {
        val translate = TranslateAnimation(0f, 80.3f, 0f, 0f)
        translate.duration = 300
        translate.repeatCount = TranslateAnimation.INFINITE
        findViewById<ImageView>(R.id.ivProgressBar).animation = translate
    }

    private fun objectsDefaultDescription() {
        objectsDefaults.Description(findViewById(R.id.tvDescription))
    }

    /**
     * A filter is built only when the response has a non-null "filter". If its "search" object has
     * system "input", a text box is used; any other value gives a select field. Without a filter,
     * the frame is hidden.
     */
    private fun objectsDefaultFilter() {
        if (!jsonMenuResponse.isNull("filter")) {
            val filter = jsonMenuResponse
                    .getJSONObject("filter")
                    .getJSONObject("search")
            if (filter.getString("system") == "input") {
                objectsDefaultFilterInput(filter)
            } else {
                objectsDefaultFilterSelect(filter)
            }
        } else {
            findViewById<FrameLayout>(R.id.frameFilter).visibility = View.GONE
        }
    }

    /**
     * Each keystroke passes the current text to the list adapter's filter. The cast relies on
     * objectsDefaultListItem having set an AdapterActivitiesDynamicList, which has happened by the
     * time the user can type.
     */
    private fun objectsDefaultFilterInput(form: JSONObject) {
        val activitiesDynamicListFilter = LayoutInflater.from(applicationContext)
                .inflate(R.layout.activities_dynamic_list_filter, null)
        val frameInput = activitiesDynamicListFilter.findViewById<FrameLayout>(R.id.frameInput)
        val etInput = activitiesDynamicListFilter.findViewById<EditText>(R.id.etInput)
        frameInput.visibility = View.VISIBLE
        etInput.hint = form.getString("hint")
        etInput.setHintTextColor(Color.parseColor(form.getString("hintTextColor")))
        etInput.setTextColor(Color.parseColor(form.getString("textColor")))
        etInput.typeface = fontContinuum[2]
        etInput.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                (findViewById<ListView>(R.id.listItem).adapter as AdapterActivitiesDynamicList).filter.filter(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })
        findViewById<FrameLayout>(R.id.frameFilter).addView(activitiesDynamicListFilter)
    }

    /**
     * The hint is placed as real text, not as a hint, so the field shows it at first. The watcher
     * is added after that text is set, so setup does not filter the list; only a later pick from
     * objectsSelect triggers filtering.
     */
    private fun objectsDefaultFilterSelect(form: JSONObject) {
        val activitiesDynamicListFilter = LayoutInflater.from(applicationContext)
                .inflate(R.layout.activities_dynamic_list_filter, null)
        val frameSelect = activitiesDynamicListFilter.findViewById<FrameLayout>(R.id.frameSelect)
        val tvSelect = activitiesDynamicListFilter.findViewById<TextView>(R.id.tvSelect)
        frameSelect.visibility = View.VISIBLE
        tvSelect.text = form.getString("hint")
        tvSelect.setHintTextColor(Color.parseColor(form.getString("hintTextColor")))
        tvSelect.setTextColor(Color.parseColor(form.getString("textColor")))
        tvSelect.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                (findViewById<ListView>(R.id.listItem).adapter as AdapterActivitiesDynamicList).filter.filter(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })
        tvSelect.typeface = fontContinuum[0]
        frameSelect.setOnClickListener {
            objectsSelect(form, tvSelect)
        }
        findViewById<FrameLayout>(R.id.frameFilter).addView(activitiesDynamicListFilter)
    }

    /**
     * Builds a new dialog on every tap from the form's "data" array. Picking an entry writes its
     * "content" into the target, which fires the target's watcher and filters the list, then
     * closes the dialog.
     */
    private fun objectsSelect(form: JSONObject, target: TextView) {
        val alertDialog = AlertDialog.Builder(this)
        val activitiesDynamicForSelect = LayoutInflater.from(applicationContext)
                .inflate(R.layout.activities_dynamic_form_select, null)
        val frameHeader = activitiesDynamicForSelect.findViewById<FrameLayout>(R.id.frameHeader)
        val tvTitle = activitiesDynamicForSelect.findViewById<TextView>(R.id.tvTitle)
        val ivClose = activitiesDynamicForSelect.findViewById<ImageView>(R.id.ivClose)
        val listItem = activitiesDynamicForSelect.findViewById<ListView>(R.id.listItem)
        frameHeader.setBackgroundColor(Color.parseColor(color[0]))
        tvTitle.text = form.getString("hint")
        tvTitle.typeface = fontContinuum[0]
        alertDialog.setView(activitiesDynamicForSelect)
        val dialog = alertDialog.create()
        // A transparent window background lets only the inflated layout's own background show.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Touches outside do not close the dialog; it closes only through a pick or the close
        // icon.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        listItem.divider = null
        listItem.adapter = AdapterActivitiesDynamicFormSelect(
                applicationContext,
                form.getJSONArray("data"),
                object : AdapterListener {
                    override fun result(result: JSONObject) {
                        target.text = result.getString("content")
                        dialog.dismiss()
                    }
                }
        )
        ivClose.setOnClickListener { dialog.dismiss() }
    }

    private fun objectsDefaultListItem() {
        // The form settings and striped color are read from keys built from className, for example
        // "act_dynamiclist_form". colorStriped is copied into the response before the adapter is
        // built so the adapter receives it.
        val formsInformation = jsonMParameter.getJSONObject("${className}_form")
        jsonMenuResponse.put("colorStriped", jsonMParameter.getString("${className}_color_striped"))
        findViewById<ListView>(R.id.listItem).adapter =
                AdapterActivitiesDynamicList(applicationContext, jsonMenuResponse, object : AdapterListener {
                    override fun result(result: JSONObject) {
                        // Rows without a menuItemId send a request, and only when the form
                        // settings include "action"; otherwise the tap does nothing. Rows with a
                        // menuItemId go to the sidebar instead.
                        if (result.isNull("menuItemId")) {
                            if (!formsInformation.isNull("action")) {
                                jsonMenuRequest.put("action", formsInformation.getString("action"))
                                jsonMenuRequest.put("service", formsInformation.getString("service"))
                                jsonMenuRequest.put("type", formsInformation.getString("type"))
                                val data = JSONObject()
                                // Every row field is copied as a string, so {"id":5} becomes
                                // {"id":"5"}, and the copy is placed under the key named by the
                                // form's "container".
                                for (keyTemp in result.keys()) {
                                    data.put(keyTemp, result.getString(keyTemp))
                                }
                                jsonMenuRequest.put(formsInformation.getString("container"), data)
                                request(jsonMenuRequest)
                            }
                        } else {
                            openSidebar(result)
                        }
                    }
                })
        findViewById<ListView>(R.id.listItem).divider = null
    }

    private fun objectsStylish() {
        // statusBarColor exists only from API 21, so older devices keep the default status bar
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor(color[2])
        }
        objectsStylishBackground()
        objectsStylishToolbar()
    }

    private fun objectsStylishBackground() {
        objectsDefaults.background(findViewById<LinearLayout>(R.id.background))
    }

    private fun objectsStylishToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(color[0]))
        findViewById<TextView>(R.id.toolbarTitle).typeface = fontContinuum[0]
        findViewById<TextView>(R.id.toolbarSubTitle).typeface = fontContinuum[1]
        findViewById<TextView>(R.id.tvDescription).typeface = fontContinuum[1]
    }

    private fun objectsAction() {
        // The toolbar's navigation icon behaves exactly like the back button.
        findViewById<Toolbar>(R.id.toolbar)
                .setNavigationOnClickListener { onBackPressed() }
    }

    // Opens the sidebar menu whose page matches the item's target, prefilling its msisdn field
    private fun openSidebar(result: JSONObject) {
        Log.d(className, result.toString())
        // Menus are scanned in order; ones without a "page" are skipped, the first whose page
        // equals the row's "target" is opened, and the scan stops there. If no page matches,
        // nothing opens.
        for (i in 0 until jsonSidebar.length()) {
            val menu = jsonSidebar.getJSONObject(i)
            val mParameter = JSONObject(menu.getString("mParameter"))
            if (!mParameter.isNull("page")) {
                if (mParameter.getString("page") == result.getString("target")) {
                    val formList = mParameter
                            .getJSONObject("act_dynamicform_form")
                            .getJSONArray("list")
                    for (j in 0 until formList.length()) {
                        // Only the first field named "msisdn" is filled. Because the menu stores
                        // mParameter as a string, the edited object is written back as text. This
                        // changes the entry inside jsonSidebar itself, so the value stays for
                        // later opens. If no such field exists, the menu opens unchanged.
                        if (formList.getJSONObject(j).getString("name") == "msisdn") {
                            mParameter
                                    .getJSONObject("act_dynamicform_form")
                                    .getJSONArray("list")
                                    .getJSONObject(j)
                                    .put("value", result.getString("msisdn"))
                            menu.put("mParameter", mParameter.toString())
                            break
                        }
                    }
                    openMenuExecution(menu)
                    break
                }
            }
        }
    }

    /**
     * The progress bar stays up until MenuControllers reports cancelExec with the string
     * "stopProgressBar"; continueExec and any other cancel value leave it running.
     */
    private fun openMenuExecution(result: JSONObject) {
        startProgressBar()
        MenuControllers.init(this, color[0]!!, fontContinuum[2]!!).execute(
                result,
                object : MenuListener {
                    override fun cancelExec(any: Any?) {
                        if (any as String == "stopProgressBar") {
                            stopProgressBar()
                        }
                    }

                    override fun continueExec(any: Any?) {}
                }
        )
    }

    /**
     * Sends to the configured URL with the timeout from jsonMParameter. The progress bar stops as
     * soon as any result arrives, before it is parsed.
     */
    private fun request(request: JSONObject) {
        startProgressBar()
        Request.init(this, request, object : RequestListener {
            override fun result(result: String) {
                stopProgressBar()
                Log.d(className, "request $request")
                Log.d(className, "result $result")
                try {
                    val responseMessage = JSONObject(result)
                    // Only status "success" moves on to onRequest; any other status shows a popup
                    // built from the response's icon, title and subtitle.
                    if (responseMessage.getString("status") == "success") {
                        onRequest(request, responseMessage)
                    } else {
                        PopupMessage.init(
                                this@ActivitiesDynamicList,
                                fontContinuum[2]!!
                        ).show(buildPopupMessage(
                                null, responseMessage.getString("icon"),
                                responseMessage.getString("title"),
                                responseMessage.getString("subtitle")),
                                null
                        )
                    }
                } catch (e: JSONException) {
                    // Unparseable text or a missing field lands here, is logged to Crashlytics,
                    // and shows a popup built from jsonMParameter instead.
                    Crashlytics.log(Log.ERROR, className, e.message)
                    PopupMessage.init(
                            this@ActivitiesDynamicList,
                            fontContinuum[2]!!
                    ).show(buildPopupMessage(jsonMParameter),
                            null
                    )
                }

            }
        }).send(Configurations(this).url, jsonMParameter.getInt("timeout"))
    }

    private fun onRequest(request: JSONObject, responseMessage: JSONObject) {
        // The three extras match the ones objectsDefaultJson reads, so the next screen can parse
        // them the same way. "data" is passed through, while the request and response become the
        // new ones.
        val intent = Intent()
        intent.putExtra("data", data.toString())
        intent.putExtra("request", request.toString())
        intent.putExtra("response", responseMessage.toString())
        when (request.getString("action")) {
            "ActivitiesInformation" -> {
                intent.setClass(this, ActivitiesInformation::class.java)
            }
            "message" -> {
                // The "message" action only shows a short toast with the response's message text.
                Toast.makeText(applicationContext,
                        responseMessage.getString("message"), Toast.LENGTH_SHORT).show()
            }
        }
        // Only an intent that has a target class is started, so "message" and unknown actions
        // open no screen.
        if (intent.component != null) {
            startActivity(intent)
            overridePendingTransition(R.anim.all_in, R.anim.all_out)
        }
    }

    /**
     * Closes this screen and plays the home transition instead of the default one.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.home_in, R.anim.home_out)
    }

}
