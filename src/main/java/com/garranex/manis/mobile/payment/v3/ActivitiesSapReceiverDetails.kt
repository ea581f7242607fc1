/*
 * Collects the receiver's name, address, phone, email and postal code for a shipment, asks the
 * server for the shipping cost, then opens the confirmation screen. onCreate runs the base class's
 * objCall chain in this order: declarations (static fields, this screen's parameter section, the
 * loading dialog), defaults (merging saved and incoming request JSON, prefilling the form),
 * styling, and actions. The shared `request` object is built first, then filled from the prefilled
 * fields, then kept current by text watchers that also save each field to shared preferences.
 * objActionNext checks the required fields, saves the merged request and sends a shipping-cost
 * query. Its callback either shows a snackbar or forwards the request and the response to
 * ActivitiesSapConfirm.
 */
package com.garranex.manis.mobile.payment.v3

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.snackbar.Snackbar
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v3.dialog.DialogLoading
import com.garranex.manis.mobile.payment.v3.helpers.Animation
import com.garranex.manis.mobile.payment.v3.helpers.Stylers
import com.garranex.manis.mobile.payment.v3.information.App
import com.garranex.manis.mobile.payment.v3.information.Device
import com.garranex.manis.mobile.payment.v3.network.Request

import org.json.JSONException
import org.json.JSONObject

class ActivitiesSapReceiverDetails: ActivitiesMaster() {

    /**
     * Shipment data carried to the next screen. It is built in objDefaultRequest, filled by
     * objDefaultForm and every field watcher, and given shipment_cost and insurance_value in
     * onRequest.
     */
    var request = JSONObject()

    companion object {
        // Lives in the companion, so it is shared by all instances of this screen. It is set to
        // true in objDeclarationInit.
        var isActive: Boolean = false
        // Holds the most recently created instance. Because it is lateinit, reading it before any
        // instance runs objDeclarationInit throws.
        lateinit var activities: AppCompatActivity
    }

    override var parameter: JSONObject = JSONObject()
    /**
     * Key of this screen's section inside mParameter. For example, "ActivitiesSapReceiverDetails"
     * becomes "ActSapReceiverDetails".
     */
    override var className = javaClass.simpleName.replace("Activities", "Act")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3_activities_sap_receiver_details)
        // Must run after setContentView, because nearly every step below looks views up by id.
        objCall()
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
        objDeclarationHelpers()
    }

    override fun objDeclarationInit() {
        isActive = true
        activities = this
    }

    override fun objDeclarationParameter() {
        // Parses the intent's data extra, takes its mParameter string, parses that as JSON and
        // keeps only this screen's section. A missing section throws JSONException.
        parameter = JSONObject(getMParameter()).getJSONObject(className)
    }

    override fun objDeclarationHelpers() {
        // Must follow objDeclarationParameter, because it reads parameter. The timeout is stored
        // as text, so a non-numeric value throws NumberFormatException here.
        loading = DialogLoading(
            context = this,
            color = "#FFFFFF",
            timeout = parameter.getString("timeout").toLong()
        )
    }

    override fun objDefault() {
        objDefaultRequest()
        objDefaultToolbar()
        objDefaultForm()
    }

    /**
     * Starts from the saved receiver details (or the incoming request if none are saved)
     * and overlays every field of the incoming request on top.
     */
    private fun objDefaultRequest() {
        // If no details were saved by an earlier objActionNext, the incoming request itself is the
        // base.
        val oldRequest = if(sharedPref.get("sap_receiver_details").isNullOrEmpty()) {
            intent.getStringExtra("request")
        }else {
            sharedPref.get("sap_receiver_details")
        }
        request = JSONObject(oldRequest)
        val newRequest = JSONObject(intent.getStringExtra("request"))
        // Overlays the incoming keys on the base. For example, saved
        // {"weight":"1","receiver_name":"A"} plus incoming {"weight":2} gives
        // {"weight":"2","receiver_name":"A"}. getString turns non-string values into text.
        for (string in newRequest.keys()) {
            request.put(string, newRequest.getString(string))
        }
    }

    override fun objDefaultToolbar() {
        findViewById<TextView>(R.id.toolbarTitle).text = parameter.getJSONObject("text").getString("title")
        findViewById<TextView>(R.id.tvTitle).text = parameter.getJSONObject("text").getString("description")
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.icon_arrow_back)
        findViewById<Toolbar>(R.id.toolbar).contentInsetStartWithNavigation = 0
    }

    override fun objDefaultForm() {
        // Prefills each field from its own saved key, which the watchers in objAction write on
        // every edit.
        findViewById<EditText>(R.id.etName).setText(sharedPref.get("sap_receiver_name"))
        findViewById<EditText>(R.id.etAddress).setText(sharedPref.get("sap_receiver_address"))
        findViewById<EditText>(R.id.etPhone).setText(sharedPref.get("sap_receiver_phone"))
        findViewById<EditText>(R.id.etEmail).setText(sharedPref.get("sap_receiver_email"))
        findViewById<EditText>(R.id.etPostalCode).setText(sharedPref.get("sap_receiver_postal_code"))
        // The watchers are attached later in objAction, so the setText calls above do not reach
        // request. These puts copy the prefilled values in explicitly.
        request.put("receiver_name", findViewById<EditText>(R.id.etName).text.toString())
        request.put("receiver_address", findViewById<EditText>(R.id.etAddress).text.toString())
        request.put("receiver_phone", findViewById<EditText>(R.id.etPhone).text.toString())
        request.put("receiver_email", findViewById<EditText>(R.id.etEmail).text.toString())
        request.put("receiver_postal_code", findViewById<EditText>(R.id.etPostalCode).text.toString())
    }

    override fun objStylish() {
        // statusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            window.statusBarColor = Color.parseColor(color[2])
        objStylishToolbar()
        objStylishTextColor()
        objStylishForm()
        objStylishFont()
        objStylishAnimation()
    }

    override fun objStylishToolbar() {
        // color[0] is used for the toolbar, color[1] for input text and color[2] for the status
        // bar. All three feed the button below.
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]))
    }

    private fun objStylishTextColor() {
        findViewById<EditText>(R.id.etName).setTextColor(Color.parseColor(ActivitiesMaster.color[1]))
        findViewById<EditText>(R.id.etAddress).setTextColor(Color.parseColor(ActivitiesMaster.color[1]))
        findViewById<EditText>(R.id.etPhone).setTextColor(Color.parseColor(ActivitiesMaster.color[1]))
        findViewById<EditText>(R.id.etEmail).setTextColor(Color.parseColor(ActivitiesMaster.color[1]))
        findViewById<EditText>(R.id.etPostalCode).setTextColor(Color.parseColor(ActivitiesMaster.color[1]))
    }

    override fun objStylishForm() {
        Stylers.button3D(
            button = findViewById<Button>(R.id.btnProcess),
            colors = intArrayOf(
                Color.parseColor(ActivitiesMaster.color[0]),
                Color.parseColor(ActivitiesMaster.color[1]),
                Color.parseColor(ActivitiesMaster.color[2])
            ),
            cornerRadii = floatArrayOf(75F, 75F, 75F, 75F, 75F, 75F, 75F, 75F)
        )
    }

    override fun objStylishFont() {
        // Font keys are defaultFont plus a suffix: labels use "_first", inputs and the toolbar
        // title use "_second", and the description and button use "_third".
        findViewById<TextView>(R.id.toolbarTitle).typeface = ActivitiesMaster.fonts[defaultFont + "_second"]
        findViewById<TextView>(R.id.tvTitle).typeface = ActivitiesMaster.fonts[defaultFont + "_third"]

        findViewById<TextView>(R.id.tvNameLabel).typeface = ActivitiesMaster.fonts[defaultFont + "_first"]
        findViewById<EditText>(R.id.etName).typeface = ActivitiesMaster.fonts[defaultFont + "_second"]

        findViewById<TextView>(R.id.tvAddressLabel).typeface = ActivitiesMaster.fonts[defaultFont + "_first"]
        findViewById<EditText>(R.id.etAddress).typeface = ActivitiesMaster.fonts[defaultFont + "_second"]

        findViewById<TextView>(R.id.tvPhoneLabel).typeface = ActivitiesMaster.fonts[defaultFont + "_first"]
        findViewById<EditText>(R.id.etPhone).typeface = ActivitiesMaster.fonts[defaultFont + "_second"]

        findViewById<TextView>(R.id.tvEmailLabel).typeface = ActivitiesMaster.fonts[defaultFont + "_first"]
        findViewById<EditText>(R.id.etEmail).typeface = ActivitiesMaster.fonts[defaultFont + "_second"]

        findViewById<TextView>(R.id.tvPostalCodeLabel).typeface = ActivitiesMaster.fonts[defaultFont + "_first"]
        findViewById<EditText>(R.id.etPostalCode).typeface = ActivitiesMaster.fonts[defaultFont + "_second"]

        findViewById<Button>(R.id.btnProcess).typeface = ActivitiesMaster.fonts[defaultFont + "_third"]
    }

    private fun objStylishAnimation() {
        // The second argument steps up by 150 from row to row (0 to 600), then 750 for the button
        // and 500 for the title.
        Animation.bttAlphaTranslate(findViewById<TextView>(R.id.tvTitle), 500)
        Animation.bttAlphaTranslate(findViewById<ConstraintLayout>(R.id.clName), 0)
        Animation.bttAlphaTranslate(findViewById<ConstraintLayout>(R.id.clAddress), 150)
        Animation.bttAlphaTranslate(findViewById<ConstraintLayout>(R.id.clPhone), 300)
        Animation.bttAlphaTranslate(findViewById<ConstraintLayout>(R.id.clEmail), 450)
        Animation.bttAlphaTranslate(findViewById<ConstraintLayout>(R.id.clPostalCode), 600)
        Animation.bttAlphaTranslate(findViewById<Button>(R.id.btnProcess), 750)
    }

    override fun objAction() {
        objActionToolbar()
        objActionName()
        objActionAddress()
        objActionPhone()
        objActionEmail()
        objActionPostalCode()
    }

    private fun objActionToolbar() {
        // Routes the toolbar arrow through onBackPressed, so it uses the same exit transition as
        // the system back button.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    private fun objActionName() {
        // onTextChanged receives the full new text in p0. Each change is written both into request
        // and into the field's own preference key, so the form is restored on the next visit.
        findViewById<EditText>(R.id.etName).addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                request.put("receiver_name", p0.toString())
                sharedPref.set("sap_receiver_name", p0.toString())
            }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(p0: Editable?) {}
        })
    }

    private fun objActionAddress() {
        findViewById<EditText>(R.id.etAddress).addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                request.put("receiver_address", p0.toString())
                sharedPref.set("sap_receiver_address", p0.toString())
            }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(p0: Editable?) {}
        })
    }

    private fun objActionPhone() {
        findViewById<EditText>(R.id.etPhone).addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                request.put("receiver_phone", p0.toString())
                sharedPref.set("sap_receiver_phone", p0.toString())
            }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(p0: Editable?) {}
        })
    }

    private fun objActionEmail() {
        findViewById<EditText>(R.id.etEmail).addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                request.put("receiver_email", p0.toString())
                sharedPref.set("sap_receiver_email", p0.toString())
            }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(p0: Editable?) {}
        })
    }

    private fun objActionPostalCode() {
        findViewById<EditText>(R.id.etPostalCode).addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                request.put("receiver_postal_code", p0.toString())
                sharedPref.set("sap_receiver_postal_code", p0.toString())
            }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(p0: Editable?) {}
        })
    }

    /**
     * Only name, address and phone are required; email and postal code may be empty. Checks run in
     * that order, and only the first empty field is reported.
     */
    fun objActionNext(view: View) {
        val message = parameter.getJSONObject("text").getJSONObject("message")
        if(findViewById<EditText>(R.id.etName).text.toString().isEmpty()) {
            // The "general" template's "$label" is replaced by the field label with asterisks
            // removed. For example, a label "Name*" yields "Name".
            Toast.makeText(applicationContext, message.getJSONObject("empty").getString("general").replace("\$label",getString(R.string.act_sap_receiver_details_name_label).replace("*", "")), Toast.LENGTH_SHORT).show()
        }else
        if(findViewById<EditText>(R.id.etAddress).text.toString().isEmpty()) {
            Toast.makeText(applicationContext, message.getJSONObject("empty").getString("general").replace("\$label",getString(R.string.act_sap_receiver_details_address_label).replace("*", "")), Toast.LENGTH_SHORT).show()
        }else
        if(findViewById<EditText>(R.id.etPhone).text.toString().isEmpty()) {
            Toast.makeText(applicationContext, message.getJSONObject("empty").getString("general").replace("\$label",getString(R.string.act_sap_receiver_details_phone_label).replace("*", "")), Toast.LENGTH_SHORT).show()
        }else {
            // Saves the whole merged request, so objDefaultRequest starts from it next time.
            sharedPref.set("sap_receiver_details", request.toString())
            request(JSONObject().apply {
                put("service", "sap")
                put("type", "shipping_cost")
                put("sap", JSONObject().apply {
                    // getString throws JSONException if pickup_district_code,
                    // destination_district_code or weight is missing from request, and nothing in
                    // this method catches it.
                    put("origin", request.getString("pickup_district_code"))
                    put("destination", request.getString("destination_district_code"))
                    put("weight", request.getString("weight"))
                })
            })
        }
    }

    /**
     * @param req is JSON Object { "service", "type" }
     */
    private fun request(req: JSONObject) {
        // The dialog is shown before sending and dismissed as the first step of the callback,
        // whatever the outcome.
        loading.show()
        loading.setTextMessage("Mohon tunggu, sedang mengecek biaya kirim")
        App.set(this, req)
        Device.set(this, req)
        Request.init(context = this, request = req, options = hashMapOf<String, Any>().apply {
            put("sharedPreferences", sharedPref)
        }, anyListener = object : AnyListener {
            override fun result(vararg any: Any?) {
                loading.dismiss()
                try {
                    // any[0] is taken as the response text. A non-JSON body, or a missing "status"
                    // or "subtitle", lands in the catch below. So does any JSONException thrown
                    // inside onRequest, because it is called inside this try.
                    val resp = JSONObject(any[0].toString())
                    if(resp.getString("status") == "success") {
                        onRequest(req, resp)
                    }else {
                        Snackbar.make(
                            findViewById<ConstraintLayout>(R.id.background),
                            resp.getString("subtitle"),
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                }catch (e: JSONException) {
                    Snackbar.make(
                        findViewById<ConstraintLayout>(R.id.background),
                        parameter.getJSONObject("text").getJSONObject("message").getString("error"),
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            }
        }).send(
            url = Configurations.init(this).url,
            timeout = parameter.getString("timeout")
        )
    }

    private fun onRequest(req: JSONObject, resp: JSONObject) {
        // Only the "shipping_cost" type is handled; any other type leaves the screen as it is.
        if(req.getString("type") == "shipping_cost") {
            // Picks the price whose key equals the request's service_type_code. For example,
            // service_type_code "REG" reads price.REG. A missing code or price throws and is
            // reported by request's catch.
            request.put("shipment_cost", resp.getJSONObject("price").getString(request.getString("service_type_code")))
            // isNull is true both when the key is absent and when it holds JSON null. In either
            // case the value defaults to 0.
            if(request.isNull("insurance_value")) {
                request.put("insurance_value", 0)
            }
            val next = Intent(this, ActivitiesSapConfirm::class.java)
            // Passes the original data extra through unchanged, so the next screen can read its
            // own mParameter section.
            next.putExtra("data", intent.getStringExtra("data"))
            next.putExtra("request", request.toString())
            next.putExtra("postage", resp.toString())
            startActivity(next)
            overridePendingTransition(R.anim.all_in, R.anim.all_out)
        }
    }

    /**
     * The data extra is JSON whose mParameter value is itself JSON text, which is why
     * objDeclarationParameter parses it a second time.
     */
    private fun getMParameter(): String = JSONObject(intent.getStringExtra("data")).getString("mParameter")

    override fun onBackPressed() {
        // The transition override comes after finish, so the exit uses the home animations.
        finish()
        overridePendingTransition(R.anim.home_in, R.anim.home_out)
    }
}
