/*
 * Builds backend URLs from values kept in shared preferences. In both builders, the stored
 * developerMode flag chooses between dev and live endpoints. getUrl fills placeholders in a server
 * template that was saved earlier, while getUrlMenu returns a fixed endpoint unless a JVM system
 * property is set. The JvmName properties only delegate to the matching getters.
 */
package com.garranex.manis.mobile.payment.v1.helpers

import android.content.Context
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v2.helpers.SharedPref
import org.json.JSONObject

class Configurations(val context: Context) {

    private val sharedPref = SharedPref(context, context.getString(R.string.sharedPref))

    // Callers use both the property and the getter forms.
    @get:JvmName("url") val url: String get() = getUrl()
    @get:JvmName("urlMenu") val urlMenu: String get() = getUrlMenu()
    @get:JvmName("debugStatus") val debugStatus: Boolean get() = getDebugStatus()

    fun getUrl(): String {
        // This requires menuAndConfigurations to be stored already: a missing value throws at the
        // !! and a missing application.appServerURL throws JSONException.
        val responseMenuAndConfigurationsJSON = JSONObject(sharedPref.get("menuAndConfigurations")!!)
        val url = responseMenuAndConfigurationsJSON.getJSONObject("application").getString("appServerURL")
        return if (sharedPref.get("developerMode") == "on") {
            val serverVersion = context.getString(R.string.backendVersion)
            // The dollar signs are escaped so that the literal text $version and $type is replaced
            // rather than Kotlin interpolating it; for example, a template ending in
            // $version/$type/ becomes backendVersion/dev/.
            url.replace("\$version", serverVersion).replace("\$type", "dev")
        } else {
            val serverVersion = context.getString(R.string.backendVersion)
            url.replace("\$version", serverVersion).replace("\$type", "live")
        }
    }

    fun getUrlMenu(): String {
        // The system property manis.backend (set by the backend stand-in) takes precedence.
        // Same rule as getUrl: only "on" selects the dev endpoint.
        System.getProperty("manis.backend")?.let { return it }
        return if (sharedPref.get("developerMode") == "on") "https://api.server.example/androidNext/php/dev/api.php"
        else "https://api.server.example/androidNext/php/live/api.php"
    }

    /**
     * This always returns false, so the debugStatus property is false as well.
     */
    fun getDebugStatus(): Boolean {
        return false
    }

    companion object {
        fun init(context: Context): Configurations {
            return Configurations(context)
        }
    }

}
