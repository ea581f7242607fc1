package com.garranex.manis.mobile.payment.v1.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.RequestListener
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends a request to the backend as v2.network.Request does (McJWT body when "encrypt", the
 * signed-in user's preferences in "user"), and hands the first line of the answer, decrypted when
 * "decrypt", to the listener on the main thread. Any Context will do.
 */
class Request(val context: Context, private val request: JSONObject, private val listener: RequestListener) {

    companion object {
        fun init(context: Context, request: JSONObject, listener: RequestListener): Request {
            if (request.isNull("service") && !request.isNull("form")) request.put("service", request.getJSONObject("form").getString("service"))
            if (request.optString("service") != "menuAndConfigurations") initUser(context, request)
            if (request.isNull("encrypt")) {
                request.put("encrypt", true)
                request.put("decrypt", true)
            }
            return Request(context, request, listener)
        }

        private fun initUser(context: Context, request: JSONObject) {
            val pref = context.getSharedPreferences(context.getString(R.string.sharedPref), Context.MODE_PRIVATE)
            val user = JSONObject()
            user.put("token", pref.getString("token", ""))
            user.put("uid", FirebaseAuth.getInstance().currentUser?.uid ?: "")
            // copies user, member and password preferences into the request
            for ((key, value) in pref.all) {
                if (key.contains(Regex("^user")) || key.contains(Regex("^member")) || key.contains("password")) user.put(key, value)
            }
            request.put("user", user)
        }
    }

    fun send(url: String, timeout: Int) {
        val body = if (request.getBoolean("encrypt")) McJWT.init(context).encrypt(request) else request.toString()
        val debug = context.getSharedPreferences(context.getString(R.string.sharedPref), Context.MODE_PRIVATE).getString("developerMode", "") == "on"
        Thread {
            var result = ""
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.doInput = true
                conn.doOutput = true
                conn.readTimeout = timeout
                conn.setRequestProperty("Content-Type", "text/html; charset=UTF-8")
                conn.setRequestProperty("Debug", debug.toString())
                conn.setRequestProperty("PackageName", context.packageName)
                conn.setRequestProperty("Version", context.getString(R.string.backendVersion))
                conn.requestMethod = "POST"
                OutputStreamWriter(conn.outputStream).run {
                    write(body)
                    flush()
                }
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { result = it.readText() }
                }
                conn.disconnect()
            } catch (e: Exception) {
                Log.d("Request", "request ${request.optString("service")} failed: $e")
            }
            Handler(Looper.getMainLooper()).post {
                // A request that sets encrypt:false alone (the flight transaction list) wants a plain answer.
                val answer = if (request.optBoolean("decrypt")) McJWT.init(context).decrypt(result) else result
                try {
                    listener.result(answer)
                } catch (e: JSONException) {
                    Log.d("Request", "error ${e.message}")
                }
            }
        }.start()
    }
}
