/*
 * Collects details of the running app into a JSON object stored under the "application" key of the
 * caller's JSON. set adds the app label, install and update times, version name and code, a string
 * resource and a menu version read from shared preferences.
 */
package com.garranex.manis.mobile.payment.v3.information

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v2.helpers.SharedPref
import org.json.JSONObject

class App {
	companion object {
		fun set(context: Context, information: JSONObject) {
			val appVersion = context.packageManager.getPackageInfo(context.packageName, 0)
			
			JSONObject().also {
				try {
					it.put("AppName", getAppName(context))
					it.put("BackendVersion", context.getString(R.string.backendVersion))
					it.put("FirstInstallTime", appVersion.firstInstallTime.toString())
					it.put("LastUpdateTime", appVersion.lastUpdateTime.toString())
					it.put("MenuVersion", getMenuVersion(context))
					it.put("PackageName", context.packageName)
					it.put("VersionNumber", appVersion.versionName.toString())
					// longVersionCode exists only from Android P; older releases use the int
					// versionCode.
					it.put("VersionCode", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toString() else context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString())
					information.put("application", it)
				} catch (e: PackageManager.NameNotFoundException) {
					e.printStackTrace()
				}
			}
		}
		
		/**
		 * Returns null when the lookup fails; JSONObject.put with null removes the key, so AppName
		 * is then left out.
		 */
		private fun getAppName(context: Context): String? {
			var name: String? = null
			try {
				val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, 0)
				name = (context.packageManager.getApplicationLabel(applicationInfo)).toString()
			} catch (e: PackageManager.NameNotFoundException) {
				e.printStackTrace()
			}
			return name
		}
		
		/**
		 * Throws when the menuAndConfigurations preference is missing (the !!) or lacks
		 * menuVersion (getString).
		 */
		private fun getMenuVersion(context: Context): String {
			return SharedPref(context, context.getString(R.string.sharedPref)).get("menuAndConfigurations")
					?.let(::JSONObject)
					?.getString("menuVersion")
					.let { it!! }
		}
	}
}
