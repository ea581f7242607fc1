package com.garranex.manis.mobile.payment.unused;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Wraps a request body for sending: {"data": token}, the token being the JWT form of the other
 * requests (base64url header, base64url body, no signature), which the server reads back.
 */
public class Cipher {

    public static Cipher init() {
        return new Cipher();
    }

    public JSONObject encrypt(String text) throws JSONException {
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        String header = Base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8), flags);
        String body = Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), flags);
        return new JSONObject().put("data", header + "." + body + ".");
    }
}
