/*
 * Collects a shipper's name, district, address, phone, email and postal code, saves each value to
 * shared prefs as it changes, and passes the assembled request to the delivery-details screen.
 * onCreate calls objCall, which runs declaration, defaulting, styling and action setup in that
 * order. The request JSONObject is the shared state: it is seeded from saved prefs, updated by the
 * text watchers and by the district picker's result, and checked by objActionNext before it is
 * saved and forwarded. The order matters because the fields are restored before the watchers are
 * attached, and both the texts and the messages come from the parameter JSON in the launching
 * intent.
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
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v2.ActivitiesSearch
import com.garranex.manis.mobile.payment.v2.helpers.Constants
import com.garranex.manis.mobile.payment.v3.helpers.Animation
import com.garranex.manis.mobile.payment.v3.helpers.Stylers

import org.json.JSONObject

class ActivitiesSapShipperDetails : ActivitiesMaster() {

    /**
     * Derived from the runtime class name, e.g. "ActivitiesSapShipperDetails" becomes
     * "ActSapShipperDetails". objDeclarationParameter uses it as the key for this screen's section
     * of parameterSource.
     */
    override var className      = this.javaClass.simpleName.replace("Activities", "Act")
    override var parameter      = JSONObject()

    /**
     * Holds the shipper fields sent on to the next screen. objDefaultRequest replaces it before
     * any field is written.
     */
    var request                 = JSONObject()
    /**
     * Keeps the whole parsed mParameter object, not only this screen's section, so
     * objActionPickAddress can read the "ActSearchAddress" section for the search screen.
     */
    lateinit var parameterSource: JSONObject

    companion object {
        /**
         * Both are set in objDeclarationInit on every creation, so activities refers to the latest
         * instance.
         */
        var isActive = false
        lateinit var activities: AppCompatActivity
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3_activities_sap_shipper_details)
        // objCall has to run after setContentView, because every stage looks up views from that
        // layout.
        objCall()
    }


    /**
     * Defaulting reads parameter, so declaration must come first. Actions come last so the text
     * watchers don't fire while fields are restored.
     */
    override fun objCall() {
        objDeclaration()
        objDefault()
        objStylish()
        objAction()
    }


    // 1. Declaration
    override fun objDeclaration() {
        objDeclarationInit()
        objDeclarationParameter()
    }

    // 1.1 Init
    override fun objDeclarationInit() {
        isActive        = true
        activities      = this
    }

    // 1.2 Parameter
    override fun objDeclarationParameter() {
        // The "data" extra carries JSON whose "mParameter" value is itself a JSON string, so it is
        // parsed twice: once in getMParameter and once here.
        parameterSource = JSONObject(getMParameter())
        // getJSONObject throws a JSONException if the intent's parameter has no section named
        // after className.
        parameter = parameterSource.getJSONObject(className)
    }


    // 2. Defaulting
    override fun objDefault() {
        objDefaultRequest()
        objDefaultToolbar()
        objDefaultForm()
    }

    // 2.1 Request
    private fun objDefaultRequest() {
        // Restores the request saved by a previous successful objActionNext. A null or empty
        // stored value starts a fresh, empty request.
        val checkRequest = sharedPref.get("sap_shipper_details")
        request = if (checkRequest == null || checkRequest.isEmpty()) {
            JSONObject()
        } else {
            JSONObject(checkRequest)
        }
    }

    // 2.2 Toolbar
    override fun objDefaultToolbar() {
        // All three texts come from the "text" object of this screen's parameter. A missing key
        // throws instead of leaving the view blank.
        findViewById<TextView>(R.id.toolbarTitle).text          = parameter.getJSONObject("text").getString("title")
        findViewById<TextView>(R.id.tvDescription).text         = parameter.getJSONObject("text").getString("description")
        findViewById<TextView>(R.id.tvDescriptionDetail).text   = parameter.getJSONObject("text").getString("description_detail")

        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.icon_arrow_back)
        findViewById<Toolbar>(R.id.toolbar).setContentInsetStartWithNavigation(0)
    }

    // 2.3 Form
    override fun objDefaultForm() {
        objDefaultFormShipper()

        // Fields are filled before objAction adds the text watchers, so restoring text here does
        // not write back into request or prefs. Values restored this way are copied into request
        // here so it matches what the fields show.
        findViewById<EditText>(R.id.etName).setText(sharedPref.get("sap_shipper_name"))
        // etName just above follows the same restore pattern.
        findViewById<EditText>(R.id.etAddressDetail).setText(sharedPref.get("sap_shipper_address_detail"))
        findViewById<EditText>(R.id.etPhone).setText(sharedPref.get("sap_shipper_phone"))
        findViewById<EditText>(R.id.etEmail).setText(sharedPref.get("sap_shipper_email"))
        findViewById<EditText>(R.id.etPostalCode).setText(sharedPref.get("sap_shipper_postal_code"))
        // These puts overwrite any matching keys from the restored "sap_shipper_details" blob with
        // the per-field prefs, which are the more recently written values.
        request.put("shipper_name", sharedPref.get("sap_shipper_name"))
        request.put("shipper_address", sharedPref.get("sap_shipper_address_detail"))
        request.put("shipper_phone", sharedPref.get("sap_shipper_phone"))
        request.put("shipper_email", sharedPref.get("sap_shipper_email"))
        request.put("shipper_postal_code", sharedPref.get("sap_shipper_postal_code"))
    }

    // 2.3.1 Form (Shipper)
    private fun objDefaultFormShipper() {
        // The district code is restored only when a district name was saved. If a name exists but
        // the code is empty, request keeps whatever code the restored blob held.
        if(sharedPref.get("sap_shipper_district_name").isNotEmpty()) {
            findViewById<TextView>(R.id.tvAddress).text = sharedPref.get("sap_shipper_district_name")
            val districtCode = sharedPref.get("sap_shipper_district_code")
            if (districtCode.isNotEmpty()) {
                request.put("shipper_district_code", districtCode)
            }
        }
    }


    override fun objStylish() {
        // Status Bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // color holds at least three colour strings, and Color.parseColor throws
            // IllegalArgumentException on a malformed one. Index 2 is used here, index 0 for the
            // toolbar and index 1 for field text.
            window.statusBarColor = Color.parseColor(color[2])
        }

        // 3.1 Toolbar
        objStylishToolbar()

        // 3.2 Text Color
        objStylishTextColor()

        // 3.3 Form
        objStylishForm()

        // 3.4 Font
        objStylishFont()

        // 3.5 Animation
        objStylishAnimation()
    }

    // 3.1 Toolbar
    override fun objStylishToolbar() {
        // Theme
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(
                Color.parseColor(color[0])
        )
    }

    // 3.2 Text Color
    private fun objStylishTextColor() {
        findViewById<EditText>(R.id.etName).setTextColor(Color.parseColor(color[1]))
        findViewById<TextView>(R.id.tvAddress).setTextColor(Color.parseColor(color[1]))
        findViewById<EditText>(R.id.etAddressDetail).setTextColor(Color.parseColor(color[1]))
        findViewById<EditText>(R.id.etPhone).setTextColor(Color.parseColor(color[1]))
        findViewById<EditText>(R.id.etEmail).setTextColor(Color.parseColor(color[1]))
        findViewById<EditText>(R.id.etPostalCode).setTextColor(Color.parseColor(color[1]))
    }

    // 3.3 Form
    override fun objStylishForm() {
        // Button
        val btnProcess = findViewById<Button>(R.id.btnProcess)
        // Passes the palette colours in order 0, 1, 2, and eight equal 75f values.
        Stylers.button3D(btnProcess, intArrayOf(
                Color.parseColor(color[0]),
                Color.parseColor(color[1]),
                Color.parseColor(color[2])
        ),
                floatArrayOf(75f, 75f, 75f, 75f, 75f, 75f, 75f, 75f)
        )
    }

    // 3.4 Font
    override fun objStylishFont() {
        // Fonts are looked up by defaultFont plus a suffix. On the form, labels use "_first" and
        // inputs use "_second".
        findViewById<TextView>(R.id.toolbarTitle).typeface          = fonts[defaultFont + "_second"]
        findViewById<TextView>(R.id.tvDescription).typeface         = fonts[defaultFont + "_third"]
        findViewById<TextView>(R.id.tvDescriptionDetail).typeface   = fonts[defaultFont + "_second"]

        findViewById<TextView>(R.id.tvNameLabel).typeface           = fonts[defaultFont + "_first"]
        findViewById<EditText>(R.id.etName).typeface                = fonts[defaultFont + "_second"]
        findViewById<TextView>(R.id.tvAddressLabel).typeface        = fonts[defaultFont + "_first"]
        findViewById<TextView>(R.id.tvAddress).typeface             = fonts[defaultFont + "_second"]
        findViewById<TextView>(R.id.tvAddressDetailLabel).typeface  = fonts[defaultFont + "_first"]
        findViewById<EditText>(R.id.etAddressDetail).typeface       = fonts[defaultFont + "_second"]
        findViewById<TextView>(R.id.tvPhoneLabel).typeface          = fonts[defaultFont + "_first"]
        findViewById<EditText>(R.id.etPhone).typeface               = fonts[defaultFont + "_second"]
        findViewById<TextView>(R.id.tvEmailLabel).typeface          = fonts[defaultFont + "_first"]
        findViewById<EditText>(R.id.etEmail).typeface               = fonts[defaultFont + "_second"]
        findViewById<TextView>(R.id.tvPostalCodeLabel).typeface     = fonts[defaultFont + "_first"]
        findViewById<EditText>(R.id.etPostalCode).typeface          = fonts[defaultFont + "_second"]

        findViewById<Button>(R.id.btnProcess).typeface              = fonts[defaultFont + "_third"]
    }

    // 3.5 Animation
    private fun objStylishAnimation() {
        // 3.5.1 FrameTitle
        Animation.ttbAlphaTranslate(findViewById<FrameLayout>(R.id.frameTitle), 0)

        // 3.5.2 Form
        Animation.ltrAlphaTranslate(findViewById<ConstraintLayout>(R.id.clName), 0)
        // Each delay is 150 greater than the row before, from 0 to 750, so the rows enter one
        // after another. The button follows at 1000.
        Animation.ltrAlphaTranslate(findViewById<ConstraintLayout>(R.id.clAddress), 150)
        Animation.ltrAlphaTranslate(findViewById<ConstraintLayout>(R.id.clAddressDetail), 300)
        Animation.ltrAlphaTranslate(findViewById<ConstraintLayout>(R.id.clPhone), 450)
        Animation.ltrAlphaTranslate(findViewById<ConstraintLayout>(R.id.clEmail), 600)
        Animation.ltrAlphaTranslate(findViewById<ConstraintLayout>(R.id.clPostalCode), 750)

        // 3.5.3 Button
        Animation.ttbAlphaTranslate(findViewById<Button>(R.id.btnProcess), 1000)
    }


    override fun objAction() {
        // 4.1 Toolbar
        objActionToolbar()

        // 4.2 Form
        objActionName()
        // Each watcher is independent, so the order they are attached in doesn't matter.
        objActionPhone()
        objActionAddress()
        objActionEmail()
        objActionPostalCode()
    }

    // 4.1 Toolbar
    private fun objActionToolbar() {
        // The toolbar arrow runs the same path as the system back button, including its
        // transition.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    // 4.2.1 TextListener (Name)
    private fun objActionName() {
        findViewById<EditText>(R.id.etName).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // This runs on every edit, so request and the pref always hold the current text, even
            // if the user leaves without pressing next.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                request.put("shipper_name", s.toString())
                sharedPref.set("sap_shipper_name", s.toString())
            }
        })
    }

    // 4.2.2 TextListener (Address)
    private fun objActionAddress() {
        findViewById<EditText>(R.id.etAddressDetail).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // The typed text goes to "shipper_address". "shipper_address_detail" in request is
            // filled separately in objActionNext from the saved district name.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                request.put("shipper_address", s.toString())
                sharedPref.set("sap_shipper_address_detail", s.toString())
            }
        })
    }

    // 4.2.3 TextListener (Phone)
    private fun objActionPhone() {
        findViewById<EditText>(R.id.etPhone).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // objActionNext requires phone only to be non-empty; its format is not checked.
                request.put("shipper_phone", s.toString())
                sharedPref.set("sap_shipper_phone", s.toString())
            }
        })
    }

    // 4.2.4 TextListener (Email)
    private fun objActionEmail() {
        findViewById<EditText>(R.id.etEmail).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // objActionNext doesn't check email or postal code, so they can be forwarded
                // empty.
                request.put("shipper_email", s.toString())
                sharedPref.set("sap_shipper_email", s.toString())
            }
        })
    }

    // 4.2.5 TextListener (Postal Code)
    private fun objActionPostalCode() {
        findViewById<EditText>(R.id.etPostalCode).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                request.put("shipper_postal_code", s.toString())
                sharedPref.set("sap_shipper_postal_code", s.toString())
            }
        })
    }

    // 4.2.6 Action (Pick Address)
    fun objActionPickAddress(view: View) {
        // The search screen gets the same nested format that getMParameter reads, e.g. data =
        // {"mParameter":"{\"ActSearch\":{...}}"}, with this screen's "ActSearchAddress" section
        // renamed to "ActSearch".
        val intent = Intent(this, ActivitiesSearch::class.java)
        val jsonObject = JSONObject()
        val jsonObjectChild = JSONObject()
        intent.putExtra("data",
                jsonObject.put("mParameter",
                        jsonObjectChild.put("ActSearch", parameterSource.getJSONObject("ActSearchAddress")).toString()
                ).toString()
        )
        // The code is sent both as an extra and as the request code. onActivityResult compares
        // resultCode with it, so the search screen has to return this same value as its result
        // code.
        intent.putExtra("rc", Constants.RC_SAP_Pick_Shipper)
        startActivityForResult(intent, Constants.RC_SAP_Pick_Shipper)
    }

    // 4.2.7 Action (Next)
    fun objActionNext(view: View) {
        // Fields are checked in the order name, district, address, then phone. Only the first
        // missing one is reported, and nothing is saved or started until all four pass.
        val messageParam = parameter.getJSONObject("text").getJSONObject("message")
        // isNull is true both when the key is absent and when it holds JSON null, so the isEmpty
        // check then only sees strings.
        if (request.isNull("shipper_name") || request.getString("shipper_name").isEmpty()) {
            // "$label" in the message is replaced with the field label minus any asterisks, e.g. a
            // label "Name*" is shown as "Name".
            Toast.makeText(applicationContext, messageParam.getJSONObject("empty").getString("general").replace("\$label", getString(R.string.act_sap_shipper_details_name_label).replace("*", "")), Toast.LENGTH_SHORT).show()
        } else if (request.isNull("shipper_district_code") || request.getString("shipper_district_code").isEmpty()) {
            // The district is picked, not typed, so it uses the "unselected" message instead of
            // the "empty" one.
            Toast.makeText(applicationContext, messageParam.getString("unselected").replace("\$label", getString(R.string.act_sap_shipper_details_address_label).replace("*", "")), Toast.LENGTH_SHORT).show()
        } else if (request.isNull("shipper_address") || request.getString("shipper_address").isEmpty()) {
            Toast.makeText(applicationContext, messageParam.getJSONObject("empty").getString("general").replace("\$label", getString(R.string.act_sap_shipper_details_address_detail_label).replace("*", "")), Toast.LENGTH_SHORT).show()
        } else if (request.isNull("shipper_phone") || request.getString("shipper_phone").isEmpty()) {
            Toast.makeText(applicationContext, messageParam.getJSONObject("empty").getString("general").replace("\$label", getString(R.string.act_sap_shipper_details_phone_label).replace("*", "")), Toast.LENGTH_SHORT).show()
        } else {
            // The district name saved by onActivityResult, in the form "title, subtitle", becomes
            // the address detail sent onward.
            request.put("shipper_address_detail", sharedPref.get("sap_shipper_district_name"))
            // Saving the full request lets objDefaultRequest restore it when this screen is opened
            // again.
            sharedPref.set("sap_shipper_details", request.toString())

            val intent = Intent(this, ActivitiesSapDeliveryDetails::class.java)
            // The original "data" extra is forwarded unchanged, so the next screen reads its
            // parameters from the same source.
            intent.putExtra("data", this.intent.getStringExtra("data"))
            intent.putExtra("request", request.toString())
            startActivity(intent)
            overridePendingTransition(R.anim.all_in, R.anim.all_out)
        }
    }

    /**
     * This handles results from any request code. Only the result code and a non-null intent
     * decide whether the picker's data is applied.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(resultCode == Constants.RC_SAP_Pick_Shipper && data != null) {
            // The "result" extra must be JSON containing "title", "subtitle" and
            // "sca_district_code". A missing key throws.
            val jsonObject = JSONObject(data.getStringExtra("result"))
            // The label joins title and subtitle with a comma, e.g. title "A" and subtitle "B"
            // give "A, B".
            findViewById<TextView>(R.id.tvAddress).text = jsonObject.getString("title") + ", " + jsonObject.getString("subtitle")
            // The district code is held in request and also as a separate pref, so it survives
            // leaving the screen before the "sap_shipper_details" blob is saved.
            request.put("shipper_district_code", jsonObject.getString("sca_district_code"))
            sharedPref.set("sap_shipper_district_code", jsonObject.getString("sca_district_code"))
            // Saved in the same joined form. objDefaultFormShipper shows it on the next launch,
            // and objActionNext copies it into the request.
            sharedPref.set("sap_shipper_district_name", jsonObject.getString("title") + ", " + jsonObject.getString("subtitle"))
        }
    }

    // P Parameter
    private fun getMParameter() : String {
        // The "data" extra is required: if it is missing, the !! throws a NullPointerException
        // during onCreate.
        return JSONObject(intent.getStringExtra("data")!!).getString("mParameter")
    }


    // Back Press
    override fun onBackPressed() {
        // Finishes without setting a result, and the animation override has to follow finish to
        // replace the default exit transition.
        finish()
        overridePendingTransition(R.anim.home_in, R.anim.home_out)
    }
}
