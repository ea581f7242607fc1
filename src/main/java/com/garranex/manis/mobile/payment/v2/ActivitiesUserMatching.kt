/*
 * Runs a login-or-register screen that is configured entirely by a JSON section read from shared
 * preferences. On creation, objCall runs four phases in order: it selects the config section,
 * fills the views from it, styles them, and then attaches listeners. Both buttons validate their
 * own fields and pass a body to request. That method checks the runtime permissions, sends the
 * body, and hands a success response to onRequest, which stores some keys and opens the success
 * screen. The `parameter` field is shared state: nearly every step reads its nested keys, so a
 * missing key throws and ends setup early.
 */
package com.garranex.manis.mobile.payment.v2

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.android.volley.toolbox.NetworkImageView
import com.crashlytics.android.Crashlytics
import com.google.android.material.snackbar.Snackbar
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v2.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v2.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v2.information.AppVersion
import com.garranex.manis.mobile.payment.v2.network.Request
import com.garranex.manis.mobile.payment.v3.information.Device
import com.garranex.manis.mobile.payment.volley.MySingleton

import org.json.JSONException
import org.json.JSONObject

/**
 * Screen where the user either enters existing credentials (the matching path) or supplies a phone
 * number, name and referral (the register path).
 */
class ActivitiesUserMatching : ActivitiesMaster() {

    companion object {
        /**
         * Holds the most recently created instance, assigned in objDeclarationInit, so other code
         * can reach this screen statically.
         */
        lateinit var activity         : AppCompatActivity
    }

    /**
     * Shortens the simple class name. For example, "ActivitiesUserMatching" becomes
     * "ActUserMatching", which is then used as the lookup key in each mParameter object and as the
     * log tag.
     */
    override var className            = javaClass.simpleName.replace("Activities", "Act")
    /**
     * Starts empty and is replaced by the matching config section. If no section matches, it stays
     * empty and the first nested lookup later throws.
     */
    override var parameter            = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before objCall, because every phase looks views up by id.
        setContentView(R.layout.v1_activities_user_matching)

        // Any exception aborts all remaining phases. For example, a missing "link" key throws in
        // objDefaultIcon, so hints, titles, styling and every button listener are never applied.
        // An invalid colour string throws IllegalArgumentException, which is a RuntimeException
        // and is caught here as well.
        try {
            objCall()
        } catch (e : JSONException) {
            Log.d(className, e.message)
        } catch (e : NullPointerException) {
            Log.d(className, e.message)
        } catch (e : RuntimeException) {
            Log.d(className, e.message)
        }
    }



//----------------------------------------------------------------------------------------------------------------------------------------------
// OBJECT CALL
//----------------------------------------------------------------------------------------------------------------------------------------------
    override fun objCall() {
        // The order matters. The declaration phase sets parameter and objectsDefaults, which the
        // default and stylish phases read, and listeners are attached only after the views are
        // filled.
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
        // Publishes this instance through the companion field before any other setup runs.
        activity = this
        childName = className
    }



    override fun objDeclarationParameter() {
        // The "start" array comes from the stored "menuAndConfigurations" JSON. A malformed outer
        // value throws out of this method to onCreate rather than into the per-entry catch.
        val jsonArray = JSONObject(sharedPref["menuAndConfigurations"]).getJSONArray("start")

        for (jsonIndex in 0 until jsonArray.length()) {
            // Each entry is parsed inside its own try, so one malformed entry is skipped and the
            // scan continues with the next.
            try {
                val jsonStart = jsonArray.getJSONObject(jsonIndex)

                // mParameter holds JSON as a string, so it is parsed once to test for the key and
                // again to extract it. The first entry that has a key equal to className wins; for
                // example, an entry whose mParameter contains "ActUserMatching" is selected and
                // later entries are ignored.
                if (!JSONObject(jsonStart.getString("mParameter")).isNull(className)) {
                    parameter = JSONObject(jsonStart.getString("mParameter")).getJSONObject(className)
                    // Copies className into the section, so ObjectsDefaults receives it along with
                    // the configuration.
                    parameter.put("className", className)
                    objDeclarationHelpers()
                    break
                }
            } catch (e : JSONException) { e.printStackTrace() }
        }

        // Runs whether or not the loop matched. After a match the helpers are built a second time
        // from the same parameter; with no match they are built from the empty object.
        objDeclarationHelpers()
    }



    override fun objDeclarationHelpers() {
        // Must follow the selection of parameter, because objStylishBackground later styles the
        // root layout through this object.
        objectsDefaults = ObjectsDefaults(this, parameter)
    }



    override fun objDefault() {
        objDefaultProgressBar()
        objDefaultIcon()
        objDefaultForm()
        objDefaultHint()
        objDefaultText()
    }



    override fun objDefaultProgressBar() {
        // The animation slides the bar horizontally by 80.3 pixels over 300 ms and repeats
        // forever. Assigning it only attaches it to the view; startProgressBar is what starts it.
        val translateAnimation  = TranslateAnimation(0f, 80.3f, 0f, 0f)
        translateAnimation.duration = 300
        translateAnimation.repeatCount = Animation.INFINITE
        findViewById<ImageView>(R.id.ivProgressBar).animation = translateAnimation
    }


    private fun objDefaultIcon() {
        // Only an icon value containing "http" is treated as a URL. Any other value falls back to
        // the bundled security image.
        if (parameter.getJSONObject("link").getString("icon").contains("http")) {
            val nivIcon = findViewById<NetworkImageView>(R.id.nivIcon)
            // Substitutes the literal placeholder "$app_authorities" with the app's string
            // resource before loading, so configured URLs can point at this build's host.
            var iconUrl = parameter.getJSONObject("link").getString("icon"); iconUrl = iconUrl.replace("\$app_authorities", getString(R.string.app_authorities))
            nivIcon.setImageUrl(iconUrl, MySingleton.getInstance(this).imageLoader)

        } else {
            findViewById<NetworkImageView>(R.id.nivIcon).setDefaultImageResId(R.drawable.image_security)
        }
    }



    override fun objDefaultForm() {
        // When registration is disabled in config, the Yes/No account choice is hidden and only
        // the default section stays visible.
        if (!parameter.getJSONObject("bool").getBoolean("register")) {
            findViewById<RadioGroup>(R.id.rgAccount).visibility = View.GONE
        }

        // A true "register" extra forces the registration form and shows the name field.
        // objActionRegister later reads that name frame's visibility to decide whether a name is
        // required.
        if (intent.getBooleanExtra("register", false)) {
            findViewById<RadioGroup>(R.id.rgAccount).visibility      = View.GONE
            findViewById<LinearLayout>(R.id.linearAccountYes).visibility = View.GONE
            findViewById<LinearLayout>(R.id.linearAccountNo).visibility  = View.VISIBLE
            findViewById<FrameLayout>(R.id.frameName).visibility     = View.VISIBLE
        }
    }



    override fun objDefaultHint() {
        // All hints come from text.hint, and each key is required; a missing one throws and ends
        // setup.
        findViewById<EditText>(R.id.etUsername).hint = parameter.getJSONObject("text").getJSONObject("hint").getString("username")
        findViewById<EditText>(R.id.etPassword).hint = parameter.getJSONObject("text").getJSONObject("hint").getString("password")
        findViewById<EditText>(R.id.etReferral).hint = parameter.getJSONObject("text").getJSONObject("hint").getString("referral")
        findViewById<EditText>(R.id.etNama).hint     = parameter.getJSONObject("text").getJSONObject("hint").getString("name")
        findViewById<EditText>(R.id.etMsisdn).hint   = parameter.getJSONObject("text").getJSONObject("hint").getString("msisdn")
    }



    override fun objDefaultText() {
        objDefaultTextTitle()
        findViewById<Button>(R.id.btnConfirmationYes).text = parameter.getJSONObject("text").getJSONObject("confirmation").getString("action")
        // The No button doubles as the register submit button, so its label comes from the
        // register texts.
        findViewById<Button>(R.id.btnConfirmationNo).text  = parameter.getJSONObject("text").getJSONObject("register").getString("action")
    }



    private fun objDefaultTextTitle() {
        // The precedence is the register extra first, then the bool.register flag, and otherwise
        // the "disabled" title. An intent with the extra always shows the "register" title, even
        // when config disables registration.
        if (intent.getBooleanExtra("register", false)) {
            findViewById<TextView>(R.id.tvTitle).text = parameter.getJSONObject("text").getJSONObject("register").getString("register")
        } else if (parameter.getJSONObject("bool").getBoolean("register")) {
            findViewById<TextView>(R.id.tvTitle).text = parameter.getJSONObject("text").getJSONObject("register").getString("enabled")
        } else {
            findViewById<TextView>(R.id.tvTitle).text = parameter.getJSONObject("text").getJSONObject("register").getString("disabled")
        }
    }



    override fun objStylish() {
        // The status bar colour can only be set on API 21 and above; older versions keep the theme
        // colour.
        if (Build.VERSION.SDK_INT >= 21) {
            window.statusBarColor = Color.parseColor("#000000")
        }

        objStylishBackground()
        objStylishForm()
        objStylishFont()
    }



    override fun objStylishBackground() {
        val background = findViewById<ConstraintLayout>(R.id.background)
        // Delegates the root background to ObjectsDefaults, which was built from this screen's
        // parameter.
        objectsDefaults.background(background)
    }



    override fun objStylishForm() {
        // parseColor throws on a malformed colour string, and that exception ends setup through
        // onCreate's catch.
        findViewById<TextView>(R.id.tvTitle).setTextColor(Color.parseColor(parameter.getJSONObject("color").getJSONObject("text").getString("title")))

        // Both branches apply the same drawables. They differ only in the setter, because the
        // background property setter requires API 16 and setBackgroundDrawable is used below it.
        // Input frames pass their configured colour as both arguments, while both buttons use
        // appColor1 and appColor3 from applicationConf.
        if (Build.VERSION.SDK_INT >= 16) {
                findViewById<FrameLayout>(R.id.frameUsername).background = customDrawable.buttonWithRadius(parameter.getJSONObject("color").getJSONObject("background").getString("username"), parameter.getJSONObject("color").getJSONObject("background").getString("username"))
                findViewById<FrameLayout>(R.id.framePassword).background = customDrawable.buttonWithRadius(parameter.getJSONObject("color").getJSONObject("background").getString("password"), parameter.getJSONObject("color").getJSONObject("background").getString("password"))
                findViewById<Button>(R.id.btnConfirmationYes).background = customDrawable.buttonWithRadius(applicationConf.getString("appColor1"), applicationConf.getString("appColor3"))
                findViewById<FrameLayout>(R.id.frameReferral).background = customDrawable.buttonWithRadius(parameter.getJSONObject("color").getJSONObject("background").getString("referral"), parameter.getJSONObject("color").getJSONObject("background").getString("referral"))
                findViewById<FrameLayout>(R.id.frameName).background     = customDrawable.buttonWithRadius(parameter.getJSONObject("color").getJSONObject("background").getString("name"), parameter.getJSONObject("color").getJSONObject("background").getString("name"))
                findViewById<FrameLayout>(R.id.frameMsisdn).background   = customDrawable.buttonWithRadius(parameter.getJSONObject("color").getJSONObject("background").getString("msisdn"), parameter.getJSONObject("color").getJSONObject("background").getString("msisdn"))
                findViewById<Button>(R.id.btnConfirmationNo).background  = customDrawable.buttonWithRadius(applicationConf.getString("appColor1"), applicationConf.getString("appColor3"))

        } else {
                findViewById<FrameLayout>(R.id.frameUsername).setBackgroundDrawable(customDrawable.buttonWithRadius(parameter.getJSONObject("color").getJSONObject("background").getString("username"), parameter.getJSONObject("color").getJSONObject("background").getString("username")))
                findViewById<FrameLayout>(R.id.framePassword).setBackgroundDrawable(customDrawable.buttonWithRadius(parameter.getJSONObject("color").getJSONObject("background").getString("password"), parameter.getJSONObject("color").getJSONObject("background").getString("password")))
                findViewById<Button>(R.id.btnConfirmationYes).setBackgroundDrawable(customDrawable.buttonWithRadius(applicationConf.getString("appColor1"), applicationConf.getString("appColor3")))
                findViewById<FrameLayout>(R.id.frameReferral).setBackgroundDrawable(customDrawable.buttonWithRadius(parameter.getJSONObject("color").getJSONObject("background").getString("referral"), parameter.getJSONObject("color").getJSONObject("background").getString("referral")))
                findViewById<FrameLayout>(R.id.frameName).setBackgroundDrawable(customDrawable.buttonWithRadius(parameter.getJSONObject("color").getJSONObject("background").getString("name"), parameter.getJSONObject("color").getJSONObject("background").getString("name")))
                findViewById<FrameLayout>(R.id.frameMsisdn).setBackgroundDrawable(customDrawable.buttonWithRadius(parameter.getJSONObject("color").getJSONObject("background").getString("msisdn"), parameter.getJSONObject("color").getJSONObject("background").getString("msisdn")))
                findViewById<Button>(R.id.btnConfirmationNo).setBackgroundDrawable(customDrawable.buttonWithRadius(applicationConf.getString("appColor1"), applicationConf.getString("appColor3")))
        }
    }



    override fun objStylishFont() {
        // Every text view and button uses the same "continuum_second" face from the shared fonts
        // map.
        findViewById<TextView>(R.id.tvTitle).typeface         = fonts["continuum_second"]
        findViewById<RadioButton>(R.id.rbAccountYes).typeface = fonts["continuum_second"]
        findViewById<RadioButton>(R.id.rbAccountNo).typeface  = fonts["continuum_second"]
        findViewById<EditText>(R.id.etUsername).typeface      = fonts["continuum_second"]
        findViewById<EditText>(R.id.etPassword).typeface      = fonts["continuum_second"]
        findViewById<Button>(R.id.btnConfirmationYes).typeface = fonts["continuum_second"]
        findViewById<EditText>(R.id.etReferral).typeface      = fonts["continuum_second"]
        findViewById<EditText>(R.id.etNama).typeface          = fonts["continuum_second"]
        findViewById<EditText>(R.id.etMsisdn).typeface        = fonts["continuum_second"]
        findViewById<Button>(R.id.btnConfirmationNo).typeface = fonts["continuum_second"]
    }



    override fun objAction() {
        // Only attaches listeners; nothing is sent until a button is tapped.
        objActionRGAccount()
        objActionIvInformation()
        objActionMatching()
        objActionRegister()
    }



    private fun objActionRGAccount() {
        // Only rbAccountNo gets a listener. Because the group unchecks it when Yes is picked, the
        // false branch is what reveals the existing-account section.
        findViewById<RadioButton>(R.id.rbAccountNo).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    findViewById<LinearLayout>(R.id.linearAccountNo).visibility  = View.VISIBLE
                    findViewById<LinearLayout>(R.id.linearAccountYes).visibility = View.GONE

                } else {
                    findViewById<LinearLayout>(R.id.linearAccountNo).visibility  = View.GONE
                    findViewById<LinearLayout>(R.id.linearAccountYes).visibility = View.VISIBLE
                }
            }
        })
    }



    private fun objActionIvInformation() {
        findViewById<ImageView>(R.id.ivInformation).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The Snackbar is anchored to the root layout and shows the configured referral
                // explanation.
                Snackbar.make(findViewById(R.id.background), parameter.getJSONObject("text").getJSONObject("message").getString("info_referral"), Snackbar.LENGTH_LONG).show()
            }
        })
    }



    private fun objActionMatching() {
        findViewById<Button>(R.id.btnConfirmationYes).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Fields are checked in order, username before password, and only the first empty
                // field is reported before returning without a request.
                if (findViewById<EditText>(R.id.etUsername).text.isEmpty()) {
                    Toast.makeText(applicationContext, parameter.getJSONObject("text").getJSONObject("message").getJSONObject("empty").getString("username"), Toast.LENGTH_SHORT).show()

                } else if (findViewById<EditText>(R.id.etPassword).text.isEmpty()) {
                    Toast.makeText(applicationContext, parameter.getJSONObject("text").getJSONObject("message").getJSONObject("empty").getString("password"), Toast.LENGTH_SHORT).show()

                } else {
                    // The "service" value is read back by onRequest to route the response to the
                    // right handler.
                    val requestBody = JSONObject()
                    requestBody.put("service", "user_matching")
                    requestBody.put("username", findViewById<EditText>(R.id.etUsername).text.toString())
                    requestBody.put("password", findViewById<EditText>(R.id.etPassword).text.toString())

                    request(requestBody)
                }
            }
        })
    }



    private fun objActionRegister() {
        findViewById<Button>(R.id.btnConfirmationNo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Checks run in order: the phone number always, the name only while frameName is
                // visible, and the referral only when the package name contains "arba". The first
                // failing check shows its message and stops.
                if (findViewById<EditText>(R.id.etMsisdn).text.isEmpty()) {
                    Toast.makeText(applicationContext, parameter.getJSONObject("text").getJSONObject("message").getJSONObject("empty").getString("msisdn"), Toast.LENGTH_SHORT).show()

                } else if (findViewById<FrameLayout>(R.id.frameName).visibility == View.VISIBLE && findViewById<EditText>(R.id.etNama).text.isEmpty()) {
                    Toast.makeText(applicationContext, parameter.getJSONObject("text").getJSONObject("message").getJSONObject("empty").getString("name"), Toast.LENGTH_SHORT).show()

                } else if (packageName.contains("arba") && findViewById<EditText>(R.id.etReferral).text.isEmpty()) {
                    Toast.makeText(applicationContext, parameter.getJSONObject("text").getJSONObject("message").getJSONObject("empty").getString("referral"), Toast.LENGTH_SHORT).show()

                } else {
                    // The phone number is stored as the username before the request is sent, so it
                    // remains saved even if the request later fails.
                    sharedPref.set("username", findViewById<EditText>(R.id.etMsisdn).text.toString())

                    val requestBody = JSONObject()
                    requestBody.put("service", "user_register")
                    requestBody.put("referral", findViewById<EditText>(R.id.etReferral).text.toString())
                    requestBody.put("msisdn", findViewById<EditText>(R.id.etMsisdn).text.toString())
                    // A signed-in firebaseUser's display name takes precedence over the typed
                    // name, even when the name field is visible and filled.
                    requestBody.put("name", if (firebaseUser != null) firebaseUser!!.displayName else findViewById<EditText>(R.id.etNama).text.toString())

                    request(requestBody)
                }
            }
        })
    }



    private fun request(requestBody: JSONObject) {
        //---- CHECK PERMISSION
        if (Build.VERSION.SDK_INT >= 23) {
            // On API 23 and above, a single missing permission out of the three blocks sending.
            // All three are then requested under code 35, and the early return drops this body, so
            // onRequestPermissionsResult35 never resends it.
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE), 35)

                return
            }
        }

        //---- PROGRESS BAR START
        startProgressBar()
        //----

        //---- SET REQUEST
        Device.set(this, requestBody)
        // Device.set and AppVersion both receive the same body object before it is sent, so
        // anything they add travels with the request.
        AppVersion(this, requestBody)
        //----

        //---- SEND REQUEST
        val request = Request.init(this, requestBody, object : AnyListener {
            // The progress bar is stopped first, so it hides even when the response fails to
            // parse.
            override fun result(vararg any: Any?) {
                stopProgressBar()

                try {
                    // The first listener argument is treated as the raw response text and parsed
                    // as JSON.
                    val result = JSONObject(any[0] as String)

                    // Only a "status" equal to "success" continues to onRequest. Any other status
                    // shows the response through PopupMessage, which dismisses itself
                    // automatically.
                    if (result.getString("status") == "success") {
                        onRequest(requestBody, result)

                    } else {
                        PopupMessage.init(this@ActivitiesUserMatching).show(result, null, JSONObject().put("auto_dismiss", true))
                    }
                } catch (e : JSONException) {
                    // A parse failure is only logged, and the screen stays as it is with the
                    // progress bar already hidden.
                    Crashlytics.log(6, className, e.message)
                }
            }
        })

        // The endpoint comes from Configurations, and the timeout is passed as the string stored
        // in this screen's config.
        request.send(Configurations.init(this).url, parameter.getString("timeout"))
        //----
    }



    //----------------------------------------------------------------------------------------------------------------------------------------------
    // ON REQUEST
    //----------------------------------------------------------------------------------------------------------------------------------------------
    private fun onRequest(requestBody: JSONObject, result: JSONObject) {
        // Keys are stored before routing, so the next screen can already read them from shared
        // preferences.
        saveSharedPreferences(result)

        // Routing uses the service from the sent body, not from the response. Any other service
        // value saves the keys and then does nothing further.
        when (requestBody.getString("service")) {
            "user_matching" -> { onRequestUserMatching(result) }
            "user_register" -> { onRequestUserRegister(result) }
        }
    }



    private fun saveSharedPreferences(jsonObject: JSONObject) {
        for (key in jsonObject.keys()) {
            // A key is matched by substring. For example, "user_id", "member_level", "server_time"
            // and "password" are stored, while "status" is not. getString coerces numbers and
            // booleans to text.
            if (key.contains("user") || key.contains("member") || key.contains("server") || key.contains("password"))
                sharedPref[key] = jsonObject.getString(key)
        }
    }



    private fun onRequestUserMatching(result: JSONObject) {
        // Passes the whole response as the "data" extra. finish removes this screen, so Back does
        // not return to the form.
        val activity = Intent(this, ActivitiesUserAuthSuccess::class.java)
        activity.putExtra("data", result.toString())
        startActivity(activity)
        finish()
    }



    private fun onRequestUserRegister(result: JSONObject) {
        // The register path currently opens the same success screen with the same "data" extra as
        // the matching path.
        val activity = Intent(this, ActivitiesUserAuthSuccess::class.java)
        activity.putExtra("data", result.toString())
        startActivity(activity)
        finish()
    }



    //----------------------------------------------------------------------------------------------------------------------------------------------
    // PROGRESS BAR
    //----------------------------------------------------------------------------------------------------------------------------------------------
    private fun startProgressBar() {
        // The overlay is shown before the animation starts, so the animation is never running
        // while the overlay is hidden.
        findViewById<FrameLayout>(R.id.frameProgressBar).visibility = View.VISIBLE
        // Re-attaches the animation when an earlier stop has cleared it.
        if (findViewById<ImageView>(R.id.ivProgressBar).animation == null) objDefaultProgressBar()
        findViewById<ImageView>(R.id.ivProgressBar).animation.start()
    }



    private fun stopProgressBar() {
        // The overlay is hidden first. The null check lets this run before any animation has been
        // attached.
        findViewById<FrameLayout>(R.id.frameProgressBar).visibility = View.GONE
        if (findViewById<ImageView>(R.id.ivProgressBar).animation != null) {
            findViewById<ImageView>(R.id.ivProgressBar).animation.cancel()
        }
    }



    //----------------------------------------------------------------------------------------------------------------------------------------------
    // ON REQUEST PERMISSIONS RESULT
    //----------------------------------------------------------------------------------------------------------------------------------------------
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the code 35 used by request is handled; other codes go only to the superclass.
        if (requestCode == 35) onRequestPermissionsResult35(permissions, grantResults)
    }



    /**
     * Assumes the result arrays keep the request order READ_PHONE_STATE, GET_ACCOUNTS,
     * WRITE_EXTERNAL_STORAGE. An empty or shorter result, such as from a cancelled dialog, is
     * ignored. Granting all three does nothing, so the user must tap the button again
     * to send the request.
     */
    private fun onRequestPermissionsResult35(permissions: Array<out String>, grantResults: IntArray) {
        if (permissions.size < 3 || grantResults.size < 3) return
        if (permissions[0] == Manifest.permission.READ_PHONE_STATE && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && permissions[1] == Manifest.permission.GET_ACCOUNTS && grantResults[1] == PackageManager.PERMISSION_GRANTED
                && permissions[2] == Manifest.permission.WRITE_EXTERNAL_STORAGE && grantResults[2] == PackageManager.PERMISSION_GRANTED) {

        } else {
            //---- SHOW SETTINGS
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Settings open only when none of the three permissions would show a rationale,
                // which is the case after "don't ask again". If any one of them would still show a
                // rationale, nothing is shown, and the next tap asks again.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)
                        && !shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)
                        && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
                }
            }
        }
    }



}
