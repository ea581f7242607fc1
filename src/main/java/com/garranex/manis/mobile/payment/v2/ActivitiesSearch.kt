/*
 * Shows a search screen whose texts, links, request body and adapter options all come from a JSON
 * block in the launching intent. It sends the typed query to a remote endpoint and lists the
 * results so the user can pick one. onCreate runs objCall, which reads that block first, then
 * fills texts, applies colours and fonts, and finally wires the click listeners; every later step
 * reads parameter, so objDeclarationParameter must come first. A successful response installs an
 * AdapterSearch over the "data" array, and picking an item returns it to the caller and closes the
 * screen.
 */
package com.garranex.manis.mobile.payment.v2

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.crashlytics.android.Crashlytics
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v2.adapter.AdapterSearch
import com.garranex.manis.mobile.payment.v2.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v2.network.Request
import com.garranex.manis.mobile.payment.volley.MySingleton

import kotlinx.android.synthetic.main.v2_activities_search.*

import org.json.JSONException
import org.json.JSONObject

class ActivitiesSearch : ActivitiesMaster() {

    override var parameter: JSONObject = JSONObject()

    /**
     * Evaluates to "ActSearch" ("Activities" in "ActivitiesSearch" becomes "Act"); it is the key
     * for this screen's section of the config and the tag used in Crashlytics logs.
     */
    override var className: String = ActivitiesSearch::class.java.simpleName.replace("Activities", "Act")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activities_search)
        objCall()
    }

    override fun objCall() {
        objDeclaration()
        objDefault()
        objStylish()
        objAction()
    }

    override fun objDeclaration() {
        objDeclarationParameter()
        objDeclarationHelpers()
    }

    /**
     * The "data" extra is parsed, its "mParameter" string is parsed again, and only the section
     * under className is kept; a missing key throws JSONException here and stops onCreate.
     */
    override fun objDeclarationParameter() {
        // "mParameter" holds a JSON document encoded as a string
        parameter = JSONObject(JSONObject(intent.getStringExtra("data"))
                .getString("mParameter"))
                .getJSONObject(className)
    }

    override fun objDeclarationHelpers() {
        objectsDefaults = ObjectsDefaults(this, parameter)
    }

    override fun objDefault() {
        objDefaultInfo()
        objDefaultToolbar()
        objDefaultHint()
    }

    private fun objDefaultInfo() {
        nivInfoEmpty.setImageUrl(
                parameter.getJSONObject("link")
                        .getString("info"),
                MySingleton.getInstance(this).imageLoader)
        tvInfoEmpty.text = parameter.getJSONObject("text")
                .getJSONObject("message")
                .getJSONObject("empty")
                .getString("info")
    }

    override fun objDefaultToolbar() {
        toolbar.setNavigationIcon(R.mipmap.icon_close)
        toolbar.contentInsetStartWithNavigation = 0
        tvToolbarTitle.text = parameter.getJSONObject("text").getString("title")
    }

    override fun objDefaultHint() {
        etSearch.hint = parameter.getJSONObject("text").getJSONObject("hint").getString("input")
        btnSearch.hint = parameter.getJSONObject("text").getJSONObject("hint").getString("button")
    }

    override fun objStylish() {
        // statusBarColor exists only from API 21, so older devices keep their default status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor(color!![2])
        }
        objStylishBackground()
        objStylishToolbar()
        objStylishForm()
        objStylishFont()
    }

    override fun objStylishBackground() {
        objectsDefaults.background(background)
    }

    private fun objStylishToolbar() {
        toolbar.setBackgroundColor(Color.parseColor(color!![0]))
    }

    override fun objStylishForm() {
        // setBackground was added in API 16, so older versions use setBackgroundDrawable; both get
        // the same rounded drawable built from colour slots 0 and 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btnSearch.background = customDrawable.buttonWithRadius(color!![0], color!![1])
        } else {
            btnSearch.setBackgroundDrawable(customDrawable.buttonWithRadius(color!![0], color!![1]))
        }
    }

    override fun objStylishFont() {
        tvToolbarTitle.typeface = fonts!!["continuum_second"]
        etSearch.typeface = fonts!!["continuum_second"]
        btnSearch.typeface = fonts!!["continuum_second"]
        tvInfoEmpty.typeface = fonts!!["continuum_second"]
    }

    override fun objAction() {
        objActionToolbar()
        objActionBtnSearch()
    }

    private fun objActionToolbar() {
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    private fun objActionBtnSearch() {
        btnSearch.setOnClickListener {
            // An empty field shows the configured "empty.search" message and sends nothing.
            if (etSearch.text.isEmpty()) {
                Toast.makeText(applicationContext, parameter.getJSONObject("text")
                        .getJSONObject("message")
                        .getJSONObject("empty")
                        .getString("search"), Toast.LENGTH_SHORT).show()
            } else {
                // getJSONObject returns the nested object held inside parameter, so put writes
                // into the config itself and each search overwrites the previous "search" value.
                val jsonRequest = parameter.getJSONObject("request")
                jsonRequest.put("search", etSearch.text.toString())
                request(jsonRequest)
            }
        }
    }

    private fun request(jsonRequest: JSONObject) {
        // The URL comes from link.request and the timeout is passed as the raw string. The
        // listener expects the response body as a String at index 0. A status other than "success"
        // shows the server's message, while a parse failure is only logged under className.
        Request.init(this, jsonRequest, object : AnyListener {
            override fun result(vararg any: Any?) {
                try {
                    val data = JSONObject(any[0] as String)
                    if (data.getString("status") == "success") {
                        onRequest(jsonRequest, data)
                    } else {
                        Toast.makeText(applicationContext, data.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: JSONException) {
                    Crashlytics.log(Log.ERROR, className, e.message)
                }
            }
        }).send(parameter.getJSONObject("link").getString("request"), parameter.getString("timeout"))
    }

    private fun onRequest(requestObject: JSONObject, response: JSONObject) {
        // The layout manager and adapter are rebuilt after every successful search, so new results
        // replace the old list.
        val manager = LinearLayoutManager(this)
        manager.orientation = LinearLayoutManager.VERTICAL
        rvList.layoutManager = manager
        rvList.adapter = AdapterSearch(this, response.getJSONArray("data"), parameter.getJSONObject("adapter").getJSONObject("options"), object : AdapterListener {
            // The chosen item is serialized into the "result" extra, and the result code is the
            // caller's "rc" extra, or 0 if it is absent.
            override fun result(result: JSONObject) {
                val intent = Intent()
                intent.putExtra("result", result.toString())
                setResult(this@ActivitiesSearch.intent.getIntExtra("rc", 0), intent)
                finish()
            }
        })

        // The empty-info panel is hidden only when the array has at least one element.
        if (response.getJSONArray("data").length() > 0) {
            linearInfo.visibility = View.GONE
        }
    }

}
