/*
 * Sends a JSON request as an HTTP POST and returns the response body to a listener. init first
 * modifies the caller's JSONObject in place: it adds a "user" object built from shared preferences
 * and the Firebase user, and it sets encrypt and decrypt to true when they are absent. It also
 * sets the log tag, then builds the Request. send encrypts the body through McJWT when encrypt is
 * true and runs TaskRequest on the thread pool. TaskRequest posts the body and reads the response
 * only on HTTP 200, then decrypts it on the main thread when decrypt is true. className is shared
 * by the companion, so the most recent init sets the tag for every request.
 */
package com.garranex.manis.mobile.payment.v3.network

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseUser
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.network.McJWT
import com.garranex.manis.mobile.payment.v2.helpers.SharedPref
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject

class Request(context: Context, request: JSONObject, options: HashMap<String, Any>, anyListener: AnyListener){

    companion object {
        lateinit var className: String

        /**
         * Call init rather than the constructor, because the user data and the encrypt flags must
         * be written into the request before it is captured and sent.
         */
        fun init(context: Context, request: JSONObject, options: HashMap<String, Any>, anyListener: AnyListener): Request {
            setClassName(context)
            setUserData(request, options)
            isEncrypted(request)
            return Request(context, request, options, anyListener)
        }

        private fun setClassName(context: Context) {
            // An AppCompatActivity yields its simple name with "Activities" shortened to "Act",
            // for example "PaymentActivities" becomes "PaymentAct"; any other context throws the
            // ClassCastException and uses "Fragment" shortened to "Frag".
            className = try {
                (context as AppCompatActivity).javaClass.simpleName.replace("Activities","Act")
            }
            catch (e: ClassCastException) {
                context.javaClass.simpleName.replace("Fragment", "Frag")
            }
        }

        private fun setUserData(request: JSONObject, options: HashMap<String, Any>) {
            val userData = JSONObject()
            if (options["sharedPreferences"] != null) {
                val pref = options["sharedPreferences"] as SharedPref
                val allEntries: Map<String, *> = pref.pref.all
                for ((key) in allEntries) {
                    // Copies preference keys that start with "user" or "member", or that contain
                    // "password"; for example "userName" and "memberId" are copied, but "lastUser"
                    // is not.
                    if (("^user").toRegex().containsMatchIn(key)) userData.put(key, allEntries[key])
                    else if (("^member").toRegex().containsMatchIn(key)) userData.put(key, allEntries[key])
                    else if (key.contains("password")) userData.put(key, allEntries[key])
                }
                pref.set("token", pref.get("token"))
            }
            if (options["firebaseUser"] != null) {
                val firebaseUser = options["firebaseUser"] as FirebaseUser
                userData.put("uid", firebaseUser.uid)
            } else userData.put("uid", "")
            request.put("user", userData)
        }

        private fun isEncrypted(request: JSONObject) {
            // Defaults apply only when encrypt is absent or null; a caller that sets encrypt must
            // also set decrypt, because onPostExecute reads it with getBoolean.
            if (request.isNull("encrypt")) {
                request.put("encrypt", true)
                request.put("decrypt", true)
            }
        }
    }

    val context = context
    private val request = request
    private val options = options
    private val anyListener = anyListener
    lateinit var sharedPref: SharedPref

    /**
     * timeout is parsed as an integer number of milliseconds for the read timeout; the task params
     * are passed in the order body, URL, timeout.
     */
    fun send(url: String, timeout: String) {
        setSendHelpers()
        TaskRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, if (this.request!!.getBoolean("encrypt")) McJWT.init(this.context!!).encrypt(this.request!!) else this.request!!.toString(), url, timeout)
    }

    /**
     * Without the option sharedPref stays uninitialized, which is why TaskRequest checks
     * isInitialized before reading it.
     */
    private fun setSendHelpers() {
        if (options!!["sharedPreferences"] != null)
            this.sharedPref = options!!["sharedPreferences"] as SharedPref
    }

    inner class TaskRequest: AsyncTask<String, Int, String>() {

        override fun doInBackground(vararg params: String?): String? {
            var output: String? = ""
            var connection: HttpURLConnection? = null
            var `is`: InputStream? = null
            var reader: InputStreamReader? = null
            var bufferedReader: BufferedReader? = null
            try {
                val url = URL(params[1])
                connection = url.openConnection() as HttpURLConnection
                connection!!.doInput = true
                connection!!.doOutput = true
                connection!!.readTimeout = params[2]!!.toInt()
                connection!!.setRequestProperty("Content-Type",
                    "text/html; charset=UTF-8")
                // The Debug header is "true" only when the stored developerMode value is "on".
                connection!!.setRequestProperty("Debug", (this@Request::sharedPref.isInitialized && sharedPref.get("developerMode") == "on").toString())
                connection!!.setRequestProperty("PackageName", context!!.packageName)
                connection!!.setRequestProperty("Version", context!!.getString(R.string.backendVersion))
                connection!!.requestMethod = "POST"
                val outputStreamWriter = java.io.OutputStreamWriter(connection!!.outputStream)

                outputStreamWriter.write(params[0])
                outputStreamWriter.flush()
                connection!!.connect()
                val responseCode = connection!!.responseCode
                // Any other status leaves output as the empty string, and that empty string is
                // still passed to onPostExecute.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    `is` = connection!!.inputStream
                    reader = InputStreamReader(`is`, Charset.defaultCharset())
                    bufferedReader = BufferedReader(reader)
                    val stringBuffer = StringBuffer()
                    val text: String = bufferedReader.readText()
                    // The loop copies the text character by character, so output ends up equal to
                    // text.
                    for (i in text.indices) {
                        stringBuffer.append(text[i])
                    }
                    output = stringBuffer.toString()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // On any failure the task returns output, which is "" unless the body had already
                // been read.
                return output
            }
            // Readers are only open when the response was read
            try {
                bufferedReader?.close()
                reader?.close()
                `is`?.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
                return output
            }
            try {
                connection!!.disconnect()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return output
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Decryption is applied to whatever came back, including the empty string returned
            // after a failure.
            val response = if (request!!.getBoolean("decrypt")) McJWT.init(context!!).decrypt(result!!) else result!!
            // Logs a copy with "user" removed, so the copied preference values and uid are not
            // written to the log.
            val loggedRequest = JSONObject(request.toString())
            loggedRequest.remove("user")
            Log.d(className, "request $loggedRequest")
            Log.d(className, "response $response")
            // Only a JSONException thrown by the listener is caught; any other exception
            // propagates on the main thread.
            try {
                anyListener.result(response)
            }
            catch (e: JSONException) {
                Log.d(className, "error ${e.message}")
            }
        }

        override fun onProgressUpdate(vararg values: Int?) {
            Log.d(className, "onProgressUpdate ${values[0]}")
        }

    }

}
