/*
 * Collects a pickup contact (name, address, phone, email, postal code), restores earlier entries
 * from sharedPref and forwards the built request to ActivitiesSapReceiverDetails. onCreate runs
 * objCall, which declares, fills defaults, styles and then wires actions in that order. The shared
 * request JSONObject starts from saved or incoming JSON. After that, each field's TextWatcher
 * writes the current text both into request and into that field's own sharedPref key.
 * objActionNext checks the three required fields, saves the whole request under
 * "sap_pickup_details" and opens the next screen with the "data" and "request" extras.
 */
package com.garranex.manis.mobile.payment.v3

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.content.Intent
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
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v3.helpers.Animation
import com.garranex.manis.mobile.payment.v3.helpers.Stylers
import org.json.JSONException
import org.json.JSONObject

class ActivitiesSapPickupDetails: ActivitiesMaster() {

    /**
     * Derived from the runtime class name, for example "ActivitiesSapPickupDetails" becomes
     * "ActSapPickupDetails", and used as the key into the mParameter JSON in
     * objDeclarationParameter.
     */
    override var className = javaClass.simpleName.replace("Activities", "Act")
    override var parameter = JSONObject()

    /**
     * Holds the pickup_* fields plus every key from the incoming "request" extra; this whole
     * object is what is saved and forwarded on submit.
     */
    var request = JSONObject()

    companion object {
        // Static, so isActive and activities describe the most recently initialised instance and
        // are set in objDeclarationInit.
        var isActive: kotlin.Boolean = false
        lateinit var activities: AppCompatActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3_activities_sap_pickup_details)
        objCall()
    }

    /**
     * Declaration must run first because objDefaultToolbar and objActionNext read parameter, which
     * objDeclarationParameter sets.
     */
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
        isActive = true
        activities = this
    }

    override fun objDeclarationParameter() {
        // Throws JSONException if the "data" extra, its mParameter string or the className entry
        // is missing; the resulting object must hold a "text" block with title, description and
        // message.
        parameter = JSONObject(getMParameter()).getJSONObject(className)
    }

    override fun objDefault() {
        objDefaultRequest()
        objDefaultToolbar()
        objDefaultForm()
    }

    private fun objDefaultRequest() {
        // Start from the saved pickup details if any, then overlay the incoming request
        request = JSONObject(if (sharedPref.get("sap_pickup_details").isNullOrEmpty()) intent.getStringExtra("request") else sharedPref.get("sap_pickup_details"))
        // The incoming keys overwrite the saved ones, for example saved
        // {"pickup_name":"A","x":"1"} merged with incoming {"x":"2"} gives
        // {"pickup_name":"A","x":"2"}. getString turns non-string values into strings.
        val req = JSONObject(intent.getStringExtra("request"))
        for (key in req.keys()) {
            request.put(key, req.getString(key))
        }
    }

    override fun objDefaultToolbar() {
        val toolbarTitle = findViewById<TextView>(R.id.toolbarTitle)
        toolbarTitle.text = parameter.getJSONObject("text").getString("title")
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = parameter.getJSONObject("text").getString("description")
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.icon_arrow_back)
        findViewById<Toolbar>(R.id.toolbar).contentInsetStartWithNavigation = 0
    }

    override fun objDefaultForm() {
        // Restoring the fields here runs before objAction attaches the watchers, so these setText
        // calls do not write back into sharedPref; the restored text is copied into request
        // explicitly. If the order changes, restored values would be written to sharedPref again.
        findViewById<EditText>(R.id.etName).setText(sharedPref.get("sap_pickup_name"))
        findViewById<EditText>(R.id.etAddress).setText(sharedPref.get("sap_pickup_address"))
        findViewById<EditText>(R.id.etPhone).setText(sharedPref.get("sap_pickup_phone"))
        findViewById<EditText>(R.id.etEmail).setText(sharedPref.get("sap_pickup_email"))
        findViewById<EditText>(R.id.etPostalCode).setText(sharedPref.get("sap_pickup_postal_code"))
        // These puts replace any pickup_* values that came from the merged JSON, so request always
        // matches what the form shows at startup.
        request.put("pickup_name", findViewById<EditText>(R.id.etName).text.toString())
        request.put("pickup_address", findViewById<EditText>(R.id.etAddress).text.toString())
        request.put("pickup_phone", findViewById<EditText>(R.id.etPhone).text.toString())
        request.put("pickup_email", findViewById<EditText>(R.id.etEmail).text.toString())
        request.put("pickup_postal_code", findViewById<EditText>(R.id.etPostalCode).text.toString())
    }

    override fun objStylish() {
        // The palette is used by index: color[2] for the status bar, color[0] for the toolbar and
        // color[1] for input text; the status bar colour is only set from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) window.statusBarColor = Color.parseColor(color[2])
        objStylishToolbar()
        objStylishTextColor()
        objStylishForm()
        objStylishFont()
        objStylishAnimation()
    }

    override fun objStylishToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(color[0]))
    }

    private fun objStylishTextColor() {
        findViewById<EditText>(R.id.etName).setTextColor(Color.parseColor(color[1]))
        findViewById<EditText>(R.id.etAddress).setTextColor(Color.parseColor(color[1]))
        findViewById<EditText>(R.id.etPhone).setTextColor(Color.parseColor(color[1]))
        findViewById<EditText>(R.id.etEmail).setTextColor(Color.parseColor(color[1]))
        findViewById<EditText>(R.id.etPostalCode).setTextColor(Color.parseColor(color[1]))
    }

    override fun objStylishForm() {
        val btnSubmit = findViewById<Button>(R.id.btnProcess)
        // Passes the three palette colours in order 0, 1, 2 and eight equal 75f values to the
        // shared button styler.
        Stylers.button3D(btnSubmit, intArrayOf(Color.parseColor(color[0]), Color.parseColor(color[1]), Color.parseColor(color[2])), floatArrayOf(75f, 75f, 75f, 75f, 75f, 75f, 75f, 75f))
    }

    override fun objStylishFont() {
        // Font keys are defaultFont plus a suffix: labels use "_first", inputs and the toolbar
        // title use "_second", and the description and button use "_third". For example,
        // defaultFont "x" looks up "x_second".
        findViewById<TextView>(R.id.toolbarTitle).typeface = fonts[defaultFont + "_second"]
        findViewById<TextView>(R.id.tvTitle).typeface = fonts[defaultFont + "_third"]
        findViewById<TextView>(R.id.tvNameLabel).typeface = fonts[defaultFont + "_first"]
        findViewById<EditText>(R.id.etName).typeface = fonts[defaultFont + "_second"]
        findViewById<TextView>(R.id.tvAddressLabel).typeface = fonts[defaultFont + "_first"]
        findViewById<EditText>(R.id.etAddress).typeface = fonts[defaultFont + "_second"]
        findViewById<TextView>(R.id.tvPhoneLabel).typeface = fonts[defaultFont + "_first"]
        findViewById<EditText>(R.id.etPhone).typeface = fonts[defaultFont + "_second"]
        findViewById<TextView>(R.id.tvEmailLabel).typeface = fonts[defaultFont + "_first"]
        findViewById<EditText>(R.id.etEmail).typeface = fonts[defaultFont + "_second"]
        findViewById<TextView>(R.id.tvPostalCodeLabel).typeface = fonts[defaultFont + "_first"]
        findViewById<EditText>(R.id.etPostalCode).typeface = fonts[defaultFont + "_second"]
        findViewById<Button>(R.id.btnProcess).typeface = fonts[defaultFont + "_third"]
    }

    private fun objStylishAnimation() {
        // The second argument rises by 150 per form row, from 0 for the name row to 750 for the
        // button, so the rows are staggered top to bottom; the title uses 500.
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
        // Routes through onBackPressed so the toolbar arrow and the system back key leave with the
        // same transition.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun objActionName() {
        findViewById<EditText>(R.id.etName).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // onTextChanged receives the full current text on each edit, so request and the
                // per-field sharedPref key always hold the latest value, including an empty string
                // after the field is cleared.
                request.put("pickup_name", p0.toString())
                sharedPref.set("sap_pickup_name", p0.toString())
            }

            override fun afterTextChanged(p0: Editable?) {}
        })
    }

    private fun objActionAddress() {
        findViewById<EditText>(R.id.etAddress).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Same pattern as the name field, keyed as pickup_address and sap_pickup_address.
                request.put("pickup_address", p0.toString())
                sharedPref.set("sap_pickup_address", p0.toString())
            }

            override fun afterTextChanged(p0: Editable?) {}
        })
    }

    private fun objActionPhone() {
        findViewById<EditText>(R.id.etPhone).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Same pattern, keyed as pickup_phone and sap_pickup_phone.
                request.put("pickup_phone", p0.toString())
                sharedPref.set("sap_pickup_phone", p0.toString())
            }

            override fun afterTextChanged(p0: Editable?) {}
        })
    }

    private fun objActionEmail() {
        findViewById<EditText>(R.id.etEmail).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Same pattern, keyed as pickup_email and sap_pickup_email.
                request.put("pickup_email", p0.toString())
                sharedPref.set("sap_pickup_email", p0.toString())
            }

            override fun afterTextChanged(p0: Editable?) {}
        })
    }

    private fun objActionPostalCode() {
        findViewById<EditText>(R.id.etPostalCode).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Same pattern, keyed as pickup_postal_code and sap_pickup_postal_code.
                request.put("pickup_postal_code", p0.toString())
                sharedPref.set("sap_pickup_postal_code", p0.toString())
            }

            override fun afterTextChanged(p0: Editable?) {}
        })
    }

    /**
     * Checks name, then address, then phone, and toasts only the first one that is empty; email
     * and postal code may be empty. If every check passes, it saves the request and moves on.
     */
    @Throws(JSONException::class)
    fun objActionNext(view: View) {
        val param = parameter.getJSONObject("text").getJSONObject("message")
        when {
            // The "general" template has "$label" replaced by the label resource with asterisks
            // stripped. For example, the template "$label is required" with the label "Name*"
            // gives "Name is required".
            findViewById<EditText>(R.id.etName).text.toString().isEmpty() -> Toast.makeText(applicationContext, param.getJSONObject("empty").getString("general").replace("\$label", getString(R.string.act_sap_pickup_details_name_label).replace("*","")), Toast.LENGTH_SHORT).show()
            findViewById<EditText>(R.id.etAddress).text.toString().isEmpty() -> Toast.makeText(applicationContext, param.getJSONObject("empty").getString("general").replace("\$label", getString(R.string.act_sap_pickup_details_address_label).replace("*","")), Toast.LENGTH_SHORT).show()
            findViewById<EditText>(R.id.etPhone).text.toString().isEmpty() -> Toast.makeText(applicationContext, param.getJSONObject("empty").getString("general").replace("\$label", getString(R.string.act_sap_pickup_details_phone_label).replace("*","")), Toast.LENGTH_SHORT).show()
            else -> {
                // Saved before navigating, so coming back to this screen starts objDefaultRequest
                // from these details.
                sharedPref.set("sap_pickup_details", request.toString())
                val nexActivities = Intent(this, ActivitiesSapReceiverDetails::class.java)
                // "data" is forwarded unchanged so the next screen can read its own entry from the
                // same mParameter.
                nexActivities.putExtra("data", intent.getStringExtra("data"))
                nexActivities.putExtra("request", request.toString())
                startActivity(nexActivities)
                overridePendingTransition(R.anim.all_in, R.anim.all_out)
            }
        }
    }

    @Throws(JSONException::class)
    private fun getMParameter(): String {
        // mParameter is stored as a JSON string inside the "data" JSON, so it is parsed a second
        // time by the caller.
        return JSONObject(intent.getStringExtra("data")).getString("mParameter")
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Only finishes the screen; the per-field sharedPref keys stay set, so reopening the
        // screen restores the typed values.
        finish()
        overridePendingTransition(R.anim.home_in, R.anim.home_out)
    }

}
