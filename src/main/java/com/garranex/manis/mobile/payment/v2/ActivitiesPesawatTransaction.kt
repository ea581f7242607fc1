/*
 * Lists transactions from the "info" array of the "result" extra in a RecyclerView, configured by
 * this screen's section of the "data" extra. objDeclarationParameter must run before objDefault,
 * because the toolbar title, the adapter and objectsDefaults all read parameter and result.
 * Tapping a list item either shows a toast with a status text for EXPIRED or CANCELLED bookings,
 * or opens ActivitiesPesawatPayment with that item. The close icon in the toolbar acts as the back
 * button.
 */
package com.garranex.manis.mobile.payment.v2

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v2.adapter.AdapterActivitiesPesawatTransaction
import com.garranex.manis.mobile.payment.v2.helpers.ObjectsDefaults
import kotlinx.android.synthetic.main.v2_activities_pesawat_transaction.*
import org.json.JSONArray
import org.json.JSONObject

class ActivitiesPesawatTransaction : ActivitiesMaster() {

    /**
     * Runtime name with the prefix shortened, e.g. "ActivitiesPesawatTransaction" becomes
     * "ActPesawatTransaction"; it is the key into mParameter.
     */
    override var className = javaClass.simpleName.replace("Activities", "Act")
    override var parameter = JSONObject()
    /**
     * Set in objDeclarationParameter and handed to the list adapter.
     */
    lateinit var result: JSONArray

    companion object {
        lateinit var activity: AppCompatActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.v2_activities_pesawat_transaction)

        // Runs after setContentView, because the synthetic view references need the inflated
        // layout.
        objCall()
    }

    override fun objCall() {
        objDeclaration()
        objDefault()
        objStylish()
        objAction()
    }

    override fun objDeclaration() {
        objDeclarationInit()
        objDeclarationParameter()
    }

    override fun objDeclarationInit() {
        activity = this

    }

    override fun objDeclarationParameter() {
        // Both extras must hold JSON object text; malformed text throws JSONException and stops
        // setup.
        val data = JSONObject(intent.getStringExtra("data"))
        val result = JSONObject(intent.getStringExtra("result"))

        this.result = result.getJSONArray("info")
        // mParameter is a JSON string nested inside data, so it is parsed again, and the key
        // className selects this screen's section.
        this.parameter = JSONObject(data.getString("mParameter")).getJSONObject(className)
        this.parameter.put("className", className)

        // Created only after parameter is complete, because ObjectsDefaults receives it.
        objDeclarationHelpers()
    }

    override fun objDeclarationHelpers() {
        objectsDefaults = ObjectsDefaults(this, parameter)
    }

    override fun objDefault() {
        objDefaultToolbar()
        objDefaultProgressBar()
        objDefaultForm()
        objDefaultHint()
        objDefaultText()
    }

    override fun objDefaultToolbar() {
        toolbar.setContentInsetStartWithNavigation(0)
        toolbar.setNavigationIcon(R.mipmap.icon_close)

        // Requires parameter to hold a "text" object with a "title" string.
        tvTitle.text = this.parameter.getJSONObject("text").getString("title")
    }

    override fun objDefaultProgressBar() {
        val transAnimUp = TranslateAnimation(0f,80.3f, 0f, 0f)
        transAnimUp.duration = 300
        transAnimUp.repeatCount = Animation.INFINITE

        ivProgressBar.animation = transAnimUp
    }

    override fun objDefaultForm() {
        objDefaultFormList()
    }

    private fun objDefaultFormList() {
        rvListItem.layoutManager = LinearLayoutManager(this).apply {
            orientation = RecyclerView.VERTICAL
        }

        // The listener expects a JSONObject for the tapped item as the first argument.
        rvListItem.adapter =
            AdapterActivitiesPesawatTransaction(this, parameter, result, object : AnyListener {
                override fun result(vararg any: Any?) {
                    val jsonObject = any[0] as JSONObject

                    // matches needs the whole string to match, so "EXPIRED" matches but
                    // "EXPIRED_1" does not. The toast text is read from parameter's "status"
                    // object under the status itself, e.g. status.CANCELLED.
                    if (jsonObject.getString("bookingStatus").matches("EXPIRED|CANCELLED".toRegex())) {
                        Toast.makeText(
                            this@ActivitiesPesawatTransaction,
                            parameter.getJSONObject("status")
                                .getString(jsonObject.getString("bookingStatus")),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // Forwards the original data extra unchanged, the chosen item as the new
                        // result and this screen's className.
                        startActivity(Intent(this@ActivitiesPesawatTransaction, ActivitiesPesawatPayment::class.java).apply {
                            putExtra("activities", className)
                            putExtra("data", intent.getStringExtra("data"))
                            putExtra("result", jsonObject.toString())
                        })
                    }
                }
            })
    }

    override fun objDefaultHint() {

    }

    override fun objDefaultText() {

    }

    override fun objStylish() {
        // statusBarColor exists only from API 21; older devices keep their default color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor(color[2])
        }

        objStylishBackground()
        objStylishForm()
        objStylishFont()
    }

    override fun objStylishBackground() {
        // Background setup goes through the helper built in objDeclarationHelpers.
        objectsDefaults.background(background)
    }

    override fun objStylishForm() {
        objStylishFormToolbar()
    }

    private fun objStylishFormToolbar() {
        toolbar.setBackgroundColor(Color.parseColor(color[0]))
    }

    override fun objStylishFont() {
        objStylishFontToolbar()
    }

    private fun objStylishFontToolbar() {
        // Reads the typeface stored in fonts under "continuum_second".
        tvTitle.typeface = fonts["continuum_second"]
    }

    override fun objAction() {
        objActionToolbarNavigation()
    }

    private fun objActionToolbarNavigation() {
        // The navigation icon set in objDefaultToolbar closes the screen the same way as the back
        // button.
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
    }
}
