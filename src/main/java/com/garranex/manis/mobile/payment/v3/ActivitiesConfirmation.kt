/*
 * Shows a confirmation screen built from JSON in the launching Intent, then collects a PIN and
 * submits the stored request. onCreate runs objCall, which reads the "data" and "request" extras,
 * builds the views and the card list from the "response" extra, styles them and wires the buttons,
 * in that order, because every later step reads the parameter object set first. The process button
 * opens ActivitiesPin for a result. onActivityResult writes the PIN into the request, pinIsSet
 * merges the form values, and request() sends it. On success the app moves to the activity named
 * by form.action. When set-price mode is on, the process button stays disabled until priceIsSet
 * runs.
 */
package com.garranex.manis.mobile.payment.v3

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.appbar.AppBarLayout
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v2.helpers.Constants
import com.garranex.manis.mobile.payment.v2.network.Request
import com.garranex.manis.mobile.payment.v3.dialog.DialogLoading
import com.garranex.manis.mobile.payment.v3.dialog.DialogMessage
import com.garranex.manis.mobile.payment.v3.form.Stepper
import com.garranex.manis.mobile.payment.v3.helpers.SetPrice
import com.garranex.manis.mobile.payment.v3.information.App
import com.garranex.manis.mobile.payment.v3.information.Device

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class ActivitiesConfirmation : ActivitiesMaster() {
    companion object {
        /**
         * Static handle to the latest instance, assigned in objDeclarationInit so that code
         * outside the activity can reach it.
         */
        lateinit var activity: AppCompatActivity
        var isActive = false
    }


    /**
     * Key into data.mParameter that selects this screen's settings, for example
     * "ActivitiesConfirmation" becomes "ActConfirmation".
     */
    override var className  : String        = this.javaClass.simpleName.replace("Activities", "Act")
    override var parameter  : JSONObject    = JSONObject()
    /**
     * Request body from the "request" extra; onActivityResult and pinIsSet add to it before it is
     * sent.
     */
    lateinit var request     : JSONObject


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(
            R.layout.v3_activities_confirmation)

        // Any exception in setup is only printed, so the screen can stay open with just part of
        // its views built and wired.
        try {
            objCall()
        }
        catch (e: JSONException) {
            e.printStackTrace()
        }
        catch (e: NullPointerException) {
            e.printStackTrace()
        }
        catch (e: RuntimeException) {
            e.printStackTrace()
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }



    override fun objCall(){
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
        data = JSONObject(intent.getStringExtra("data"))
        // Every later lookup of parameter depends on this per-screen object, so objDeclaration
        // must run before objDefault, objStylish and objAction.
        parameter    = data.getJSONObject("mParameter").getJSONObject(className)
        request = JSONObject(intent.getStringExtra("request"))

        // Across the screen, the placeholder "default" in a color string is replaced by color[0];
        // here that sets the loading dialog's background, and the timeout is read as a long.
        loading = DialogLoading(this@ActivitiesConfirmation,  parameter.getJSONObject("loading").getString("background").replace("default", color[0]!!), parameter.getLong("timeout"))
    }



    override fun objDefault(){
        objDefaultBackground()
        objDefaultStepper()
        objDefaultToolbar()
        objDefaultForm()
        objDefaultList()
    }
    override fun objDefaultBackground(){
        findViewById<ConstraintLayout>(R.id.background).setBackgroundColor(Color.parseColor(parameter.getJSONObject("background").getString("color")))
    }
    override fun objDefaultStepper(){
        findViewById<LinearLayout>(R.id.linearStepper).setBackgroundColor(Color.parseColor(parameter.getJSONObject("stepper").getJSONObject("color").getJSONObject("background").getString("main").replace("default", color[0]!!)))
        Stepper(applicationContext, findViewById<LinearLayout>(R.id.linearStepper), fonts).build(parameter.getJSONObject("stepper"))
    }
    override fun objDefaultToolbar(){
        JSONObject(intent.getStringExtra("data"))
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.icon_arrow_back)
        findViewById<Toolbar>(R.id.toolbar).contentInsetStartWithNavigation = 0
        findViewById<TextView>(R.id.tvToolbarTitle).text = parameter.getJSONObject("toolbar").getString("title")
        if (!parameter.isNull("information")) findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_activities_dynamic_form)
    }
    override fun objDefaultForm(){
        findViewById<Button>(R.id.btnSetPrice).text = parameter.getJSONObject("text").getString("set_price")
        findViewById<Button>(R.id.btnProcess).text = parameter.getJSONObject("text").getString("action")
        // In set-price mode the process button starts disabled, and the SetPrice callback enables
        // it through priceIsSet.
        if (parameter.getJSONObject("list").getJSONObject("bool").getBoolean("set_price")) {
            findViewById<Button>(R.id.btnSetPrice).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnProcess).isEnabled = false
        } else {
            findViewById<Button>(R.id.btnSetPrice).visibility = View.GONE
            findViewById<Button>(R.id.btnProcess).isEnabled = true
        }
    }
    private fun objDefaultList(){
        // Each entry in response.data is either a header (empty value) that opens a new card, or a
        // row (non-empty value) that goes into the most recent card.
        val response = JSONObject(intent.getStringExtra("response"))

        val mStyleCard = parameter.getJSONObject("list").getJSONObject("color").getJSONObject("card")

        for (i: Int in 0 until response.getJSONArray("data").length()) {
            val data = response.getJSONArray("data").getJSONObject(i)

            // Price rows are dropped unless set-price mode is on.
            if (!parameter.getJSONObject("list").getJSONObject("bool").getBoolean("set_price")) {
                if (data.getString("content") == "price") continue
            }

            val content = data.getString("value")
            if (content.isNullOrEmpty()) {
                val item = LayoutInflater.from(this@ActivitiesConfirmation).inflate(R.layout.v3_activities_confirmation_card, null, false)
                val cvConfirm = item.findViewById<CardView>(R.id.cvConfirm)
                item.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvTitle).text = data.getString("key")
                // Only a header at index 0 gets its top margin doubled, for example 8 becomes 16.
                if (i == 0) {
                    val params = cvConfirm.layoutParams as FrameLayout.LayoutParams
                    params.topMargin = params.topMargin * 2
                }
                findViewById<LinearLayout>(R.id.llConfirmation).addView(item)
            }
            else {
                // The row goes into the llContent of the last child of llConfirmation, so a header
                // entry must come before the first valued entry.
                val llItem: LinearLayout = (findViewById<LinearLayout>(R.id.llConfirmation).getChildAt(findViewById<LinearLayout>(R.id.llConfirmation).childCount - 1) as FrameLayout).findViewById<CardView>(R.id.cvConfirm).findViewById(R.id.llContent)
                val item = LayoutInflater.from(this@ActivitiesConfirmation).inflate(R.layout.v3_activities_confirmation_card_content, null, false)
                val tvKey = item.findViewById<TextView>(R.id.tvKey)
                val tvValue = item.findViewById<TextView>(R.id.tvValue)
                val ivCopy = item.findViewById<ImageView>(R.id.ivCopy)
                val ivDivider = item.findViewById<View>(R.id.divider)

                (tvKey.parent as ConstraintLayout).tag = data.getString("content")
                tvKey.text = data.getString("key")
                tvValue.text = data.getString("value")
                if (data.getBoolean("copy")) ivCopy.visibility = View.VISIBLE

                // The divider is hidden when this is the last entry or when the next entry is a
                // header, so each card has no divider after its final row.
                if (response.getJSONArray("data").length() != i + 1) {
                    if (response.getJSONArray("data").getJSONObject(i + 1) != null) {
                        val dataNext = response.getJSONArray("data").getJSONObject(i + 1)
                        if (dataNext.getString("value").isNullOrEmpty()) ivDivider.visibility = View.GONE
                    }
                }
                else ivDivider.visibility = View.GONE

                // Set Color Key
                tvKey.setTextColor(Color.parseColor(mStyleCard.getJSONObject("content").getString("key").replace("default", color[0]!!, true)))

                // Set Color Copy
                ivCopy.setColorFilter(Color.parseColor(mStyleCard.getJSONObject("content").getString("copy").replace("default", color[0]!!, true)), PorterDuff.Mode.SRC_ATOP)
                // Copies the entry's content field, not its displayed value.
                ivCopy.setOnClickListener {
                    copyToClipboard(this, data.getString("content"))
                }
                llItem.addView(item)
            }
        }
    }

    override fun objStylish(){
        // statusBarColor exists only from Lollipop (API 21), so older versions keep their default
        // status bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) window.statusBarColor = Color.parseColor(color[2])
        objStylishToolbar()
        objStylishForm()
        objStylishFont()
    }
    override fun objStylishToolbar(){
        val mStyle = parameter.getJSONObject("toolbar").getJSONObject("color")
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(mStyle.getString("background").replace("default", color[0]!!)))
        // Here "default" in the title text color becomes white rather than color[0].
        findViewById<TextView>(R.id.tvToolbarTitle).setTextColor(Color.parseColor(mStyle.getString("text").replace("default", "#FFFFFF")))
    }
    override fun objStylishForm(){
        findViewById<AppBarLayout>(R.id.appBarLayout).setBackgroundColor(Color.parseColor(color[0]))
        findViewById<Button>(R.id.btnSetPrice).background = customDrawable.buttonWithRadius(color[0], color[1])
        findViewById<Button>(R.id.btnProcess).background = customDrawable.buttonWithRadius(color[0], color[1])
    }



    override fun objAction(){
        objActionToolbar()
        objActionBtnSetPrice()
        objActionBtnProcess()
    }
    private fun objActionToolbar(){
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }
    private fun objActionBtnSetPrice(){
        findViewById<Button>(R.id.btnSetPrice).setOnClickListener {
            val mExtra: HashMap<String, Any> = HashMap()
            // The color array is handed on so SetPrice can style its own views.
            mExtra["colors"] = color

            val rv = findViewById<ConstraintLayout>(R.id.background)
            // SetPrice gets the parameter and request objects; its listener enables the process
            // button once a price is set.
            SetPrice.init(this@ActivitiesConfirmation, rv, parameter, request, mExtra, object : AnyListener {
                override fun result(vararg any: Any?) { priceIsSet() }
            })
        }
    }
    private fun objActionBtnProcess(){
        findViewById<Button>(R.id.btnProcess).setOnClickListener {
            // The whole mParameter object is passed on, so ActivitiesPin can read its own settings
            // by class name.
            val activation = Intent(this@ActivitiesConfirmation, com.garranex.manis.mobile.payment.v3.ActivitiesPin::class.java)
            activation.putExtra("parameter", data.getJSONObject("mParameter").toString())
            // The PIN comes back through onActivityResult under Constants.RC_PIN.
            startActivityForResult(activation, Constants.RC_PIN)
        }
    }


    private fun request(mRequest: JSONObject){
        // The loading dialog stays up until the network callback runs, whatever the result.
        loading.show()
        // App and Device both receive mRequest before it is sent.
        App.set(this@ActivitiesConfirmation, mRequest)
        Device.set(this@ActivitiesConfirmation, mRequest)
        val request: Request = Request.init(this@ActivitiesConfirmation, mRequest, object : AnyListener {
            override fun result(vararg any: Any?) {
                loading.dismiss()
                try {
                    val response = JSONObject(any[0] as String)
                    // Only a status of "success" moves on; any other status shows a dialog built
                    // from the response.
                    if (response.getString("status") == "success") { onRequest(mRequest, response) }
                    else DialogMessage.show(this@ActivitiesConfirmation, DialogMessage.getOptions(this@ActivitiesConfirmation, response), null)
                }
                catch (e: JSONException) { DialogMessage.show(this@ActivitiesConfirmation, DialogMessage.getError(this@ActivitiesConfirmation), null) }
            }
        })
        // The timeout is passed here as a string, while DialogLoading got it as a long.
        request.send(Configurations.init(this@ActivitiesConfirmation).url, parameter.getString("timeout"))
    }
    private fun onRequest(requestObj: JSONObject, result: JSONObject){
        // The next screen's class is named by form.action, relative to the payment package, e.g.
        // "v3.ActivitiesResult" gives com.garranex.manis.mobile.payment.v3.ActivitiesResult.
        val c = Class.forName(
            "com.garranex.manis.mobile.payment." + parameter.getJSONObject("form").getString("action"))
        val i = Intent(this@ActivitiesConfirmation, c)
        i.putExtra("request", requestObj.toString())
        i.putExtra("response", result.toString())
        // The next screen gets the request sent, the server response and the original data, so it
        // can use the same extras layout as this one.
        i.putExtra("data", data.toString())
        startActivity(i)
        overridePendingTransition(R.anim.all_in, R.anim.all_out)
    }




    /**
     * Called from the SetPrice listener; it only enables the process button.
     */
    fun priceIsSet(){
        findViewById<Button>(R.id.btnProcess).isEnabled = true
    }
    private fun pinIsSet(){
        // Each form key is copied into request.form unless the whole "skip" string matches that
        // key read as a regex; for example, with skip "skip", the key "skip" itself is left out.
        val keys = parameter.getJSONObject("form").keys().iterator()
        while (keys.hasNext()) {
            val key = keys.next()
            if (!parameter.getJSONObject("form").getString("skip").matches(key.toRegex())) {
                request.getJSONObject("form").put(key, parameter.getJSONObject("form").getString(key))
            }
        }
        request(request)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the request code and the result code must equal RC_PIN, and a null result Intent is
        // ignored.
        if (requestCode == Constants.RC_PIN && resultCode == Constants.RC_PIN && data != null) {
            // form.information names the request field that holds the PIN; if that field is absent
            // or null, a new object holding just the pin is created, otherwise the pin is added to
            // the existing object.
            if (request.isNull(parameter.getJSONObject("form").getString("information"))) {
                val extra = JSONObject()
                extra.put("pin", data.getStringExtra("pin"))
                request.put(parameter.getJSONObject("form").getString("information"), extra)
            }
            else request.getJSONObject(parameter.getJSONObject("form").getString("information")).put("pin", data.getStringExtra("pin"))
            // The PIN must be in the request before pinIsSet sends it.
            pinIsSet()
        }
    }



    override fun onBackPressed() {
        // Closes this screen with the home transition; the toolbar's navigation icon also comes
        // here.
        finish()
        overridePendingTransition(R.anim.home_in, R.anim.home_out)
    }
}
