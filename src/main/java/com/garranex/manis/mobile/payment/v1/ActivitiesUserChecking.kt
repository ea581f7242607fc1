/*
 * Runs a login screen that supports username and password sign-in, Google sign-in through Firebase
 * Auth, forgot-password OTP requests and a link to registration. onCreate refreshes the Firebase
 * instance ID token in the background. It then finds this page's parameter object in the cached
 * "menuAndConfigurations" JSON and sets texts, colors and fonts from it, fetches remote config
 * salts and keys, and attaches click handlers. Every server call goes through request(), which
 * adds device, version and OTP fields, shows a busy overlay, and passes successful responses to
 * onRequest to choose the next activity. Nearly every method reads mParameterPage, so
 * objectsDefaultData must set it first.
 */
package com.garranex.manis.mobile.payment.v1

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.android.volley.toolbox.NetworkImageView
import com.crashlytics.android.Crashlytics
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.information.AppVersion
import com.garranex.manis.mobile.payment.listener.MenuListener
import com.garranex.manis.mobile.payment.listener.PermissionsListener
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.mix.Permissions
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v1.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v1.network.Request
import com.garranex.manis.mobile.payment.v3.information.Device
import com.garranex.manis.mobile.payment.volley.MySingleton

import org.json.JSONException
import org.json.JSONObject

import java.util.Locale

/**
 * Reads and assigns sharedPreferences, className, jsonApplication, objectsDefaults,
 * customDrawable, fontContinuum and firebaseUser, none of which are declared in this class.
 */
class ActivitiesUserChecking : ActivitiesMaster() {
    private lateinit var mAuth: FirebaseAuth
    private lateinit var mFirebaseRemoteConfig: FirebaseRemoteConfig
    private lateinit var mGoogleSignInCLient: GoogleSignInClient
    /**
     * Set only in objectsDefaultData, when a "start" entry's page equals className. If no entry
     * matches, the first read throws UninitializedPropertyAccessException. Its keys are read with
     * getString and getBoolean, which throw JSONException when a key is missing.
     */
    lateinit var mParameterPage: JSONObject
    /**
     * Counts taps on the title. tvTitle sets it back to 0 each time it reaches 17, so every
     * seventeenth tap fires.
     */
    private var showDeveloper = 0
    /**
     * Request code passed to startActivityForResult in cvLoginGoogle and matched in
     * onActivityResult to pick out the Google sign-in result.
     */
    private val rcSignIN = 11

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v1_activities_user_checking)
        // Starts on a background thread and does not block the steps after it. Until a new token
        // is stored, the saved token is blank.
        firebaseDeleteInstanceID()
        // Order matters. objectsDeclaration sets className, which objectsDefault needs to find the
        // page entry. objectsDefault sets mParameterPage, jsonApplication and objectsDefaults,
        // which objectsStylish reads. Handlers are attached last.
        objectsDeclaration()
        objectsDefault()
        objectsStylish()
        objectsAction()
    }

    private fun firebaseDeleteInstanceID() {
        // Runs on a separate thread because deleteInstanceId is a blocking Firebase call that must
        // not run on the main thread.
        Thread(Runnable {
            // Blanks the saved token first, so cvLoginGoogle calls recreate() instead of starting
            // Google sign-in until firebaseGetInstanceID stores a new token.
            sharedPreferences.setPreferences("token", "")
            if (FirebaseInstanceId.getInstance() != null) {
                FirebaseInstanceId.getInstance().deleteInstanceId()
            }
            // Asking for the instance ID after deleting it makes Firebase create a new ID and
            // token.
            firebaseGetInstanceID()
        }).start()
    }

    private fun firebaseGetInstanceID() {
        val instance = FirebaseInstanceId.getInstance()
        // Completes asynchronously. On failure it only logs, and the token stays blank.
        instance.instanceId.addOnCompleteListener { result ->
            if (!result.isSuccessful) {
                Log.d(className, "Failed get token")
                return@addOnCompleteListener
            }
            sharedPreferences.setPreferences("token", result.result!!.token)
            Log.d(className, "user-token received")
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so permission changes made in the system dialog or in settings are
        // picked up when the user returns. It depends on mParameterPage from onCreate.
        objectsDefaultForm()
    }

    /**
     * The visible overlay also works as a busy flag: btnLogin and cvLoginGoogle check it and
     * refuse to start a second request while it shows.
     */
    private fun startProgressBar() {
        val layout = findViewById<FrameLayout>(R.id.frameProgressBar)
        layout.visibility = View.VISIBLE
        val view = findViewById<ImageView>(R.id.ivProgressBar)
        // Rebuilds and attaches the animation if the view has none, so the start call below always
        // has an animation to run.
        if (view.animation == null) objectsDefaultProgressBar()
        view.animation.start()
    }

    /**
     * Called from request()'s listener as soon as any response arrives, so the overlay hides on
     * every outcome, including parse errors.
     */
    internal fun stopProgressBar() {
        val layout = findViewById<FrameLayout>(R.id.frameProgressBar)
        layout.visibility = View.GONE
        val view = findViewById<ImageView>(R.id.ivProgressBar)
        if (view.animation != null)
            findViewById<ImageView>(R.id.ivProgressBar).animation.cancel()
    }

    private fun objectsDeclaration() {
        objectsDeclarationClassName()
        objectsDeclarationFirebaseConfig()
        objectsDeclarationGoogle()
    }

    private fun objectsDeclarationClassName() {
        // Example: "ActivitiesUserChecking" becomes "activitiesuserchecking" in lowercase, then
        // "act_userchecking" after the replace. The "page" value in the cached configuration must
        // equal this string.
        className = this.javaClass.simpleName.lowercase(Locale.getDefault()).replace("activities", "act_")
    }

    private fun objectsDeclarationFirebaseConfig() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setDeveloperModeEnabled(false)
            .build()
        mFirebaseRemoteConfig.setConfigSettings(configSettings)
        // getString returns these XML defaults for any key that a fetch has not supplied and
        // activated.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults)
    }

    private fun objectsDeclarationGoogle() {
        // Google Sign In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        mGoogleSignInCLient = GoogleSignIn.getClient(this, gso)
        // Firebase Auth Instance
        mAuth = FirebaseAuth.getInstance()
    }

    private fun objectsDeclarationOthers() {
        // Called only from objectsDefaultData, after mParameterPage is assigned, because
        // ObjectsDefaults is built from it.
        objectsDefaults = ObjectsDefaults(applicationContext, mParameterPage)
    }

    private fun objectsDefault() {
        // The progress animation is attached first. objectsDefaultData must run before every later
        // step, since they all read mParameterPage. The remote config fetch runs last and finishes
        // asynchronously.
        objectsDefaultProgressBar()
        objectsDefaultSharedPreferences()
        objectsDefaultData()
        objectsDefaultIcon()
        objectsDefaultLogin()
        objectsDefaultLoginGoogle()
        objectsDefaultTermsCondition()
        objectsDefaultForgotPassword()
        objectsDefaultRegisterAction()
        objectsDefaultPermission()
        objectsDefaultOthers()
        objectsDefaultFetchRemoteConfig()
    }

    private fun objectsDefaultFetchRemoteConfig() {
        // Salts and keys come from remote config; without them login is hidden
        mFirebaseRemoteConfig.fetch()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Activates the fetched values before reading them, so the salt and key loops
                    // get the server values rather than the XML defaults.
                    mFirebaseRemoteConfig.activateFetched()
                    objectsDefaultSalt()
                    objectsDefaultKey()
                } else {
                    // Only the password and Google login entry points are hidden. Forgot password,
                    // registration and the permission button stay active.
                    findViewById<Button>(R.id.btnLogin).visibility = View.GONE
                    findViewById<CardView>(R.id.cvLoginGoogle).visibility = View.GONE
                }
            }
    }

    private fun objectsDefaultKey() {
        // `until` excludes the upper bound, so this stores key1 through key24 (24 entries), each
        // under the same name in sharedPreferences.
        for (i in 1 until 25) {
            sharedPreferences.setPreferences("key" + i, mFirebaseRemoteConfig.getString("key" + i))
        }
    }

    private fun objectsDefaultSalt() {
        // Stores salt1 through salt10, ten entries, since 11 is excluded.
        for (i in 1 until 11) {
            sharedPreferences.setPreferences("salt" + i, mFirebaseRemoteConfig.getString("salt" + i))
        }
    }

    private fun objectsDefaultProgressBar() {
        // Animation
        val animate = TranslateAnimation(0f, 80.3f, 0f, 0f)
        animate.duration = 300
        animate.repeatCount = TranslateAnimation.INFINITE
        findViewById<ImageView>(R.id.ivProgressBar).animation = animate
        val randomNumber = (0..20).shuffled().first()
        Log.d(className, randomNumber.toString())
    }

    private fun objectsDefaultSharedPreferences() {
        // Calls clearUserPreferences every time the screen is created, before any login stores
        // username, password or response fields.
        sharedPreferences.clearUserPreferences()
    }

    private fun objectsDefaultForm() {
        // On API 23 and above the input form appears only when all three runtime permissions are
        // granted; otherwise the permission panel shows with the icon and title. Below 23 the form
        // is shown directly.
        if (Build.VERSION.SDK_INT >= 23) {
            if (Build.VERSION.SDK_INT >= 23 && (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) && Build.VERSION.SDK_INT >= 23 && (checkSelfPermission(Manifest.permission.GET_ACCOUNTS)
                        == PackageManager.PERMISSION_GRANTED) && Build.VERSION.SDK_INT >= 23 && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED)
            ) {
                objectsDefaultFormPermissionGranted()
            } else {
                findViewById<LinearLayout>(R.id.linearPermission).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.linearInput).visibility = View.GONE
                findViewById<NetworkImageView>(R.id.nivIcon).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
            }
        } else objectsDefaultFormPermissionGranted()
        // Runs after either branch, so the page flags can hide the Google and register rows that
        // objectsDefaultFormPermissionGranted has just made visible.
        objectsDefaultFormOthers()
    }

    private fun objectsDefaultFormPermissionGranted() {
        findViewById<LinearLayout>(R.id.linearPermission).visibility = View.GONE
        findViewById<NetworkImageView>(R.id.nivIcon).visibility = View.GONE
        findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
        findViewById<LinearLayout>(R.id.linearInput).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.linearRegister).visibility = View.VISIBLE
    }

    private fun objectsDefaultFormOthers() {
        // When login_google_status is false, the divider images, their text and the Google card
        // are hidden together.
        if (!mParameterPage.getBoolean("login_google_status")) {
            findViewById<ImageView>(R.id.ivLeftDivider).visibility = View.GONE
            findViewById<TextView>(R.id.tvTryOtherLogin).visibility = View.GONE
            findViewById<ImageView>(R.id.ivRightDivider).visibility = View.GONE
            findViewById<CardView>(R.id.cvLoginGoogle).visibility = View.GONE
        }
        if (!mParameterPage.getBoolean("register_status"))
            findViewById<LinearLayout>(R.id.linearRegister).visibility = View.GONE
    }

    private fun objectsDefaultData() {
        // These two parses are outside the try, so a malformed cached string, or a missing
        // "application" or "start" key, throws out of onCreate.
        jsonApplication = JSONObject(sharedPreferences.getPreferences("menuAndConfigurations")).getJSONObject("application")
        val mStartArray = JSONObject(sharedPreferences.getPreferences("menuAndConfigurations")).getJSONArray("start")
        for (i in 0 until mStartArray.length()) {
            try {
                val mObject = mStartArray.getJSONObject(i)
                // mParameter holds JSON as a string inside the entry, so it is parsed separately.
                // A bad entry is logged and skipped.
                val mParameterObject = JSONObject(mObject.getString("mParameter"))
                // Every matching entry replaces mParameterPage and rebuilds objectsDefaults, so
                // when pages are duplicated the last match wins.
                if (mParameterObject.getString("page") == className) {
                    mParameterPage = mParameterObject
                    // Adds className to the object, so ObjectsDefaults, created on the next line,
                    // receives it along with the page parameters.
                    mParameterPage.put("className", className)
                    objectsDeclarationOthers()
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    private fun objectsDefaultIcon() {
        val jsonApplication = JSONObject(sharedPreferences.getPreferences("menuAndConfigurations")).getJSONObject("application")
        val mIcon = mParameterPage.getString("icon")

        // Any icon value containing "http" loads the application's appIcon URL, not the icon value
        // itself, through the shared image loader. Any other value falls back to the bundled
        // drawable.
        if (mIcon.contains("http")) {
            findViewById<NetworkImageView>(R.id.nivIcon).setImageUrl(jsonApplication.getString("appIcon"), MySingleton.getInstance(this).imageLoader)
        } else {
            findViewById<NetworkImageView>(R.id.nivIcon).setDefaultImageResId(R.drawable.image_security)
        }
    }

    private fun objectsDefaultLogin() {
        // The text setters below throw JSONException when their key is missing. Nothing here
        // catches it, so every key must be present in the page parameters.
        findViewById<Button>(R.id.btnLogin).text = mParameterPage.getString("login_text")
    }

    private fun objectsDefaultLoginGoogle() {
        findViewById<TextView>(R.id.tvLoginGoogle).text = mParameterPage.getString("login_google_text")
    }

    private fun objectsDefaultTermsCondition() {
        findViewById<TextView>(R.id.tvTermsCondition).text = mParameterPage.getString("terms_condition_text")
    }

    private fun objectsDefaultForgotPassword() {
        findViewById<TextView>(R.id.tvForgotPassword).text = mParameterPage.getString("forgot_text")
    }

    private fun objectsDefaultRegisterAction() {
        findViewById<TextView>(R.id.tvRegisterAction).text = mParameterPage.getString("register_action_text")
    }

    private fun objectsDefaultPermission() {
        // The backslash keeps Kotlin from treating "$app_name" as a template, so the literal
        // placeholder is found and replaced with the app name. For example, "Allow $app_name
        // access" becomes "Allow " followed by the app name and " access".
        findViewById<TextView>(R.id.tvPermission).text = mParameterPage.getString("permission_information_text").replace("\$app_name", getString(R.string.app_name))
        findViewById<Button>(R.id.btnPermission).text = mParameterPage.getString("permission_action_text")
    }

    private fun objectsDefaultOthers() {
        sharedPreferences.clearUserPreferences()
    }

    private fun objectsStylish() {
        if (Build.VERSION.SDK_INT >= 21) {
            // statusBarColor only exists from API 21, so older devices keep their default color.
            window.statusBarColor = Color.BLACK
        }
        objectsStylishBackground()
        objectsStylishLogin()
        objectsStylishDivider()
        objectsStylishLoginGoogle()
        objectsStylishTermsCondition()
        objectsStylishForgetPassword()
        objectsStylishRegisterAction()
        objectsStylishPermission()
        objectsStylishFont()
    }

    private fun objectsStylishBackground() {
        // objectsDefaults exists only if objectsDefaultData found a matching page.
        objectsDefaults.background(findViewById<ConstraintLayout>(R.id.background))
    }

    private fun objectsStylishLogin() {
        if (Build.VERSION.SDK_INT >= 16) {
            // API 16 and above use the background property, older versions use
            // setBackgroundDrawable. Both get the same rounded drawable built from appColor1 and
            // appColor3.
            findViewById<Button>(R.id.btnLogin).background = customDrawable.buttonWithRadius(jsonApplication.getString("appColor1"), jsonApplication.getString("appColor3"))
        } else {
            findViewById<Button>(R.id.btnLogin).setBackgroundDrawable(customDrawable.buttonWithRadius(jsonApplication.getString("appColor1"), jsonApplication.getString("appColor3")))
        }
    }

    private fun objectsStylishDivider() {
        // Color.parseColor throws IllegalArgumentException for values it cannot parse, such as a
        // hex color without its leading '#'.
        findViewById<ImageView>(R.id.ivLeftDivider).setColorFilter(Color.parseColor(mParameterPage.getString("divider_line_color")))
        findViewById<ImageView>(R.id.ivRightDivider).setColorFilter(Color.parseColor(mParameterPage.getString("divider_line_color")))
        findViewById<TextView>(R.id.tvTryOtherLogin).setTextColor(Color.parseColor(mParameterPage.getString("divider_text_color")))
    }

    private fun objectsStylishLoginGoogle() {
        if (Build.VERSION.SDK_INT >= 16) {
            findViewById<CardView>(R.id.cvLoginGoogle).background = customDrawable.buttonWithRadius(jsonApplication.getString("appColor1"), jsonApplication.getString("appColor3"))
        } else {
            findViewById<CardView>(R.id.cvLoginGoogle).setBackgroundDrawable(customDrawable.buttonWithRadius(jsonApplication.getString("appColor1"), jsonApplication.getString("appColor3")))
        }
    }

    private fun objectsStylishTermsCondition() {
        findViewById<TextView>(R.id.tvTermsCondition).setTextColor(Color.parseColor(mParameterPage.getString("terms_condition_text_color")))
    }

    private fun objectsStylishForgetPassword() {
        findViewById<TextView>(R.id.tvForgotPassword).setTextColor(Color.parseColor(mParameterPage.getString("forgot_text_color")))
    }

    private fun objectsStylishRegisterAction() {
        findViewById<TextView>(R.id.tvRegisterAction).setTextColor(Color.parseColor(mParameterPage.getString("register_action_text_color")))
    }

    private fun objectsStylishPermission() {
        findViewById<TextView>(R.id.tvPermission).setBackgroundColor(Color.parseColor(mParameterPage.getString("permission_information_background")))
        findViewById<TextView>(R.id.tvPermission).setTextColor(Color.parseColor(mParameterPage.getString("permission_information_color")))

        if (Build.VERSION.SDK_INT >= 16) {
            findViewById<Button>(R.id.btnPermission).background = customDrawable.buttonWithRadius(jsonApplication.getString("appColor1"), jsonApplication.getString("appColor3"))
        } else {
            findViewById<Button>(R.id.btnPermission).setBackgroundDrawable(customDrawable.buttonWithRadius(jsonApplication.getString("appColor1"), jsonApplication.getString("appColor3")))
        }
    }

    private fun objectsStylishFont() {
        // Index 0 goes to the two login actions, index 1 to the divider text, and index 2 to all
        // other text.
        findViewById<TextView>(R.id.tvTitle).typeface = fontContinuum[2]
        findViewById<EditText>(R.id.etUsername).typeface = fontContinuum[2]
        findViewById<EditText>(R.id.etPassword).typeface = fontContinuum[2]
        findViewById<Button>(R.id.btnLogin).typeface = fontContinuum[0]
        findViewById<TextView>(R.id.tvTryOtherLogin).typeface = fontContinuum[1]
        findViewById<TextView>(R.id.tvLoginGoogle).typeface = fontContinuum[0]
        findViewById<CheckBox>(R.id.chkTermsCondition).typeface = fontContinuum[2]
        findViewById<TextView>(R.id.tvTermsCondition).typeface = fontContinuum[2]
        findViewById<TextView>(R.id.tvForgotPassword).typeface = fontContinuum[2]
        findViewById<TextView>(R.id.tvRegisterInfo).typeface = fontContinuum[2]
        findViewById<TextView>(R.id.tvRegisterAction).typeface = fontContinuum[2]
        findViewById<TextView>(R.id.tvPermission).typeface = fontContinuum[2]
        findViewById<Button>(R.id.btnPermission).typeface = fontContinuum[2]
    }

    private fun objectsAction() {
        findViewById<TextView>(R.id.tvTitle).setOnClickListener { tvTitle() }
        // Handlers are attached once, in onCreate.
        findViewById<Button>(R.id.btnLogin).setOnClickListener { btnLogin() }
        findViewById<CardView>(R.id.cvLoginGoogle).setOnClickListener { cvLoginGoogle() }
        findViewById<TextView>(R.id.tvTermsCondition).setOnClickListener { tvTermsCondition() }
        findViewById<TextView>(R.id.tvForgotPassword).setOnClickListener { tvForgotPassword() }
        findViewById<TextView>(R.id.tvRegisterAction).setOnClickListener { tvRegisterAction() }
        findViewById<Button>(R.id.btnPermission).setOnClickListener { btnPermission() }
    }

    // Opens the developer page after 17 taps on the title
    private fun tvTitle() {
        showDeveloper += 1
        if (showDeveloper == 17) {
            showDeveloper = 0
            // startActivity throws ActivityNotFoundException if no installed app can handle this
            // URI.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.developer)))
            startActivity(intent)
        }
    }

    private fun btnLoginX() {
        if (ActivitiesDynamicForm.isActive) {
            ActivitiesDynamicForm.activities.finish()
        }
    }

    private fun btnLogin() {
        // The checks run in order: terms checkbox, busy overlay, empty username, empty password.
        // The first one that fails shows its toast and nothing is sent.
        if (!findViewById<CheckBox>(R.id.chkTermsCondition).isChecked) {
            Toast.makeText(this, mParameterPage.getString("terms_condition_message"), Toast.LENGTH_SHORT).show()
        } else {
            if (findViewById<FrameLayout>(R.id.frameProgressBar).visibility == View.VISIBLE) {
                Toast.makeText(this, mParameterPage.getString("message_on_process"), Toast.LENGTH_SHORT).show()
            } else {
                if (findViewById<EditText>(R.id.etUsername).text.toString().isEmpty()) {
                    Toast.makeText(applicationContext, mParameterPage.getString("login_username_empty_message"), Toast.LENGTH_SHORT).show()
                } else {
                    if (findViewById<EditText>(R.id.etPassword).text.toString().isEmpty()) {
                        Toast.makeText(applicationContext, mParameterPage.getString("login_password_empty_message"), Toast.LENGTH_SHORT).show()
                    } else {

                        val requestObject = JSONObject()
                        // The request object carries only the service name. The username and
                        // password are saved to sharedPreferences just before request() is called.
                        requestObject.put("service", "login")

                        sharedPreferences.setPreferences("username", findViewById<EditText>(R.id.etUsername).text.toString())
                        sharedPreferences.setPreferences("password", findViewById<EditText>(R.id.etPassword).text.toString())
                        firebaseUser = null
                        request(requestObject)
                    }
                }
            }
        }
    }

    private fun cvLoginGoogle() {
        if (!findViewById<CheckBox>(R.id.chkTermsCondition).isChecked) {
            Toast.makeText(this, mParameterPage.getString("terms_condition_message"), Toast.LENGTH_SHORT).show()
        } else {
            if (findViewById<FrameLayout>(R.id.frameProgressBar).visibility == View.VISIBLE) {
                Toast.makeText(this, mParameterPage.getString("message_on_process"), Toast.LENGTH_SHORT).show()
            } else {
                val token = sharedPreferences.getPreferences("token")
                // A blank or missing token means firebaseGetInstanceID has not finished.
                // recreate() reruns onCreate, which deletes and refetches the token again.
                if (token == null || token.isBlank()) {
                    recreate()
                } else {
                    Toast.makeText(this, mParameterPage.getString("message_wait_process"), Toast.LENGTH_SHORT).show()
                    val signInIntent = mGoogleSignInCLient.signInIntent
                    // The result comes back in onActivityResult with rcSignIN. The overlay is not
                    // shown until the follow-up request starts.
                    startActivityForResult(signInIntent, rcSignIN)
                }
            }
        }
    }

    private fun tvTermsCondition() {
        // Uses the link from the page parameters as given. startActivity throws if no app handles
        // it.
        val uri = Uri.parse(mParameterPage.getString("terms_condition_link"))
        val openBrowser = Intent(Intent.ACTION_VIEW, uri)
        startActivity(openBrowser)
    }

    private fun tvForgotPassword() {
        // Only the username is required. Unlike btnLogin, this path skips the terms and busy
        // checks.
        if (findViewById<EditText>(R.id.etUsername).text.toString().isEmpty()) {
            Toast.makeText(applicationContext, mParameterPage.getString("login_username_empty_message"), Toast.LENGTH_SHORT).show()
        } else {
            val requestObject = JSONObject()
            requestObject.put("service", "otp")
            requestObject.put("type", "request")
            requestObject.put("rc", "forgot_password")
            // Clears user preferences before saving the username, so fields left by earlier
            // attempts are removed. On success onRequest sends this "otp" request to ActivitiesOTP
            // whenever otp_status or otp_reset_status is true.
            sharedPreferences.clearUserPreferences()
            sharedPreferences.setPreferences("username", findViewById<EditText>(R.id.etUsername).text.toString())
            request(requestObject)
        }
    }

    private fun tvRegisterAction() {
        // Opens ActivitiesUserMatching with the register title and name set to true, and finishes
        // this screen, so Back does not return here.
        val intent = Intent(this, ActivitiesUserMatching::class.java)
        intent.putExtra("title", mParameterPage.getString("register_title"))
        intent.putExtra("name", true)
        startActivity(intent)
        finish()
    }

    private fun btnPermission() {
        val permissions = Permissions.init(object : PermissionsListener {
            override fun state(status: Boolean) {
                // On success, shows the same views that objectsDefaultFormPermissionGranted shows.
                // On failure, shows a toast and leaves the permission panel up.
                if (status) {
                    findViewById<LinearLayout>(R.id.linearPermission).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.linearInput).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.linearRegister).visibility = View.VISIBLE
                    findViewById<NetworkImageView>(R.id.nivIcon).visibility = View.GONE
                    findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
                } else {
                    Toast.makeText(applicationContext, getString(R.string.act_userchecking_permission_required), Toast.LENGTH_SHORT).show()
                }
            }
        })
        permissions.requestPermissionsForRequest()
    }

    private fun firebaseAuthWithGoogle(account: GoogleSignInAccount) {
        // Builds the credential from the Google ID token requested in objectsDeclarationGoogle.
        // The access token argument is null.
        val credential = GoogleAuthProvider.getCredential(account.idToken, null)
        val authResult = mAuth.signInWithCredential(credential)
        // Passing the activity scopes the listener to it, so Firebase removes the listener when
        // the activity stops.
        authResult.addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                firebaseUser = mAuth.currentUser
                updateUI(firebaseUser!!)
            } else {
                Toast.makeText(applicationContext, getString(R.string.act_userchecking_login_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun updateUI(user: FirebaseUser?) {
        if (user != null) {
            val requestObject = JSONObject()
            // Sends the Firebase uid and the instance ID token. A failed response without a popup
            // sends the user to ActivitiesUserMatching, as handled in request().
            requestObject.put("service", "user_checking")
            requestObject.put("uid", user.uid)
            requestObject.put("token", sharedPreferences.getPreferences("token"))
            request(requestObject)
        }
    }

    internal fun request(requestObject: JSONObject) {
        // Shows the overlay before anything else, so the busy checks reject further taps while
        // this request is in flight.
        startProgressBar()
        // Device.set and AppVersion both receive requestObject before it is sent, and "otp" is
        // then set from otp_status.
        Device.set(this@ActivitiesUserChecking, requestObject)
        AppVersion(this@ActivitiesUserChecking, requestObject)
        requestObject.put("otp", mParameterPage.getBoolean("otp_status"))
        val request = Request.init(this, requestObject, object : RequestListener {
            override fun result(responseMessage: String) {
                stopProgressBar()
                Log.d(className, "request $requestObject")
                Log.d(className, "result $responseMessage")
                try {
                    val responseMessage = JSONObject(responseMessage)
                    // Branch order decides the outcome. Example: {"status":"failed","popup":false}
                    // for a user_checking request opens ActivitiesUserMatching, while the same
                    // response to a login request shows the generic popup.
                    when {
                        responseMessage.getString("status") == "success" -> {
                            onRequest(requestObject, responseMessage)
                        }
                        // isNull is checked first because getBoolean throws on a missing key;
                        // isNull is true for both a missing key and JSON null.
                        !responseMessage.isNull("popup") && responseMessage.getBoolean("popup") -> {
                            PopupMessage.init(this@ActivitiesUserChecking, fontContinuum[2]!!)
                                .show(buildPopupMessage(
                                    null,
                                    responseMessage.getString("icon"),
                                    responseMessage.getString("title"),
                                    responseMessage.getString("subtitle"),
                                    if (mParameterPage.getBoolean("otp_reset_status") &&
                                        responseMessage.getBoolean("popup_ok")
                                    ) "true" else "false"), object : MenuListener {
                                    // Only dismisses the dialog; no request follows.
                                    override fun cancelExec(any: Any?) {
                                        if (any != null) {
                                            (any as AlertDialog).dismiss()
                                        }
                                    }

                                    // Sends a new "otp" request whose rc is the response_code from
                                    // the server. Its success goes through onRequest, where
                                    // otp_reset_status together with service "otp" leads to
                                    // ActivitiesOTP.
                                    override fun continueExec(any: Any?) {
                                        if (any != null) {
                                            (any as AlertDialog).dismiss()
                                            val requestObject = JSONObject()
                                            requestObject.put("service", "otp")
                                            requestObject.put("type", "request")
                                            requestObject.put("rc", responseMessage.getString("response_code"))
                                            this@ActivitiesUserChecking.request(requestObject)
                                        }
                                    }
                                })
                        }
                        requestObject.getString("service") == "user_checking" -> {
                            val intent = Intent(this@ActivitiesUserChecking, ActivitiesUserMatching::class.java)
                            startActivity(intent)
                            finish()
                        }
                        else -> {
                            PopupMessage.init(this@ActivitiesUserChecking, fontContinuum[2]!!)
                                .show(buildPopupMessage(
                                    null,
                                    responseMessage.getString("icon"),
                                    responseMessage.getString("title"),
                                    responseMessage.getString("subtitle")), null)
                        }
                    }

                } catch (e: JSONException) {
                    // A JSONException from parsing the response or reading any required key ends
                    // here. It is logged to Crashlytics, and a popup built from the page
                    // parameters is shown.
                    Crashlytics.log(Log.ERROR, className, e.message)
                    PopupMessage.init(this@ActivitiesUserChecking, fontContinuum[2]!!)
                        .show(buildPopupMessage(mParameterPage), null)
                }
            }
        })
        val url = Configurations(this@ActivitiesUserChecking).url
        // The endpoint comes from Configurations, and the timeout is the page's "timeout" integer,
        // which must be present or getInt throws.
        request.send(url, mParameterPage.getInt("timeout"))
    }

    internal fun onRequest(requestObject: JSONObject, responseMessage: JSONObject) {
        // Response fields are saved before routing, so the next activity can read them from
        // sharedPreferences.
        saveSharedPreferences(responseMessage)
        // With otp_status on, every successful request goes to ActivitiesOTP. For a login request
        // the rc extra is an empty string, because that request has no rc.
        if (mParameterPage.getBoolean("otp_status")) {
            val intent = Intent(this, ActivitiesOTP::class.java)
            intent.putExtra("information", responseMessage.getString("information"))
            intent.putExtra("countdown", responseMessage.getInt("countdown"))
            intent.putExtra("rc", if (!requestObject.isNull("rc")) requestObject.getString("rc") else "")
            startActivity(intent)
            finish()
        } else {
            if (mParameterPage.getBoolean("otp_reset_status") && requestObject.getString("service") == "otp") {
                val intent = Intent(this, ActivitiesOTP::class.java)
                intent.putExtra("information", responseMessage.getString("information"))
                intent.putExtra("countdown", responseMessage.getInt("countdown"))
                intent.putExtra("rc", if (!requestObject.isNull("rc")) requestObject.getString("rc") else "")
                startActivity(intent)
                finish()
            } else {
                // Because of short-circuiting, user_question is read only when sq_status is true.
                // Example: sq_status true and user_question false falls through to setting isLogin
                // and opening ActivitiesHome.
                if (mParameterPage.getBoolean("sq_status") && responseMessage.getBoolean("user_question")) {
                    val intent = Intent(this, ActivitiesUserAuthSuccess::class.java)
                    intent.putExtra("icon", responseMessage.getString("icon"))
                    intent.putExtra("message", responseMessage.getString("message"))
                    intent.putExtra("question", responseMessage.getBoolean("user_question"))
                    intent.putExtra("register", false)
                    startActivity(intent)
                    finish()
                } else {
                    sharedPreferences.setPreferences("isLogin", "true")
                    startActivity(Intent(this, ActivitiesHome::class.java))
                    finish()
                }
            }
        }
    }

    private fun saveSharedPreferences(response: JSONObject) {
        for (key in response.keys()) {
            // Matches on substrings, so keys such as "username", "user_question" or "member_id"
            // are stored, while "status" is not. Each value is read with getString, which turns
            // numbers and booleans into text.
            if (key.contains("user") || key.contains("member") || key.contains("server")) {
                sharedPreferences.setPreferences(key, response.getString(key))
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only rcSignIN results are handled here; other request codes are left to the superclass.
        if (requestCode == rcSignIN) {
            val account = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Throws ApiException when sign-in fails or is cancelled. The catch only prints
                // the stack trace, so the user stays on this screen with no message.
                val googleAccount = account.getResult(ApiException::class.java)
                firebaseAuthWithGoogle(googleAccount!!)
            } catch (e: ApiException) {
                e.printStackTrace()
            }
        }
    }

}
