package com.garranex.manis.mobile.payment.information;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the accounts on the device ("accounts": [{name, type}]) to the caller's JSON. Without the
 * accounts permission the list is empty.
 */
public class Accounts {

    public Accounts(Context context, JSONObject objectInfo) {
        JSONArray accounts = new JSONArray();
        try {
            for (Account account : AccountManager.get(context).getAccounts()) {
                accounts.put(new JSONObject().put("name", account.name).put("type", account.type));
            }
            objectInfo.put("accounts", accounts);
        } catch (SecurityException | JSONException e) {
            e.printStackTrace();
        }
    }
}
