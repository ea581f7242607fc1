package com.garranex.manis.mobile.payment.information;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SIM data of phones older than API 22, which have no subscription list: the one SIM the
 * telephony service reports, in the same "sim" form as Sim. Without the phone permission the list
 * is empty.
 */
public class OAF22 {

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public OAF22(AppCompatActivity activity, JSONObject objectInfo) {
        JSONArray sims = new JSONArray();
        try {
            TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String operator = manager.getSimOperator();
                sims.put(new JSONObject()
                        .put("slot", 0)
                        .put("carrierName", manager.getSimOperatorName())
                        .put("displayName", manager.getNetworkOperatorName())
                        .put("number", manager.getLine1Number())
                        .put("countryIso", manager.getSimCountryIso())
                        .put("mcc", operator.length() >= 5 ? operator.substring(0, 3) : "")
                        .put("mnc", operator.length() >= 5 ? operator.substring(3) : ""));
            }
            objectInfo.put("sim", sims);
        } catch (SecurityException | JSONException e) {
            e.printStackTrace();
        }
    }
}
