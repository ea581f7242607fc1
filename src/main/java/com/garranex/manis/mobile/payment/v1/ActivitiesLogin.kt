/*
 * Builds a login screen whose content, colours and visibility all come from a JSON configuration
 * stored in shared preferences, then sends a login request and stores parts of the reply. onCreate
 * runs four phases in a fixed order: class name, data and layout defaults, styling, then click
 * wiring. The defaults phase fills mParameterPage, and every styling step reads it. A tap is
 * routed through onClick; login goes through request, whose listener either shows a popup or
 * passes a successful reply to onRequest, which saves user and member entries to preferences.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.Space
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.android.volley.toolbox.NetworkImageView
import com.crashlytics.android.Crashlytics
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.information.AppVersion
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.v1.adapter.AdapterHelpersList
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v1.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v1.network.Request
import com.garranex.manis.mobile.payment.v3.information.Device
import com.garranex.manis.mobile.payment.volley.MySingleton

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the login screen. The base class supplies the shared state used here, such as
 * jsonApplication, customDrawable, fontContinuum and sharedPreferences.
 */
class ActivitiesLogin : ActivitiesMaster(), View.OnClickListener {
    /**
     * The parsed mParameter object of the "act_login" start entry, with className added to it. If
     * no such entry exists, it is never assigned, and the first styling read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mParameterPage : JSONObject
    /**
     * The whole "act_register" start entry, not just its mParameter. It is only read when register
     * is tapped, so a missing entry fails only at that point.
     */
    private lateinit var mRegisterPage : JSONObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_login)
        // The order matters. className must exist before objectsDefaultData matches pages and adds
        // it to mParameterPage, and styling must follow the defaults that fill mParameterPage.
        objectsDeclaration()
        objectsDefault()
        objectsStylish()
        objectsAction()
    }

    /**
     * Shows the overlay and runs the sliding animation, rebuilding it first if the image view has
     * none attached.
     */
    private fun startProgressBar(){
        findViewById<FrameLayout>(R.id.frameProgressBar).visibility = View.VISIBLE
        if (findViewById<ImageView>(R.id.ivProgressBar).animation == null) objectsDefaultProgressBar()
        findViewById<ImageView>(R.id.ivProgressBar).animation.start()
    }
    /**
     * Hides the overlay and cancels the animation if one is attached. It is called first in the
     * request callback, so the overlay goes away on every reply, whether it succeeded or failed.
     */
    private fun stopProgressBar(){
        findViewById<FrameLayout>(R.id.frameProgressBar).visibility = View.GONE
        if (findViewById<ImageView>(R.id.ivProgressBar).animation != null){
            findViewById<ImageView>(R.id.ivProgressBar).animation.cancel()
        }
    }

    private fun objectsDeclaration(){
        // Derives the page key from the class name. "ActivitiesLogin" lowercases to
        // "activitieslogin", and replacing "activities" gives "act_login", the value
        // objectsDefaultData matches.
        className = javaClass.simpleName.toLowerCase().replace("activities","act_",false)
    }
    /**
     * Sets or clears the given flag bits in the window attributes and leaves all other bits as
     * they were. For example, flags 0b1010 with bits 0b0010 and on=false becomes 0b1000.
     */
    private fun setWindowFlag(bits: Int, on: Boolean) {
        val win = window
        val winParams = win.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        // The attributes must be assigned back so that the window applies the changed flags.
        window.attributes = winParams
    }
    private fun objectsDefault(){
        objectsDefaultData()
        objectsDefaultProgressBar()
        objectsDefaultContent()
        objectsDefaultFrameCircle()
        objectsDefaultStatusBarTransparent()
    }
    /**
     * Reads "application", "customerService" and "start" from the stored configuration. A missing
     * top-level key throws JSONException out of onCreate, because those reads are outside the try.
     */
    private fun objectsDefaultData(){
        jsonApplication = JSONObject(sharedPreferences.getPreferences("menuAndConfigurations")).getJSONObject("application")
        jsonCustomerService = JSONObject(sharedPreferences.getPreferences("menuAndConfigurations")).getJSONArray("customerService")
        val jsonArrayStart = JSONObject(sharedPreferences.getPreferences("menuAndConfigurations")).getJSONArray("start")
        // Each start entry is parsed separately. An entry with a bad or missing mParameter or page
        // is printed and skipped, and the loop continues with the rest.
        for(i in 0 until jsonArrayStart.length()) {
            try {
                val jsonObjectTemp = jsonArrayStart.getJSONObject(i)
                val mParameterPageTemp = JSONObject(jsonObjectTemp.getString("mParameter"))
                if (mParameterPageTemp.getString("page") == "act_login"){
                    mParameterPage = mParameterPageTemp
                    // put returns the same object, so className is added to mParameterPage itself.
                    // If several entries match "act_login", the last one wins and objectsDefaults
                    // is rebuilt for each.
                    objectsDefaults = ObjectsDefaults(applicationContext, mParameterPage.put("className", className))
                }
                else if (mParameterPageTemp.getString("page") == "act_register"){
                    mRegisterPage = jsonObjectTemp
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
    /**
     * Creates an endlessly repeating 300 ms horizontal slide from x 0 to 80.3 and attaches it to
     * the progress image.
     */
    private fun objectsDefaultProgressBar(){
        val translateAnimation = android.view.animation.TranslateAnimation(0.0f, 80.3f, 0.0f, 0.0f)
        translateAnimation.duration = 300
        translateAnimation.repeatCount = android.view.animation.Animation.INFINITE
        findViewById<ImageView>(R.id.ivProgressBar).animation = translateAnimation
    }
    /**
     * When appRegister is "no", the register button is hidden here. objectsStylishRegister never
     * sets it back to visible, so both settings must allow the button for it to appear.
     */
    private fun objectsDefaultContent(){
        if (jsonApplication.getString("appRegister") == "no") {
            findViewById<Button>(R.id.btnRegister).visibility = View.GONE
        }
        findViewById<TextView>(R.id.tvTitle).text = jsonApplication.getString("appName")
        findViewById<TextView>(R.id.tvCreated).text = jsonApplication.getString("appCreated")
    }
    /**
     * Sizes the circle frame as a square twice the display width. For example, a 1080 px wide
     * display gives 2160 by 2160.
     */
    private fun objectsDefaultFrameCircle(){
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val params = ConstraintLayout.LayoutParams(size.x * 2, size.x * 2)
        params.leftToLeft = findViewById<ConstraintLayout>(R.id.background).id
        params.rightToRight = findViewById<ConstraintLayout>(R.id.background).id
        params.bottomToBottom = findViewById<Space>(R.id.space).id
        params.topToTop = findViewById<Space>(R.id.space).id
        // The frame is centred horizontally on the background and placed vertically on the space
        // view with a bias of 0.8, so most of the oversized circle sits below the space.
        params.verticalBias = 0.8f
        findViewById<FrameLayout>(R.id.frameCircle).layoutParams = params
    }
    /**
     * Draws the layout behind a transparent status bar.
     */
    private fun objectsDefaultStatusBarTransparent() {
        //for status bar transparent
        if (Build.VERSION.SDK_INT in 19..20) {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
        }
        if (Build.VERSION.SDK_INT >= 19) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        // On 21 and later, the translucent flag is cleared again so that the status bar colour can
        // be set to fully transparent.
        if (Build.VERSION.SDK_INT >= 21) {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            window.statusBarColor = Color.TRANSPARENT
        }
    }
    /**
     * Every step reads mParameterPage or jsonApplication directly. A missing key throws
     * JSONException, and a bad colour string throws IllegalArgumentException from
     * Color.parseColor, and neither is caught here.
     */
    private fun objectsStylish(){
        objectsStylishBackground()
        objectsStylishFrameCircle()
        objectsStylishCS()
        objectsStylishFrameIcon()
        objectsStylishIcon()
        objectsStylishTitle()
        objectsStylishInput()
        objectsStylishLogin()
        objectsStylishRegister()
        objectsStylishForgot()
        objectsStylishCreated()
        objectsStylishFont()
    }
    private fun objectsStylishBackground(){
        objectsDefaults.background(findViewById<ConstraintLayout>(R.id.background))
    }
    private fun objectsStylishFrameCircle(){
        // fcBC is read even when fcBGCD is true and its value goes unused, so the key must still
        // be present. When fcBGCD is true, the app colours and a fixed white third argument are
        // used instead.
        val colorBC = if (mParameterPage.getString("fcBC") == "default") "#FFFFFF" else mParameterPage.getString("fcBC")
        val drawable = if(mParameterPage.getBoolean("fcBGCD")) {
            customDrawable.circle(jsonApplication.getString("appColor1"), jsonApplication.getString("appColor2"), "#FFFFFF")
        }else {
            customDrawable.circle(mParameterPage.getString("fcBGColor1"), mParameterPage.getString("fcBGColor2"), colorBC)
        }
        // The background property setter needs API 16. Older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            findViewById<FrameLayout>(R.id.frameCircle).background = drawable
        } else {
            findViewById<FrameLayout>(R.id.frameCircle).setBackgroundDrawable(drawable)
        }
    }
    /**
     * When csVisibility is true, the icon is tinted white for "default" or with the given colour.
     * When it is false, the icon is hidden, and its click handler can no longer be reached.
     */
    private fun objectsStylishCS(){
        val csVisibility = mParameterPage.getBoolean("csVisibility")
        val csColorFilter = mParameterPage.getString("csColorFilter")
        if (csVisibility){
            if (csColorFilter == "default") {findViewById<ImageView>(R.id.ivCS).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)}
            else {findViewById<ImageView>(R.id.ivCS).setColorFilter(Color.parseColor(csColorFilter), PorterDuff.Mode.SRC_ATOP)}
        }else{
            findViewById<ImageView>(R.id.ivCS).visibility = View.GONE
        }
    }
    private fun objectsStylishFrameIcon(){
        val colorBC = if (mParameterPage.getString("fiBC") == "default") "#FFFFFF" else mParameterPage.getString("fiBC")
        val drawable = if(mParameterPage.getBoolean("fiBGCD")) {
            customDrawable.circle(jsonApplication.getString("appColor1"), jsonApplication.getString("appColor2"), "#FFFFFF")
        }else {
            customDrawable.circle(mParameterPage.getString("fiBGColor1"), mParameterPage.getString("fiBGColor2"), colorBC)
        }
        if (Build.VERSION.SDK_INT >= 16) {
            findViewById<FrameLayout>(R.id.frameIcon).background = drawable
        } else {
            findViewById<FrameLayout>(R.id.frameIcon).setBackgroundDrawable(drawable)
        }
    }
    private fun objectsStylishIcon(){
        // Any iconURL containing "http" is loaded through the shared image loader. Anything else
        // leaves only the launcher icon as the default image.
        if(mParameterPage.getString("iconURL").contains("http")){
            findViewById<NetworkImageView>(R.id.nivIcon).setImageUrl(mParameterPage.getString("iconURL"), MySingleton.getInstance(applicationContext).imageLoader)
        }else{
            findViewById<NetworkImageView>(R.id.nivIcon).setDefaultImageResId(R.mipmap.ic_launcher)
        }
        if (mParameterPage.getString("iconColorFilter") != "default"){
            findViewById<NetworkImageView>(R.id.nivIcon).setColorFilter(Color.parseColor(mParameterPage.getString("iconColorFilter")), PorterDuff.Mode.SRC_ATOP)
        }
    }
    private fun objectsStylishTitle(){
        if (mParameterPage.getString("titleTextColor") == "default") {findViewById<TextView>(R.id.tvTitle).setTextColor(Color.parseColor("#303030"))}
        else {findViewById<TextView>(R.id.tvTitle).setTextColor(Color.parseColor(mParameterPage.getString("titleTextColor")))}
    }
    /**
     * The same drawable instance is set on both the username and password frames. The icon tint
     * and text colour each fall back to white when set to "default".
     */
    private fun objectsStylishInput(){
        val drawable = if(mParameterPage.getBoolean("inputBGCD")) {
            customDrawable.buttonWithRadius("#C0000000", "#C0000000")
        }else {
            customDrawable.buttonWithRadius(mParameterPage.getString("inputBGColor1"), mParameterPage.getString("inputBGColor2"))
        }
        if (Build.VERSION.SDK_INT >= 16) {
            findViewById<FrameLayout>(R.id.frameUsername).background = drawable
            findViewById<FrameLayout>(R.id.framePassword).background = drawable
        } else {
            findViewById<FrameLayout>(R.id.frameUsername).setBackgroundDrawable(drawable)
            findViewById<FrameLayout>(R.id.framePassword).setBackgroundDrawable(drawable)
        }
        if (mParameterPage.getString("inputColorFilter") == "default") {
            findViewById<ImageView>(R.id.ivUsername).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            findViewById<ImageView>(R.id.ivPassword).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }
        else {
            findViewById<ImageView>(R.id.ivUsername).setColorFilter(Color.parseColor(mParameterPage.getString("inputColorFilter")), PorterDuff.Mode.SRC_ATOP)
            findViewById<ImageView>(R.id.ivPassword).setColorFilter(Color.parseColor(mParameterPage.getString("inputColorFilter")), PorterDuff.Mode.SRC_ATOP)
        }
        if (mParameterPage.getString("inputTextColor") == "default") {
            findViewById<EditText>(R.id.etUsername).setTextColor(Color.WHITE)
            findViewById<EditText>(R.id.etPassword).setTextColor(Color.WHITE)
        }
        else {
            findViewById<EditText>(R.id.etUsername).setTextColor(Color.parseColor(mParameterPage.getString("inputTextColor")))
            findViewById<EditText>(R.id.etPassword).setTextColor(Color.parseColor(mParameterPage.getString("inputTextColor")))
        }
    }
    /**
     * When loginBGCD is true, the gradient uses appColor1 and appColor3, not appColor2. When
     * loginVisibility is false, the button is hidden.
     */
    private fun objectsStylishLogin() {
        if (mParameterPage.getBoolean("loginVisibility")) {
            val drawable = if (mParameterPage.getBoolean("loginBGCD")) {
                customDrawable.buttonWithRadius(jsonApplication.getString("appColor1"), jsonApplication.getString("appColor3"))
            } else {
                customDrawable.buttonWithRadius(mParameterPage.getString("loginBGColor1"), mParameterPage.getString("loginBGColor3"))
            }
            if (Build.VERSION.SDK_INT >= 16) {
                findViewById<Button>(R.id.btnLogin).background = drawable
            } else {
                findViewById<Button>(R.id.btnLogin).setBackgroundDrawable(drawable)
            }
            findViewById<Button>(R.id.btnLogin).text = mParameterPage.getString("loginText")
        } else {
            findViewById<Button>(R.id.btnLogin).visibility = View.GONE
        }
    }
    /**
     * Follows the same rules as the login button, using the register keys.
     */
    private fun objectsStylishRegister() {
        if (mParameterPage.getBoolean("registerVisibility")) {
            val drawable = if (mParameterPage.getBoolean("registerBGCD")) {
                customDrawable.buttonWithRadius(jsonApplication.getString("appColor1"), jsonApplication.getString("appColor3"))
            } else {
                customDrawable.buttonWithRadius(mParameterPage.getString("registerBGColor1"), mParameterPage.getString("registerBGColor3"))
            }
            if (Build.VERSION.SDK_INT >= 16) {
                findViewById<Button>(R.id.btnRegister).background = drawable
            } else {
                findViewById<Button>(R.id.btnRegister).setBackgroundDrawable(drawable)
            }
            findViewById<Button>(R.id.btnRegister).text = mParameterPage.getString("registerText")
        } else {
            findViewById<Button>(R.id.btnRegister).visibility = View.GONE
        }
    }
    /**
     * Uses the clear button drawable with white as its second colour. Only the first colour comes
     * from the configuration.
     */
    private fun objectsStylishForgot() {
        if (mParameterPage.getBoolean("forgotVisibility")) {
            val drawable = if (mParameterPage.getBoolean("forgotBGCD")) {
                customDrawable.buttonClearWithRadius(jsonApplication.getString("appColor1"), "#FFFFFF")
            } else {
                customDrawable.buttonClearWithRadius(mParameterPage.getString("forgotBGColor1"), "#FFFFFF")
            }
            if (Build.VERSION.SDK_INT >= 16) {
                findViewById<Button>(R.id.btnForgot).background = drawable
            } else {
                findViewById<Button>(R.id.btnForgot).setBackgroundDrawable(drawable)
            }
            findViewById<Button>(R.id.btnForgot).text = mParameterPage.getString("forgotText")
        } else {
            findViewById<Button>(R.id.btnForgot).visibility = View.GONE
        }
    }
    /**
     * With footerBGCD set, the footer uses white text on appColor1. Otherwise both colours come
     * from the footer keys.
     */
    private fun objectsStylishCreated(){
        if (mParameterPage.getBoolean("footerVisibility")){
            if(mParameterPage.getBoolean("footerBGCD")){
                findViewById<TextView>(R.id.tvCreated).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.tvCreated).setBackgroundColor(Color.parseColor(jsonApplication.getString("appColor1")))
            }else{
                findViewById<TextView>(R.id.tvCreated).setTextColor(Color.parseColor(mParameterPage.getString("footerTextColor")))
                findViewById<TextView>(R.id.tvCreated).setBackgroundColor(Color.parseColor(mParameterPage.getString("footerBGColor1")))
            }
        }else{
            findViewById<TextView>(R.id.tvCreated).visibility = View.GONE
        }
    }
    /**
     * Applies entry 2 of fontContinuum to all text views, inputs and buttons. The popups and the
     * help sheet title use the same entry.
     */
    private fun objectsStylishFont(){
        findViewById<TextView>(R.id.tvTitle).typeface = fontContinuum[2]
        findViewById<EditText>(R.id.etUsername).typeface = fontContinuum[2]
        findViewById<EditText>(R.id.etPassword).typeface = fontContinuum[2]
        findViewById<Button>(R.id.btnLogin).typeface = fontContinuum[2]
        findViewById<Button>(R.id.btnRegister).typeface = fontContinuum[2]
        findViewById<Button>(R.id.btnForgot).typeface = fontContinuum[2]
        findViewById<TextView>(R.id.tvCreated).typeface = fontContinuum[2]
    }
    /**
     * The activity itself is the listener for these four views. onClick tells them apart.
     */
    private fun objectsAction(){
        findViewById<ImageView>(R.id.ivCS).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.frameIcon).setOnClickListener(this)
        findViewById<Button>(R.id.btnLogin).setOnClickListener(this)
        findViewById<Button>(R.id.btnRegister).setOnClickListener(this)
    }
    override fun onClick(view: View) {
        // Each branch compares the tapped view with the view found by id. A view not listed here
        // falls through and does nothing.
        when (view) {
            findViewById<ImageView>(R.id.ivCS) -> ivCS()
            findViewById<FrameLayout>(R.id.frameIcon) -> frameIcon()
            findViewById<Button>(R.id.btnLogin) -> btnLogin()
            findViewById<Button>(R.id.btnRegister) -> btnRegister()
        }
    }
    /**
     * Opens a bottom sheet listing the customerService entries, with its header coloured in
     * appColor1.
     */
    private fun ivCS(){
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.helpers_list, null)
        val frameTitle = view.findViewById<FrameLayout>(com.garranex.manis.mobile.payment.arba.R.id.frameTitle)
        val tvTitle = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvTitle)
        val ivClose = view.findViewById<ImageView>(com.garranex.manis.mobile.payment.arba.R.id.ivClose)
        val listItem = view.findViewById<ListView>(com.garranex.manis.mobile.payment.arba.R.id.listItem)

        frameTitle.setBackgroundColor(Color.parseColor(jsonApplication.getString("appColor1")))
        tvTitle.text = "Hubungi Kami"
        listItem.adapter = AdapterHelpersList(applicationContext, jsonCustomerService, 0, fontContinuum)
        tvTitle.typeface = fontContinuum[2]

        dialog.setContentView(view)
        // A touch outside does not dismiss the sheet. The close icon's listener dismisses it.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        ivClose.setOnClickListener {
            dialog.dismiss()
        }
    }
    /**
     * Sends the typed username and password as a "login" service request. Empty fields are sent as
     * empty strings.
     */
    private fun btnLogin(){
        jsonApplication.getString("appColor1")
        val jsonObjectRequest = JSONObject()
        jsonObjectRequest.put("service", "login")
        jsonObjectRequest.put("username", findViewById<EditText>(R.id.etUsername).text.toString())
        jsonObjectRequest.put("password", findViewById<EditText>(R.id.etPassword).text.toString())
        request(jsonObjectRequest)
    }
    private fun btnRegister() {
        // On API 23 and later, without camera permission, this tap only requests it with request
        // code 1 and does not open the form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            requestPermissions(arrayOf(android.Manifest.permission.CAMERA), 1)
        }else {
            val intent = Intent(this, ActivitiesDynamicForm::class.java)
            // The register entry is passed as its JSON text under the "data" extra.
            intent.putExtra("data", "$mRegisterPage")
            startActivity(intent)
            overridePendingTransition(R.anim.bottom_to_normal, R.anim.normal_to_top)
        }
    }
    /**
     * Opens appWebsiteURL in a viewer only if it contains "http". Otherwise the tap does nothing.
     */
    private fun frameIcon(){
        if (jsonApplication.getString("appWebsiteURL").contains("http")){
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${jsonApplication.getString("appWebsiteURL")}")))
        }
    }
    /**
     * Adds device and version data to the request body, then sends it to the configured URL with
     * the "timeout" value from mParameterPage.
     */
    private fun request(requestBody: JSONObject) {
        startProgressBar()

        Device.set(this, requestBody)
        AppVersion(this, requestBody)
        val request = Request.init(this, requestBody, object: RequestListener{
            override fun result(result: String) {
                stopProgressBar()
                // the password is masked before the request is logged
                val loggedRequest = JSONObject(requestBody.toString())
                if (loggedRequest.has("password")) loggedRequest.put("password", "***")
                Log.d(className,"request $loggedRequest")
                Log.d(className,"result $result")
                try {
                    val jsonObjectResult = JSONObject(result)
                    // A reply with status "success" goes to onRequest. Any other status shows a
                    // popup built from the reply's icon, title and subtitle.
                    if(jsonObjectResult.getString("status") == "success"){
                        onRequest(requestBody, jsonObjectResult)
                    }else {
                        PopupMessage.init(this@ActivitiesLogin, fontContinuum[2]!!).show(buildPopupMessage(
                            null, jsonObjectResult.getString("icon"), jsonObjectResult.getString("title"), jsonObjectResult.getString("subtitle")
                        ), null)
                    }
                } catch (e: JSONException) {
                    // This catch handles an unparsable reply or a missing key. It logs the message
                    // and shows the popup built from mParameterPage.
                    Crashlytics.log(Log.ERROR, className,e.message)
                    PopupMessage.init(this@ActivitiesLogin, fontContinuum[2]!!).show(buildPopupMessage(mParameterPage), null)
                }
            }
        })
        request.send(Configurations(this).url, mParameterPage.getInt("timeout"))
    }
    /**
     * The reply is saved first, whatever service was requested.
     */
    private fun onRequest(requestBody: JSONObject, jsonObjectResult: JSONObject){
        saveSharedPreferences(jsonObjectResult)
        if ("${requestBody.getString("service")}" == "login") {
        }
    }
    /**
     * Walks every top-level key of the reply and stores its value as a string under the same key.
     * Keys are matched by substring, so keys such as "status" are skipped.
     */
    private fun saveSharedPreferences(jsonObjectResult: JSONObject){
        // only the user and member entries of the response are stored
        val keys = jsonObjectResult.keys()
        while (keys.hasNext()) {
            val keyValue = keys.next()
            // A key like "userProfile" or "memberList" is stored. An existing preference under the
            // same key is replaced by setPreferences with the new value.
            if (keyValue.contains("user") || keyValue.contains("member")) {
                sharedPreferences.setPreferences(keyValue, jsonObjectResult.getString(keyValue))
            }
        }
    }
}
