/*
 * Wraps a single POST of a JSON object to a URL; the answer and any failure go to the listeners
 * the caller supplies.
 */
package com.garranex.manis.mobile.payment.volley;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * Sends one JSON body by POST on the app's Volley queue (MySingleton) and hands the JSON answer or
 * the error to the listeners.
 */
public class RequestVolley {

    private final AppCompatActivity appCompatActivity;

    public RequestVolley(AppCompatActivity appCompatActivity) {
        // The activity serves only to reach the shared queue, whose singleton keeps the
        // application context.
        this.appCompatActivity = appCompatActivity;
    }

    public void sendRequest(String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Volley runs the request on its own threads and later calls the listener or the error
        // listener on the main thread.
        MySingleton.getInstance(appCompatActivity).getRequestQueue()
                .add(new JsonObjectRequest(com.android.volley.Request.Method.POST, url, body, listener, errorListener));
    }
}
