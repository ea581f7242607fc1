package com.garranex.manis.mobile.payment.volley;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.garranex.manis.mobile.payment.information.Accounts;
import com.garranex.manis.mobile.payment.information.AppVersion;
import com.garranex.manis.mobile.payment.information.OAF22;
import com.garranex.manis.mobile.payment.information.Sim;
import com.garranex.manis.mobile.payment.unused.Cipher;
import com.garranex.manis.mobile.payment.v1.helpers.MySharedPreferences;
import com.garranex.manis.mobile.payment.v3.information.Device;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelper {

    private AppCompatActivity appCompatActivity;
    private RequestVolley requestVolley;
    private String requestUrl;
    private MySharedPreferences mySharedPreferences;

    public static RequestHelper init(AppCompatActivity appCompatActivity, String requestUrl){
        return new RequestHelper(appCompatActivity, requestUrl);
    }

    public RequestHelper(AppCompatActivity appCompatActivity, String requestUrl){
        this.appCompatActivity = appCompatActivity;
        this.requestUrl = requestUrl;
        this.requestVolley = new RequestVolley(appCompatActivity);
        this.mySharedPreferences = new MySharedPreferences(appCompatActivity, "application");
    }

    /**
     * Fills the request body in place before encryption; caller fields are overwritten except
     * username and password.
     */
    private void buildParameter(JSONObject jsonObject) throws JSONException {

        jsonObject.put("timestamp", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())));

        // Stored credentials are used only when the caller gave no username, or gave it as JSON
        // null.
        if(jsonObject.isNull("username")){
            jsonObject.put("username", mySharedPreferences.getPreferences("username"));
            jsonObject.put("password", mySharedPreferences.getPreferences("password"));
        }

        new Accounts(appCompatActivity, jsonObject);
        new AppVersion(appCompatActivity, jsonObject);
        Device.Companion.set(appCompatActivity, jsonObject);

        // From API 22 SIM data comes from Sim; older devices send build details and use OAF22
        // instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

            new Sim(appCompatActivity, jsonObject);

        }else{

            jsonObject.put("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
            jsonObject.put("codename", Build.VERSION.CODENAME);
            jsonObject.put("incremental", Build.VERSION.INCREMENTAL);
            jsonObject.put("release", Build.VERSION.RELEASE);

            new OAF22(appCompatActivity, jsonObject);

        }

    }

    /**
     * Returns this for chaining, even when nothing was sent because permissions were missing.
     */
    public RequestHelper sendRequest(JSONObject jsonObject, Response.Listener listener, Response.ErrorListener errorListener){

        try {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                // Both permissions must be granted up front, since the request body is built from
                // phone and account data.
                if(appCompatActivity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                        && appCompatActivity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                    execution(jsonObject, listener,errorListener);
                }else{
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The request is not sent now; the caller has to retry after the permissions are granted
                        appCompatActivity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS}, 99);
                    }
                }

            }else{
                execution(jsonObject, listener, errorListener);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    private void execution(JSONObject jsonObject, Response.Listener listener, Response.ErrorListener errorListener) throws JSONException {

        this.buildParameter(jsonObject);

        // Only the encrypted object goes on the wire, so every field must be added before this
        // step.
        JSONObject jsonObject2 = Cipher.init().encrypt(jsonObject.toString());

        requestVolley.sendRequest(requestUrl, jsonObject2, listener, errorListener);

    }

}
