/*
 * Shows the OTP page, fills its labels and styling from the stored page configuration, and sends
 * OTP requests to the API. onCreate runs a fixed chain: objectsDeclaration sets className,
 * objectsDefault finds the matching configuration entry and starts the resend countdown,
 * objectsStylish applies colours and fonts, and objectsAction wires the two clickable views. Both
 * click handlers build a JSONObject and pass it to request, which asks for permissions, adds
 * device data, posts to the API and hands a successful reply to onRequest. A "request" reply
 * restarts the countdown with a new value, and a "matching" reply marks the user logged in and
 * opens the home page.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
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

import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.PermissionsListener
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.information.AppVersion
import com.garranex.manis.mobile.payment.mix.Permissions
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v1.network.Request
import com.garranex.manis.mobile.payment.v3.information.Device
import com.garranex.manis.mobile.payment.volley.MySingleton

import com.crashlytics.android.Crashlytics

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Represents the One Time Password (OTP Page)
 */
class ActivitiesOTP: ActivitiesMaster() {
    
    /**
     * Configuration entry from the "start" array whose "page" equals className. It is assigned
     * only in objectsDefaultData, and because it is lateinit, reading it before a match is found
     * throws UninitializedPropertyAccessException. The countdown, texts, colours, messages and
     * request timeout all read from it.
     */
    lateinit var mParameterPage: JSONObject
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v1_activities_otp)
        
        /* set default objects value */
        objectsDeclaration()
        // Runs after objectsDeclaration because the data step matches entries against className,
        // and before objectsStylish because that step reads jsonApplication and mParameterPage,
        // which are set here.
        objectsDefault()
        objectsStylish()
        // Listeners are attached last, once mParameterPage and the layout texts exist, since both
        // click handlers read their messages from mParameterPage.
        objectsAction()
    }
    
    /**
     * Start progress bar animation between downloading information process
     */
    fun startProgressBar() {
        val frameProgressBar: FrameLayout = findViewById(R.id.frameProgressBar)
        frameProgressBar.visibility = View.VISIBLE
        val ivProgressBar: ImageView = findViewById(R.id.ivProgressBar)
        // If no animation is attached to the image, one is built first so the start call below has
        // something to run.
        if (ivProgressBar.animation == null) objectsDefaultProgressBar()
        ivProgressBar.animation.start()
    }
    
    /**
     * Stop progress bar animation between downloading information process
     */
    fun stopProgressBar() {
        val frameProgressBar: FrameLayout = findViewById(R.id.frameProgressBar)
        frameProgressBar.visibility = View.GONE
        /* ensure progress bar animation is not null */
        val ivProgressBar: ImageView = findViewById(R.id.ivProgressBar)
        // The animation is cancelled only when one is attached to the image.
        if (ivProgressBar.animation != null) {
            val iv: ImageView = findViewById(R.id.ivProgressBar)
            iv.animation.cancel()
        }
    }
    
    
    /*
     * Custom Methods
     *
     */
    
    /**
     * Set variable value
     */
    private fun objectsDeclaration() {
        // Derives the page key used to find this page's configuration. For example, the simple
        // name ActivitiesOTP lowercases to activitiesotp and then becomes act_otp.
        className = javaClass.simpleName.toLowerCase().replace("activities", "act_")
    }
    
    /**
     * Set default OTP page layout
     *
     * objectsDefaultProgressBar() = set default progress bar animation
     * objectsDefaultData() = retrieve page information from content
     * objectsDefaultForm() = set default value of form
     * objectsDefaultCountDown() = set default value of countdown
     */
    private fun objectsDefault() {
        // Order matters: the data step must run before objectsDefaultCountDown, which reads
        // otp_resend from mParameterPage.
        objectsDefaultProgressBar()
        objectsDefaultData()
        objectsDefaultForm()
        objectsDefaultCountDown()
    }
    
    /**
     * Set default progress bar animation
     */
    private fun objectsDefaultProgressBar() {
        /* running translation animation for progress bar */
        val animation: TranslateAnimation = TranslateAnimation(0f, 80.3f, 0f, 0f)
        // Slides the image 80.3 pixels along x every 300 ms and repeats until stopProgressBar
        // cancels it.
        animation.duration = 300
        animation.repeatCount = Animation.INFINITE
        /* set animation to progress bar */
        val ivProgressBar: ImageView = findViewById(R.id.ivProgressBar)
        ivProgressBar.animation = animation
    }
    
    /**
     * Retrieve OTP page information from the stored menu and configurations based on className variable
     */
    private fun objectsDefaultData() {
        // The stored JSON is parsed here outside any try, so a missing or unparsable "application"
        // object throws out of onCreate. Only per-entry errors in the loop below are caught.
        jsonApplication = JSONObject(sharedPreferences.getPreferences("menuAndConfigurations"))
            .getJSONObject("application")
        /* parsing menu and configurations content */
        val content: JSONArray = JSONObject(sharedPreferences.getPreferences("menuAndConfigurations"))
            .getJSONArray("start")
        /* for loop to get data from content */
        for (i in 0 until content.length()) {
            // Each entry is handled in its own try, so a malformed entry is logged and skipped
            // while the loop goes on to the next one.
            try {
                val jsonObject: JSONObject = content.getJSONObject(i)
                // The "mParameter" value is itself a JSON string and must be parsed a second time.
                val mParameter: JSONObject = JSONObject(jsonObject.getString("mParameter"))
                Log.d(className, "page ${mParameter.getString("page")}")
                /* get the parameter for the current page */
                if (mParameter.getString("page") == className) {
                    // If several entries name the same page, the last one wins because the loop
                    // keeps overwriting the field. objectsDefaultContent runs inside this try, so
                    // a missing key there is caught by the same handler.
                    this.mParameterPage = mParameter
                    /* set OTP page information */
                    objectsDefaultContent()
                    Log.d(className, "$mParameter")
                }
            } catch (error: JSONException) {
                error.printStackTrace()
            }
        }
    }
    
    /**
     * Set layout based on particular variable to change layout
     */
    private fun objectsDefaultForm() {
        // "rc" names the flow that opened this page and is sent back unchanged with the matching
        // request.
        val rc: String? = intent.getStringExtra("rc")
        /* if the flow is from forgot password, show password field */
        if (rc == "forgot_password") {
            val framePassword: FrameLayout = findViewById(R.id.framePassword)
            // Only the forgot_password flow reveals the password field, and the click handler uses
            // this visibility to decide whether a password is required.
            framePassword.visibility = View.VISIBLE
        }
    }
    
    /**
     * Set default information based on mParameter content
     *
     * 1. page = page name
     * 2. otp_hint = otp hint
     * 3. otp_action = otp button action
     * 4. otp_unreceived = otp message for unreceived otp
     * 5. otp_resend = otp message for resend otp
     * 6. otp_empty_message = otp message for empty otp
     * 7. otp_password_empty_message = otp password message for empty otp
     * 8. otp_resend_color = color of the resend otp message
     */
    private fun objectsDefaultContent() {
        /* information (information) */
        val tvInformation: TextView = findViewById(R.id.tvInformation)
        // The information text comes from the launching intent, not from the configuration;
        // onRequest later replaces it with the server's text.
        tvInformation.text = intent.getStringExtra("information")
        /* otp_hint */
        val etOTP: EditText = findViewById(R.id.etOTP)
        // Each getString throws JSONException on a missing key. Because this method runs inside
        // the loop's try, one missing key leaves the later views with their layout text.
        etOTP.hint = mParameterPage.getString("otp_hint")
        /* otp_password_hint */
        val etPassword: EditText = findViewById(R.id.etPassword)
        etPassword.hint = mParameterPage.getString("otp_password_hint")
        /* otp_action (title) */
        val btnAction: Button = findViewById(R.id.btnAction)
        btnAction.text = mParameterPage.getString("otp_action")
        /* otp_unreceived (title) */
        val tvUnReceived: TextView = findViewById(R.id.tvUnReceived)
        tvUnReceived.text = mParameterPage.getString("otp_unreceived")
        /* otp_resend */
        val tvResend: TextView = findViewById(R.id.tvResend)
        // The plain otp_resend text set here is overwritten by the countdown's first tick.
        tvResend.text = mParameterPage.getString("otp_resend")
    }
    
    /**
     * Set default countdown
     */
    private fun objectsDefaultCountDown() {
        // Captured once as the base label. The resend click handler compares the view's text
        // against this same value to tell whether the countdown has ended.
        val otp_resend: String = mParameterPage.getString("otp_resend")
        // Seconds to count down, defaulting to 600 when the intent has no "countdown" extra.
        // onRequest writes a fresh value into the intent before calling this again.
        var countdown: Int = intent.getIntExtra("countdown", 600)
        /* running countdown timer */
        val handler: Handler = Handler()
        // Sleeping happens on a plain background thread, while each label change is posted through
        // handler, which was created on the main thread during onCreate. This way the views are
        // only touched from the UI thread.
        val runnable: Runnable = object: Runnable {
            override fun run() {
                do {
                    // Copied into a val so each posted runnable shows the value at posting time
                    // rather than the shared counter, which keeps changing.
                    val current: Int = countdown
                    handler.post(object: Runnable {
                        override fun run() {
                            val tvResend: TextView = findViewById(R.id.tvResend)
                            tvResend.text = "$otp_resend ($current)"
                            // At zero the label first shows "(0)" and is then replaced by the bare
                            // otp_resend text, which is the state that enables the resend click.
                            // With a countdown of 3, the label shows (3), (2), (1), (0) and then
                            // the plain text.
                            if (current == 0) {
                                val tvResend: TextView = findViewById(R.id.tvResend)
                                tvResend.text = otp_resend
                            }
                        }
                    })
                    try {
                        // Decremented before the sleep, so the loop condition sees the next value.
                        // After posting 0 the counter becomes -1 and the loop ends.
                        countdown--
                        Thread.sleep(1000)
                    } catch (error: InterruptedException) {
                        error.printStackTrace()
                    }
                } while (countdown >= 0)
            }
        }
        /* run the process */
        Thread(runnable).start()
    }
    
    /**
     * Set layout style (color, background, etc.)
     *
     * objectsStylishBackground() = set background for OTP page
     * objectsStylishContent() = set button background
     * objectsStylishFont() = set font for all textview object
     * objectsStylishOthers() = set color for other object
     */
    @Suppress("DEPRECATION")
    private fun objectsStylish() {
        /* change status bar background color */
        if (Build.VERSION.SDK_INT >= 21) {
            // The status bar colour can only be set through window from API 21 onward, so older
            // devices keep the theme colour.
            window.statusBarColor = Color.BLACK
        }
        objectsStylishBackground()
        objectsStylishContent()
        objectsStylishFont()
        objectsStylishOthers()
    }
    
    /**
     * Set background based on page configurations
     */
    private fun objectsStylishBackground() {
        // A "background" value containing "http" is treated as an image URL and anything else as a
        // colour string. When no configuration entry matched, the page falls back to white.
        if (this::mParameterPage.isInitialized) {
            /* change main background */
            val backgroundURL: String = mParameterPage.getString("background")
            /* check if image or color code */
            if (backgroundURL.contains("http")) {
                /* ensure bitmap is not null */
                if (bitmapCache.getBitmap(backgroundURL) == null) {
                    /* using Volley to get image for background */
                    val mSingleton: MySingleton = MySingleton.getInstance(this)
                    /* make sure bitmap is not null to prevent error occurred */
                    mSingleton.imageLoader.get(backgroundURL,
                        object: ImageLoader.ImageListener {
                            
                            // Volley's ImageLoader may call this first with isImmediate true and a
                            // null bitmap while the download is still pending, so only a non-null
                            // bitmap is cached and applied.
                            override fun onResponse(response: ImageLoader.ImageContainer?, isImmediate: Boolean) {
                                /* make sure bitmap is not null to prevent error occurred */
                                if (response!!.bitmap != null) {
                                    // Caching under the URL lets a later visit skip the download
                                    // and go straight to applyStylishBackground.
                                    bitmapCache.addBitmap(backgroundURL, response.bitmap)
                                    applyStylishBackground(backgroundURL)
                                }
                            }
                            
                            // A download failure falls back to a white background.
                            override fun onErrorResponse(error: VolleyError?) {
                                /* set background to white if error occurred */
                                val otpBackground: ConstraintLayout = findViewById(R.id.background)
                                otpBackground.setBackgroundColor(Color.parseColor("#FFFFFF"))
                            }
                            
                        })
                } else {
                    applyStylishBackground(backgroundURL)
                }
            } else {
                /* change main background */
                val otpBackground: ConstraintLayout = findViewById(R.id.background)
                // Non-URL values must be a colour string accepted by Color.parseColor, such as
                // "#112233"; anything else throws IllegalArgumentException.
                otpBackground.setBackgroundColor(Color.parseColor(backgroundURL))
            }
        } else {
            /* set background to white if no page configuration */
            val otpBackground: ConstraintLayout = findViewById(R.id.background)
            otpBackground.setBackgroundColor(Color.parseColor("#FFFFFF"))
        }
    }
    
    /**
     * Set OTP page background
     */
    @Suppress("DEPRECATION")
    private fun applyStylishBackground(backgroundURL: String) {
        // The screen size decides whether the cached image is cropped or tiled.
        val widthPixels: Int = resources.displayMetrics.widthPixels
        val heightPixels: Int = resources.displayMetrics.heightPixels
        // If either side of the image is smaller than the screen, for example an 800x600 image on
        // a 1080x1920 screen, the whole bitmap is used and repeated in both directions instead.
        val bitmapDrawable: BitmapDrawable
        // Reads the bitmap from bitmapCache, so callers must have added it first, as both call
        // sites do.
        if (bitmapCache.getBitmap(backgroundURL).width >= widthPixels && bitmapCache.getBitmap(backgroundURL).height >= heightPixels) {
            /* create bitmap */
            val bitmapBackground: Bitmap = Bitmap.createBitmap(bitmapCache.getBitmap(backgroundURL), 0, 0, widthPixels, heightPixels)
            // Crops the top-left screen-sized region. For a 1080x1920 screen and a 1200x2000
            // image, the area from (0,0) to (1080,1920) is kept and the rest is dropped.
            bitmapDrawable = BitmapDrawable(resources, bitmapBackground)
        } else {
            /* create bitmap */
            bitmapDrawable = BitmapDrawable(resources, bitmapCache.getBitmap(backgroundURL))
            /* get image repeat based on setTileMode */
            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }
        /* set background image */
        if (Build.VERSION.SDK_INT >= 16) {
            // On devices below API 16, no background image is applied.
            val otpBackground: ConstraintLayout = findViewById(R.id.background)
            otpBackground.background = bitmapDrawable
        }
    }
    
    /**
     * Set OTP page button object
     */
    @Suppress("DEPRECATION")
    private fun objectsStylishContent() {
        /* button action */
        if (Build.VERSION.SDK_INT >= 16) {
            val btnAction: Button = findViewById(R.id.btnAction)
            // The button background is built from appColor1 and appColor3 in jsonApplication. Both
            // branches build the same drawable and differ only in the setter, since
            // View.setBackground exists from API 16.
            btnAction.background = customDrawable
                .buttonWithRadius(jsonApplication.getString("appColor1"),
                    jsonApplication.getString("appColor3"))
            
        } else {
            val btnAction: Button = findViewById(R.id.btnAction)
            btnAction.setBackgroundDrawable(customDrawable
                .buttonWithRadius(jsonApplication.getString("appColor1"),
                    jsonApplication.getString("appColor3")))
            
        }
    }
    
    /**
     * Set OTP page font for all textview object
     */
    private fun objectsStylishFont() {
        val tvInformation: TextView = findViewById(R.id.tvInformation)
        // Index 2 of fontContinuum is used for every text view and field, and index 0 only for the
        // action button.
        tvInformation.typeface = fontContinuum[2]
        
        val etOTP: EditText = findViewById(R.id.etOTP)
        etOTP.typeface = fontContinuum[2]
        
        val etPassword: EditText = findViewById(R.id.etPassword)
        etPassword.typeface = fontContinuum[2]
        
        val btnAction: Button = findViewById(R.id.btnAction)
        btnAction.typeface = fontContinuum[0]
        
        val tvUnReceived: TextView = findViewById(R.id.tvUnReceived)
        tvUnReceived.typeface = fontContinuum[2]
        
        val tvResend: TextView = findViewById(R.id.tvResend)
        tvResend.typeface = fontContinuum[2]
    }
    
    /**
     * Set OTP page color for other objects
     */
    private fun objectsStylishOthers() {
        val tvResend: TextView = findViewById(R.id.tvResend)
        // Throws IllegalArgumentException if otp_resend_color is not a colour string that
        // Color.parseColor accepts.
        tvResend.setTextColor(Color.parseColor(mParameterPage.getString("otp_resend_color")))
    }
    
    /**
     * Set action for each object in OTP page
     *
     * objectsActionBtnAction() = set action for btnAction object
     * objectsActionTvResend() = set action for tvResend object
     */
    private fun objectsAction() {
        objectsActionBtnAction()
        objectsActionTvResend()
    }
    
    /**
     * Set action for btnAction object
     */
    private fun objectsActionBtnAction() {
        val btnAction: Button = findViewById(R.id.btnAction)
        btnAction.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                /* make sure user input the otp  */
                val etOTP: EditText = findViewById(R.id.etOTP)
                // The checks run in order and stop at the first failure: an empty OTP is reported
                // first, then an empty password.
                if (etOTP.text.toString().isEmpty()) {
                    Toast.makeText(applicationContext,
                        mParameterPage.getString("otp_empty_message"),
                        Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                /* make sure user input the password when the password field is shown */
                val etPassword: EditText = findViewById(R.id.etPassword)
                val framePassword: FrameLayout = findViewById(R.id.framePassword)
                // A password is required only while framePassword is visible, which
                // objectsDefaultForm sets for the forgot_password flow.
                if (etPassword.text.toString().isEmpty() && framePassword.visibility == View.VISIBLE) {
                    Toast.makeText(applicationContext,
                        mParameterPage.getString("otp_password_empty_message"),
                        Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                /* set request data */
                val request: JSONObject = JSONObject()
                request.put("service", "otp")
                // "matching" tells onRequest to treat a success as a completed login rather than a
                // resend.
                request.put("type", "matching")
                val etOTP2: EditText = findViewById(R.id.etOTP)
                request.put("otp", etOTP2.text.toString())
                // Passes the launching flow name through; it is null if the intent had no "rc"
                // extra.
                request.put("rc", intent.getStringExtra("rc"))
                /* set up otp password to preferences */
                val etPassword2: EditText = findViewById(R.id.etPassword)
                // Stored before the request is sent and regardless of the outcome. When the
                // password field is hidden, this is whatever the field holds, normally an empty
                // string.
                sharedPreferences.setPreferences("otp_password", etPassword2.text.toString())
                /* send request */
                request(request)
            }
        })
    }
    
    /**
     * Set action for tvResend object
     *
     * Set the action for resend the OTP if user does not get it
     */
    private fun objectsActionTvResend() {
        val tvResend: TextView = findViewById(R.id.tvResend)
        tvResend.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                /* resend OTP password */
                val tvResend: TextView = findViewById(R.id.tvResend)
                // Resend is allowed only when the label equals the bare otp_resend text, which
                // happens once the countdown has posted 0. While numbers are shown, the
                // otp_time_message toast appears instead.
                if (tvResend.text == mParameterPage.getString("otp_resend")) {
                    /* set request data */
                    val request: JSONObject = JSONObject()
                    request.put("service", "otp")
                    // Type "request" asks for a new OTP; onRequest then updates the information
                    // text and restarts the countdown.
                    request.put("type", "request")
                    /* send request */
                    request(request)
                } else {
                    Toast.makeText(applicationContext,
                        mParameterPage.getString("otp_time_message"),
                        Toast.LENGTH_SHORT)
                        .show()
                }
            }
        })
    }
    
    /**
     * Send to network layer for processing
     *
     * 1. ask for permission
     * 2. set predefined variable (device info etc)
     * 3. request variable to api (send to class that take care of data and post to api)
     * 4. notify user if get error from network layer
     * 5. parse data to onRequest() method
     */
    private fun request(request: JSONObject) {
        // Everything else happens inside the permissions callback. The send uses the configured
        // URL and the page's "timeout" value read from mParameterPage.
        val permissions: Permissions = Permissions.init(object: PermissionsListener {
            override fun state(isGranted: Boolean) {
                // Nothing happens when permissions are denied: no progress bar, no request and no
                // message.
                if (isGranted) {
                    /* set startProgressBar method */
                    startProgressBar()
                    /* set predefined variable */
                    Device.set(this@ActivitiesOTP, request)
                    // The request object is passed to Device.set and AppVersion before sending, so
                    // anything they add travels in the same JSON body.
                    AppVersion(this@ActivitiesOTP, request)
                    /* request form to api */
                    Request.init(this@ActivitiesOTP, request, object:
                        RequestListener {
                        // The progress bar is stopped first so it disappears for every outcome,
                        // including unparsable replies.
                        override fun result(result: String) {
                            /* set stopProgressBar method */
                            stopProgressBar()
                            Log.d(className, "request $request")
                            Log.d(className, "result $result")
                            try {
                                val jsonResult: JSONObject = JSONObject(result)
                                // Only status "success" reaches onRequest. Any other status shows
                                // a popup built from the reply's icon, title and subtitle, and a
                                // missing key there falls through to the catch below.
                                if (jsonResult.getString("status") == "success") {
                                    onRequest(request, jsonResult)
                                } else {
                                    /* get format popup message */
                                    val popupMessage: PopupMessage = PopupMessage.init(this@ActivitiesOTP, fontContinuum[2]!!)
                                    /* build popup message */
                                    popupMessage.show(buildPopupMessage(null, *arrayOf<String>(jsonResult.getString("icon"),
                                        jsonResult.getString("title"),
                                        jsonResult.getString("subtitle"))),
                                        null)
                                }
                            } catch (error: JSONException) {
                                // Unparsable replies, and JSON errors raised inside onRequest, are
                                // logged to Crashlytics and shown with a popup built from
                                // mParameterPage.
                                Crashlytics.log(Log.ERROR, className, error.message)
                                /* get format popup message */
                                val popupMessage: PopupMessage = PopupMessage.init(this@ActivitiesOTP, fontContinuum[2]!!)
                                /* build popup message */
                                popupMessage.show(buildPopupMessage(mParameterPage), null)
                            }
                        }
                        
                    })
                        .send(Configurations(this@ActivitiesOTP).url, mParameterPage.getInt("timeout"))
                }
            }
        })
        // The callback above runs only after this call has asked for the permissions.
        permissions.requestPermissionsForRequest()
    }
    
    /**
     * Handle the successful result based on the request type
     */
    fun onRequest(request: JSONObject, result: JSONObject) {
        // Dispatches on the type of the original request, not of the reply; types other than these
        // two are ignored.
        when (request.getString("type")) {
            "request" -> {
                val tvInformation: TextView = findViewById(R.id.tvInformation)
                tvInformation.text = result.getString("information")
                // Written back into this activity's intent because objectsDefaultCountDown reads
                // its start value from there. A reply without "countdown" throws JSONException,
                // which is caught by the result handler.
                intent.putExtra("countdown", result.getInt("countdown"))
                // Starts a new countdown thread with the server's value.
                objectsDefaultCountDown()
            }
            "matching" -> {
                /* set preferences value based on isLogin */
                sharedPreferences.setPreferences("isLogin", "true")
                /* set password to preferences if user input password */
                val etPassword: EditText = findViewById(R.id.etPassword)
                // Saves the password only if one was typed, so flows without the password field
                // leave any stored password unchanged.
                if (etPassword.text.isNotEmpty()) {
                    sharedPreferences.setPreferences("password", etPassword.text.toString())
                }
                /* launch Homepage Activity */
                val intent: Intent = Intent(this, ActivitiesHome::class.java)
                // The local intent shadows the activity's own intent property within this branch.
                startActivity(intent)
                // finish removes the OTP page from the back stack, so pressing back on the home
                // page does not return here.
                finish()
            }
        }
    }
}
