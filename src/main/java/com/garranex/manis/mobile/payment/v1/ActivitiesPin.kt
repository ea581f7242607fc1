/*
 * Collects a PIN from an on-screen keypad and returns it to the calling activity. onCreate first
 * reads the "data" extra and its nested "mParameter" JSON, then builds the icon, title and keypad,
 * applies colours and fonts, and wires the close button. Keypad taps come back through the adapter
 * listener, which appends digits to tvPin or, for an action key, returns the text with result code
 * 33. objectsDefaultJson must run before every other setup step, because they all read the
 * className and jsonMParameter it sets.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.mix.GridViewWrapContent
import com.garranex.manis.mobile.payment.v1.adapter.AdapterActivitiesPin
import com.garranex.manis.mobile.payment.v1.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v3.network.Image

import org.json.JSONArray
import org.json.JSONObject

class ActivitiesPin : ActivitiesMaster() {
    /**
     * Parsed form of the "data" intent extra, assigned in objectsDefaultJson before anything reads
     * it.
     */
    lateinit var data: JSONObject
    var pin: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_pin)
        this.objectsDefault()
        this.objectsStylish()
        this.objectsAction()
    }

    private fun objectsDeclaration() {
        // Builds the key prefix for this screen: "ActivitiesPin" lowercases to "activitiespin" and
        // becomes "act_pin". Later lookups then use keys such as "act_pin_icon", "act_pin_title"
        // and "act_pin_pin_empty".
        className = this::class.java.simpleName.toLowerCase().replace("activities", "act_")
        jsonMParameter.put("className", className)
        // ObjectsDefaults is created only after className has been written into jsonMParameter,
        // and objectsStylishBackground relies on this instance.
        objectsDefaults = ObjectsDefaults(applicationContext, jsonMParameter)
    }

    private fun objectsDefault() {
        this.objectsDefaultJson()
        this.objectsDefaultIconTitle()
        this.objectsDefaultPin()
        this.objectsDefaultOthers()
    }

    private fun objectsDefaultJson() {
        // The extra must be a JSON string whose "mParameter" field is itself a JSON string;
        // org.json's getString throws if that key is absent.
        data = JSONObject(intent.getStringExtra("data"))
        jsonMParameter = JSONObject(data.getString("mParameter"))
        this.objectsDeclaration()
    }

    private fun objectsDefaultOthers() {

    }

    private fun objectsDefaultIconTitle() {
        // An icon value containing "http" is loaded as a remote image at half the view's layout
        // size, so a 200 by 120 layout requests 100 by 60. Any other value falls back to the
        // bundled security icon.
        if (jsonMParameter.getString("${className}_icon").contains("http")) {
            val iconNIV = findViewById<ImageView>(R.id.nivIcon)
            val paramIcon = iconNIV.layoutParams as LinearLayout.LayoutParams
            val jsonSize = JSONObject()
            jsonSize.put("width", paramIcon.width / 2)
            jsonSize.put("height", paramIcon.height / 2)
            Image.load(
                this,
                jsonMParameter.getString("${className}_icon"),
                jsonSize
            ).into(findViewById<ImageView>(R.id.nivIcon), null)
        } else {
            findViewById<ImageView>(R.id.nivIcon).setImageResource(R.mipmap.icon_security)
        }

        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = jsonMParameter.getString("${className}_title")
    }

    private fun objectsDefaultPin() {
        // Twelve cells in grid order make a phone keypad: digits 1 to 9, a blank cell, 0, and a
        // final process key. The listener only checks whether "action" is present, not what it
        // says.
        val jsonPin = JSONArray()
        jsonPin.put(JSONObject().put("title", "1").put("subtitle", ""))
        jsonPin.put(JSONObject().put("title", "2").put("subtitle", "ABC"))
        jsonPin.put(JSONObject().put("title", "3").put("subtitle", "DEF"))
        jsonPin.put(JSONObject().put("title", "4").put("subtitle", "GHI"))
        jsonPin.put(JSONObject().put("title", "5").put("subtitle", "JKL"))
        jsonPin.put(JSONObject().put("title", "6").put("subtitle", "MNO"))
        jsonPin.put(JSONObject().put("title", "7").put("subtitle", "PQRS"))
        jsonPin.put(JSONObject().put("title", "8").put("subtitle", "TUV"))
        jsonPin.put(JSONObject().put("title", "9").put("subtitle", "WXYZ"))
        jsonPin.put(JSONObject().put("title", "").put("subtitle", "").put("action", "disable"))
        jsonPin.put(JSONObject().put("title", "0").put("subtitle", "+"))
        jsonPin.put(JSONObject().put("title", " ").put("subtitle", "").put("action", "process"))

        findViewById<GridViewWrapContent>(R.id.gridViewPin).adapter =
            AdapterActivitiesPin(this, jsonPin, object : AdapterListener {
                override fun result(result: JSONObject) {
                    // Entries without an "action" are digits, and their title is appended to the
                    // PIN shown so far.
                    if (result.isNull("action")) {
                        val tvPin = findViewById<TextView>(R.id.tvPin)
                        tvPin.text = tvPin.text.toString() + result.getString("title")
                    } else {
                        val tvPin = findViewById<TextView>(R.id.tvPin)
                        // An empty PIN only shows the configured message, and the activity stays
                        // open.
                        if (tvPin.text.isEmpty()) {
                            Toast.makeText(
                                this@ActivitiesPin,
                                jsonMParameter.getString("${className}_pin_empty"),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            val intentPin =  Intent()
                            intentPin.putExtra("pin", findViewById<TextView>(R.id.tvPin).text.toString())
                            // The caller receives the entered digits under the "pin" extra and
                            // must check for result code 33, not RESULT_OK.
                            this@ActivitiesPin.setResult(33, intentPin)
                            this@ActivitiesPin.finish()
                        }
                    }
                }
            })
    }

    private fun objectsStylish() {
        // Window.statusBarColor exists only from API 21, so older devices keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor(color[2])
        }

        this.objectsStylishBackground()
        this.objetsStylishOthers()
    }

    private fun objectsStylishBackground() {
        val background = findViewById<ConstraintLayout>(R.id.background)
        objectsDefaults.background(background)
    }

    private fun objetsStylishOthers() {
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.typeface = fontContinuum[2]

        // View.setBackground was added in API 16, so older versions use setBackgroundDrawable with
        // the same border.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            val tvPin = findViewById<TextView>(R.id.tvPin)
            tvPin.background = customDrawable.borderBottom(color[2])
        } else {
            val tvPin = findViewById<TextView>(R.id.tvPin)
            tvPin.setBackgroundDrawable(customDrawable.borderBottom(color[2]))
        }
    }

    private fun objectsAction() {
        // The close icon clears the entered PIN; it does not finish the activity.
        findViewById<ImageView>(R.id.ivClose).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                findViewById<TextView>(R.id.tvPin).text = ""
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        unRegisterBrodcast()
    }
}
