/*
 * Runs the login screen. On creation it clears and renews the Firebase instance token on a worker
 * thread, and loads this screen's settings from the "start" array in shared preferences. It then
 * builds the form in objCall's fixed order: declare, fill defaults, style, wire clicks. Password
 * login and Google sign-in through Firebase Auth both end in request, which adds account, version
 * and device data to a JSON body, shows the progress overlay and posts it. onRequest then stores
 * user-related response fields and chooses the next screen from the otp, otp_reset and sq flags.
 * The phone, accounts and storage permissions decide whether the permission panel or the input
 * panel shows, and this is checked again on each resume.
 */
package com.garranex.manis.mobile.payment.v2

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.android.volley.toolbox.NetworkImageView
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
import com.garranex.manis.mobile.payment.information.Accounts
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.ActivitiesHome
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v2.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v2.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v2.information.AppVersion
import com.garranex.manis.mobile.payment.v2.network.Request
import com.garranex.manis.mobile.payment.v3.ActivitiesRegister
import com.garranex.manis.mobile.payment.v3.information.Device
import com.garranex.manis.mobile.payment.volley.MySingleton
import com.crashlytics.android.Crashlytics

import org.json.JSONException
import org.json.JSONObject

/**
 * The objCall hooks overridden here read parameter, so objDeclarationParameter must run before any
 * objDefault or objStylish step.
 */
class ActivitiesUserChecking : ActivitiesMaster() {

	/**
	 * For example, "ActivitiesUserChecking" becomes "ActUserChecking". This value is the log tag
	 * and also the key searched for in each start entry's mParameter.
	 */
	override var className = javaClass.simpleName.replace("Activities","Act")
	/**
	 * Starts empty and stays empty when no start entry names this screen. In that case the first
	 * getJSONObject call on it throws JSONException, which onCreate catches, so the remaining
	 * setup steps are skipped.
	 */
	override var parameter = JSONObject()

	/*
	*
	* android variable
	*
	*/
	private lateinit var mFirebaseRemoteConfig: FirebaseRemoteConfig

	/**
	 * Used only for the Google credential sign-in, and its currentUser becomes firebaseUser on
	 * success.
	 */
	private lateinit var mAuth: FirebaseAuth
	private lateinit var mGoogleSignInCLient: GoogleSignInClient
	/**
	 * Request code for the Google sign-in intent. onActivityResult compares against it to know the
	 * result belongs to that flow.
	 */
	private val signInRC=11

	/**
	 * Counts taps on the title. It lives in the instance, so recreating the activity starts it
	 * again from zero.
	 */
	private var devCounting=0

	/*
	*
	* base
	*
	*/
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.v1_activities_user_checking)
		// Starts before the form is built and finishes asynchronously, so the token can still be
		// empty when the user first taps a login button.
		firebaseDeleteInstanceID()
		// Any JSON, null or runtime failure inside objCall, such as a bad colour string, stops the
		// remaining steps and is only logged.
		try {
			objCall()
		} catch (e:JSONException) {
			Log.d(className,e.message)
		} catch (e:NullPointerException) {
			Log.d(className,e.message)
		} catch (e:RuntimeException) {
			Log.d(className,e.message)
		}
	}

	override fun onResume() {
		super.onResume()
		// Runs again on every resume, so returning from the app settings screen reflects
		// permissions granted there.
		objDefaultForm()
	}

	private fun firebaseDeleteInstanceID() {
		// deleteInstanceId blocks, so the delete and the following token request run on their own
		// thread.
		Thread(Runnable {
			// Blanked first so no stale token is sent while the new one is pending. cvLoginGoogle
			// treats a blank token as a reason to recreate the screen.
			sharedPref["token"] = ""
			if (FirebaseInstanceId.getInstance() != null) {
				FirebaseInstanceId.getInstance().deleteInstanceId()
			}
			firebaseGetInstanceID()
		}).start()
	}

	private fun firebaseGetInstanceID() {
		// The completion listener fires asynchronously after this returns.
		FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
			if (!task.isSuccessful) {
				// On failure the token stays the empty string set before the delete.
				return@addOnCompleteListener
			} else {
				// Stored under "token", which btnLogin and updateUI copy into request bodies.
				sharedPref["token"] = task.result!!.token
			}
		}
	}

	override fun objCall() {
		// Order matters: declarations create parameter, the remote config and the Google clients,
		// and every later step reads them.
		objDeclaration()
		objDefault()
		objStylish()
		objAction()
	}

	override fun objDeclaration() {
		objDeclarationInit()
		objDeclarationParameter()

		// Must precede objDefault, whose first step fetches from this remote config instance.
		objDeclarationFirebaseConfig()
		objDeclarationGoogle()
	}

	override fun objDeclarationInit() {
		activity= this
		// Publishes this instance through the companion's activity field.
		childName= className
	}

	override fun objDeclarationParameter() {
		// This parse sits outside the loop's catch, so a stored value that is not JSON throws
		// straight up to onCreate.
		val menuAndConfiguration= JSONObject(sharedPref["menuAndConfigurations"])
		val start= menuAndConfiguration.getJSONArray("start")
		// Takes the first entry whose mParameter JSON holds a key equal to className. Entries
		// whose mParameter is malformed are skipped by the catch.
		for(i in 0 until start.length()) {
			try {
				val temp= start.getJSONObject(i).getString("mParameter")
				val temp2= JSONObject(temp)
				if(!temp2.isNull(className)) {
					parameter=temp2.getJSONObject(className)
					// Copies the screen name into the settings before ObjectsDefaults receives
					// them.
					parameter.put("className",className)

					// Builds helpers from the matched settings. The call after the loop runs as
					// well, so ObjectsDefaults is always built, from the empty object when nothing
					// matched.
					objDeclarationHelpers()
					break
				}
			} catch(e:JSONException) {
				e.printStackTrace()
			}
		}
		objDeclarationHelpers()
	}

	override fun objDeclarationHelpers() {
		objDeclarationHelpersObjDefaults()
	}

	private fun objDeclarationHelpersObjDefaults() {
		// ObjectsDefaults keeps this parameter object. objStylishBackground later uses it to paint
		// the root layout.
		objectsDefaults= ObjectsDefaults(applicationContext,parameter)
	}

	private fun objDeclarationFirebaseConfig() {
		mFirebaseRemoteConfig= FirebaseRemoteConfig.getInstance()
		// Developer mode stays off, so fetches follow the library's normal caching.
		mFirebaseRemoteConfig.setConfigSettings(FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build())
		// These XML defaults answer getString until a fetch is activated.
		mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults)
	}

	private fun objDeclarationGoogle() {
		val googleSignInOptions= GoogleSignInOptions
			.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
			.requestIdToken(getString(R.string.default_web_client_id))
			.requestEmail()
			.build()

		mGoogleSignInCLient= GoogleSignIn.getClient(this,googleSignInOptions)

		mAuth= FirebaseAuth.getInstance()
	}

	override fun objDefault() {
		// The fetch completes later on the main thread, so the salts and keys it writes land after
		// clearUserPref in the next step has run.
		objDefaultFetchRemoteConfig()
		objDefaultSharedPreferences()
		objDefaultProgressBar()
		objDefaultForm()
		objDefaultIcon()
		objDefaultHint()
		objDefaultText()
		objDefaultDummy()
	}

	private fun objDefaultFetchRemoteConfig() {
		mFirebaseRemoteConfig.fetch().addOnCompleteListener { task ->
			if (task.isSuccessful) {
				// Activation must come before reading, otherwise objDefaultSalt and objDefaultKey
				// would still read the old or default values.
				mFirebaseRemoteConfig.activateFetched()

				objDefaultSalt()
				objDefaultKey()

			} else {
				// Without fetched values, both login routes are removed from the screen.
				findViewById<Button>(R.id.btnLogin).visibility= View.GONE
				findViewById<CardView>(R.id.cvLoginGoogle).visibility= View.GONE
			}
		}
	}

	private fun objDefaultKey() {
		// Copies key1 through key24 from remote config into shared preferences under the same
		// names.
		for(i in 1..24) {
			sharedPref["key$i"]= mFirebaseRemoteConfig.getString("key$i")
		}
	}

	private fun objDefaultSalt() {
		// Copies salt1 through salt10 in the same way.
		for(i in 1..10) {
			sharedPref["salt$i"]= mFirebaseRemoteConfig.getString("salt$i")
		}
	}

	private fun objDefaultSharedPreferences() {
		sharedPref.clearUserPref()
	}

	override fun objDefaultProgressBar() {
		// Slides the bar image 80.3 pixels to the right over 300 ms and repeats forever. It is
		// only attached here, and startProgressBar starts it.
		val anim= TranslateAnimation(0f,80.3f,0f,0f).apply {
			duration=300
			repeatCount= Animation.INFINITE
		}

		findViewById<ImageView>(R.id.ivProgressBar).animation= anim as Animation
	}

	private fun objDefaultIcon() {
		// An icon value containing "http" is loaded as a URL, after $app_authorities is replaced
		// with the app_authorities string. Any other value leaves both icons on the bundled
		// security image.
		if(parameter.getJSONObject("link").getString("icon").contains("http")) {
			findViewById<NetworkImageView>(R.id.nivIcon).setImageUrl(parameter.getJSONObject("link").getString("icon").replace("\$app_authorities",getString(R.string.app_authorities)), MySingleton.getInstance(this).imageLoader)
			findViewById<NetworkImageView>(R.id.nivIcon2).setImageUrl(parameter.getJSONObject("link").getString("icon").replace("\$app_authorities",getString(R.string.app_authorities)), MySingleton.getInstance(this).imageLoader)
		} else {
			findViewById<NetworkImageView>(R.id.nivIcon).setDefaultImageResId(R.drawable.image_security)
			findViewById<NetworkImageView>(R.id.nivIcon2).setDefaultImageResId(R.drawable.image_security)
		}
	}

	override fun objDefaultForm() {
		if(Build.VERSION.SDK_INT>=23) {
			// On API 23 and above, the input panel shows only when all three runtime permissions
			// are granted. If any one is missing, the permission panel shows instead, with the
			// icon and title.
			if(Build.VERSION.SDK_INT>=23&&checkSelfPermission(Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_GRANTED&&checkSelfPermission(Manifest.permission.GET_ACCOUNTS)==PackageManager.PERMISSION_GRANTED&&checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED) {
				objDefaultFormPermissionGranted()
			} else {
				findViewById<LinearLayout>(R.id.linearPermission).visibility= View.VISIBLE
				findViewById<LinearLayout>(R.id.linearInput).visibility= View.GONE
				findViewById<NetworkImageView>(R.id.nivIcon).visibility= View.VISIBLE
				findViewById<TextView>(R.id.tvTitle).visibility= View.VISIBLE
			}
		} else {
			// Below API 23 these permissions are granted at install time, so the input panel
			// always shows.
			objDefaultFormPermissionGranted()
		}

		// Runs last, so the login_google and register flags can hide parts that the branches above
		// made visible.
		objDefaultFormOthers()
	}

	private fun objDefaultFormPermissionGranted() {
		findViewById<LinearLayout>(R.id.linearPermission).visibility= View.GONE
		findViewById<NetworkImageView>(R.id.nivIcon).visibility= View.GONE
		findViewById<TextView>(R.id.tvTitle).visibility= View.GONE

		findViewById<LinearLayout>(R.id.linearInput).visibility= View.VISIBLE
		findViewById<LinearLayout>(R.id.linearRegister).visibility= View.VISIBLE
	}

	private fun objDefaultFormOthers() {
		// login google
		if(!parameter.getJSONObject("bool").getBoolean("login_google")) {
			findViewById<ImageView>(R.id.ivLeftDivider).visibility= View.GONE
			findViewById<TextView>(R.id.tvTryOtherLogin).visibility= View.GONE
			findViewById<ImageView>(R.id.ivRightDivider).visibility= View.GONE
			findViewById<CardView>(R.id.cvLoginGoogle).visibility= View.GONE
		}

		// register
		if(!parameter.getJSONObject("bool").getBoolean("register")) {
			findViewById<LinearLayout>(R.id.linearRegister).visibility= View.GONE
		}
	}

	private fun objDefaultDummy() {
		// In the debug configuration, fills the username and password fields and ticks the terms
		// box.
		if(Configurations.init(this).debugStatus) {
			findViewById<EditText>(R.id.etUsername).setText("081200000000")
			findViewById<EditText>(R.id.etPassword).setText("YOUR_PASSWORD")
			findViewById<CheckBox>(R.id.chkTermsCondition).isChecked= true
		}
	}

	override fun objDefaultHint() {
		findViewById<EditText>(R.id.etUsername).hint= parameter.getJSONObject("text").getJSONObject("hint").getString("username")
		findViewById<EditText>(R.id.etPassword).hint= parameter.getJSONObject("text").getJSONObject("hint").getString("password")
	}

	override fun objDefaultText() {
		findViewById<Button>(R.id.btnLogin).text= parameter.getJSONObject("text").getJSONObject("login").getString("action")
		findViewById<TextView>(R.id.tvLoginGoogle).text= parameter.getJSONObject("text").getJSONObject("login").getString("action_google")
		findViewById<TextView>(R.id.tvTermsCondition).text= parameter.getJSONObject("text").getString("terms_conditions")
		findViewById<TextView>(R.id.tvForgotPassword).text= parameter.getJSONObject("text").getString("forgot")
		findViewById<TextView>(R.id.tvRegisterAction).text= parameter.getJSONObject("text").getJSONObject("register").getString("action")

		// $app_name in the configured text is replaced with the app's name string.
		findViewById<TextView>(R.id.tvPermission).text= parameter.getJSONObject("text").getJSONObject("permission").getString("information").replace("\$app_name",getString(R.string.app_name))
		findViewById<Button>(R.id.btnPermission).text= parameter.getJSONObject("text").getJSONObject("permission").getString("action")
	}

	override fun objStylish() {
		if(Build.VERSION.SDK_INT>=21) {
			// 0xff000000 is opaque black. The window attribute exists only from API 21.
			window.statusBarColor= 0xff000000.toInt()
		}

		objStylishBackground()
		objStylishTitle()
		objStylishPermission()
		objStylishLogin()
		objStylishLoginDivider()
		objStylishLoginWithGoogle()
		objStylishTermsCondition()
		objStylishForgetPassword()
		objStylishRegisterAction()
		objStylishFont()
	}

	override fun objStylishBackground() {
		objectsDefaults.background(findViewById<ConstraintLayout>(R.id.background))
	}

	private fun objStylishTitle() {
		// title
		if(!parameter.getJSONObject("bool").getBoolean("title")) {
			findViewById<TextView>(R.id.tvTitle).visibility= View.GONE
		} else {
			findViewById<TextView>(R.id.tvTitle).setTextColor(Color.parseColor(parameter.getJSONObject("color").getJSONObject("text").getString("title")))
		}
	}

	private fun objStylishPermission() {
		// Color.parseColor throws IllegalArgumentException on a bad value. This is a
		// RuntimeException, so onCreate's catch ends setup.
		findViewById<TextView>(R.id.tvPermission).setBackgroundColor(Color.parseColor(parameter.getJSONObject("color").getJSONObject("background").getJSONObject("permission").getString("information")))
		findViewById<TextView>(R.id.tvPermission).setTextColor(Color.parseColor(parameter.getJSONObject("color").getJSONObject("text").getJSONObject("permission").getString("information")))

		// Views gained the background setter at API 16. Older versions use the deprecated
		// setBackgroundDrawable with the same drawable.
		if(Build.VERSION.SDK_INT>=16){
			findViewById<Button>(R.id.btnPermission).background= customDrawable.buttonWithRadius(applicationConf.getString("appColor1"),applicationConf.getString("appColor3"))
		} else {
			findViewById<Button>(R.id.btnPermission).setBackgroundDrawable(customDrawable.buttonWithRadius(applicationConf.getString("appColor1"),applicationConf.getString("appColor3")))
		}
	}

	private fun objStylishLogin() {
		if(Build.VERSION.SDK_INT>=16){
			findViewById<Button>(R.id.btnLogin).background= customDrawable.buttonWithRadius(applicationConf.getString("appColor1"),applicationConf.getString("appColor3"))
		} else {
			findViewById<Button>(R.id.btnLogin).setBackgroundDrawable(customDrawable.buttonWithRadius(applicationConf.getString("appColor1"),applicationConf.getString("appColor3")))
		}
	}

	private fun objStylishLoginDivider() {
		// Both divider images share one colour, and the text between them has its own colour.
		findViewById<ImageView>(R.id.ivLeftDivider).setColorFilter(Color.parseColor(parameter.getJSONObject("color").getString("divider")))
		findViewById<TextView>(R.id.tvTryOtherLogin).setTextColor(Color.parseColor(parameter.getJSONObject("color").getJSONObject("text").getString("divider")))
		findViewById<ImageView>(R.id.ivRightDivider).setColorFilter(Color.parseColor(parameter.getJSONObject("color").getString("divider")))
	}

	private fun objStylishLoginWithGoogle() {
		if(Build.VERSION.SDK_INT>=16){
			findViewById<CardView>(R.id.cvLoginGoogle).background= customDrawable.buttonWithRadius(applicationConf.getString("appColor1"),applicationConf.getString("appColor3"))
		} else {
			findViewById<CardView>(R.id.cvLoginGoogle).setBackgroundDrawable(customDrawable.buttonWithRadius(applicationConf.getString("appColor1"),applicationConf.getString("appColor3")))
		}
	}

	private fun objStylishTermsCondition() {
		findViewById<CheckBox>(R.id.chkTermsCondition).setTextColor(Color.parseColor(parameter.getJSONObject("color").getJSONObject("text").getJSONObject("terms_conditions").getString("action")))
		findViewById<TextView>(R.id.tvTermsCondition).setTextColor(Color.parseColor(parameter.getJSONObject("color").getJSONObject("text").getJSONObject("terms_conditions").getString("information")))
	}

	private fun objStylishForgetPassword() {
		findViewById<TextView>(R.id.tvForgotPassword).setTextColor(Color.parseColor(parameter.getJSONObject("color").getJSONObject("text").getString("forgot")))
	}

	private fun objStylishRegisterAction() {
		findViewById<TextView>(R.id.tvRegisterInfo).setTextColor(Color.parseColor(parameter.getJSONObject("color").getJSONObject("text").getJSONObject("register").getString("information")))
		findViewById<TextView>(R.id.tvRegisterAction).setTextColor(Color.parseColor(parameter.getJSONObject("color").getJSONObject("text").getJSONObject("register").getString("action")))
	}

	override fun objStylishFont() {
		// fonts is looked up by name, and a missing name leaves that view with whatever the lookup
		// returns.
		findViewById<TextView>(R.id.tvTitle).typeface= fonts["continuum_second"]
		findViewById<EditText>(R.id.etUsername).typeface= fonts["continuum_second"]
		findViewById<EditText>(R.id.etPassword).typeface= fonts["continuum_second"]
		findViewById<Button>(R.id.btnLogin).typeface= fonts["continuum_third"]
		findViewById<TextView>(R.id.tvTryOtherLogin).typeface= fonts["continuum_first"]
		findViewById<TextView>(R.id.tvLoginGoogle).typeface= fonts["continuum_third"]
		findViewById<CheckBox>(R.id.chkTermsCondition).typeface= fonts["continuum_second"]
		findViewById<TextView>(R.id.tvTermsCondition).typeface= fonts["continuum_second"]
		findViewById<TextView>(R.id.tvForgotPassword).typeface= fonts["continuum_second"]
		findViewById<TextView>(R.id.tvRegisterInfo).typeface= fonts["continuum_second"]
		findViewById<TextView>(R.id.tvRegisterAction).typeface= fonts["continuum_second"]
		findViewById<TextView>(R.id.tvPermission).typeface= fonts["continuum_second"]
		findViewById<Button>(R.id.btnPermission).typeface= fonts["continuum_second"]
	}

	override fun objAction() {
		findViewById<TextView>(R.id.tvTitle).setOnClickListener {
			tvTitle()
		}
		findViewById<ImageView>(R.id.ivPassEye).setOnClickListener {
			ivPassEye()
		}
		// The login and Google handlers check the progress overlay, so a second tap during a
		// request shows a message instead of sending again.
		findViewById<Button>(R.id.btnLogin).setOnClickListener {
			btnLogin()
		}
		findViewById<CardView>(R.id.cvLoginGoogle).setOnClickListener {
			cvLoginGoogle()
		}
		findViewById<TextView>(R.id.tvTermsCondition).setOnClickListener {
			tvTermsCondition()
		}
		findViewById<TextView>(R.id.tvForgotPassword).setOnClickListener {
			tvForgotPassword()
		}

		findViewById<TextView>(R.id.tvRegisterAction).setOnClickListener {
			tvRegisterAction()
		}
		findViewById<Button>(R.id.btnPermission).setOnClickListener {
			btnPermission()
		}
	}

	private fun tvTitle() {
		devCounting += 1
		// On the seventeenth tap the count resets and the link in the developer string resource
		// opens in a viewer.
		if(devCounting==17) {
			devCounting=0
			startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.developer))))
		}
	}

	private fun ivPassEye() {
		findViewById<ImageView>(R.id.ivPassEye).run {
			// Any tag other than "hide", including no tag at all (which prints as "null"),
			// switches the field to hidden password input.
			if(tag.toString()=="hide") {
				tag="show"
				this@ActivitiesUserChecking.findViewById<EditText>(R.id.etPassword).inputType= InputType.TYPE_CLASS_TEXT
			} else {
				tag="hide"
				this@ActivitiesUserChecking.findViewById<EditText>(R.id.etPassword).inputType= InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
			}
		}
	}

	private fun btnLogin() {
		if(findViewById<EditText>(R.id.etUsername).text.toString()=="0000000001") {
			testCopy()
		}
		else if(!findViewById<CheckBox>(R.id.chkTermsCondition).isChecked) {
			Toast.makeText(this,parameter.getJSONObject("text").getJSONObject("message").getString("terms_conditions"),Toast.LENGTH_SHORT).show()
		}
		else if(findViewById<FrameLayout>(R.id.frameProgressBar).visibility==View.VISIBLE) {
			Toast.makeText(this,parameter.getJSONObject("text").getJSONObject("message").getString("on_process"),Toast.LENGTH_SHORT).show()
		}
		else if(findViewById<EditText>(R.id.etUsername).text.toString().isEmpty()) {
			Toast.makeText(applicationContext,parameter.getJSONObject("text").getJSONObject("message").getJSONObject("empty").getString("username"),Toast.LENGTH_SHORT).show()
		}
		else if(findViewById<EditText>(R.id.etPassword).text.toString().isEmpty()) {
			Toast.makeText(applicationContext,parameter.getJSONObject("text").getJSONObject("message").getJSONObject("empty").getString("password"),Toast.LENGTH_SHORT).show()
		}
		else {
			val obj= JSONObject()
			obj.put("service","login")
			// The token may still be empty if renewal has not finished, and it is sent as it
			// stands.
			obj.put("token",sharedPref["token"])

			sharedPref["username"]= findViewById<EditText>(R.id.etUsername).text.toString()
			sharedPref["password"]= findViewById<EditText>(R.id.etPassword).text.toString()

			// setup null
			firebaseUser= null

			// signout google if still signin on background
			FirebaseAuth.getInstance().signOut()

			// request adds the account, version, device and otp entries to this body before it is
			// posted.
			request(obj)
		}
	}

	private fun testCopy() {
		val clipboard= applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
		val clip= ClipData.newPlainText(null, findViewById<EditText>(R.id.etPassword).text.toString())
		clipboard.setPrimaryClip(clip)
		Toast.makeText(applicationContext,"Tersalin",Toast.LENGTH_SHORT).show()
	}

	private fun cvLoginGoogle() {
		if(!findViewById<CheckBox>(R.id.chkTermsCondition).isChecked) {
			Toast.makeText(this,parameter.getJSONObject("text").getJSONObject("message").getString("terms_conditions"),Toast.LENGTH_SHORT).show()
		}
		else if(findViewById<FrameLayout>(R.id.frameProgressBar).visibility==View.VISIBLE) {
			Toast.makeText(this,parameter.getJSONObject("text").getJSONObject("message").getString("on_process"),Toast.LENGTH_SHORT).show()
		}
		else if(sharedPref["token"].isNullOrBlank()) {
			recreate()
		}
		else {
			Toast.makeText(this,parameter.getJSONObject("text").getJSONObject("message").getString("wait_process"),Toast.LENGTH_SHORT).show()
			// The chosen account comes back in onActivityResult under signInRC.
			startActivityForResult(mGoogleSignInCLient.signInIntent,signInRC)
		}
	}

	private fun tvTermsCondition() {
		startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(parameter.getJSONObject("link").getString("terms_conditions"))))
	}

	private fun tvForgotPassword() {
		// Only the username is needed; the password field is ignored here.
		if(findViewById<EditText>(R.id.etUsername).text.toString().isEmpty()) {
			Toast.makeText(applicationContext,parameter.getJSONObject("text").getJSONObject("message").getJSONObject("empty").getString("username"),Toast.LENGTH_SHORT).show()
		} else {
			val obj= JSONObject()
			obj.put("service","otp")
			obj.put("type","request")

			// This rc value travels through onRequest into the OTP screen's extras.
			obj.put("rc","forgot_password")

			// Clears stored user data before the username is saved, so only the new username
			// remains for the OTP flow.
			sharedPref.clearUserPref()
			sharedPref["username"]= findViewById<EditText>(R.id.etUsername).text.toString()

			request(obj)
		}
	}

	private fun tvRegisterAction() {
		// If register_v3 is absent or null, the isNull check sends the user to the older matching
		// screen instead of ActivitiesRegister.
		if(!parameter.getJSONObject("bool").isNull("register_v3") && parameter.getJSONObject("bool").getBoolean("register_v3")) {
			startActivity(Intent(this,ActivitiesRegister::class.java))
		} else {
			Intent(this,ActivitiesUserMatching::class.java).run {
				putExtra("title",parameter.getJSONObject("text").getJSONObject("register").getString("title"))
				putExtra("register",true)

				startActivity(this)
			}
		}
	}

	private fun btnPermission() {
		if(Build.VERSION.SDK_INT>=23&&(checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED||checkSelfPermission(Manifest.permission.GET_ACCOUNTS)!=PackageManager.PERMISSION_GRANTED||checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)) {
			// The result arrives in onRequestPermissionsResult under request code 35.
			requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE,Manifest.permission.GET_ACCOUNTS,Manifest.permission.WRITE_EXTERNAL_STORAGE),35)
		} else {
			// Reached when all three permissions are already granted, or below API 23. It shows
			// the input and register panels without checking the register flag.
			findViewById<LinearLayout>(R.id.linearPermission).visibility= View.GONE
			findViewById<LinearLayout>(R.id.linearInput).visibility= View.VISIBLE
			findViewById<LinearLayout>(R.id.linearRegister).visibility= View.VISIBLE

			findViewById<NetworkImageView>(R.id.nivIcon).visibility= View.GONE
			findViewById<TextView>(R.id.tvTitle).visibility= View.GONE
		}
	}

	private fun btnLoginx() {

	}

	private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
		// Only the ID token is passed; the access token argument is null.
		val credential= GoogleAuthProvider.getCredential(acct.idToken,null)

		mAuth.signInWithCredential(credential).addOnCompleteListener(this) { task ->
			if(task.isSuccessful) {
				// Success stores the Firebase user and sends the user_checking request. Failure
				// shows the configured message and sends nothing.
				firebaseUser= mAuth.currentUser
				updateUI(firebaseUser!!)
			}
			else {
				Toast.makeText(applicationContext, parameter.getJSONObject("text").getJSONObject("message").getString("auth_google_failed"),Toast.LENGTH_SHORT).show()
			}
		}
	}

	private fun updateUI(user:FirebaseUser?) {
		// A null user sends nothing.
		if(user!=null) {
			val obj= JSONObject()
			obj.put("service","user_checking")
			obj.put("token",sharedPref["token"])

			request(obj)
		}
	}

	internal fun request(obj:JSONObject) {
		// Shows the overlay first, so the login handlers refuse further taps until the response
		// arrives.
		startProgressBar()

		Accounts(this,obj)
		AppVersion(this,obj)
		Device.set(this,obj)

		// getJSONObject throws JSONException if the body has no "device" entry by this point.
		Log.d(className,"device "+obj.getJSONObject("device"))

		// The otp flag is copied from the screen settings into the request body.
		obj.put("otp",parameter.getJSONObject("bool").getBoolean("otp"))

		Request
			.init(this,obj,object: AnyListener {
				override fun result(vararg any: Any?) {
					// The overlay is hidden before parsing, so it hides even when the response is
					// not valid JSON.
					stopProgressBar()
					try {
						val response=JSONObject(any[0] as String)
						when {
							response.getString("status")=="success" -> {
								// A success status goes to onRequest, whatever the service was.
								onRequest(obj,response)
							}
							obj.getString("service")=="login" -> {
								// When otp_reset is false, the popup gets an alert-type dismiss
								// setting. Otherwise it gets null.
								var dismissListener: JSONObject?=null

								// alert type when otp is not required for reset
								if(!parameter.getJSONObject("bool").getBoolean("otp_reset")) {
									dismissListener=JSONObject().put("type","alert")
								}
								PopupMessage
									.init(this@ActivitiesUserChecking)
									.show(response, object : AnyListener {
										override fun result(vararg any: Any?) {
											when {
												// The popup listener receives the pressed action at
												// any[0], a type at any[1] and the dialog at any[2].
												// "cancel" and any other type only dismiss.
												any[0] as String=="cancel" -> {
													(any[2] as AlertDialog).dismiss()
												}
												any[1] as String=="otp" -> {
													val obj= JSONObject()
													obj.put("service","otp")
													obj.put("type","request")
													// The failed response's response_code becomes the rc
													// of a new OTP request, so the OTP screen knows
													// which flow it serves.
													obj.put("rc",response.getString("response_code"))

													// setup null
													firebaseUser= null

													// signout google if still signin on background
													FirebaseAuth.getInstance().signOut()

													request(obj)
												}
												else -> {
													(any[2] as AlertDialog).dismiss()
												}
											}
										}
									},dismissListener)
							}
							obj.getString("service")=="user_checking" -> {
								// For user_checking, a non-success status also opens the matching
								// screen.
								startActivity(Intent(this@ActivitiesUserChecking, ActivitiesUserMatching::class.java))
								finish()
							}
							else -> {
								PopupMessage
									.init(this@ActivitiesUserChecking)
									.show(response, null,JSONObject().put("auto_dismiss",true))
							}
						}
					} catch(e:JSONException) {
						// Parse errors are only logged to Crashlytics, and the overlay is already
						// hidden.
						Crashlytics.log(Log.ERROR,className,e.message)
					}
				}
			})
			.send(
				Configurations.init(this).url,
				parameter.getString("timeout")
			)

		Log.d(className,Configurations.init(this).url)
	}

	internal fun onRequest(obj: JSONObject, response: JSONObject) {
		// Saves user, member and server fields first, so the next screen can read them from shared
		// preferences.
		saveSharedPreferences(response)
		when {
			// otp
			parameter.getJSONObject("bool").getBoolean("otp") -> {
				startActivity(
					Intent(this, ActivitiesOTP::class.java).apply {
						putExtra("information", response.getString("information"))
						putExtra("countdown", response.getInt("countdown"))
						// rc defaults to an empty string. Only the forgot-password and popup OTP
						// requests set it.
						putExtra("rc", if(!obj.isNull("rc")) obj.getString("rc") else "")
					}
				)
				finish()
			}
			// otp for reset
			(parameter.getJSONObject("bool").getBoolean("otp_reset") && obj.getString("service")=="otp") -> {
				Log.d(className,"2")
				startActivity(
					Intent(this, ActivitiesOTP::class.java).apply {
						putExtra("information", response.getString("information"))
						putExtra("countdown", response.getInt("countdown"))
						putExtra("rc", if(!obj.isNull("rc")) obj.getString("rc") else "")
					}
				)
				finish()
			}
			// sq: user question required
			(parameter.getJSONObject("bool").getBoolean("sq") && response.getBoolean("user_question")) -> {
				Log.d(className,"3")
				startActivity(
					Intent(this, com.garranex.manis.mobile.payment.v1.ActivitiesUserAuthSuccess::class.java).apply {
						putExtra("icon", response.getString("icon"))
						putExtra("message", response.getString("message"))
						putExtra("question", response.getBoolean("user_question"))
						putExtra("register", false)
					}
				)
				finish()
			}
			else -> {
				Log.d(className,"4")
				// Only this final branch marks the user as logged in before opening home.
				sharedPref["isLogin"]= "true"

				startActivity(Intent(this, ActivitiesHome::class.java))
				finish()
			}
		}
	}

	private fun startProgressBar() {
		findViewById<FrameLayout>(R.id.frameProgressBar).visibility= View.VISIBLE
		// Rebuilds the animation if the view has none, then starts it.
		if(findViewById<ImageView>(R.id.ivProgressBar).animation==null) objDefaultProgressBar()
		findViewById<ImageView>(R.id.ivProgressBar).animation.start()
	}

	internal fun stopProgressBar() {
		findViewById<FrameLayout>(R.id.frameProgressBar).visibility= View.GONE
		// The null check keeps cancel from running on a view that has no animation attached.
		if(findViewById<ImageView>(R.id.ivProgressBar).animation!=null)
			findViewById<ImageView>(R.id.ivProgressBar).animation.cancel()
	}

	private fun saveSharedPreferences(response:JSONObject) {
		for(key in response.keys()) {
			// The match is by substring: "user_id" and "server_time" are saved, "status" is not.
			// getString turns numbers and booleans into strings.
			if(key.contains("user")||key.contains("member")||key.contains("server")) {
				sharedPref[key]= response.getString(key)
			}
		}
	}

	@Override
	override fun onActivityResult(requestCode:Int,resultCode:Int,data:Intent?) {
		super.onActivityResult(requestCode,resultCode,data)
		// Only the Google sign-in request code is handled here.
		if(requestCode==signInRC) {
			val task= GoogleSignIn.getSignedInAccountFromIntent(data)
			try {
				// A cancelled or failed sign-in throws ApiException, which is printed only, with
				// no message shown.
				val acc= task.getResult(ApiException::class.java)
				firebaseAuthWithGoogle(acc!!)
			} catch(e:ApiException) {
				e.printStackTrace()
			}
		}
	}

	public override fun onRequestPermissionsResult(requestCode:Int,permissions:Array<out String>,grantResults:IntArray) {
		// Only code 35, the permission request from btnPermission, is handled.
		when(requestCode) {
			35 -> onRequestPermissionsResult35(permissions,grantResults)
		}
	}

	private fun onRequestPermissionsResult35(permissions:Array<out String>, grantResults:IntArray) {
		// An empty result means the request was interrupted, so nothing changes.
		if(grantResults.isEmpty()) return
		// Checks indexes 0 to 2 in the order btnPermission requested them. All three granted
		// reruns btnPermission, which now shows the input panel.
		if(permissions[0]==Manifest.permission.READ_PHONE_STATE&&grantResults[0]==PackageManager.PERMISSION_GRANTED&&permissions[1]==Manifest.permission.GET_ACCOUNTS&&grantResults[1]==PackageManager.PERMISSION_GRANTED&&permissions[2]==Manifest.permission.WRITE_EXTERNAL_STORAGE&&grantResults[2]==PackageManager.PERMISSION_GRANTED) {
			btnPermission()
		} else {
			// When none of the three may show a rationale, for instance after "don't ask again",
			// the app details settings page opens. onResume re-checks when the user returns.
			if(Build.VERSION.SDK_INT>=23&&!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)&&!shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)&&!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				val intent= Intent()
				intent.action= Settings.ACTION_APPLICATION_DETAILS_SETTINGS
				intent.data= Uri.parse("package:"+packageName)
				startActivity(intent)
			}
		}
	}

	companion object {
		/**
		 * Set in objDeclarationInit to the newest instance. Reading it before any onCreate throws
		 * UninitializedPropertyAccessException.
		 */
		lateinit var activity:AppCompatActivity
	}
}
