/*
 * Decides where the app goes on launch. Each time the screen resumes, it checks connectivity:
 * offline opens the lost-connection screen, while online it loads the Firebase user, opens the
 * "application" preferences and stores the screen width. It then routes: a stored login goes to
 * home or to user checking depending on permissions; otherwise it fetches menu and configuration
 * data from the server, caches it and goes to user checking. The companion fields are shared
 * statically and are assigned only on the online path.
 */
package com.garranex.manis.mobile.payment.v1

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.information.AppVersion
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v1.helpers.MySharedPreferences
import com.garranex.manis.mobile.payment.v1.network.Request

import org.json.JSONException
import org.json.JSONObject

class ActivitiesSplashScreen : AppCompatActivity() {

    companion object {
        /**
         * Both are lateinit and assigned in objectsDeclaration, so reading them before an online
         * resume has run throws.
         */
        lateinit var className : String
        lateinit var sharedPreferences : MySharedPreferences
    }

    private var firebaseUser : FirebaseUser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v1_activities_splash_screen)
    }

    private fun isOnline(): Boolean {
        val connection = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connection.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    /**
     * Runs on every return to this screen, so coming back from the lost-connection screen repeats
     * the connectivity check.
     */
    override fun onResume() {
        super.onResume()

        if (isOnline()) {
            objectsDeclaration()
            checkIsAuthenticated()
        } else {
            startActivity(Intent(this, ActivitiesLostConnection::class.java))
        }
    }

    private fun objectsDeclaration() {
        // For example, "ActivitiesSplashScreen" becomes "act_splashscreen".
        className = javaClass.simpleName.toLowerCase().replace("activities", "act_")
        firebaseUser = FirebaseAuth.getInstance().currentUser
        sharedPreferences = MySharedPreferences(this, "application")

        getDeviceWidth()
    }

    private fun getDeviceWidth() {
        val display = windowManager.defaultDisplay
        val point = Point()
        display.getSize(point)
        // The width is stored as a pixel count in text, such as "1080" on a 1080-pixel-wide
        // screen.
        sharedPreferences.setPreferences("device-width", point.x.toString())
    }

    private fun checkIsAuthenticated() {
        // The login flag is kept as text and compared to "true"; a missing or different value
        // takes the unauthenticated branch.
        if (sharedPreferences.getPreferences("isLogin") == true.toString()) {
            // && binds tighter than ||, so this reads as "API 23 or later with all three
            // permissions granted, or below API 23", where runtime permissions do not apply.
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
                startActivity(Intent(this, ActivitiesHome::class.java))
                finish()
            } else {
                startActivity(Intent(this, ActivitiesUserChecking::class.java))
                finish()
            }
        } else {
            //Check menu and configuration
            unAuthenticated()
        }
    }

    private fun unAuthenticated() {
        //Parameters
        val jsonObjectRequest = JSONObject()
        AppVersion(applicationContext, jsonObjectRequest)
        jsonObjectRequest.put("service", "menuAndConfigurations")
        jsonObjectRequest.put("encrypt", true)
        jsonObjectRequest.put("decrypt", false)
        jsonObjectRequest.put("appPackage", packageName)
        // This relies on AppVersion having put an "application" object with "VersionCode" into the
        // request; otherwise a JSONException is thrown here, outside any try.
        jsonObjectRequest.put("appVersionCode", jsonObjectRequest.getJSONObject("application").getString("VersionCode"))

        //Request
        request(jsonObjectRequest)
    }

    private fun request(jsonObjectRequest : JSONObject) {
        // Uses a fixed timeout of 30000, whereas the search screen reads its timeout from
        // parameters.
        Request.init(this, jsonObjectRequest, object : RequestListener {
            override fun result(result: String) {
                Log.d(className, "request $jsonObjectRequest")
                Log.d(className, "result $result")
                try {
                    val jsonObject = JSONObject(result)
                    if (jsonObject.getString("status") == "success") {
                        onRequest(jsonObject)
                    }
                } catch (error: JSONException) {
                    // A reply that is not valid JSON ends the whole process; a reply whose status
                    // is not "success" leaves the splash screen showing.
                    System.exit(0)
                }
            }
        }).send(Configurations(this).urlMenu, 30000)
    }

    private fun onRequest(response: JSONObject) {
        if (response.getString("status") == "success") {
            // The full response is cached as text under "menuAndConfigurations" before moving on,
            // so later screens can read it from preferences.
            sharedPreferences.setPreferences("menuAndConfigurations", response.toString())
            startActivity(Intent(this, ActivitiesUserChecking::class.java))
            finish()
        }
    }
}
