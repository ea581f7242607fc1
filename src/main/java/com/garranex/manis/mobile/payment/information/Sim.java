package com.garranex.manis.mobile.payment.information;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Adds the active SIM cards (API 22 and later) to the caller's JSON as "sim": [{slot, carrierName,
 * displayName, number, countryIso, mcc, mnc}]. Without the phone permission the list is empty.
 */
public class Sim {

    @SuppressLint("MissingPermission")
    public Sim(AppCompatActivity activity, JSONObject objectInfo) {
        JSONArray sims = new JSONArray();
        try {
            SubscriptionManager manager = (SubscriptionManager) activity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> list = manager.getActiveSubscriptionInfoList();
            if (list != null) {
                for (SubscriptionInfo info : list) {
                    sims.put(new JSONObject()
                            .put("slot", info.getSimSlotIndex())
                            .put("carrierName", String.valueOf(info.getCarrierName()))
                            .put("displayName", String.valueOf(info.getDisplayName()))
                            .put("number", info.getNumber())
                            .put("countryIso", info.getCountryIso())
                            .put("mcc", info.getMcc())
                            .put("mnc", info.getMnc()));
                }
            }
            objectInfo.put("sim", sims);
        } catch (SecurityException | JSONException e) {
            e.printStackTrace();
        }
    }
}
