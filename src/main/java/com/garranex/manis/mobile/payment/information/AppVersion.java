package com.garranex.manis.mobile.payment.information;

import android.content.Context;

import org.json.JSONObject;

/**
 * The v1 screens' name for v2.information.AppVersion (puts the "application" object into the request).
 */
public class AppVersion extends com.garranex.manis.mobile.payment.v2.information.AppVersion {
    public AppVersion(Context context, JSONObject objectInfo) {
        super(context, objectInfo);
    }
}
