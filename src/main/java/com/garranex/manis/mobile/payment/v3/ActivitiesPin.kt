/*
 * Shows a PIN-entry screen whose icon, title, hint, background colour and messages all come from a
 * JSON object passed in the launching intent, and returns the typed digits to the caller as an
 * activity result. onCreate inflates the layout and runs objCall, which must read that JSON before
 * the steps that use it. A twelve-key grid adapter reports each tapped key through a listener.
 * Plain keys append their title to tvPin, a key carrying an "action" finishes with the PIN, and
 * ivClose clears the field.
 */
package com.garranex.manis.mobile.payment.v3

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v2.helpers.Constants
import com.garranex.manis.mobile.payment.v3.adapter.AdapterActivitiesPin
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.v3_activities_pin.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ActivitiesPin: ActivitiesMaster() {

    override var parameter = JSONObject()
    /**
     * Turns "ActivitiesPin" into "ActPin", the key this screen's settings are stored under in the
     * intent JSON.
     */
    override var className: String = javaClass.simpleName.replace("Activities", "Act")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3_activities_pin)

        objCall()
    }

    override fun objCall() {
        // Order matters: objDeclaration fills parameter, and objDefault and objStylish read from
        // it, so running them first would look up keys in an empty JSONObject and throw
        // JSONException.
        objDeclaration()
        objDefault()
        objStylish()
        objAction()
    }

    override fun objDeclaration() {
        // Parameter
        objDeclarationParameter()
    }

    /**
     * Expects the "parameter" extra to be a JSON string holding an object under className; a
     * missing key throws JSONException here.
     */
    override fun objDeclarationParameter() {
        // Parameter
        parameter = JSONObject(intent.getStringExtra("parameter")).getJSONObject(className)
    }

    override fun objDefault() {

        // Default Icon
        Picasso.get().load(parameter.getJSONObject("link").getString("icon")).into(ivIcon)

        // Default Title
        tvTitle.text = parameter.getJSONObject("text").getString("title")

        // Default Hint
        tvPin.hint = parameter.getJSONObject("text").getJSONObject("hint").getString("pin")

        // Default Pin
        objDefaultPin()
    }

    private fun objDefaultPin() {
        // Builds the keypad in grid order: 1 to 9, a blank key with action "disable", 0, then a
        // key with action "process". The subtitles are phone-style letter labels.
        val dataJSONArray = JSONArray()
        dataJSONArray.put(JSONObject().put("title", "1").put("subtitle", ""))
        dataJSONArray.put(JSONObject().put("title", "2").put("subtitle", "ABC"))
        dataJSONArray.put(JSONObject().put("title", "3").put("subtitle", "DEF"))
        dataJSONArray.put(JSONObject().put("title", "4").put("subtitle", "GHI"))
        dataJSONArray.put(JSONObject().put("title", "5").put("subtitle", "JKL"))
        dataJSONArray.put(JSONObject().put("title", "6").put("subtitle", "MNO"))
        dataJSONArray.put(JSONObject().put("title", "7").put("subtitle", "PQRS"))
        dataJSONArray.put(JSONObject().put("title", "8").put("subtitle", "TUV"))
        dataJSONArray.put(JSONObject().put("title", "9").put("subtitle", "WXYZ"))
        dataJSONArray.put(JSONObject().put("title", "").put("subtitle", "").put("action", "disable"))
        dataJSONArray.put(JSONObject().put("title", "0").put("subtitle", "+"))
        dataJSONArray.put(JSONObject().put("title", " ").put("subtitle", "").put("action", "process"))
        gridViewPin.adapter = AdapterActivitiesPin(this, dataJSONArray, fonts[defaultFont+"_second"]!!, object :
            AnyListener {
            override fun result(vararg any: Any?) {
                try {
                    val dataJSONObject = any[0] as JSONObject
                    // The listener tells keys apart only by whether "action" is present, not by
                    // its value. For example, tapping "7" while tvPin shows "12" gives "127".
                    if (dataJSONObject.isNull("action")) {
                        tvPin.text = tvPin.text.toString() + dataJSONObject.getString("title")
                    } else {
                        // With nothing typed, the screen shows the configured empty-PIN message
                        // and stays open.
                        if (tvPin.text.isEmpty()) {
                            Toast.makeText(this@ActivitiesPin, parameter.getJSONObject("text").getJSONObject("message").getJSONObject("empty").getString("pin"), Toast.LENGTH_SHORT).show()
                        } else {
                            val intent = Intent()
                            intent.putExtra("pin", tvPin.text.toString())
                            // The caller receives the PIN in the "pin" extra under result code
                            // Constants.RC_PIN.
                            setResult(Constants.RC_PIN, intent)
                            finish()
                        }
                    }
                } catch (e: JSONException) {
                    // A JSON error is only logged, so that tap has no effect.
                    e.printStackTrace()
                }
            }
        })
    }

    override fun objStylish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar colour can only be set from Lollipop on, so older devices keep their
            // default.
            window.statusBarColor = Color.parseColor(color[0])
        }
        background.setBackgroundColor(Color.parseColor(parameter.getJSONObject("link").getString("background")))
        tvTitle.typeface = fonts[defaultFont+"_second"]
        tvPin.typeface = fonts[defaultFont+"_second"]
    }

    override fun objAction() {
        tvPin.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // A small size fits the hint shown while the field is empty, and a large size
                // shows the digits.
                if (p0.toString().isEmpty()) {
                    tvPin.textSize = 17f
                } else {
                    tvPin.textSize = 45f
                }
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })
        ivClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Clears the whole PIN rather than one digit, which also makes onTextChanged
                // shrink the text back to 17.
                tvPin.text = ""
            }
        })
    }
}
