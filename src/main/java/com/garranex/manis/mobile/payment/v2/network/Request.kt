/*
 * Sends one JSON request to a backend and hands the reply to an AnyListener. init edits the
 * caller's JSONObject in place: it fills in the service name, a user object built from shared
 * preferences, and the encrypt/decrypt flags. It also sets the shared className that every log
 * line uses. send optionally encrypts the body with McJWT and starts TaskRequest on the thread
 * pool. That task does the POST in the background, then decrypts if asked and calls the listener
 * on the main thread. Use init rather than the constructor, because className is lateinit and is
 * read by send.
 */
package com.garranex.manis.mobile.payment.v2.network

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.network.McJWT
import com.garranex.manis.mobile.payment.v2.ActivitiesMaster
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import javax.net.ssl.SSLHandshakeException
import org.json.JSONException
import org.json.JSONObject

class Request(
        val context: Context,
        private val request: JSONObject,
        private val anyListener : AnyListener
) {

    companion object {

        /**
         * Shared by all instances, so each init call overwrites it for requests already in flight.
         */
        private lateinit var className: String

        /**
         * initUser runs first because it needs "service", which it may copy from "form". The
         * JSONObject passed in is changed and kept by the new Request.
         */
        fun init(context: Context, request: JSONObject, anyListener: AnyListener): Request {
            initClassName(context)
            initUser(request)
            initEncrypted(request)

            return Request(context, request, anyListener)
        }

        private fun initClassName(context: Context) {

            // The cast throws ClassCastException for anything that is not an AppCompatActivity.
            // For example, "LoginActivities" becomes "LoginAct", and a non-activity "HomeFragment"
            // becomes "HomeFrag".
            className = try {
                context as AppCompatActivity
                context::class.java.simpleName.replace("Activities", "Act")
            } catch (e: ClassCastException) {
                context::class.java.simpleName.replace("Fragment", "Frag")
            }

        }

        private fun initUser(request: JSONObject) {

            // isNull is true for a missing key too. If "form" is absent, getJSONObject throws
            // JSONException out of init.
            if (request.isNull("service")) request.put("service", request.getJSONObject("form").getString("service"))

            // Requests for this service are sent without any user object.
            if (request.getString("service") == "menuAndConfigurations") return

            val userObject = JSONObject()

            // With no signed-in user, uid is sent as an empty string.
            val uid = ActivitiesMaster.firebaseUser?.uid ?: ""

            userObject.put("token", ActivitiesMaster.sharedPref.get("token"))

            userObject.put("uid", uid)

            // copies user, member and password preferences into the request
            for ((key, anything) in ActivitiesMaster.sharedPref.pref.all) {

                // The ^ anchor makes this a prefix test, e.g. "userName" or "memberId". "password"
                // matches anywhere in the key. A key like "userPassword" is added once, by the
                // first branch.
                if (key.contains(Regex("^user"))) userObject.put(key, anything)

                else if (key.contains(Regex("^member"))) userObject.put(key, anything)

                else if (key.contains("password")) userObject.put(key, anything)

            }

            request.put("user", userObject)

        }

        private fun initEncrypted(request: JSONObject) {

            // Both flags are set only when "encrypt" is absent. A caller who supplies "encrypt"
            // must also supply "decrypt", because onPostExecute reads it with getBoolean.
            if (request.isNull("encrypt")) {

                request.put("encrypt", true)

                request.put("decrypt", true)

            }

        }

    }

    /**
     * timeout is a millisecond count as a string. It is parsed inside the task, so a non-numeric
     * value ends with an empty result.
     */
    fun send(url: String, timeout: String) {

        val finalRequest =

                if (request.getBoolean("encrypt")) {

                    val jwt = McJWT.init(context)

                    jwt.encrypt(request)

                } else request.toString()

        Log.d(className, "request service ${request.optString("service")}")

        // The order here fixes the indexes read in doInBackground: 0 body, 1 url, 2 timeout.
        TaskRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, finalRequest, url, timeout)

    }

    inner class TaskRequest : AsyncTask<String?, Int?, String>() {

        override fun onProgressUpdate(vararg values: Int?) {
            Log.d(className, "onProgressUpdate ${values[0]}")

        }

        override fun doInBackground(vararg params: String?): String {
            var result = ""

            try {

                // take this from params and set timeout
                val timeoutConn = params[2]!!

                val url = URL(params[1]!!)

                val conn = url.openConnection() as HttpURLConnection

                conn.doInput = true

                conn.doOutput = true

                // Only the read timeout is set. The connect timeout keeps the HttpURLConnection
                // default.
                conn.readTimeout = timeoutConn.toInt()

                conn.setRequestProperty("Content-Type", "text/html; charset=UTF-8")

                // The header is "true" only when the preference is exactly "on".
                conn.setRequestProperty("Debug", (ActivitiesMaster.sharedPref.get("developerMode") == "on").toString())

                conn.setRequestProperty("PackageName", context.packageName)

                conn.setRequestProperty("Version", context.getString(R.string.backendVersion))

                conn.requestMethod = "POST"

                // Opening the output stream already connects, so the later connect() call has
                // nothing left to do.
                OutputStreamWriter(conn.outputStream).run {
                    write(params[0])
                    flush()
                }

                conn.connect()

                val responseCode = conn.responseCode

                // Any status other than 200 leaves the result empty, just like a network failure,
                // and the listener cannot tell the two apart.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    val responseStream = conn.inputStream

                    val responseStreamReader = InputStreamReader(responseStream, Charset.defaultCharset())

                    val reader = BufferedReader(responseStreamReader)

                    result = StringBuffer().apply {
                        for (char in reader.readText()) append(char)
                    }.toString()

                    reader.close()

                    responseStreamReader.close()

                    responseStream.close()
                }

                conn.disconnect()

            } catch (e: SSLHandshakeException) {
                Log.d("SSLBOS1", e.message)
                e.printStackTrace()
            } catch (e: Exception) {
                Log.d("SSLBOS3", e.message)
                e.printStackTrace()
            }

            return result
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            // doInBackground always returns a String, so the !! cannot fail here. Decryption below
            // also runs on an empty result.
            var finalResult = result!!

            if (request.getBoolean("decrypt")) {

                val jwt = McJWT.init(context)

                finalResult = jwt.decrypt(finalResult)

            }

            Log.d(className, "request service ${request.optString("service")}")

            // Only a JSONException from the listener is caught. Any other exception propagates on
            // the main thread.
            try {
                anyListener.result(finalResult)
            } catch (e: JSONException) {
                Log.d(className, "error ${e.message}")
            }

        }
    }
}
