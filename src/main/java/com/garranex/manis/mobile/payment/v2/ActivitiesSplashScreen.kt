/*
 * Decides where the app goes from the splash screen and prepares the shared display defaults. On
 * creation it loads this screen's parameter from shared preferences, builds `ObjectsDefaults` from
 * it, stores the Android ID under "imei" on Q and later, and colours the status bar. On every
 * resume it checks connectivity. When offline it opens the lost-connection screen. When online, a
 * logged-in user goes to home or user checking depending on three permissions; anyone else
 * triggers a "menuAndConfigurations" request whose response is cached before moving to user
 * checking.
 */
package com.garranex.manis.mobile.payment.v2

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.constraintlayout.widget.ConstraintLayout
import com.crashlytics.android.Crashlytics
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.ActivitiesHome
import com.garranex.manis.mobile.payment.v1.ActivitiesLostConnection
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v2.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v2.information.AppVersion
import com.garranex.manis.mobile.payment.v2.network.Request
import java.util.Random
import org.json.JSONException
import org.json.JSONObject

class ActivitiesSplashScreen : ActivitiesMaster() {

    /**
     * Turns "ActivitiesSplashScreen" into "ActSplashScreen", which is the key looked up in each
     * start entry's parameter and the tag for Crashlytics logs.
     */
    override var className: String = javaClass.simpleName.replace("Activities", "Act")
    override var parameter: JSONObject = JSONObject()

    /**
     * onCreate
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout is set before `objCall` so any view lookup during setup finds this screen's
        // views.
        setContentView(R.layout.v1_activities_splash_screen)
        objCall()
    }

    /**
     * onResume
     */
    override fun onResume() {
        super.onResume()

        // This runs on each resume, not only on creation, so coming back from the lost-connection
        // screen repeats the check; that screen is opened without `finish`, so the splash stays
        // underneath.
        when (!isOnline()) {
            true  -> startActivity(Intent(this, ActivitiesLostConnection::class.java))
            false -> checkIsAuthenticated()
        }
    }

    /**
     * objCall
     */
    override fun objCall() {
        objDeclaration()
        objDefault()
        objStylish()

        objAction()
    }

    /**
     * objDeclaration
     */
    override fun objDeclaration() {
        objDeclarationInit()
        objDeclarationParameter()
        objDeclarationHelpers()
    }
    override fun objDeclarationInit() {}
    /**
     * If neither preference is set, `parameter` stays the empty object and `ObjectsDefaults` is
     * built from it. Each branch calls `objDeclarationHelpers` again so the defaults are rebuilt
     * from the updated parameter.
     */
    override fun objDeclarationParameter() {
        when {
            sharedPref.get("paramActSplashScreen").isNotEmpty()            -> {
                parameter = JSONObject(sharedPref.get("paramActSplashScreen"))

                objDeclarationHelpers()
            }
            sharedPref.get("menuAndConfigurations").isNotEmpty()           -> {
                val menuAndConfigurations = JSONObject(sharedPref.get("menuAndConfigurations"))

                // The cached configuration must contain a "start" array, because this lookup sits
                // outside the per-entry try below.
                val menuStartArray = menuAndConfigurations.getJSONArray("start")

                for (index in 0 until menuStartArray.length()) {
                    try {
                        val menuStartObject       = menuStartArray.getJSONObject(index)
                        // "mParameter" holds JSON as a string, so it is parsed a second time. For
                        // example, {"ActSplashScreen":{...}} matches this screen.
                        val menuStartParameter    = JSONObject(menuStartObject.getString("mParameter"))

                        // `isNull` is true both when the key is missing and when it maps to JSON
                        // null, so such entries are skipped.
                        if (!menuStartParameter.isNull(className)) {
                            parameter             = menuStartParameter.getJSONObject(className)
                            parameter.put("className", className)

                            // Caching the match means the next creation takes the first branch and
                            // skips this scan.
                            sharedPref.set("paramActSplashScreen", parameter.toString())

                            objDeclarationHelpers()

                            break
                        }
                    } catch (e: JSONException) {
                        // A malformed entry is logged and the loop moves on to the next one.
                        Crashlytics.logException(e)
                    }
                }

                // Runs whether or not a match was found; with no match it rebuilds the defaults
                // from the unchanged parameter.
                objDeclarationHelpers()
            }
        }
    }
    override fun objDeclarationHelpers() {
        objDeclarationHelpersObjDefaults()
    }
    private fun objDeclarationHelpersObjDefaults() {
        objectsDefaults = ObjectsDefaults(applicationContext, parameter)
    }

    /**
     * objDefault
     */
    override fun objDefault() {
        objDefaultImei()
    }
    private fun objDefaultImei() {
        // The Android ID is stored once under "imei" and only on Q and later; older versions leave
        // that preference untouched here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (sharedPref.get("imei").isEmpty()) {
                val imei = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)

                sharedPref.set("imei", imei)
            }
        }
    }

    /**
     * objStylish
     */
    override fun objStylish() {
        when {
            // M and later use the `getColor` overload that takes a theme; older versions fall back
            // to the single-argument call.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> window.statusBarColor = resources.getColor(R.color.colorSplashScreen, null)
            else                                            -> @Suppress("DEPRECATION") window.statusBarColor = resources.getColor(R.color.colorSplashScreen)
        }

        objStylishFont()
    }
    override fun objStylishFont() {}
    override fun objStylishBackground() {
        // A background is applied only after a configuration response has been cached.
        when (sharedPref.get("menuAndConfigurations").isNotEmpty()) {
            true -> {
                val background      = findViewById<ConstraintLayout>(R.id.background)

                objectsDefaults.background(background)
            }
            false -> {}
        }
    }
    override fun objStylishForm() {
        when (sharedPref.get("menuAndConfigurations").isNotEmpty()) {
            true -> {
            }
            false -> {}
        }
    }

    /**
     * objAction
     */
    override fun objAction() {}

    /**
     * helpers
     */
    private fun checkIsAuthenticated() {
        // The login flag is stored as a string and must equal "true" exactly.
        if (sharedPref.get("isLogin") == "true") {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                    // All three permissions must be granted to reach home; if any one is missing,
                    // the user goes to user checking instead.
                    val readPhoneState        = checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                    val getAccounts           = checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED
                    val writeExternalStorage  = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

                    when (readPhoneState && getAccounts && writeExternalStorage) {
                        true  -> {
                            startActivity(Intent(this, ActivitiesHome::class.java))
                            // `finish` removes the splash from the back stack, so Back from the
                            // next screen does not return here.
                            finish()
                        }
                        false -> {
                            startActivity(Intent(this, ActivitiesUserChecking::class.java))
                            finish()
                        }
                    }
                }
                else -> {
                    // Before M, permissions are granted at install, so there is nothing to check
                    // at runtime.
                    startActivity(Intent(this, ActivitiesHome::class.java))
                    finish()
                }
            }
        } else {
            unAuthenticated()
        }
    }
    private fun unAuthenticated() {
        val jSON = JSONObject()
        // `AppVersion` is expected to write an "application" object containing "VersionCode" into
        // `jSON`; the read further down depends on it.
        AppVersion(this, jSON)

        jSON.put("service", "menuAndConfigurations")

        jSON.put("encrypt", true)
        jSON.put("decrypt", false)

        jSON.put("appPackage", packageName)
        jSON.put("appVersionCode", jSON.getJSONObject("application").getString("VersionCode"))

        // `request` returns Unit, so this `return` only ends the method.
        return request(jSON)
    }
    private fun request(jSON: JSONObject) {
        val initListener = object : AnyListener {
            override fun result(vararg any: Any?) {
                try {
                    // The listener's first argument is treated as the raw response text, and only
                    // a "success" status moves on.
                    val response = any[0] as String
                    val jSONObject = JSONObject(response)

                    when (jSONObject.getString("status")) {
                        "success" -> onRequest(jSONObject)
                        else      -> Crashlytics.log(Log.ERROR, className, "request failed")
                    }
                } catch (e: JSONException) {
                    Crashlytics.logException(e)
                }
            }
        }
        // The URL comes from `Configurations`; the response is handled asynchronously in the
        // listener above.
        Request.init(this, jSON, initListener).send(Configurations.init(this).getUrlMenu(), "30000")
    }
    private fun onRequest(response: JSONObject) {
        when (response.getString("status")) {
            "success" -> {
                // The whole response is cached, and `objDeclarationParameter` reads its "start"
                // array on the next creation.
                sharedPref.set("menuAndConfigurations", response.toString())

                startActivity(Intent(this, ActivitiesUserChecking::class.java))
                finish()
            }
            else      -> Crashlytics.log(Log.ERROR, className, "onRequest failed")
        }
    }

    private fun generateImei(kind: Boolean): String {
        val random: Random = Random()

        return when (kind) {
            true  -> "${1111 + random.nextInt(8889)}"
            false -> "${(65 + random.nextInt(26)).toChar()}${(65 + random.nextInt(26)).toChar()}${(65 + random.nextInt(26)).toChar()}"
        }
    }

    private fun isOnline(): Boolean {
        val cManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // `activeNetworkInfo` is null when there is no default network; a connection that is still
        // connecting already counts as online.
        val nInfo = cManager.activeNetworkInfo

        return nInfo != null && nInfo.isConnectedOrConnecting
    }
}
