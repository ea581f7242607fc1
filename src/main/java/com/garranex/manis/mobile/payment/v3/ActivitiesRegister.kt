/*
 * Shows a sign-up form (phone number, name, optional referral code) and sends it as a
 * user_register request, opening the auth-success screen when the reply reports success. onCreate
 * runs objCall, which goes through four phases in a fixed order: declaration, defaults, styling,
 * then actions. The declaration phase fills parameter and objectsDefaults from stored
 * configuration, and every later phase reads them. Text watchers on the fields show or hide each
 * clear icon and turn the register button on or off.
 */
package com.garranex.manis.mobile.payment.v3

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v2.ActivitiesUserAuthSuccess
import com.garranex.manis.mobile.payment.v2.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v2.network.Request
import com.garranex.manis.mobile.payment.v3.dialog.DialogMessage
import com.garranex.manis.mobile.payment.v3.information.App
import com.garranex.manis.mobile.payment.v3.information.Device
import com.garranex.manis.mobile.payment.v3.helpers.Stylers

import org.json.JSONException
import org.json.JSONObject

class ActivitiesRegister : ActivitiesMaster() {
    /**
     * Yields "ActRegister" for this class, the key looked up in each start page's mParameter.
     */
    override var className = this::class.java.simpleName.replace("Activities", "Act")
    override var parameter = JSONObject()
    override var data = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3_activities_register)
        // Any exception from setup is only printed, so the steps that finished before it stay
        // applied and the rest are skipped.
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
    /**
     * The order is required: objDefault reads parameter's "text" object and objStylishBackground
     * uses objectsDefaults, and both are set by objDeclaration. If no start page matches,
     * parameter stays an empty JSONObject, objDefaultHint throws JSONException, and no click
     * handlers or watchers are attached.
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
        activity = this
    }
    override fun objDeclarationParameter() {
        // A malformed stored string or a missing "start" array throws outside the loop's try and
        // ends setup through onCreate's catch.
        val startPages = JSONObject(sharedPref["menuAndConfigurations"]).getJSONArray("start")
        for (s in 0 until startPages.length()) {
            // A bad entry, such as a missing or unparsable mParameter, is skipped and the search
            // goes on to the next page.
            try {
                val startPage = startPages.getJSONObject(s)
                val mParameter = JSONObject(startPage.getString("mParameter"))
                // The first start page whose mParameter has a key equal to className is used, and
                // the loop stops there.
                if (!mParameter.isNull(className)) {
                    parameter = mParameter.getJSONObject(className)
                    // Adds the screen key to the parameter object before it is handed to
                    // ObjectsDefaults.
                    parameter.put("className", className)
                    objectsDefaults = ObjectsDefaults(this, parameter)
                    break
                }
            } catch (e: JSONException) { e.printStackTrace() }
        }
    }
    override fun objDefault() {
        objDefaultToolbar()
        objDefaultHint()
        objDefaultText()
    }
    override fun objDefaultToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.icon_arrow_back)
        // The icon was set on the line above, so the non-null assertion relies on that call; the
        // icon is tinted black.
        findViewById<Toolbar>(R.id.toolbar).navigationIcon!!.setColorFilter(PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP))
        findViewById<Toolbar>(R.id.toolbar).setContentInsetStartWithNavigation(0)
    }
    override fun objDefaultHint() {
        // A missing "text", "hint" or any of the three hint keys throws JSONException, which stops
        // the setup chain.
        val hint = parameter.getJSONObject("text").getJSONObject("hint")
           findViewById<EditText>(R.id.etMsisdn).hint = hint.getString("msisdn")
           findViewById<EditText>(R.id.etName).hint = hint.getString("name")
           findViewById<EditText>(R.id.etReferral).hint = hint.getString("referral")
    }
    override fun objDefaultText() {
        val text = parameter.getJSONObject("text")

        findViewById<Toolbar>(R.id.toolbar).title = text.getString("title")

        findViewById<CheckBox>(R.id.chkCommunity).text = text.getJSONObject("community").getString("check")
        // Each "|" in the configured terms becomes a line break, so "A|B" shows as two lines.
        findViewById<TextView>(R.id.tvCommunityTerms).text = text.getJSONObject("community").getString("terms").replace("|", "\n")
    }
    override fun objStylish() {
        // Window.statusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.BLACK
        }
        objStylishToolbar()
        objStylishBackground()
        objStylishForm()
        objStylishFont()
    }
    override fun objStylishToolbar() {
    }
    override fun objStylishBackground() {
        objectsDefaults.background(findViewById<ConstraintLayout>(R.id.background))
    }
    override fun objStylishForm() {
        val appColor1 = applicationConf.getString("appColor1")
        val appColor2 = applicationConf.getString("appColor1")
        // Eight equal values are passed as the corner argument to each form field's background.
        val radius = floatArrayOf(50f, 50f, 50f, 50f, 50f, 50f, 50f, 50f)

        findViewById<EditText>(R.id.etMsisdn).background = Stylers.inputOne("#FFFFFF", appColor1, "#50F0F0F0", appColor2, radius)
        findViewById<EditText>(R.id.etName).background = Stylers.inputOne("#FFFFFF", appColor1, "#50F0F0F0", appColor2, radius)
        findViewById<EditText>(R.id.etReferral).background = Stylers.inputOne("#FFFFFF", appColor1, "#50F0F0F0", appColor2, radius)

        // Color.parseColor throws IllegalArgumentException on a malformed colour string, and that
        // surfaces through onCreate's RuntimeException catch.
        findViewById<CheckBox>(R.id.chkCommunity).buttonTintList = ColorStateList.valueOf(Color.parseColor(applicationConf.getString("appColor1")))

        findViewById<LinearLayout>(R.id.llCommunity).background = Stylers.inputOne("#FFFFFF", appColor1, "#E0E0E0", applicationConf.getString("appColor3"), radius)

        findViewById<Button>(R.id.btnRegister).background = Stylers.buttonWithRadius(applicationConf.getString("appColor1"), applicationConf.getString("appColor2"), "#B0B0B0", 50f)

        findViewById<ImageView>(R.id.ivMsisdnClose).setColorFilter(Color.parseColor("#707070"), PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageView>(R.id.ivNameClose).setColorFilter(Color.parseColor("#707070"), PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageView>(R.id.ivReferralClose).setColorFilter(Color.parseColor("#707070"), PorterDuff.Mode.SRC_ATOP)
    }
    override fun objStylishFont() {
        // Font keys are defaultFont plus a suffix, so with defaultFont "f" the title looks up
        // "f_third" and the fields "f_second".
        findViewById<TextView>(R.id.tvToolbarTitle).typeface = fonts[defaultFont + "_third"]

        findViewById<EditText>(R.id.etMsisdn).typeface = fonts[defaultFont + "_second"]
        findViewById<EditText>(R.id.etName).typeface = fonts[defaultFont + "_second"]
        findViewById<EditText>(R.id.etReferral).typeface = fonts[defaultFont + "_second"]

        findViewById<CheckBox>(R.id.chkCommunity).typeface = fonts[defaultFont + "_second"]
        findViewById<TextView>(R.id.tvCommunityTerms).typeface = fonts[defaultFont + "_second"]
    }
    override fun objAction() {
        // The toolbar's back arrow acts like the system back key.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        objActionEditText()
        objActionIvClose()
        objActionChkCommunity()
        objActionBtnRegister()
    }
    private fun objActionBtnRegister() {
        // Registers as the user-matching screen does (user_register with msisdn, name and referral);
        // the issued PIN and password are shown on the auth-success screen.
        findViewById<Button>(R.id.btnRegister).setOnClickListener {
            // A new request is built on each click from the fields' current text, and App.set and
            // Device.set are given it before it is sent.
            val request = JSONObject()
            request.put("service", "user_register")
            request.put("msisdn", findViewById<EditText>(R.id.etMsisdn).text.toString())
            request.put("name", findViewById<EditText>(R.id.etName).text.toString())
            request.put("referral", findViewById<EditText>(R.id.etReferral).text.toString())
            App.set(this, request)
            Device.set(this, request)
            Request.init(this, request, object : AnyListener {
                override fun result(vararg any: Any?) {
                    try {
                        // The first callback argument is expected to be the response body as a
                        // string.
                        val response = JSONObject(any[0] as String)
                        if (response.getString("status") == "success") {
                            // The whole response is passed on under "data". finish removes this
                            // screen so back does not return to the form.
                            startActivity(Intent(this@ActivitiesRegister, ActivitiesUserAuthSuccess::class.java).putExtra("data", response.toString()))
                            finish()
                        } else DialogMessage.show(this@ActivitiesRegister, DialogMessage.getOptions(this@ActivitiesRegister, response), null)
                    } catch (e: JSONException) {
                        // Unparsable JSON or a missing "status" field shows a generic error dialog
                        // instead.
                        DialogMessage.show(this@ActivitiesRegister, DialogMessage.getError(this@ActivitiesRegister), null)
                    }
                }
            }).send(Configurations.init(this).url, parameter.getString("timeout"))
        }
    }
    private fun objActionEditText() {
        // Each change to the phone number re-checks the register button, and the clear icon shows
        // only while the field has text.
        findViewById<EditText>(R.id.etMsisdn).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().isEmpty()) findViewById<ImageView>(R.id.ivMsisdnClose).visibility = View.GONE
                else findViewById<ImageView>(R.id.ivMsisdnClose).visibility = View.VISIBLE
                allowRegistration()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun afterTextChanged(editable: Editable?) {

            }
        })
        // The name field follows the same pattern, since it also decides whether registration is
        // allowed.
        findViewById<EditText>(R.id.etName).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().isEmpty()) findViewById<ImageView>(R.id.ivNameClose).visibility = View.GONE
                else findViewById<ImageView>(R.id.ivNameClose).visibility = View.VISIBLE
                allowRegistration()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun afterTextChanged(editable: Editable?) {

            }
        })
        // The referral code is optional, so this watcher only toggles its clear icon and does not
        // re-check the button.
        findViewById<EditText>(R.id.etReferral).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().isEmpty()) findViewById<ImageView>(R.id.ivReferralClose).visibility = View.GONE
                else findViewById<ImageView>(R.id.ivReferralClose).visibility = View.VISIBLE
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun afterTextChanged(editable: Editable?) {

            }
        })
    }
    private fun objActionIvClose() {
        findViewById<ImageView>(R.id.ivMsisdnClose).setOnClickListener {
            // Setting empty text fires the field's watcher, which hides the icon and, for phone or
            // name, disables the button.
            findViewById<EditText>(R.id.etMsisdn).setText("")
        }

        findViewById<ImageView>(R.id.ivNameClose).setOnClickListener {
            findViewById<EditText>(R.id.etName).setText("")
        }

        findViewById<ImageView>(R.id.ivReferralClose).setOnClickListener {
            findViewById<EditText>(R.id.etReferral).setText("")
        }
    }
    private fun objActionChkCommunity() {
        // The terms box is shown only while the community checkbox is ticked.
        findViewById<CheckBox>(R.id.chkCommunity).setOnCheckedChangeListener { _, b ->
            findViewById<LinearLayout>(R.id.llCommunity).visibility = if (b) View.VISIBLE else View.GONE
        }
    }
    private fun allowRegistration() {
        val msisdn = findViewById<EditText>(R.id.etMsisdn).text.toString()
        val name = findViewById<EditText>(R.id.etName).text.toString()
        // The phone number needs at least 9 characters: "081234567" (9) enables the button, while
        // "12345678" (8) does not. The name only has to be non-empty, so a single space counts.
        // The button changes only when the phone or name text changes.
        findViewById<Button>(R.id.btnRegister).isEnabled = (msisdn.isNotEmpty() && msisdn.length > 8) && (name.isNotEmpty())
    }

    companion object {
        /**
         * Reading this before it has been assigned throws UninitializedPropertyAccessException.
         */
        lateinit var activity: AppCompatActivity
    }
}
