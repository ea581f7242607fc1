/*
 * Shows a read-only list built from the "data" array of a JSON response handed in through the
 * intent, plus an optional action button configured by a "<className>_form" object inside
 * mParameter. onCreate parses the intent extras and builds the views, applies colours and fonts,
 * then wires the listeners, in that order, because later steps read fields set by earlier ones.
 * The button either opens a price dialog or prepares an empty container object, then gets the PIN
 * from preferences or from ActivitiesPin (request code 33) before request sends everything to the
 * server. A "success" status may open ActivitiesFinish; any other status shows a popup.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.crashlytics.android.Crashlytics
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.information.AppVersion
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.mix.GridViewWrapContent
import com.garranex.manis.mobile.payment.v1.adapter.AdapterActivitiesInformation
import com.garranex.manis.mobile.payment.v1.adapter.AdapterActivitiesInformationSetPrice
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v1.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v1.network.Request
import com.garranex.manis.mobile.payment.v3.information.Device

import org.json.JSONException
import org.json.JSONObject

class ActivitiesInformation : ActivitiesMaster(), View.OnClickListener {
    /**
     * Static handles that let other screens check or finish this one; objectsDeclaration fills
     * them when the screen is created.
     */
    companion object {
        var isActive = false
        lateinit var activities:AppCompatActivity
        lateinit var className : String
    }

    /**
     * Parsed "data" extra; it is passed on unchanged to ActivitiesPin and to the next screen.
     */
    lateinit var data : JSONObject
    /**
     * Outgoing request body; it is mutated in place by btnAction, setPrice, onActivityResult and
     * request, so the "request" extra sent forward holds every field added along the way.
     */
    lateinit var jsonMenuRequest : JSONObject
    /**
     * The "<className>_form" object, assigned only when that key exists; every path that reads it
     * is reachable only through the action button, which is hidden when the key is missing.
     */
    lateinit var formsInformation : JSONObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_information)

        objectsDefault()
        objectsStylish()
        objectsAction()
    }

    /**
     * Hides the stepper and starts the sliding bar, recreating the animation first if the view has
     * none so that start() has something to run.
     */
    private fun startProgressBar(){
        findViewById<FrameLayout>(R.id.frameStepper).visibility = View.GONE
        findViewById<FrameLayout>(R.id.frameProgressBar).visibility = View.VISIBLE
        if (findViewById<ImageView>(R.id.ivProgressBar).animation == null) objectsDefaultProgressBar()
        findViewById<ImageView>(R.id.ivProgressBar).animation.start()
    }

    /**
     * Reverse of startProgressBar: shows the stepper again and cancels the animation if one is
     * attached.
     */
    private fun stopProgressBar(){
        findViewById<FrameLayout>(R.id.frameStepper).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.frameProgressBar).visibility = View.GONE
        if (findViewById<ImageView>(R.id.ivProgressBar).animation != null) {
            findViewById<ImageView>(R.id.ivProgressBar).animation.cancel()
        }
    }

    //---------------------------------------objectsDefault----------------------------------------
    private fun objectsDefault () {
        // JSON parsing must run first, because every later step reads className, jsonMParameter or
        // objectsDefaults, which it sets up.
        objectsDefaultJson()
        objectsDefaultClose()
        objectsDefaultToolbar()
        objectsDefaultStepper()
        objectsDefaultProgressBar()
        objectsDefaultListItem()
        objectsDefaultOthers()
    }

    /**
     * Must run after jsonMParameter is parsed; it also writes className back into jsonMParameter
     * before ObjectsDefaults receives it.
     */
    private fun objectsDeclaration(){
        isActive = true
        activities = this
        // Example: "ActivitiesInformation" lowercases to "activitiesinformation", which becomes
        // "act_information", so config keys read as "act_information_form",
        // "act_information_close" and so on.
        className = javaClass.simpleName.toLowerCase().replace("activities","act_")
        if (!jsonMParameter.isNull("${className}_form")) {
            formsInformation = jsonMParameter.getJSONObject("${className}_form")
        }
        jsonMParameter.put("className", className)
        objectsDefaults = ObjectsDefaults(applicationContext, jsonMParameter)
    }

    private fun objectsDefaultJson(){
        // The "data", "request" and "response" extras are JSON strings; mParameter is itself a
        // JSON string nested inside "data" and is parsed a second time.
        data = JSONObject(intent.getStringExtra("data"))
        jsonMParameter = JSONObject(data.getString("mParameter"))
        jsonMenuRequest = JSONObject(intent.getStringExtra("request"))
        jsonMenuResponse = JSONObject(intent.getStringExtra("response"))
        objectsDeclaration()
    }

    /**
     * Finishes the screens named in "<className>_close"; an "ActivitiesInformation" entry finishes
     * this screen itself, since activities was just set to this.
     */
    private fun objectsDefaultClose(){
        if (!jsonMParameter.isNull("${className}_close")) {
            val close = jsonMParameter.getJSONArray("${className}_close")
            for (i in 0 until close.length()) {
                when (close.getString(i)) {
                    "ActivitiesInformation" -> activities.finish()
                    "ActivitiesDynamicForm" -> ActivitiesDynamicForm.activities.finish()
                    "ActivitiesDynamicList" -> ActivitiesDynamicList.activities.finish()
                }
            }
        }
    }

    private fun objectsDefaultToolbar(){
        objectsDefaults.toolbar(findViewById(R.id.toolbar), findViewById(R.id.toolbarTitle), findViewById(R.id.toolbarSubTitle))
    }

    private fun objectsDefaultStepper(){
        objectsDefaults.Stepper(findViewById(R.id.frameStepper))
    }

    private fun objectsDefaultProgressBar(){
        // Slides the bar 80.3 px along x over 300 ms and repeats forever until stopProgressBar
        // cancels it.
        val mAnimation = TranslateAnimation(0f, 80.3f, 0f, 0f)
        mAnimation.duration = 300
        mAnimation.repeatCount = Animation.INFINITE
        findViewById<ImageView>(R.id.ivProgressBar).animation = mAnimation
    }

    /**
     * Every row comes from the response's "data" array; the listener deliberately ignores taps.
     */
    private fun objectsDefaultListItem(){
        val listArray = jsonMenuResponse.getJSONArray("data")
        findViewById<ListView>(R.id.listItem).adapter = AdapterActivitiesInformation(baseContext, listArray , object : AdapterListener{
            override fun result(result: JSONObject) {
                // items are display-only
            }
        })
        // Colour #80000000 is black at about 50% alpha, drawn as a 1 px line between rows.
        findViewById<ListView>(R.id.listItem).divider = ColorDrawable(Color.parseColor("#80000000"))
        findViewById<ListView>(R.id.listItem).dividerHeight = 1

    }

    /**
     * The button's label comes from "<className>_button_action_text"; with no form configured the
     * button is removed from the layout, so no request can start.
     */
    private fun objectsDefaultOthers(){
        if (!jsonMParameter.isNull("${className}_form")) {
            findViewById<Button>(R.id.btnAction).text = jsonMParameter.getString("${className}_button_action_text")
        }else{
            findViewById<Button>(R.id.btnAction).visibility = View.GONE
        }
    }

    //---------------------------------------objectsStylish----------------------------------------
    private fun objectsStylish () {
        // statusBarColor needs API 21 (Lollipop), so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor(color[2])
        }
        objectsStylishBackground()
        objectsStylishToolbar()
        objectsStylishOthers()
    }

    private fun objectsStylishBackground(){
        objectsDefaults.background(findViewById(R.id.background))
    }

    private fun objectsStylishToolbar(){
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(color[0]))
        findViewById<TextView>(R.id.toolbarTitle).typeface = fontContinuum[0]
        findViewById<TextView>(R.id.toolbarSubTitle).typeface = fontContinuum[1]
    }

    private fun objectsStylishOthers(){
        findViewById<Button>(R.id.btnAction).setBackgroundColor(Color.parseColor(color[0]))
        findViewById<Button>(R.id.btnAction).typeface = fontContinuum[1]
    }

    //-------------------------------------------action--------------------------------------------
    private fun objectsAction () {
        // The toolbar's back arrow and the hardware back key both end in onBackPressed.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        findViewById<Button>(R.id.btnAction).setOnClickListener (this)
    }

    /**
     * Dispatches by identity against the views found in the current layout.
     */
    override fun onClick(v: View) {
        when {
            v == findViewById<Toolbar>(R.id.toolbar) -> toolbar()
            v == findViewById<Button>(R.id.btnAction) -> btnAction()
        }
    }

    //--------------------------------------------toolbar------------------------------------------
    private fun toolbar() {
        onBackPressed()
    }

    //--------------------------------------------btnAction----------------------------------------
    private fun btnAction() {
        // When the form asks for a price, the dialog gathers it first; otherwise the container
        // holds only the PIN.
        if (checkIsSetPrice()){
            setPrice()
        } else {
            // Replaces any earlier container object, so a repeated tap starts from an empty body.
            val json = JSONObject()
            jsonMenuRequest.put(formsInformation.getString("container"), json)
            // With no stored PIN, ActivitiesPin is started with request code 33 and the flow
            // resumes in onActivityResult; otherwise the stored PIN is added and the request goes
            // out at once.
            if (sharedPreferences.getPreferences("user_pin").isEmpty()) {
                val requestIntent = Intent(this, ActivitiesPin::class.java)
                requestIntent.putExtra("data", data.toString())
                startActivityForResult(requestIntent, 33)
            } else {
                jsonMenuRequest.getJSONObject(formsInformation.getString("container")).put("pin", sharedPreferences.getPreferences("user_pin"))
                request(jsonMenuRequest)
            }
        }
    }

    /**
     * True only when "isSetPrice" exists in the form and is true; a missing key or false means the
     * plain PIN flow.
     */
    private fun checkIsSetPrice () : Boolean {
        if (!jsonMParameter.getJSONObject("${className}_form").isNull("isSetPrice")){
            if (jsonMParameter.getJSONObject("${className}_form").getBoolean("isSetPrice")){
                return true
            }
        }
        return false
    }

    /**
     * Builds the price dialog from the form's "setPrice" object: title, information text, template
     * grid, button label and input colours all come from that JSON.
     */
    private fun setPrice(){
        val jsonSetPrice = jsonMParameter.getJSONObject("${className}_form").getJSONObject("setPrice")
        val builder = AlertDialog.Builder (this)
        val alertView = LayoutInflater.from(applicationContext).inflate (R.layout.activities_information_set_price, null, false)
        val frameHeader = alertView.findViewById<FrameLayout>(R.id.frameHeader)
        val tvTitle = alertView.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvTitle)
        val ivClose = alertView.findViewById<ImageView>(com.garranex.manis.mobile.payment.arba.R.id.ivClose)
        val ivCheck = alertView.findViewById<ImageView>(R.id.ivCheck)
        val tvInformation = alertView.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvInformation)
        val etPrice = alertView.findViewById<EditText>(R.id.etPrice)
        val gridView = alertView.findViewById<GridViewWrapContent>(R.id.gridViewPrice)
        val btnSimpan = alertView.findViewById<Button>(com.garranex.manis.mobile.payment.arba.R.id.btnSimpan)

        // A JSON error in these texts shows a toast with the message, but the dialog is still
        // built and shown.
        @Suppress("SetTextI18n")
        try {
            tvTitle.text = jsonSetPrice.getString("title")
            tvInformation.text = jsonSetPrice.getString("information")
            // Tapping a template copies its "content" into the price field, which the user can
            // still edit.
            gridView.adapter = AdapterActivitiesInformationSetPrice(this, jsonSetPrice.getJSONArray("templates"), object : AdapterListener{
                override fun result(result: JSONObject) {
                    etPrice.setText(result.getString("content"))
                }
            })
            btnSimpan.text = jsonSetPrice.getString("action")
        } catch (e: JSONException) {
            Toast.makeText(this, e.message!!, Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }

        // Header and save button use the same color[0] as the toolbar, so the dialog matches the
        // screen.
        frameHeader.setBackgroundColor(Color.parseColor(color[0]))
        etPrice.setBackgroundColor(Color.parseColor(jsonSetPrice.getJSONObject("input").getString("background")))
        etPrice.setHintTextColor(Color.parseColor(jsonSetPrice.getJSONObject("input").getString("hintTextColor")))
        etPrice.setTextColor(Color.parseColor(jsonSetPrice.getJSONObject("input").getString("textColor")))
        btnSimpan.setBackgroundColor(Color.parseColor(color[0]))
        tvTitle.typeface = fontContinuum[0]
        tvInformation.typeface = fontContinuum[0]
        etPrice.setTypeface(fontContinuum[2])
        btnSimpan.setTypeface(fontContinuum[1])
        builder.setView (alertView)

        val dialog = builder.create()
        // The transparent window background lets the inflated layout's own shape show instead of
        // the default dialog frame.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.show()
        ivClose.setOnClickListener {
            dialog.dismiss()
        }

        btnSimpan.setOnClickListener {
            // Dots and line breaks are removed, so "1.500.000" becomes "1500000" before it is
            // checked.
            val sell = etPrice.text.toString().replace(".", "").replace("\n", "")
            // Rejects an empty field or a value that parses to zero, and shows the form's
            // "input_empty" text instead.
            if (sell.isNotEmpty() && Integer.parseInt(sell) != 0) {
                dialog.dismiss()
                val jsonSell = JSONObject()
                jsonSell.put("sell", sell)
                // The price is sent as a string under "sell" and replaces any earlier container
                // object; the PIN is then added by the same rule as in btnAction.
                jsonMenuRequest.put(formsInformation.getString("container"), jsonSell)
                if (sharedPreferences.getPreferences("user_pin").isEmpty()) {
                    val requestIntent = Intent(this, ActivitiesPin::class.java)
                    requestIntent.putExtra("data", data.toString())
                    startActivityForResult(requestIntent, 33)
                } else {
                    jsonMenuRequest.getJSONObject(formsInformation.getString("container")).put("pin", sharedPreferences.getPreferences("user_pin"))
                    request(jsonMenuRequest)
                }

            } else {
                Toast.makeText(this, jsonSetPrice.getString("input_empty"), Toast.LENGTH_SHORT).show()
            }
        }
    }

    //request-------------------------------------------------------------------------------------------------------
    private fun setContainerField(container: JSONObject){
        // For each name in the form's "container_field", copies the value with that name from the
        // response's top level into the container. Example: ["ref"] with a response holding ref
        // "A1" gives the container ref "A1".
        if (!jsonMParameter.isNull("${className}_form"))
            if (!jsonMParameter.getJSONObject("${className}_form").isNull("container_field")) {
            for (i in 0 until jsonMParameter.getJSONObject("${className}_form").getJSONArray("container_field").length()){
                val field = jsonMParameter.getJSONObject("${className}_form").getJSONArray("container_field").getString(i)
                container.put(field, jsonMenuResponse.getString(field))
            }

        }
    }

    /**
     * Does nothing unless a form is configured. It adds "service" and "type" from the form, echoes
     * the response's "sendBack" object, fills container fields, then sends the request with
     * mParameter's "timeout".
     */
    private fun request(request: JSONObject) {
        if (!jsonMParameter.isNull("${className}_form")) {
            startProgressBar()
            request.put("service", formsInformation.getString("service"))
            request.put("type", formsInformation.getString("type"))

            if (!jsonMenuResponse.isNull("sendBack")){
                request.put("sendBack", jsonMenuResponse.getJSONObject("sendBack"))
            }

            // Container fields are copied only when a container object already exists and the form
            // lists fields to copy.
            if (!request.isNull(formsInformation.getString("container"))) {
                if (!formsInformation.isNull("container_field")) {
                    val jsonContainer = request.getJSONObject(formsInformation.getString("container"))
                    setContainerField(jsonContainer)
                }
            }

            // Device.set and AppVersion receive the request just before sending, after all form
            // fields are in place.
            Device.set(this, request)
            AppVersion(this, request)

            Request.init(this, request, object : RequestListener {
                override fun result(result: String) {
                    // The progress bar is stopped before parsing, so it also stops when the reply
                    // is not valid JSON.
                    stopProgressBar()
                    // the request carries the user's PIN, so only its service is logged
                    Log.d(className,"request ${request.optString("service")}")
                    Log.d(className,"result $result")
                    try {
                        val response = JSONObject(result)
                        when (response.getString("status")) {
                            "success" -> {
                                // The next screen gets the same data, the full request body that
                                // was sent and the parsed response.
                                val nextActivity = Intent ()
                                nextActivity.putExtra("data", data.toString())
                                nextActivity.putExtra("request", jsonMenuRequest.toString())
                                nextActivity.putExtra("response", response.toString())

                                val activity = formsInformation.getString("action")
                                // Only "ActivitiesFinish" sets a target class; any other action opens no screen.
                                if (activity == "ActivitiesFinish") {
                                    nextActivity.setClass(this@ActivitiesInformation, ActivitiesFinish::class.java)
                                }
                                if (nextActivity.component != null) {
                                    startActivity (nextActivity)
                                }
                                // Called on every success, whether or not a next screen was
                                // started.
                                unRegisterBrodcast()
                            }
                            else -> {
                                // A non-success status shows the server's own icon, title and
                                // subtitle.
                                PopupMessage.init (this@ActivitiesInformation, fontContinuum[2]!!).show(buildPopupMessage(null, response.getString("icon"), response.getString("title"), response.getString("subtitle")), null)
                            }
                        }
                    } catch (e: JSONException) {
                        // Unparseable replies, or replies without "status", are logged and get a
                        // generic popup built from mParameter.
                        Crashlytics.log(Log.ERROR, className, e.message)
                        PopupMessage.init (this@ActivitiesInformation, fontContinuum[2]!!).show(buildPopupMessage(jsonMParameter), null)
                    }
                }

               }).send(Configurations(this).getUrl(), jsonMParameter.getInt("timeout"))
        }

    }

    //------------------------------------------------------result-----------------------------------------------------
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the request code and the result code must be 33, and a null result intent is
        // ignored, so a cancelled PIN screen sends nothing.
        if (requestCode == 33 && resultCode == 33){
            data?.let {
                // The btnAction and price flows always put a container first, but the container is
                // created here if it is missing, so the PIN has somewhere to go.
                if (jsonMenuRequest.isNull(formsInformation.getString("container"))) {
                    val json = JSONObject()
                    json.put("pin", data.getStringExtra("pin"))
                    jsonMenuRequest.put(formsInformation.getString("container"), json)
                } else {
                    jsonMenuRequest.getJSONObject(formsInformation.getString("container")).put("pin", data.getStringExtra("pin"))
                }
                request(jsonMenuRequest)
            }
        }
    }

    /**
     * Finishes directly instead of calling super, so the home_in/home_out transition replaces the
     * default one.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.home_in, R.anim.home_out)
    }
}
