/*
 * Lets the user type a search term, posts it to a server described by a JSON "form" passed in the
 * launching intent, lists the returned items and hands the picked item back to the caller as an
 * activity result. onCreate parses the form first, then styles the screen with colors and fonts
 * inherited from the base activity, then wires the search button. The form must be parsed first
 * because the subtitle, hint, request fields, URL and result code are all read from its "action"
 * object. When the user picks an item, the result is set before the screen finishes, so the caller
 * receives it.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.crashlytics.android.Crashlytics
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.information.AppVersion
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.v1.adapter.AdapterActivitiesSearch
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v1.network.Request
import com.garranex.manis.mobile.payment.v3.information.Device

import org.json.JSONException
import org.json.JSONObject

class ActivitiesSearch : ActivitiesMaster() {

    //OBJECTS
    lateinit var form : JSONObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_search)

        objectsDefault()
        objectsStylish()
        objectsAction()
    }

    private fun objectsDefault() {
        objectsDefaultJson()
        objectsDefaultToolbar()
        objectsDefaultSearch()
    }

    private fun objectsDefaultJson() {
        // For example, "ActivitiesSearch" lowercases to "activitiessearch" and becomes
        // "act_search", the tag used in the logs below.
        className = javaClass.simpleName.toLowerCase().replace("activities", "act_")
        // The launching intent must carry "form" as a JSON string; malformed JSON throws
        // JSONException here and onCreate fails.
        form = JSONObject(intent.getStringExtra("form"))
    }

    private fun objectsDefaultToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.icon_arrow_back)
        findViewById<Toolbar>(R.id.toolbar).setContentInsetStartWithNavigation(0)
        // The back arrow goes through the overridden onBackPressed, so it plays the same exit
        // animation as the system back key.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.app_name)
        findViewById<TextView>(R.id.toolbarSubTitle).text = form.getJSONObject("action").getString("title")
    }

    private fun objectsDefaultSearch() {
        findViewById<EditText>(R.id.etSearch).hint = form.getJSONObject("action").getString("hint")
    }

    private fun objectsStylish() {
        // statusBarColor only exists from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor(color[2])
        }

        objectsStylishToolbar()
        objectsStylishOthers()
    }

    private fun objectsStylishToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(color[0]))

        findViewById<TextView>(R.id.toolbarTitle).typeface = fontContinuum[2]
        findViewById<TextView>(R.id.toolbarSubTitle).typeface = fontContinuum[1]
    }

    private fun objectsStylishOthers() {
        findViewById<EditText>(R.id.etSearch).typeface = fontContinuum[2]
        findViewById<Button>(R.id.btnSearch).typeface = fontContinuum[0]
    }

    private fun objectsAction() {
        findViewById<Button>(R.id.btnSearch).setOnClickListener {
            // Only a zero-length field is blocked; a field holding just spaces counts as a search
            // term and is sent.
            if (findViewById<EditText>(R.id.etSearch).text.isEmpty()) {
                Toast.makeText(applicationContext, form.getJSONObject("action").getString("searchIsEmpty"), Toast.LENGTH_SHORT).show()
            } else {
                btnSearch()
            }
        }
    }

    private fun btnSearch() {
        val jsonObjectRequest = JSONObject()

        // "service" and "type" are read with getString, so the action must contain both or this
        // throws; the later fields fall back to defaults.
        jsonObjectRequest.put("service", form.getJSONObject("action").getString("service"))
        jsonObjectRequest.put("type", form.getJSONObject("action").getString("type"))

        jsonObjectRequest.put("search", findViewById<EditText>(R.id.etSearch).text.toString())
        // isNull is true both for a missing key and for JSON null, so an action without "key"
        // sends "menu", and one without "encrypt" or "decrypt" sends the string "true".
        jsonObjectRequest.put("key", if (form.getJSONObject("action").isNull("key")) "menu" else form.getJSONObject("action").getString("key"))
        jsonObjectRequest.put("encrypt", if (form.getJSONObject("action").isNull("encrypt")) true.toString() else form.getJSONObject("action").getString("encrypt"))
        jsonObjectRequest.put("decrypt", if (form.getJSONObject("action").isNull("decrypt")) true.toString() else form.getJSONObject("action").getString("decrypt"))

        // Both helpers receive the request object before it is sent. It goes to Configurations'
        // urlMenu when the action's "url" is literally "default" and otherwise to that url, with
        // the timeout taken from jsonMParameter's "timeout".
        Device.set(this, jsonObjectRequest)
        AppVersion(this, jsonObjectRequest)

        //Request
        Request.init(this, jsonObjectRequest, object : RequestListener {
            // A "success" status fills the list; any other status shows the server's "info" text.
            // A reply that is not JSON, or lacks "status" or "info", is logged to Crashlytics and
            // shows a generic toast.
            override fun result(result: String) {
                Log.d(className, "request $jsonObjectRequest")
                Log.d(className, "result $result")
                try {
                    val jsonObject = JSONObject(result)
                    if (jsonObject.getString("status") == "success") {
                        onRequest(jsonObject)
                    } else {
                        Toast.makeText(this@ActivitiesSearch, jsonObject.getString("info"), Toast.LENGTH_SHORT).show()
                    }
                } catch (exception : JSONException) {
                    Crashlytics.log(Log.ERROR, className, exception.message)

                    Toast.makeText(this@ActivitiesSearch, "Terjadi kesalahan", Toast.LENGTH_SHORT).show()
                }
            }
        }).send(if (form.getJSONObject("action").getString("url") == "default") Configurations.init(this).urlMenu else form.getJSONObject("action").getString("url"), jsonMParameter.getInt("timeout"))
    }

    private fun onRequest(result: JSONObject) {
        // Each row of the reply's "data" array becomes a list entry, and the adapter calls back
        // with the JSON of the tapped row.
        findViewById<ListView>(R.id.listItem).adapter = AdapterActivitiesSearch(this, result.getJSONArray("data"), object : AdapterListener {
            override fun result(data: JSONObject) {
                val intent = Intent()
                intent.putExtra("form", form.toString())
                intent.putExtra("result", data.toString())
                // The result code is the action's "requestCode", and the extras carry the original
                // form plus the chosen row. It is set before onBackPressed finishes the activity
                // so the caller receives it.
                setResult(form.getJSONObject("action").getInt("requestCode"), intent)
                onBackPressed()
            }
        })
    }

    override fun onBackPressed() {
        finish()
        // The transition override is called right after finish so the custom animation replaces
        // the default exit animation.
        overridePendingTransition(R.anim.home_in, R.anim.home_out)
    }
}
