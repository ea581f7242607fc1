/*
 * Shows the screen a user reaches after an authentication step, filled from a JSON "data" extra on
 * the launching intent and from a per-screen parameter block in stored configuration. onCreate
 * inflates the layout and calls objCall, which runs declaration, defaults, action wiring and
 * styling in that order. The order matters because the defaults and styling read intentObj,
 * parameter and objectsDefaults, and these are only set during declaration. The action button
 * either asks the server for an OTP through request() or marks the user as logged in and opens
 * ActivitiesHome. For a registration, a Snackbar confirmation comes first. onRequest routes a
 * successful response, and the progress overlay covers the screen while a request is in flight.
 */
package com.garranex.manis.mobile.payment.v2

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.android.volley.toolbox.NetworkImageView
import com.crashlytics.android.Crashlytics
import com.google.android.material.snackbar.Snackbar
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.ActivitiesHome
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v2.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v2.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v2.information.AppVersion
import com.garranex.manis.mobile.payment.v2.network.Request
import com.garranex.manis.mobile.payment.v3.information.Device
import com.garranex.manis.mobile.payment.volley.MySingleton

import org.json.JSONException
import org.json.JSONObject

class ActivitiesUserAuthSuccess : ActivitiesMaster() {
    /**
     * Turns "ActivitiesUserAuthSuccess" into "ActUserAuthSuccess". That string is the key looked
     * up in each mParameter, and it is also the Crashlytics log tag.
     */
    override var className: String = javaClass.simpleName.replace("Activities", "Act")
    /**
     * Starts empty and is replaced by the matching configuration block. Later code expects it to
     * hold "text", "bool" and "timeout" entries.
     */
    override var parameter: JSONObject = JSONObject()

    /**
     * Set from the intent's "data" extra before any default or action code runs. Those steps read
     * its icon, register, pin, password and message keys.
     */
    lateinit var intentObj: JSONObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v1_activities_user_auth_success)
        objCall()
    }

    override fun objCall() {
        // Declaration has to come first, since every later step reads the fields it fills.
        objDeclaration()
        objDefault()
        objAction()
        objStylish()
    }

    override fun objDeclaration() {
        objDeclarationInit()
        objDeclarationParameter()
        objDeclarationOthers()
    }

    /**
     * Walks the stored "start" array, where each entry's "mParameter" is itself a JSON string that
     * is parsed again. The first entry containing a key equal to className wins. For example, if
     * entry 0 lacks the key and entry 1 holds {"ActUserAuthSuccess": {...}}, the loop stops at x =
     * 1 and stores that inner object, with "className" added.
     */
    override fun objDeclarationParameter() {
        // The stored value has to parse as a JSON object with a "start" array, because these two
        // reads sit outside the try and any JSONException here leaves the method.
        val menuAndConfigurations = JSONObject(sharedPref.get("menuAndConfigurations"))
        val parameterStart = menuAndConfigurations.getJSONArray("start")
        var x = 0

        while (x < parameterStart.length()) {
            try {
                val obj: JSONObject = parameterStart.getJSONObject(x)
                val mParameter = JSONObject(obj.getString("mParameter"))

                if (!mParameter.isNull(className)){
                    this.parameter = mParameter.getJSONObject(className)
                    this.parameter.put("className", className)

                    objDeclarationHelpers()

                    break;
                }
            } catch (e: JSONException) {
                // A malformed entry is only printed, and the scan moves on to the next index.
                e.printStackTrace()
            }
            x++
        }

        // Runs after the loop whether or not an entry matched, so objectsDefaults is set even when
        // parameter stayed empty.
        objDeclarationHelpers()
    }

    override fun objDeclarationHelpers() {
        this.objectsDefaults = ObjectsDefaults(this, parameter)
    }

    private fun objDeclarationOthers() {
        // The launching intent must carry "data" as the text of a JSON object.
        this.intentObj = JSONObject(this.intent.getStringExtra("data"))
    }

    override fun objDefault() {
        objDefaultProgressBar()
        objDefaultForm()
        objDefaultHint()
        objDefaultText()
    }

    /**
     * Builds a horizontal slide from 0 to 80.3 pixels on the x axis only, lasting 300 ms and
     * repeating forever. It is only attached here; startProgressBar is what starts it.
     */
    override fun objDefaultProgressBar() {
        val animation = TranslateAnimation(
            0.0f,
            80.3f,
            0.0f,
            0.0f
        )

        animation.duration = 300
        animation.repeatCount = Animation.INFINITE

        val ivProgressBar: ImageView = findViewById(R.id.ivProgressBar)
        ivProgressBar.animation = animation
    }

    override fun objDefaultForm() {
        objDefaultFormIcon()
        objDefaultFormPinPassword()
    }

    private fun objDefaultFormIcon() {
        // Any icon value containing "http", such as an https address, is loaded through the shared
        // Volley image loader. Any other value falls back to the bundled security image.
        if (this.intentObj.getString("icon").contains("http")){
            val nivIcon: NetworkImageView = findViewById(R.id.nivIcon)
            nivIcon.setImageUrl(this.intentObj.getString("icon"), MySingleton.getInstance(this).imageLoader)
        } else {
            val nivIcon: NetworkImageView = findViewById(R.id.nivIcon)
            nivIcon.setDefaultImageResId(R.drawable.image_security)
        }
    }

    private fun objDefaultFormPinPassword() {
        // The PIN and password card is shown only for a registration. Otherwise it keeps the
        // visibility set in the layout.
        if (this.intentObj.getBoolean("register")){
            val cvPinPassword: CardView = findViewById(R.id.cvPinPassword)
            cvPinPassword.visibility = View.VISIBLE

            val tvValuePin: TextView = findViewById(R.id.tvValuePin)
            tvValuePin.text = this.intentObj.getString("pin")

            val tvValuePassword: TextView = findViewById(R.id.tvValuePassword)
            tvValuePassword.text = this.intentObj.getString("password")
        }
    }

    override fun objDefaultHint() {

    }

    override fun objDefaultText() {
        val tvMessage: TextView = findViewById(R.id.tvMessage)
        // A '|' in the message works as a line break, so "A|B" is shown on two lines.
        tvMessage.text = this.intentObj.getString("message").replace("|", "\n")

        val btnAction: Button = findViewById(R.id.btnAction)
        // The button label comes from parameter's text.action, so a screen with no matched
        // configuration cannot reach this line without a JSONException.
        btnAction.text = this.parameter.getJSONObject("text").getString("action")
    }

    override fun objStylish() {
        // Window.statusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.BLACK
        }

        objStylishBackground()
        objStylishForm()
        objStylishFont()
    }

    override fun objStylishBackground() {
        val background: ConstraintLayout = findViewById(R.id.background)
        objectsDefaults.background(background)
    }

    override fun objStylishForm() {
        // View.setBackground exists from API 16. Older versions take the same rounded drawable
        // through setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            val btnAction: Button = findViewById(R.id.btnAction)
            btnAction.background = this.customDrawable.buttonWithRadius(
                this.applicationConf.getString("appColor1"),
                this.applicationConf.getString("appColor3")
            )

            val btnQuestionAction: Button = findViewById(R.id.btnQuestionAction)
            btnQuestionAction.background = this.customDrawable.buttonWithRadius(
                this.applicationConf.getString("appColor1"),
                this.applicationConf.getString("appColor3")
            )
        } else {
            val btnAction: Button = findViewById(R.id.btnAction)
            btnAction.setBackgroundDrawable(
                this.customDrawable.buttonWithRadius(
                    this.applicationConf.getString("appColor1"),
                    this.applicationConf.getString("appColor3")
                )
            )
            val btnQuestionAction: Button = findViewById(R.id.btnQuestionAction)
            btnQuestionAction.setBackgroundDrawable(
                this.customDrawable.buttonWithRadius(
                    this.applicationConf.getString("appColor1"),
                    this.applicationConf.getString("appColor3")
                )
            )
        }
    }

    override fun objStylishFont() {
        val tvMessage: TextView = findViewById(R.id.tvMessage)
        // Every text view and button on this screen gets the same "continuum_second" typeface from
        // the fonts map.
        tvMessage.typeface = fonts["continuum_second"]

        val tvTitlePin: TextView = findViewById(R.id.tvTitlePin)
        tvTitlePin.typeface = fonts["continuum_second"]

        val tvValuePin: TextView = findViewById(R.id.tvValuePin)
        tvValuePin.typeface = fonts["continuum_second"]

        val tvTitlePassword: TextView = findViewById(R.id.tvTitlePassword)
        tvTitlePassword.typeface = fonts["continuum_second"]

        val tvValuePassword: TextView = findViewById(R.id.tvValuePassword)
        tvValuePassword.typeface = fonts["continuum_second"]

        val btnAction: Button = findViewById(R.id.btnAction)
        btnAction.typeface = fonts["continuum_second"]

        val tvQuestion: TextView = findViewById(R.id.tvQuestion)
        tvQuestion.typeface = fonts["continuum_second"]

        val etQuestionFirst: EditText = findViewById(R.id.etQuestionFirst)
        etQuestionFirst.typeface = fonts["continuum_second"]

        val etQuestionSecond: EditText = findViewById(R.id.etQuestionSecond)
        etQuestionSecond.typeface = fonts["continuum_second"]

        val etQuestionThird: EditText = findViewById(R.id.etQuestionThird)
        etQuestionThird.typeface = fonts["continuum_second"]

        val btnQuestionAction: Button = findViewById(R.id.btnQuestionAction)
        btnQuestionAction.typeface = fonts["continuum_second"]
    }

    override fun objAction() {
        objActionBtnAction()
    }

    /**
     * The flag bool.otp in parameter picks between requesting an OTP and logging in directly. The
     * register flag in intentObj decides whether the user must first confirm through the
     * Snackbar's "IYA" action. If that action isn't tapped before the long Snackbar disappears,
     * nothing happens and the button can be pressed again.
     */
    private fun objActionBtnAction() {
        val btnAction: Button = findViewById(R.id.btnAction)
        btnAction.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                if (parameter.getJSONObject("bool").getBoolean("otp")) {
                    if (intentObj.getBoolean("register")) {
                        // The Snackbar text is text.message.remember from parameter, anchored to
                        // the background layout.
                        Snackbar.make(findViewById(R.id.background), parameter.getJSONObject("text").getJSONObject("message").getString("remember"), Snackbar.LENGTH_LONG)
                            .setAction("IYA", object: View.OnClickListener {
                                override fun onClick(p0: View?) {
                                    val obj = JSONObject()
                                    // onRequest matches on the "service" value, so this request
                                    // ends in the OTP branch.
                                    obj.put("service", "otp")
                                    obj.put("type", "request")

                                    request(obj)
                                }
                            })
                            .show()
                    } else {
                        val obj = JSONObject()
                        obj.put("service", "otp")
                        obj.put("type", "request")

                        request(obj)
                    }
                } else {
                    if (intentObj.getBoolean("register")) {
                        Snackbar.make(findViewById(R.id.background), parameter.getJSONObject("text").getJSONObject("message").getString("remember"), Snackbar.LENGTH_LONG)
                            .setAction("IYA", object: View.OnClickListener {
                                override fun onClick(p0: View?) {
                                    // Login state is stored as the string "true". finish() takes
                                    // this screen out of the back stack, so Back from home does
                                    // not return here.
                                    sharedPref.set("isLogin", "true")
                                    val intent = Intent(this@ActivitiesUserAuthSuccess, ActivitiesHome::class.java)
                                    startActivity(intent)
                                    finish()
                                }
                            })
                            .show()
                    } else {
                        sharedPref.set("isLogin", "true")
                        val intent = Intent(this@ActivitiesUserAuthSuccess, ActivitiesHome::class.java)
                        startActivity(intent)
                        finish()
                    }
                }
            }
        })
    }

    /**
     * Shows the overlay, passes the request object to Device.set and AppVersion, then sends it.
     * The listener expects the raw response text as the first argument. A "success" status goes to
     * onRequest; any other status is shown in an auto-dismissing popup.
     */
    internal fun request(requestObject: JSONObject) {
        this.startProgressBar()

        Device.set(this, requestObject)
        AppVersion(this, requestObject)

        val request = Request.init(this, requestObject, object : AnyListener {
            override fun result(vararg any: Any?) {
                // Stopped before parsing, so the overlay is gone even when the response fails to
                // parse.
                stopProgressBar()

                try {
                    val response = any[0] as String
                    val responseObject = JSONObject(response)

                    if (responseObject.getString("status") == "success"){
                        onRequest(requestObject, responseObject)
                    } else {
                        PopupMessage.init(this@ActivitiesUserAuthSuccess).show(responseObject, null, JSONObject().put("auto_dismiss", true))
                    }
                } catch (e: JSONException) {
                    // A JSONException, including one from a missing "status" key, is only logged,
                    // and the screen stays as it was.
                    Crashlytics.log(Log.ERROR, className, e.message)
                }
            }
        })

        val urlNya = Configurations.init(this).url
        // The timeout is read as a string from parameter and passed through unchanged.
        val timeout = this.parameter.getString("timeout")

        request.send(urlNya, timeout)
    }

    /**
     * Routes a successful response by the service that was requested. A service other than the two
     * handled here changes nothing.
     */
    private fun onRequest(requestObject: JSONObject, responseObject: JSONObject) {
        // In the security question branch, the question block is hidden and the block leading home
        // is shown.
        if (requestObject.getString("service") == "security_question"){
            if (this.intentObj.getBoolean("register")){
                val linearToHome: LinearLayout = findViewById(R.id.linearToHome)
                linearToHome.visibility = View.VISIBLE

                val linearQuestion: LinearLayout = findViewById(R.id.linearQuestion)
                linearQuestion.visibility = View.GONE

                val cvPinPassword: CardView = findViewById(R.id.cvPinPassword)
                cvPinPassword.visibility = View.VISIBLE

                val tvValuePin: TextView = findViewById(R.id.tvValuePin)
                // These values come from the intent's top-level "pin" and "password" extras, not
                // from intentObj.
                tvValuePin.text = intent.getStringExtra("pin")

                val tvValuePassword: TextView = findViewById(R.id.tvValuePassword)
                tvValuePassword.text = intent.getStringExtra("password")
            } else {
                val linearQuestion: LinearLayout = findViewById(R.id.linearQuestion)
                linearQuestion.visibility = View.GONE

                val linearToHome: LinearLayout = findViewById(R.id.linearToHome)
                linearToHome.visibility = View.VISIBLE

                val tvMessage: TextView = findViewById(R.id.tvMessage)
                // When not registering, the server's message replaces the text set in
                // objDefaultText.
                tvMessage.text = responseObject.getString("message")
            }
        } else if (requestObject.getString("service") == "otp"){
            // ActivitiesOTP gets the server's "information" string and an integer "countdown".
            // This screen then finishes, so Back does not return to it.
            val intent = Intent(this, ActivitiesOTP::class.java)
            intent.putExtra("information", responseObject.getString("information"))
            intent.putExtra("countdown", responseObject.getInt("countdown"))

            startActivity(intent)
            finish()
        }
    }

    // progressBar
    private fun startProgressBar(){
        val frameProgressBar: FrameLayout = findViewById(R.id.frameProgressBar)
        frameProgressBar.visibility = View.VISIBLE

        val ivProgressBar: ImageView = findViewById(R.id.ivProgressBar)
        // If the animation is missing, it is rebuilt first, so the start below always has one to
        // run.
        if (ivProgressBar.animation == null) objDefaultProgressBar()
        val progressBarAnimation = ivProgressBar.animation
        progressBarAnimation.start()
    }

    private fun stopProgressBar(){
        val frameProgressBar: FrameLayout = findViewById(R.id.frameProgressBar)
        frameProgressBar.visibility = View.GONE

        val ivProgressBar: ImageView = findViewById(R.id.ivProgressBar)
        // The null check covers the case where no animation was ever attached to the view.
        if (ivProgressBar.animation != null){
            val progressBarAnimation: Animation = ivProgressBar.animation
            progressBarAnimation.cancel()
        }
    }
}
