/*
 * Gathers this app's label, backend version string, package name, version name and version code,
 * plus an optional menu version from shared preferences, into an "application" object that the
 * constructor writes into the caller's JSON object. The three getters each ask the PackageManager
 * about this app's own package and return null when that lookup fails. Nothing is written when the
 * given object is null.
 */
package com.garranex.manis.mobile.payment.v2.information;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garranex.manis.mobile.payment.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersion {
    private PackageManager packageManager;
    private Context context;

    public AppVersion(Context context, JSONObject objectInfo) {
        this.context = context;
        // Set before the getters below run, since each of them reads packageManager.
        packageManager = context.getPackageManager();

        if(objectInfo != null){
            JSONObject application = new JSONObject();
            try {
                application.put("AppName", getAppName());
                application.put("BackendVersion", context.getString(R.string.backendVersion));
                application.put("PackageName", context.getPackageName());
                application.put("VersionNumber", getVersionNumber());
                application.put("VersionCode", getVersionCode());

                // MenuVersion is added only when the preferences hold a non-empty
                // "menuAndConfigurations" entry (the file of R.string.sharedPref, which v1 and v2 share).
                SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.sharedPref), Context.MODE_PRIVATE);
                if(!sharedPref.getString("menuAndConfigurations", "").isEmpty()) {
                    // The stored text is parsed as JSON; text that does not parse raises
                    // JSONException, so the whole "application" object is then left unattached.
                    JSONObject menuAndConfigurations = new JSONObject(sharedPref.getString("menuAndConfigurations", ""));
                    // A configuration without "menuVersion" sends no MenuVersion.
                    application.put("MenuVersion", menuAndConfigurations.opt("menuVersion"));
                }

                // Attached only after every field is in place, so a JSONException on any earlier
                // step means no "application" key at all.
                objectInfo.put("application", application);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getAppName(){
        String appName = null;
        try{
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            appName = (String) packageManager.getApplicationLabel(applicationInfo);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        return appName;
    }

    public String getVersionNumber(){
        String versionInfo = null;
        try{
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // String.valueOf turns a null versionName into the text "null", so only a failed
            // lookup yields a real null.
            versionInfo = String.valueOf(packageInfo.versionName);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        return versionInfo;
    }

    public String getVersionCode(){
        String versionCode = null;
        try{
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // The int version code becomes text, e.g. 12 becomes "12".
            versionCode = String.valueOf(packageInfo.versionCode);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        return versionCode;
    }
}
