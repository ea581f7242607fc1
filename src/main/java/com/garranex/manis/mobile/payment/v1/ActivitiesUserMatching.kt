/*
 * Lets a user either link an existing account with a username and password or register with a
 * referral, phone number and name. The labels, colors and messages come from page settings read
 * out of the stored "menuAndConfigurations" JSON. onCreate runs setup in a fixed order:
 * declaration, defaults, styling, then actions. Both confirmation buttons check their fields,
 * build a JSON body tagged with a "service" value and hand it to request. Once permissions are
 * granted, request sends the body and shows a sliding progress bar until a result arrives. On
 * "success", onRequest dispatches by service, saves selected response fields to preferences and
 * replaces this screen with ActivitiesUserAuthSuccess; any other status shows a popup.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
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
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.crashlytics.android.Crashlytics
import com.google.firebase.auth.FirebaseAuth
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.information.AppVersion
import com.garranex.manis.mobile.payment.listener.PermissionsListener
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.mix.Permissions
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v1.network.Request
import com.garranex.manis.mobile.payment.v3.information.Device
import com.garranex.manis.mobile.payment.volley.MySingleton

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the click listener for both confirmation buttons, so onClick must tell them apart by
 * view identity.
 */
class ActivitiesUserMatching : ActivitiesMaster(), View.OnClickListener {

    /**
     * Holds the "mParameter" object of the "start" entry whose "page" equals className.
     * objectsDefaultData sets it, and almost every later step reads it, so it must be assigned
     * before objectsDefaultForm runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mParameterPage : JSONObject

    /**
     * Shows the overlay and starts the sliding animation. If the image view has lost its
     * animation, objectsDefaultProgressBar rebuilds it first, so the start call never sees null.
     */
    internal fun startProgressBar() {
        val frameProgressBar = findViewById<FrameLayout>(R.id.frameProgressBar)
        frameProgressBar.visibility = View.VISIBLE

        if ((findViewById<View>(R.id.ivProgressBar) as ImageView).animation == null) objectsDefaultProgressBar()
        (findViewById<View>(R.id.ivProgressBar) as ImageView).animation.start()
    }

    /**
     * Hides the overlay and cancels the animation only when one is attached, since
     * ImageView.animation is null otherwise.
     */
    internal fun stopProgressBar() {
        val frameLayout = findViewById<FrameLayout>(R.id.frameProgressBar)
        frameLayout.visibility = View.GONE

        val imageView = findViewById<ImageView>(R.id.ivProgressBar)
        if (imageView.animation != null) {
            imageView.animation.cancel()
        }
    }

    /**
     * The order matters: the layout must be set before any findViewById call. objectsDefault must
     * also fill mParameterPage and jsonApplication before the styling steps read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v1_activities_user_matching)

        objectsDeclaration()
        objectsDefault()
        objectsStylish()
        objectsAction()
    }

    private fun objectsDeclaration() {
        // Derives the page key from the class name, for example "ActivitiesUserMatching"
        // lowercases to "activitiesusermatching" and then becomes "act_usermatching". That key is
        // matched against each entry's "page" and also serves as the log tag.
        ActivitiesMaster.className = javaClass.simpleName.toLowerCase()
        ActivitiesMaster.className = ActivitiesMaster.className.replace("activities", "act_", false)

        // When the "name" extra is absent or false, a signed-in Firebase user is required and the
        // !! throws if there is none. btnConfirmationNo later reads this user's display name.
        if (!intent.getBooleanExtra("name", false)) {
            val firebaseAuth = FirebaseAuth.getInstance()
            ActivitiesMaster.firebaseUser = firebaseAuth.currentUser!!
        }
    }

    private fun objectsDefault() {
        objectsDefaultProgressBar()
        objectsDefaultData()
        objectsDefaultForm()
        objectsDefaultContent()
    }

    /**
     * Moves the image 80.3 pixels to the right every 300 ms, repeating forever. The animation is
     * only attached here; startProgressBar starts it.
     */
    private fun objectsDefaultProgressBar() {
        val translateAnimation = TranslateAnimation(0f, 80.3f, 0f, 0f)
        translateAnimation.duration = 300
        translateAnimation.repeatCount = Animation.INFINITE

        (findViewById<View>(R.id.ivProgressBar) as ImageView).animation = translateAnimation
    }

    private fun objectsDefaultData() {
        // The stored text is parsed twice: once for "application" and once for the "start" array.
        // If it is not a JSON object, the constructor throws and onCreate does not finish.
        val jsonObjectMenuAndConfiguration = JSONObject(ActivitiesMaster.sharedPreferences.getPreferences("menuAndConfigurations"))

        //application
        ActivitiesMaster.jsonApplication = jsonObjectMenuAndConfiguration.getJSONObject("application")

        //page parameters
        val jsonArrayMenuAndConfiguration = JSONObject(ActivitiesMaster.sharedPreferences.getPreferences("menuAndConfigurations")).getJSONArray("start")

        // Scans every "start" entry, where "mParameter" is itself a JSON string that needs a
        // second parse. If several entries match, the last one wins. A malformed entry is printed
        // and skipped, so later entries are still checked.
        for (i in 0 until jsonArrayMenuAndConfiguration.length()) {
            try {
                val jsonObjectMenuAndConfiguration = jsonArrayMenuAndConfiguration.getJSONObject(i)

                val jsonMParameter = JSONObject(jsonObjectMenuAndConfiguration.getString("mParameter"))
                if (jsonMParameter.getString("page") == ActivitiesMaster.className) {
                    mParameterPage = jsonMParameter
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Hides the register choice when register_status is false. With the "name" extra, the form is
     * forced into the no-account branch and the name field is shown. This is the only place
     * frameName becomes visible, and btnConfirmationNo uses that visibility to decide whether a
     * name is required.
     */
    private fun objectsDefaultForm() {
        //visible radio
        if (!mParameterPage.getBoolean("register_status")) {
            val radioGroup = findViewById<RadioGroup>(R.id.rgAccount)
            radioGroup.visibility = View.GONE
        }

        if (intent.getBooleanExtra("name", false)) {
            val radioGroup = findViewById<RadioGroup>(R.id.rgAccount)
            radioGroup.visibility = View.GONE

            val linearLayout1 = findViewById<LinearLayout>(R.id.linearAccountYes)
            linearLayout1.visibility = View.GONE

            val linearLayout2 = findViewById<LinearLayout>(R.id.linearAccountNo)
            linearLayout2.visibility = View.VISIBLE

            val frameName = findViewById<FrameLayout>(R.id.frameName)
            frameName.visibility = View.VISIBLE
        }
    }

    private fun objectsDefaultContent() {
        objectsDefaultContentTitle()
        objectsDefaultContentHaveAccount()
        objectsDefaultContentHaveNotAccount()
    }

    /**
     * Picks the title by register_status. The "name" extra then overrides it with the intent's
     * "title" extra, which wins because it runs last.
     */
    private fun objectsDefaultContentTitle() {
        if (mParameterPage.getBoolean("register_status")) {
            val textView = findViewById<TextView>(R.id.tvTitle)
            textView.text = mParameterPage.getString("title")
        } else {
            val textView = findViewById<TextView>(R.id.tvTitle)
            textView.text = mParameterPage.getString("title_register_disabled")
        }

        if (intent.getBooleanExtra("name", false)) {
            val textView = findViewById<TextView>(R.id.tvTitle)
            textView.text = intent.getStringExtra("title")
        }
    }

    /**
     * Hints and button text come from the page parameters. getString throws JSONException if a key
     * is missing, which stops onCreate.
     */
    private fun objectsDefaultContentHaveAccount() {
        val editTextUsername = findViewById<EditText>(R.id.etUsername)
        editTextUsername.hint = mParameterPage.getString("username_hint")

        val editTextPassword = findViewById<EditText>(R.id.etPassword)
        editTextPassword.hint = mParameterPage.getString("password_hint")

        val buttonConfirmation = findViewById<Button>(R.id.btnConfirmationYes)
        buttonConfirmation.text = mParameterPage.getString("confirmation_yes_text")
    }

    private fun objectsDefaultContentHaveNotAccount() {
        val editTextReferral = findViewById<EditText>(R.id.etReferral)
        editTextReferral.hint = mParameterPage.getString("referral_hint")

        val editTextName = findViewById<EditText>(R.id.etNama)
        editTextName.hint = mParameterPage.getString("name_hint")

        val editTextMsisdn = findViewById<EditText>(R.id.etMsisdn)
        editTextMsisdn.hint = mParameterPage.getString("msisdn_hint")

        val buttonConfirmation = findViewById<Button>(R.id.btnConfirmationNo)
        buttonConfirmation.text = mParameterPage.getString("confirmation_no_text")
    }

    /**
     * The status bar color is set only on API 21 and above, where Window.setStatusBarColor exists.
     */
    private fun objectsStylish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.BLACK
        }

        objectsStylishBackground()
        objectsStylishContent()
        objectsStylishFont()
    }

    /**
     * A "background" value containing "http" is treated as an image URL. Anything else goes to
     * Color.parseColor, so it must be a color string such as "#FFFFFF". Without page parameters
     * the background falls back to white.
     */
    private fun objectsStylishBackground() {
        if (this::mParameterPage.isInitialized) {
            val backgroundURL = mParameterPage.getString("background")

            if (backgroundURL.contains("http")) {
                // The cache check avoids a second download. On a miss, Volley's ImageLoader
                // fetches the image, stores it in the shared cache, and then
                // applyStylishBackground reads it back from that cache. On a load error the
                // background becomes white.
                if (ActivitiesMaster.bitmapCache.getBitmap(backgroundURL) == null) {
                    MySingleton.getInstance(this).imageLoader.get(backgroundURL, object : ImageLoader.ImageListener {
                        // Volley can call onResponse right away with isImmediate true and a null
                        // bitmap before the download ends, so only a non-null bitmap is cached and
                        // applied.
                        override fun onResponse(response: ImageLoader.ImageContainer?, isImmediate: Boolean) {
                            if (response!!.bitmap != null) {
                                ActivitiesMaster.bitmapCache.addBitmap(backgroundURL, response.bitmap)

                                applyStylishBackground(backgroundURL)
                            }
                        }

                        override fun onErrorResponse(error: VolleyError?) {
                            val background = findViewById<ConstraintLayout>(R.id.background)
                            background.setBackgroundColor(Color.parseColor("#FFFFFF"))
                        }
                    })
                } else {
                    applyStylishBackground(backgroundURL)
                }
            } else {
                val background = findViewById<ConstraintLayout>(R.id.background)
                background.setBackgroundColor(Color.parseColor(backgroundURL))
            }
        } else {
            val background = findViewById<ConstraintLayout>(R.id.background)
            background.setBackgroundColor(Color.parseColor("#FFFFFF"))
        }
    }

    /**
     * Crops or tiles the cached bitmap to fit the screen. On a 1080x1920 screen, a 1440x2560
     * bitmap is cut to its top-left 1080x1920 region, while a 720x1280 bitmap is tiled in both
     * directions. The !! requires the bitmap to be cached already.
     */
    private fun applyStylishBackground(backgroundURL: String) {
        val widthScreen = resources.displayMetrics.widthPixels
        val heightScreen = resources.displayMetrics.heightPixels

        var scaleBitmap = ActivitiesMaster.bitmapCache.getBitmap(backgroundURL)
        val backgroundBitmap: BitmapDrawable

        if (scaleBitmap!!.width >= widthScreen && scaleBitmap.height >= heightScreen) {
            scaleBitmap = Bitmap.createBitmap(scaleBitmap, 0, 0, widthScreen, heightScreen)

            backgroundBitmap = BitmapDrawable(resources, scaleBitmap)
        } else {
            backgroundBitmap = BitmapDrawable(resources, scaleBitmap)
            backgroundBitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }

        // The drawable is assigned only on API 16 and above; below that it is built but never
        // applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            val background = findViewById<ConstraintLayout>(R.id.background)
            background.background = backgroundBitmap
        }
    }

    /**
     * Gives each input frame a rounded drawable, passing the same page color as both arguments.
     * Both confirmation buttons use appColor1 and appColor3 from jsonApplication. Both branches
     * apply the same drawables; only the setter differs by API level.
     */
    private fun objectsStylishContent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            val frameUsername = findViewById<FrameLayout>(R.id.frameUsername)
            frameUsername.background = ActivitiesMaster.customDrawable.buttonWithRadius(mParameterPage.getString("username_background"), mParameterPage.getString("username_background"))

            val framePassword = findViewById<FrameLayout>(R.id.framePassword)
            framePassword.background = ActivitiesMaster.customDrawable.buttonWithRadius(mParameterPage.getString("username_background"), mParameterPage.getString("username_background"))

            val buttonConfirmationYes = findViewById<Button>(R.id.btnConfirmationYes)
            buttonConfirmationYes.background = ActivitiesMaster.customDrawable.buttonWithRadius(ActivitiesMaster.jsonApplication.getString("appColor1"), ActivitiesMaster.jsonApplication.getString("appColor3"))

            val frameReferral = findViewById<FrameLayout>(R.id.frameReferral)
            frameReferral.background = ActivitiesMaster.customDrawable.buttonWithRadius(mParameterPage.getString("referral_background"), mParameterPage.getString("referral_background"))

            val frameMsisdn = findViewById<FrameLayout>(R.id.frameMsisdn)
            frameMsisdn.background = ActivitiesMaster.customDrawable.buttonWithRadius(mParameterPage.getString("msisdn_background"), mParameterPage.getString("msisdn_background"))

            val buttonConfirmationNo = findViewById<Button>(R.id.btnConfirmationNo)
            buttonConfirmationNo.background = ActivitiesMaster.customDrawable.buttonWithRadius(ActivitiesMaster.jsonApplication.getString("appColor1"), ActivitiesMaster.jsonApplication.getString("appColor3"))
        } else {
            val frameUsername = findViewById<FrameLayout>(R.id.frameUsername)
            frameUsername.setBackgroundDrawable(ActivitiesMaster.customDrawable.buttonWithRadius(mParameterPage.getString("username_background"), mParameterPage.getString("username_background")))

            val framePassword = findViewById<FrameLayout>(R.id.framePassword)
            framePassword.setBackgroundDrawable(ActivitiesMaster.customDrawable.buttonWithRadius(mParameterPage.getString("username_background"), mParameterPage.getString("username_background")))

            val buttonConfirmationYes = findViewById<Button>(R.id.btnConfirmationYes)
            buttonConfirmationYes.setBackgroundDrawable(ActivitiesMaster.customDrawable.buttonWithRadius(ActivitiesMaster.jsonApplication.getString("appColor1"), ActivitiesMaster.jsonApplication.getString("appColor3")))

            val frameReferral = findViewById<FrameLayout>(R.id.frameReferral)
            frameReferral.setBackgroundDrawable(ActivitiesMaster.customDrawable.buttonWithRadius(mParameterPage.getString("referral_background"), mParameterPage.getString("referral_background")))

            val frameMsisdn = findViewById<FrameLayout>(R.id.frameMsisdn)
            frameMsisdn.setBackgroundDrawable(ActivitiesMaster.customDrawable.buttonWithRadius(mParameterPage.getString("msisdn_background"), mParameterPage.getString("msisdn_background")))

            val buttonConfirmationNo = findViewById<Button>(R.id.btnConfirmationNo)
            buttonConfirmationNo.setBackgroundDrawable(ActivitiesMaster.customDrawable.buttonWithRadius(ActivitiesMaster.jsonApplication.getString("appColor1"), ActivitiesMaster.jsonApplication.getString("appColor3")))
        }
    }

    /**
     * Every text control uses fontContinuum[2], the same typeface the popups in request use.
     */
    private fun objectsStylishFont() {
        val textView = findViewById<TextView>(R.id.tvTitle)
        textView.typeface = ActivitiesMaster.fontContinuum[2]

        val radioButtonAccountYes = findViewById<RadioButton>(R.id.rbAccountYes)
        radioButtonAccountYes.typeface = ActivitiesMaster.fontContinuum[2]

        val radioButtonAccountNo = findViewById<RadioButton>(R.id.rbAccountNo)
        radioButtonAccountNo.typeface = ActivitiesMaster.fontContinuum[2]

        val editTextUsername = findViewById<EditText>(R.id.etUsername)
        editTextUsername.typeface = ActivitiesMaster.fontContinuum[2]

        val editTextPassword = findViewById<EditText>(R.id.etPassword)
        editTextPassword.typeface = ActivitiesMaster.fontContinuum[2]

        val buttonConfirmationYes = findViewById<Button>(R.id.btnConfirmationYes)
        buttonConfirmationYes.typeface = ActivitiesMaster.fontContinuum[2]

        val editTextReferral = findViewById<EditText>(R.id.etReferral)
        editTextReferral.typeface = ActivitiesMaster.fontContinuum[2]

        val editTextNama = findViewById<EditText>(R.id.etNama)
        editTextNama.typeface = ActivitiesMaster.fontContinuum[2]

        val editTextMsisdn = findViewById<EditText>(R.id.etMsisdn)
        editTextMsisdn.typeface = ActivitiesMaster.fontContinuum[2]

        val buttonConfirmationNo = findViewById<Button>(R.id.btnConfirmationNo)
        buttonConfirmationNo.typeface = ActivitiesMaster.fontContinuum[2]
    }

    /**
     * Only rbAccountNo has a listener. Selecting rbAccountYes in the group unchecks it, so the
     * false branch handles showing the existing-account layout.
     */
    private fun objectsAction() {
        //radio
        val radioButtonAccountNo = findViewById<RadioButton>(R.id.rbAccountNo)
        radioButtonAccountNo.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                val linearLayout1 = findViewById<LinearLayout>(R.id.linearAccountNo)
                linearLayout1.visibility = View.VISIBLE

                val linearLayout2 = findViewById<LinearLayout>(R.id.linearAccountYes)
                linearLayout2.visibility = View.GONE
            } else {
                val linearLayout1 = findViewById<LinearLayout>(R.id.linearAccountNo)
                linearLayout1.visibility = View.GONE

                val linearLayout2 = findViewById<LinearLayout>(R.id.linearAccountYes)
                linearLayout2.visibility = View.VISIBLE
            }
        }

        val buttonConfirmationYes = findViewById<Button>(R.id.btnConfirmationYes)
        buttonConfirmationYes.setOnClickListener(this)

        val buttonConfirmationNo = findViewById<Button>(R.id.btnConfirmationNo)
        buttonConfirmationNo.setOnClickListener(this)
    }

    /**
     * Compares against the views found by id using identity (===). Clicks from any other view are
     * ignored.
     */
    override fun onClick(v: View?) {
        if (v === findViewById<View>(R.id.btnConfirmationYes)) {
            btnConfirmationYes()
        } else if (v === findViewById<View>(R.id.btnConfirmationNo)) {
            btnConfirmationNo()
        }
    }

    /**
     * Checks username first, then password, and shows a toast for the first empty one only. A
     * filled form sends, for example, {"service":"user_matching","username":"a","password":"b"}.
     */
    private fun btnConfirmationYes() {
        val editTextUsername = findViewById<EditText>(R.id.etUsername)
        val editTextPassword = findViewById<EditText>(R.id.etPassword)

        if (editTextUsername.text.length == 0) {
            Toast.makeText(applicationContext, mParameterPage.getString("username_empty"), Toast.LENGTH_SHORT).show()

        } else if (editTextPassword.text.length == 0) {
            Toast.makeText(applicationContext, mParameterPage.getString("password_empty"), Toast.LENGTH_SHORT).show()

        } else {
            val jsonObjectRequest = JSONObject()
            jsonObjectRequest.put("service", "user_matching")

            jsonObjectRequest.put("username", findViewById<EditText>(R.id.etUsername).text.toString())
            jsonObjectRequest.put("password", findViewById<EditText>(R.id.etPassword).text.toString())

            request(jsonObjectRequest)
        }
    }

    /**
     * The name is required only when frameName is visible, and the phone number is always
     * required. The referral is optional and is sent even when empty.
     */
    private fun btnConfirmationNo() {
        val frameName = findViewById<FrameLayout>(R.id.frameName)

        if (frameName.visibility == View.VISIBLE && findViewById<EditText>(R.id.etNama).text.length == 0) {
            Toast.makeText(applicationContext, mParameterPage.getString("name_empty"), Toast.LENGTH_SHORT).show()
        } else if (findViewById<EditText>(R.id.etMsisdn).text.length == 0) {
            Toast.makeText(applicationContext, mParameterPage.getString("msisdn_empty"), Toast.LENGTH_SHORT).show()
        } else {
            val jsonObjectRequest = JSONObject()
            jsonObjectRequest.put("service", "user_register")
            jsonObjectRequest.put("referral", findViewById<EditText>(R.id.etReferral).text.toString())
            jsonObjectRequest.put("msisdn", findViewById<EditText>(R.id.etMsisdn).text.toString())

            // Without the "name" extra, the name comes from the Firebase user read in
            // objectsDeclaration; otherwise it comes from the typed field.
            if (!intent.getBooleanExtra("name", false)) {
                jsonObjectRequest.put("name", ActivitiesMaster.firebaseUser!!.displayName)
            } else {
                jsonObjectRequest.put("name", findViewById<EditText>(R.id.etNama).text.toString())
            }

            request(jsonObjectRequest)
        }
    }

    // Copy of a JSON text without password and pin, for logging
    private fun withoutSecrets(json: String): String = try {
        // Only top-level "password" and "pin" keys are removed. Text that is not a JSON object,
        // such as a plain error page, is returned unchanged so it can still be logged.
        val copy = JSONObject(json)
        copy.remove("password")
        copy.remove("pin")
        copy.toString()
    } catch (e: JSONException) {
        json
    }

    /**
     * If the permission callback reports false, nothing happens: no progress bar, no request.
     * Device.set and AppVersion receive the same requestBody object before it is sent.
     */
    private fun request(requestBody: JSONObject) {
        Permissions.init(object : PermissionsListener {
            override fun state(status: Boolean) {
                if (status) {
                    startProgressBar()

                    //device
                    Device.set(this@ActivitiesUserMatching, requestBody)

                    //info
                    AppVersion(this@ActivitiesUserMatching, requestBody)

                    //request
                    val request = Request.init(this@ActivitiesUserMatching, requestBody, object : RequestListener {
                        // The progress bar stops before the result is parsed. A "success" status
                        // goes to onRequest. Any other status shows the server's icon, title and
                        // subtitle. A parse failure or missing key is logged to Crashlytics and
                        // shows a popup built from the page parameters.
                        override fun result(result: String) {
                            stopProgressBar()
                            Log.d(ActivitiesMaster.className, "request " + withoutSecrets(requestBody.toString()))
                            Log.d(ActivitiesMaster.className, "result " + withoutSecrets(result))

                            try {
                                val jsonObjectResult = JSONObject(result)
                                if (jsonObjectResult.getString("status") == "success") {
                                    onRequest(requestBody, jsonObjectResult)
                                } else {
                                    PopupMessage.init(this@ActivitiesUserMatching, ActivitiesMaster.fontContinuum[2]!!)
                                            .show(buildPopupMessage(null, jsonObjectResult.getString("icon"), jsonObjectResult.getString("title"), jsonObjectResult.getString("subtitle")), null)
                                }
                            } catch (e: JSONException) {
                                Crashlytics.log(Log.ERROR, ActivitiesMaster.className, e.message)

                                PopupMessage.init(this@ActivitiesUserMatching, ActivitiesMaster.fontContinuum[2]!!)
                                        .show(buildPopupMessage(mParameterPage), null)
                            }

                        }
                    })
                    // The target URL comes from Configurations, and the page's integer "timeout"
                    // is passed along. getInt throws JSONException if "timeout" is absent.
                    request.send(Configurations(this@ActivitiesUserMatching).url, mParameterPage.getInt("timeout"))
                }
            }
        }).requestPermissionsForRequest()
    }

    /**
     * Dispatches on the "service" value set by the button handlers. An unknown value does nothing,
     * and the screen stays open.
     */
    internal fun onRequest(requestBody: JSONObject, response: JSONObject) {
        when (requestBody.getString("service")) {
            "user_matching" -> userMatching(response)
            "user_register" -> userRegister(response)
        }
    }

    /**
     * Stores every key containing "user" or "member", plus "password", as text. For example,
     * "user_id" and "member_level" are kept, while "icon" and "message" are not.
     */
    private fun userMatching(response: JSONObject) {
        val iterator = response.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()

            // store only user, member and password fields
            if (key.contains("user") || key.contains("member") || key == "password") {
                ActivitiesMaster.sharedPreferences.setPreferences(key, response.getString(key))
            }
        }

        // Passes "user_question" through as "question" and sets "register" to false. finish
        // removes this screen so Back does not return to it.
        val intentUserAuthSuccess = Intent(this, ActivitiesUserAuthSuccess::class.java)
        intentUserAuthSuccess.putExtra("icon", response.getString("icon"))
        intentUserAuthSuccess.putExtra("message", response.getString("message"))
        intentUserAuthSuccess.putExtra("question", response.getBoolean("user_question"))
        intentUserAuthSuccess.putExtra("register", false)
        startActivity(intentUserAuthSuccess)
        finish()
    }

    /**
     * Uses the same key filter as userMatching, but the next screen gets "register" true.
     */
    private fun userRegister(response: JSONObject) {
        val iterator = response.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()

            // store only user, member and password fields
            if (key.contains("user") || key.contains("member") || key == "password") {
                ActivitiesMaster.sharedPreferences.setPreferences(key, response.getString(key))
            }
        }

        val intentUserAuthSuccess = Intent(this, ActivitiesUserAuthSuccess::class.java)
        intentUserAuthSuccess.putExtra("icon", response.getString("icon"))
        intentUserAuthSuccess.putExtra("message", response.getString("message"))
        intentUserAuthSuccess.putExtra("register", true)
        // The response must contain "pin" and "password", or getString throws before the success
        // screen starts.
        intentUserAuthSuccess.putExtra("pin", response.getString("pin"))
        intentUserAuthSuccess.putExtra("password", response.getString("password"))
        startActivity(intentUserAuthSuccess)
        finish()
    }
}
