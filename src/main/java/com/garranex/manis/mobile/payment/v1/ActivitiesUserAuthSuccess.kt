/*
 * Shows the screen that follows a successful sign-in, driven by the entry in the stored
 * "menuAndConfigurations" JSON whose page name matches this class. onCreate runs four phases in a
 * fixed order: naming, then defaults that read intent extras and the page parameters, then styling
 * that depends on those parameters, then click handlers. The two buttons do one of three things:
 * save three security-question answers, request an OTP, or mark the user as logged in and open the
 * home screen. Server calls go through request, which shows the progress bar, sends the JSON
 * payload and passes a success response to onRequest; anything else becomes a popup.
 */
package com.garranex.manis.mobile.payment.v1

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
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.NetworkImageView
import com.crashlytics.android.Crashlytics
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.information.AppVersion
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v1.network.Request
import com.garranex.manis.mobile.payment.v3.information.Device
import com.garranex.manis.mobile.payment.volley.MySingleton
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.json.JSONException
import org.json.JSONObject

class ActivitiesUserAuthSuccess: ActivitiesMaster() {

    /**
     * Page parameters for this screen, set by objectsDefaultData only when a matching start entry
     * exists. Every later reader except objectsStylishBackground uses it without checking
     * isInitialized, so the stored configuration must contain that entry.
     */
    lateinit var mParameterPage : JSONObject

    // Default function
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v1_activities_user_auth_success)

        // The order matters. objectsDeclaration sets className, which objectsDefaultData needs to
        // find the page entry. The defaults fill mParameterPage and jsonApplication before
        // objectsStylish reads them. Click handlers are attached last.
        objectsDeclaration()
        objectsDefault()
        objectsStylish()
        objectsAction()
    }

    // Custom function
    private fun startProgressBar(){
        this.findViewById<FrameLayout>(R.id.frameProgressBar).visibility = View.VISIBLE
        // Re-attaches the animation when an earlier stop has cleared it.
        if (this.findViewById<ImageView>(R.id.ivProgressBar).animation == null) objectsDefaultProgressBar()
        this.findViewById<ImageView>(R.id.ivProgressBar).animation.start()
    }

    /**
     * Called at the start of every request result, whatever its status, so the overlay never
     * outlives a finished call.
     */
    private fun stopProgressBar(){
        this.findViewById<FrameLayout>(R.id.frameProgressBar).visibility = View.GONE
        if(this.findViewById<ImageView>(R.id.ivProgressBar).animation!=null){
            this.findViewById<ImageView>(R.id.ivProgressBar).animation.cancel()
        }
    }

    private fun objectsDeclaration(){
        // For this class the simple name lowercases to "activitiesuserauthsuccess" and becomes
        // "act_userauthsuccess". That value is compared with each start entry's page and also
        // serves as the log tag.
        className = javaClass.simpleName.toLowerCase().replace("activities","act_")
    }

    private fun objectsDefault(){
        // objectsDefaultData must come before the question and others steps, because both read
        // mParameterPage.
        objectsDefaultProgressBar()
        objectsDefaultData()
        objectsDefaultIcon()
        objectsDefaultPinPassword()
        objectsDefaultQuestion()
        objectsDefaultOthers()
    }

    private fun objectsDefaultProgressBar() {
        // Define animation
        val transition = TranslateAnimation(0.0f, 80.3f, 0.0f, 0.0f)
        // Moves the bar from its place to 80.3 pixels right over 300 ms. Because repeatMode keeps
        // its default, each cycle restarts from the left instead of sliding back.
        transition.duration = 300
        transition.repeatCount = Animation.INFINITE

        // Give animation to imageView
        val imageViewProgress = this.findViewById<ImageView>(R.id.ivProgressBar)
        imageViewProgress.animation = transition
    }

    private fun objectsDefaultData(){
        // Both reads parse the same stored preference. jsonApplication keeps the "application"
        // object for button colours, and the "start" array is searched for this page.
        jsonApplication = JSONObject(sharedPreferences.getPreferences("menuAndConfigurations")).getJSONObject("application")
        val jsonResponseBody = JSONObject(sharedPreferences.getPreferences("menuAndConfigurations"))
        val jsonArrayStart = jsonResponseBody.getJSONArray("start")
        // Each start entry holds its parameters as a JSON string under mParameter. If several
        // entries match className, the last one wins; entries that fail to parse or lack page are
        // skipped by the catch.
        for (i in 0 until jsonArrayStart.length()) {
            try {
                val jsonObjectStart = jsonArrayStart.getJSONObject(i)
                val jsonObjectStartParameter = JSONObject(jsonObjectStart.getString("mParameter"))
                if(jsonObjectStartParameter.getString("page") == className){
                    mParameterPage = jsonObjectStartParameter
                }
            } catch (exc: JSONException){
                exc.printStackTrace()
            }
        }
    }

    private fun objectsDefaultIcon(){
        // Default image
        val icon = intent.getStringExtra("icon")
        // A value containing "http" is loaded through the shared Volley image loader. Any other
        // value shows the bundled security image.
        if (icon.contains("http")){
            val imageURL = intent.getStringExtra("icon")
            this.findViewById<NetworkImageView>(R.id.nivIcon).setImageUrl(imageURL, MySingleton.getInstance(this).imageLoader)
        }else{
            this.findViewById<NetworkImageView>(R.id.nivIcon).setDefaultImageResId(R.drawable.image_security)
        }
    }

    private fun objectsDefaultPinPassword(){
        // Pin and password status
        val register = intent.getBooleanExtra("register", false)
        if (register){
            // Pin and password value
            this.findViewById<CardView>(R.id.cvPinPassword).visibility = View.VISIBLE
            this.findViewById<TextView>(R.id.tvValuePin).text = intent.getStringExtra("pin")
            this.findViewById<TextView>(R.id.tvValuePassword).text = intent.getStringExtra("password")
        }
    }

    private fun objectsDefaultQuestion(){
        // Defaults to true, so without the extra the question section is shown first. The
        // otp_status and sq_status checks below can still swap it for the home section.
        val question = intent.getBooleanExtra("question", true)
        if (question){
            val mLinearToHome = this.findViewById<LinearLayout>(R.id.linearToHome)
            mLinearToHome.visibility = View.GONE

            val mLinear = this.findViewById<LinearLayout>(R.id.linearQuestion)
            mLinear.visibility = View.VISIBLE

            val mTextView = this.findViewById<TextView>(R.id.tvQuestion)
            mTextView.text = mParameterPage.getString("message_question")

            val mButton = this.findViewById<Button>(R.id.btnQuestionAction)
            mButton.text = mParameterPage.getString("action_question")

            val mQuestion = mParameterPage.getJSONArray("question")
            // Picks a random start index r in 0 until n, where n is the number of questions in the
            // page parameters.
            val generateRandomNumber = (0..mQuestion.length()-1).shuffled().first()

            // Three consecutive questions, wrapping around to the start of the list
            this.findViewById<EditText>(R.id.etQuestionFirst).hint = mQuestion.getString(generateRandomNumber)
            val secondNumber = generateRandomNumber + 1
            // Example with n = 5: r = 4 gives indexes 4, 0 and 1; r = 3 gives 3, 4 and 0; r = 2
            // gives 2, 3 and 4. The second hint can wrap straight to 0 because r + 1 exceeds n - 1
            // by one at most, while the third subtracts n.
            this.findViewById<EditText>(R.id.etQuestionSecond).hint = if (secondNumber > mQuestion.length()-1) mQuestion.getString(0) else mQuestion.getString(secondNumber)
            val thirdNumber = generateRandomNumber + 2
            this.findViewById<EditText>(R.id.etQuestionThird).hint = if (thirdNumber > mQuestion.length()-1) mQuestion.getString(thirdNumber - mQuestion.length()) else mQuestion.getString(thirdNumber)
        }

        // otp_status true always shows the home section; otherwise sq_status false does. The
        // question section is therefore made visible only when the question extra is true or
        // absent, otp_status is false and sq_status is true.
        val mStatusOTP = mParameterPage.getBoolean("otp_status")
        if (mStatusOTP){
            val mLinear = this.findViewById<LinearLayout>(R.id.linearToHome)
            mLinear.visibility = View.VISIBLE

            val mLinearQuestion = this.findViewById<LinearLayout>(R.id.linearQuestion)
            mLinearQuestion.visibility = View.GONE
        }else{
            val mStatusQuestion = mParameterPage.getBoolean("sq_status")
            if (!mStatusQuestion){
                val mLinearQuestion = this.findViewById<LinearLayout>(R.id.linearQuestion)
                mLinearQuestion.visibility = View.GONE

                val mLinear = this.findViewById<LinearLayout>(R.id.linearToHome)
                mLinear.visibility = View.VISIBLE
            }
        }
    }

    /**
     * tvMessage starts with the intent's message extra. onRequest replaces it with the server
     * message once a user who is not registering saves their questions.
     */
    private fun objectsDefaultOthers(){
        // Default text view message
        this.findViewById<TextView>(R.id.tvMessage).text = intent.getStringExtra("message")

        // Default text view action
        this.findViewById<Button>(R.id.btnAction).text = mParameterPage.getString("action_text")
    }

    private fun objectsStylish(){
        // Change color status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar colour can only be set from API 21, so older devices keep the theme's
            // colour.
            window.statusBarColor = Color.BLACK
        }
        objectsStylishBackground()
        objectsStylishContent()
        objectsStylishFont()
    }

    private fun objectsStylishBackground(){
        // Falls back to white when no page entry matched. Otherwise background holds either an
        // image URL (any value containing "http") or a colour string for Color.parseColor.
        if (this::mParameterPage.isInitialized){
            val backgroundURL = mParameterPage.getString("background")
            if (backgroundURL.contains("http")){
                // The shared bitmap cache is checked first, so a repeat visit applies the image
                // without another network fetch.
                val cacheBackground = bitmapCache.getBitmap(backgroundURL)
                if (cacheBackground == null){
                    MySingleton.getInstance(this).imageLoader.get(backgroundURL, object : ImageLoader.ImageListener {
                        override fun onErrorResponse(error: VolleyError?) {
                            // A failed download leaves a plain white background instead of the
                            // image.
                            findViewById<ConstraintLayout>(R.id.background).setBackgroundColor(Color.parseColor("#FFFFFF"))
                        }
                        override fun onResponse(response: ImageLoader.ImageContainer?, isImmediate: Boolean) {
                            // Volley can call onResponse immediately with a null bitmap before the
                            // download finishes. Only a real bitmap is cached and applied; the
                            // later call delivers it.
                            if (response!!.bitmap != null) {
                                bitmapCache.addBitmap(backgroundURL, response.bitmap)
                                applyStylishBackground(backgroundURL)
                            }
                        }
                    })
                } else{
                    applyStylishBackground(backgroundURL)
                }
            } else{
                findViewById<ConstraintLayout>(R.id.background).setBackgroundColor(Color.parseColor(backgroundURL))
            }
        } else{
            findViewById<ConstraintLayout>(R.id.background).setBackgroundColor(Color.parseColor("#FFFFFF"))
        }
    }
    /**
     * Reads the bitmap back from the cache, so it may only be called after the bitmap for this URL
     * has been added.
     */
    private fun applyStylishBackground(backgroundURL: String){
        val mDisplayMetrics = this.resources.displayMetrics
        val mDisplayMetricsWidth = mDisplayMetrics.widthPixels
        val mDisplayMetricsHeight = mDisplayMetrics.heightPixels
        val mBitmap = bitmapCache.getBitmap(backgroundURL)
        // A bitmap at least as large as the screen in both directions is cropped to its top-left
        // screen-sized region; a smaller one is tiled. Example on a 1080 x 1920 screen: 1200 x
        // 2000 yields the 1080 x 1920 corner, while 1080 x 1000 is repeated.
        val bitmapDrawable = if (mBitmap.width>=mDisplayMetricsWidth && mBitmap.height>=mDisplayMetricsHeight){
            val displayImage = Bitmap.createBitmap(mBitmap, 0, 0, mDisplayMetricsWidth, mDisplayMetricsHeight)
            BitmapDrawable(this.resources, displayImage)
        }else{
            val bitmapDrawable = BitmapDrawable(this.resources, mBitmap)
            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            bitmapDrawable
        }
        // The background property setter exists only from API 16, so older devices keep the
        // layout's background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            val mConstraint = this.findViewById<ConstraintLayout>(R.id.background)
            mConstraint.background = bitmapDrawable
        }
    }

    private fun objectsStylishContent(){
        // Default style button
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Both buttons get the same rounded drawable built from appColor1 and appColor3 of
            // jsonApplication, which objectsDefaultData must already have set. Before API 16 the
            // older setBackgroundDrawable call is used instead.
            this.findViewById<Button>(R.id.btnAction).background = customDrawable.buttonWithRadius(jsonApplication.getString("appColor1"), jsonApplication.getString("appColor3"))
            this.findViewById<Button>(R.id.btnQuestionAction).background = customDrawable.buttonWithRadius(jsonApplication.getString("appColor1"), jsonApplication.getString("appColor3"))
        }else{
            this.findViewById<Button>(R.id.btnAction).setBackgroundDrawable(customDrawable.buttonWithRadius(jsonApplication.getString("appColor1"), jsonApplication.getString("appColor3")))
            this.findViewById<Button>(R.id.btnQuestionAction).setBackgroundDrawable(customDrawable.buttonWithRadius(jsonApplication.getString("appColor1"), jsonApplication.getString("appColor3")))
        }
    }

    /**
     * Every label, the three answer fields and both buttons share the font at index 2 of
     * fontContinuum.
     */
    private fun objectsStylishFont() {
        // Common font
        this.findViewById<TextView>(R.id.tvMessage).typeface = fontContinuum[2]
        this.findViewById<TextView>(R.id.tvTitlePin).typeface = fontContinuum[2]
        this.findViewById<TextView>(R.id.tvValuePin).typeface = fontContinuum[2]
        this.findViewById<TextView>(R.id.tvTitlePassword).typeface = fontContinuum[2]
        this.findViewById<TextView>(R.id.tvValuePassword).typeface = fontContinuum[2]
        this.findViewById<Button>(R.id.btnAction).typeface = fontContinuum[2]
        this.findViewById<TextView>(R.id.tvQuestion).typeface = fontContinuum[2]
        this.findViewById<EditText>(R.id.etQuestionFirst).typeface = fontContinuum[2]
        this.findViewById<EditText>(R.id.etQuestionSecond).typeface = fontContinuum[2]
        this.findViewById<EditText>(R.id.etQuestionThird).typeface = fontContinuum[2]
        this.findViewById<Button>(R.id.btnQuestionAction).typeface = fontContinuum[2]
    }

    private fun objectsAction(){
        // Save security question answers
        this.findViewById<Button>(R.id.btnQuestionAction).setOnClickListener { btnQuestionAction() }

        // Continue to OTP or home
        this.findViewById<Button>(R.id.btnAction).setOnClickListener { btnAction() }
    }

    private fun btnQuestionAction(){
        // Checks the answers in order and stops at the first empty one. Its hint, which is the
        // question text, is shown as the toast so the user sees which question is missing.
        if(this.findViewById<EditText>(R.id.etQuestionFirst).text.isNullOrEmpty()){
            Toast.makeText(applicationContext, this.findViewById<EditText>(R.id.etQuestionFirst).hint.toString(), Toast.LENGTH_SHORT).show()
        }else if(this.findViewById<EditText>(R.id.etQuestionSecond).text.isNullOrEmpty()){
            Toast.makeText(applicationContext, this.findViewById<EditText>(R.id.etQuestionSecond).hint.toString(), Toast.LENGTH_SHORT).show()
        }else if(this.findViewById<EditText>(R.id.etQuestionThird).text.isNullOrEmpty()){
            Toast.makeText(applicationContext, this.findViewById<EditText>(R.id.etQuestionThird).hint.toString(), Toast.LENGTH_SHORT).show()
        }else{
            // Parameter and information
            val parameter = JSONObject()
            parameter.put("service","security_question")
            parameter.put("type","save")

            // Questions are sent from the hints set in objectsDefaultQuestion, so each saved pair
            // matches what the user saw.
            parameter.put("question_first", this.findViewById<EditText>(R.id.etQuestionFirst).hint.toString())
            parameter.put("question_second", this.findViewById<EditText>(R.id.etQuestionSecond).hint.toString())
            parameter.put("question_third", this.findViewById<EditText>(R.id.etQuestionThird).hint.toString())
            // Answers go as typed, without trimming. A whitespace-only answer passes the emptiness
            // check above.
            parameter.put("answer_first", this.findViewById<EditText>(R.id.etQuestionFirst).text.toString())
            parameter.put("answer_second", this.findViewById<EditText>(R.id.etQuestionSecond).text.toString())
            parameter.put("answer_third", this.findViewById<EditText>(R.id.etQuestionThird).text.toString())

            // request data security question
            request(parameter)

        }
    }

    private fun btnAction(){
        // Check status OTP
        val mStatusOTP = mParameterPage.getBoolean("otp_status")
        if (mStatusOTP){
            val register = intent.getBooleanExtra("register", false)
            // A registering user first sees message_remember in a long snackbar. The step only
            // runs when its action is tapped; a dismissed snackbar does nothing, and the button
            // can be tapped again.
            if (register){
                val snackbarRegister = Snackbar.make(this.findViewById<ConstraintLayout>(R.id.background), mParameterPage.getString("message_remember"), Snackbar.LENGTH_LONG)
                snackbarRegister.setAction("IYA") {
                    val auth = FirebaseAuth.getInstance()
                    val mUser = auth.currentUser!!

                    val parameter = JSONObject()
                    parameter.put("service", "otp")
                    parameter.put("type", "request")
                    parameter.put("uid", mUser.uid)
                    parameter.put("token", sharedPreferences.getPreferences("token"))

                    // Request otp
                    request(parameter)
                }
                snackbarRegister.show()
            } else{
                val auth = FirebaseAuth.getInstance()
                val mUser = auth.currentUser!!

                val parameter = JSONObject()
                parameter.put("service", "otp")
                parameter.put("type", "request")
                parameter.put("uid", mUser.uid)
                parameter.put("token", sharedPreferences.getPreferences("token"))

                // Request otp
                request(parameter)
            }
        } else{
            val register = intent.getBooleanExtra("register", false)
            if (register){
                val snackbarRegister = Snackbar.make(this.findViewById<ConstraintLayout>(R.id.background), mParameterPage.getString("message_remember"), Snackbar.LENGTH_LONG)
                // Same gating as the OTP branch: login is stored and home opened only from the
                // snackbar action.
                snackbarRegister.setAction("IYA") {
                    sharedPreferences.setPreferences("isLogin", "true")

                    // Open home menu
                    val intent = Intent(this, ActivitiesHome::class.java)
                    startActivity(intent)
                    // finish removes this screen, so back from home does not return here.
                    finish()
                }
                snackbarRegister.show()
            }else{
                sharedPreferences.setPreferences("isLogin", "true")

                // Open home menu
                val intent = Intent(this, ActivitiesHome::class.java)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Every server call goes through here. The URL comes from Configurations and the timeout from
     * the page parameter timeout, and the progress bar stays up until the listener receives a
     * result.
     */
    private fun request(parameterSend : JSONObject){
        // Start progress bar
        startProgressBar()


        // Device information
        Device.set(this, parameterSend)

        // Device.set and AppVersion both receive parameterSend before Request.init, so anything
        // they put into it is part of the sent body.
        AppVersion(this, parameterSend)

        // Initialize class for request internet and return is string
        Request.init(this, parameterSend, object : RequestListener {
            // Runs for every result string, success or not, which is why the bar is stopped first.
            override fun result(result: String) {
                // Stop progress bar
                stopProgressBar()

                // View log (service only, the request carries tokens and answers)
                Log.d(className,"request "+parameterSend.optString("service"))
                // The result is logged in full. A body that is not JSON or lacks status, icon,
                // title or subtitle is caught as JSONException, as is a missing field read in
                // onRequest. Both are logged to Crashlytics and answered with a popup built from
                // mParameterPage.
                Log.d(className,"result "+result)

                // Encapsulation
                try {
                    // Recheck data
                    val jsonResponse = JSONObject(result)

                    // Check status data
                    if (jsonResponse.getString("status") == "success"){
                        // Only a status of exactly "success" reaches onRequest, together with the
                        // sent payload so it can tell which service answered. Any other status
                        // shows the server's icon, title and subtitle in a popup.
                        onRequest(parameterSend, jsonResponse)
                    } else{
                        // Extract to popup
                        PopupMessage.init(this@ActivitiesUserAuthSuccess, fontContinuum[2]!!)
                            .show(buildPopupMessage(null, jsonResponse.getString("icon"), jsonResponse.getString("title"), jsonResponse.getString("subtitle")), null)
                    }
                } catch (exc: JSONException){
                    // Crashlytics error
                    Crashlytics.log(Log.ERROR, className, exc.message)

                    // Extract to popup
                    PopupMessage.init(this@ActivitiesUserAuthSuccess, fontContinuum[2]!!)
                        .show(buildPopupMessage(mParameterPage), null)
                }
            }
        }).send(Configurations(this).url, mParameterPage.getInt("timeout"))
    }

    /**
     * Dispatches on the service of the sent payload; any other service value is ignored. For otp,
     * ActivitiesOTP opens with information and countdown from the response, and finish inside
     * apply resolves to this activity, so this screen closes.
     */
    private fun onRequest(request: JSONObject, response: JSONObject){
        // Status true
        when (request.getString("service")) {
            "security_question" -> {
                // Pin and password status
                val register = intent.getBooleanExtra("register", false)
                // After saving questions, a registering user gets the home section plus the PIN
                // and password card, the same view objectsDefaultPinPassword shows. Otherwise the
                // server's message replaces the intent message.
                if (register){
                    // Set visibility
                    this.findViewById<LinearLayout>(R.id.linearToHome).visibility = View.VISIBLE
                    this.findViewById<LinearLayout>(R.id.linearQuestion).visibility = View.GONE

                    // Set pin and password value
                    this.findViewById<CardView>(R.id.cvPinPassword).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tvValuePin).text = intent.getStringExtra("pin")
                    this.findViewById<TextView>(R.id.tvValuePassword).text = intent.getStringExtra("password")
                }else{
                    // Default linear and message
                    this.findViewById<LinearLayout>(R.id.linearQuestion).visibility = View.GONE
                    this.findViewById<LinearLayout>(R.id.linearToHome).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tvMessage).text = response.getString("message")
                }
            }
            "otp" -> startActivity(Intent(this, ActivitiesOTP::class.java).putExtra("information", response.getString("information")).putExtra("countdown", response.getInt("countdown"))).apply { finish() }
        }
    }
}
