/*
 * Runs a one-time-password screen: it shows the code and optional new-password fields, counts down
 * until a new code may be requested, and sends "request" or "matching" OTP calls to the server.
 * onCreate drives objCall, which runs declaration, defaults, actions and styling in that order,
 * because every later step reads the per-screen `parameter` JSON and `objectsDefaults` set up in
 * the first step. Network calls go through request, which handles the runtime-permission gate and
 * passes successful replies to onRequest. A worker thread updates the resend label through a
 * Handler, and the resend click checks that label to decide whether a new code may be asked for.
 */
package com.garranex.manis.mobile.payment.v2

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.crashlytics.android.Crashlytics
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.ActivitiesHome
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v2.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v2.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v2.information.AppVersion
import com.garranex.manis.mobile.payment.v2.network.Request
import com.garranex.manis.mobile.payment.v3.information.Device

import org.json.JSONException
import org.json.JSONObject

class ActivitiesOTP : ActivitiesMaster() {

    /**
     * Derived from the runtime class name, so "ActivitiesOTP" becomes "ActOTP"; this string is the
     * key looked up in the configuration JSON and the log tag.
     */
    override var className: String = this.javaClass.simpleName.replace("Activities", "Act")
    override var parameter = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.v1_activities_otp)

        // Any JSON, null or runtime failure in setup is only logged, so a missing config key
        // leaves the screen half-initialised: every step after the throwing one is skipped.
        try {
            objCall()
        } catch (e: JSONException) {
            Log.d(className, e.message)
        } catch (e: NullPointerException) {
            Log.d(className, e.message)
        } catch (e: RuntimeException) {
            Log.d(className, e.message)
        }
    }

    override fun objCall() {

        objDeclaration()
        objDefault()
        objAction()
        objStylish()
    }

    override fun objDeclaration() {

        objDeclarationInit()
        objDeclarationParameter()
    }

    override fun objDeclarationInit() {

        childName = className
    }

    override fun objDeclarationParameter() {

        // The stored "menuAndConfigurations" string must parse and hold a "start" array; if it
        // does not, the JSONException thrown here escapes the loop's try block and reaches
        // onCreate.
        val start = JSONObject(sharedPref.get("menuAndConfigurations")).getJSONArray("start")
        for (index in 0 until start.length()) {
            try {
                val jsonObject = start.getJSONObject(index)
                // Each entry carries its screen settings as a JSON-encoded string, not a nested
                // object, so it is parsed a second time.
                val mParameter = JSONObject(jsonObject.getString("mParameter"))
                // The first entry holding a non-null "ActOTP" key wins; later entries are not
                // examined, and an entry that fails to parse is skipped.
                if (!mParameter.isNull(className)) {
                    parameter = mParameter.getJSONObject(className)
                    parameter.put("className", className)

                    objDeclarationHelpers()
                    break
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // This runs whether or not a match was found, so ObjectsDefaults is always built, from the
        // default empty object when nothing matched.
        objDeclarationHelpers()
    }

    override fun objDeclarationHelpers() {

        objectsDefaults = ObjectsDefaults(this, parameter)
    }

    override fun objDefault() {

        objDefaultProgressBar()
        objDefaultForm()

        objDefaultHint()
        objDefaultText()
        objDefaultCountDown()
    }

    override fun objDefaultProgressBar() {

        val ivProgressBar = findViewById<ImageView>(R.id.ivProgressBar)

        // Slides the bar image 80.3 px to the right and back every 300 ms, forever; the animation
        // is attached here but only started by startProgressBar.
        val translateAnimation = TranslateAnimation(0f, 80.3f, 0f, 0f)
        translateAnimation.duration = 300
        translateAnimation.repeatCount = Animation.INFINITE

        ivProgressBar.animation = translateAnimation
    }

    override fun objDefaultForm() {

        // The password field is shown only for the "forgot_password" flow; the button handler
        // relies on this visibility to decide whether a password is required.
        if (intent.getStringExtra("rc") == "forgot_password") {
            findViewById<FrameLayout>(R.id.framePassword).visibility = View.VISIBLE
        }
    }

    override fun objDefaultText() {

    }

    override fun objDefaultHint() {

        // The intent's "information" extra becomes the message text; the hints and labels below
        // come from parameter.text and throw if any key is absent.
        findViewById<TextView>(R.id.tvInformation).text = intent.getStringExtra("information")

        findViewById<EditText>(R.id.etOTP).hint =
                parameter.getJSONObject("text").getJSONObject("hint").getString("otp")

        findViewById<EditText>(R.id.etPassword).hint =
                parameter.getJSONObject("text").getJSONObject("hint").getString("password")

        findViewById<Button>(R.id.btnAction).text =
                parameter.getJSONObject("text").getString("otp_btn_action")

        findViewById<TextView>(R.id.tvUnReceived).text =
                parameter.getJSONObject("text").getString("otp_unreceived")
        findViewById<TextView>(R.id.tvResend).text =
                parameter.getJSONObject("text").getString("otp_resend")
    }

    private fun objDefaultCountDown() {

        val resendText = parameter.getJSONObject("text").getString("otp_resend")
        // Seconds until a resend is allowed; 600 when the intent has no "countdown" extra.
        var resendTime = intent.getIntExtra("countdown", 600)

        // Counts down once per second on a worker thread and updates the resend label on the UI thread
        val handler = Handler()
        Thread(Runnable {
            while (true) {
                // The value is captured before decrementing so the posted lambda shows the number
                // for this tick; with a countdown of 3 the label reads 3, 2, 1, 0, and at 0 it is
                // replaced by the bare resend text.
                val current = resendTime
                handler.post {
                    val tvResend = findViewById<TextView>(R.id.tvResend)
                    tvResend.text = "$resendText ($current)"

                    if (current == 0) {
                        tvResend.text = resendText
                    }
                }

                try {
                    resendTime--
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                // The loop exits once the counter goes below zero, after the 0 tick has been
                // posted, so the plain text is the final state.
                if (resendTime < 0) {
                    break
                }
            }
        }).start()
    }

    override fun objStylish() {

        // statusBarColor exists only from API 21, so older devices keep their default bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.BLACK
        }

        objStylishBackground()
        objStylishForm()
        objStylishFont()
        objStylishOthers()
    }

    override fun objStylishBackground() {

        objectsDefaults.background(findViewById<ConstraintLayout>(R.id.background))
    }

    override fun objStylishForm() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // API 16 added View.setBackground; older versions take the same drawables through
            // setBackgroundDrawable in the else branch.
            findViewById<FrameLayout>(R.id.frameOTP).background =
                    customDrawable.buttonWithRadius(
                            parameter.getJSONObject("color").getJSONObject("background").getString("otp"),
                            parameter.getJSONObject("color").getJSONObject("background").getString("otp")
                    )
            findViewById<FrameLayout>(R.id.framePassword).background =
                    customDrawable.buttonWithRadius(
                            parameter.getJSONObject("color").getJSONObject("background").getString("password"),
                            parameter.getJSONObject("color").getJSONObject("background").getString("password")
                    )

            findViewById<Button>(R.id.btnAction).background =
                    customDrawable.buttonWithRadius(
                            applicationConf.getString("appColor1"),
                            applicationConf.getString("appColor3")
                    )
        } else {
            findViewById<FrameLayout>(R.id.frameOTP).setBackgroundDrawable(
                    customDrawable.buttonWithRadius(
                            parameter.getJSONObject("color").getJSONObject("background").getString("otp"),
                            parameter.getJSONObject("color").getJSONObject("background").getString("otp")
                    )
            )
            findViewById<FrameLayout>(R.id.framePassword).setBackgroundDrawable(
                    customDrawable.buttonWithRadius(
                            parameter.getJSONObject("color").getJSONObject("background").getString("password"),
                            parameter.getJSONObject("color").getJSONObject("background").getString("password")
                    )
            )

            findViewById<Button>(R.id.btnAction).setBackgroundDrawable(
                    customDrawable.buttonWithRadius(
                            applicationConf.getString("appColor1"),
                            applicationConf.getString("appColor3")
                    )
            )
        }
    }

    override fun objStylishFont() {

        findViewById<TextView>(R.id.tvInformation).typeface = fonts["continuum_second"]
        findViewById<EditText>(R.id.etOTP).typeface = fonts["continuum_second"]
        findViewById<EditText>(R.id.etPassword).typeface = fonts["continuum_second"]
        findViewById<Button>(R.id.btnAction).typeface = fonts["continuum_third"]
        findViewById<TextView>(R.id.tvUnReceived).typeface = fonts["continuum_second"]
        findViewById<TextView>(R.id.tvResend).typeface = fonts["continuum_second"]
    }

    private fun objStylishOthers() {

        findViewById<TextView>(R.id.tvResend).setTextColor(
                Color.parseColor(parameter.getJSONObject("color").getString("otp_resend"))
        )

    }

    override fun objAction() {

        objActionBtnAction()
        objActionTvResend()
    }

    private fun objActionBtnAction() {

        findViewById<Button>(R.id.btnAction).setOnClickListener {
            val etOTP = findViewById<EditText>(R.id.etOTP)

            // An empty OTP is rejected first; the password check applies only when the password
            // frame is visible, so the normal OTP flow never asks for one.
            if (etOTP.text.toString().isEmpty()) {
                Toast.makeText(
                        applicationContext,
                        parameter.getJSONObject("text").getJSONObject("message")
                                .getJSONObject("empty").getString("otp"),
                        Toast.LENGTH_SHORT
                ).show()
            } else if (findViewById<EditText>(R.id.etPassword).text.toString().isEmpty() && findViewById<FrameLayout>(R.id.framePassword).visibility == View.VISIBLE) {
                Toast.makeText(
                        applicationContext,
                        parameter.getJSONObject("text").getJSONObject("message")
                                .getJSONObject("empty").getString("password"),
                        Toast.LENGTH_SHORT
                ).show()
            } else {
                val request = JSONObject()
                request.put("service", "otp")
                request.put("type", "matching")
                request.put("otp", etOTP.text.toString())
                // "rc" echoes the reason the screen was opened, letting the server tell a
                // forgot-password match from a plain one.
                request.put("rc", intent.getStringExtra("rc"))

                // The typed password, possibly empty, is stored before the call is sent, so it is
                // already saved when the reply comes back.
                sharedPref.set("otp_password", findViewById<EditText>(R.id.etPassword).text.toString())
                request(request)
            }
        }
    }

    private fun objActionTvResend() {

        findViewById<TextView>(R.id.tvResend).setOnClickListener {
            // A new code is requested only when the label equals the plain resend text, which the
            // countdown thread sets once it reaches zero; while numbers are showing, the
            // "otp_time" toast is shown instead.
            if (findViewById<TextView>(R.id.tvResend).text == parameter.getJSONObject("text").getString("otp_resend")) {
                val request = JSONObject()
                request.put("service", "otp")
                request.put("type", "request")
                request(request)
            } else {
                Toast.makeText(
                        applicationContext,
                        parameter.getJSONObject("text").getJSONObject("message")
                                .getString("otp_time"),
                        Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun request(request: JSONObject) {

        when {
            // Before API 23 permissions are granted at install, so the call goes out straight
            // away.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> {
                startProgressBar()
                Device.set(this, request)
                AppVersion(this, request)
                Request.init(this, request, object : AnyListener {
                    override fun result(vararg any: Any?) {
                        stopProgressBar()
                        try {
                            // The listener's first argument is taken as the raw response string; a
                            // non-JSON body or a reply without "status" ends in the catch and is
                            // only logged.
                            val jsonObject = JSONObject(any[0] as String)
                            if (jsonObject.getString("status") == "success") {
                                onRequest(request, jsonObject)
                            } else {
                                // Non-success replies are handed whole to the popup, which is told
                                // to dismiss itself.
                                PopupMessage.init(this@ActivitiesOTP).show(jsonObject, null, JSONObject().put("auto_dismiss", true))
                            }
                        } catch (e: JSONException) {
                            Crashlytics.log(Log.ERROR, className, e.message)
                        }
                    }
                }).send(Configurations.init(this).url, parameter.getString("timeout"))
            }
            // On API 23+, if any of the three permissions is missing, only the permission dialog
            // is shown with request code 35 and nothing is sent; the user must tap again after
            // granting.
            checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ->

                requestPermissions(
                        arrayOf(Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.GET_ACCOUNTS,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE), 35)
            else -> {
                // Identical to the pre-M branch; it is reached only once all three permissions are
                // granted.
                startProgressBar()
                Device.set(this, request)
                AppVersion(this, request)
                Request.init(this, request, object : AnyListener {
                    override fun result(vararg any: Any?) {
                        stopProgressBar()
                        try {
                            val jsonObject = JSONObject(any[0] as String)
                            if (jsonObject.getString("status") == "success") {
                                onRequest(request, jsonObject)
                            } else {
                                PopupMessage.init(this@ActivitiesOTP).show(jsonObject, null, JSONObject().put("auto_dismiss", true))
                            }
                        } catch (e: JSONException) {
                            Crashlytics.log(Log.ERROR, className, e.message)
                        }
                    }
                }).send(Configurations.init(this).url, parameter.getString("timeout"))
            }
        }
    }

    private fun onRequest(activitiesRequest: JSONObject, activitiesResult: JSONObject) {

        // The reply is routed by the type of the request that caused it, not by anything in the
        // response.
        when (activitiesRequest.getString("type")) {
            "request" -> {
                findViewById<TextView>(R.id.tvInformation).text =
                        activitiesResult.getString("information")

                // The server's new countdown is written back into the intent so
                // objDefaultCountDown picks it up, and a fresh counting thread is started.
                intent.putExtra("countdown", activitiesResult.getInt("countdown"))
                objDefaultCountDown()
            }
            "matching" -> {
                // A successful match marks the user as logged in; a new password is saved only
                // when one was typed.
                sharedPref.set("isLogin", "true")

                val etPassword = findViewById<EditText>(R.id.etPassword)
                if (etPassword.text.isNotEmpty()) {
                    sharedPref.set("password", findViewById<EditText>(R.id.etPassword).text.toString())
                }

                startActivity(Intent(this, ActivitiesHome::class.java))
                // The OTP screen is finished after opening home, so going back does not return to
                // it.
                finish()
            }
        }
    }

    private fun startProgressBar() {

        val frameProgressBar: FrameLayout = findViewById(R.id.frameProgressBar)
        frameProgressBar.visibility = View.VISIBLE
        val ivProgressBar: ImageView = findViewById(R.id.ivProgressBar)
        // The view holds no animation when objDefaultProgressBar never ran, so it is built here
        // first to keep the start call from hitting null.
        if (ivProgressBar.animation == null) objDefaultProgressBar()
        ivProgressBar.animation.start()
    }

    private fun stopProgressBar() {

        val frameProgressBar: FrameLayout = findViewById(R.id.frameProgressBar)
        frameProgressBar.visibility = View.GONE
        val ivProgressBar: ImageView = findViewById(R.id.ivProgressBar)

        // Cancelling only stops the animation and keeps it attached, so the next startProgressBar
        // can restart it.
        if (ivProgressBar.animation != null)
            ivProgressBar.animation.cancel()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only replies to this screen's code 35 with all three results are handled, and each
        // permission is checked at the position it was requested in.
        if (requestCode == 35 && permissions.size >= 3 && grantResults.size >= 3) {
            if (permissions[0] != Manifest.permission.READ_PHONE_STATE ||
                    grantResults[0] != PackageManager.PERMISSION_GRANTED ||
                    permissions[1] != Manifest.permission.GET_ACCOUNTS ||
                    grantResults[1] != PackageManager.PERMISSION_GRANTED ||
                    permissions[2] != Manifest.permission.WRITE_EXTERNAL_STORAGE ||
                    grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // When the system offers a rationale for none of the three, typically after
                    // "don't ask again", the dialog can no longer be shown, so the app's settings
                    // page is opened for the user to grant them by hand.
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS) &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        startActivity(Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:$packageName")
                        ))
                    }
                }
            }
        }
    }
}
