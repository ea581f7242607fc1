/*
 * Renders a JSONArray as a mixed list in which each object's system field picks the row kind:
 * divider, info, or an input field for any other value. getView stamps the current position into
 * the object, then dispatches to divider, info or input, and each of these inflates a fresh row.
 * Info rows report taps and input rows report every text change, both through the nullable
 * AdapterListener and with the same object. The listener therefore sees any position and content
 * written into it. Divider colors come from the shared jsonMParameter, keyed by
 * ActivitiesInformation.className.
 */
package com.garranex.manis.mobile.payment.v1.adapter

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v1.ActivitiesInformation
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster.Companion.color
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster.Companion.fontContinuum
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster.Companion.jsonMParameter

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AdapterActivitiesInformation constructor(
    val context: Context,
    private val information: JSONArray,
    private val adapterListener: AdapterListener?
) : BaseAdapter() {
    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Prefix for the parameter keys read in divider, such as className followed by
     * _divider_color_background.
     */
    private val className: String = ActivitiesInformation.className

    override fun getView(position: Int, view: View?, viewGroup: ViewGroup?): View {
        val jsonObject = information.getJSONObject(position)
        // This writes into the object held in the array itself, so the position, and later any
        // typed content, stays on that object for the listener and for later getView calls.
        jsonObject.put("position", position)

        // getString("system") runs outside any try, so an object without system throws
        // JSONException out of getView.
        return when {
            jsonObject.getString("system") == "divider" -> {
                divider(jsonObject)
            }
            jsonObject.getString("system") == "info" -> {
                info(jsonObject)
            }
            else -> {
                input(jsonObject)
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun divider(data: JSONObject): View {
        val convertView = layoutInflater.inflate(
            R.layout.activities_information_divider,
            null,
            false
        )
        val tvTitle: TextView = convertView.findViewById(R.id.tvTitle)

        try {
            tvTitle.text = data.getString("title")
            tvTitle.typeface = fontContinuum[0]

            //Color
            if (!jsonMParameter.isNull("${className}_divider_color_background")) {
                val parent: FrameLayout = tvTitle.parent as FrameLayout
                parent.setBackgroundColor(Color.parseColor(jsonMParameter.getString("${className}_divider_color_background")))
                tvTitle.setTextColor(Color.parseColor(jsonMParameter.getString("${className}_divider_color_text")))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return convertView
    }

    @SuppressLint("InflateParams")
    private fun info(data: JSONObject): View {
        val convertView = layoutInflater.inflate(
            R.layout.activities_information_info,
            null,
            false
        )
        val frameItem: FrameLayout = convertView.findViewById(R.id.frameItem)
        val tvTitle: TextView = convertView.findViewById(R.id.tvTitle)
        val tvSubtitle: TextView = convertView.findViewById(R.id.tvSubtitle)
        val ivCopy: ImageView = convertView.findViewById(R.id.ivCopy)

        try {
            tvTitle.text = data.getString("title")
            tvSubtitle.text = data.getString("subtitle")
            tvTitle.typeface = fontContinuum[2]
            tvSubtitle.typeface = fontContinuum[1]

            // getBoolean throws if copy is missing or is neither a boolean nor the string true or
            // false. The catch then skips the tint and the click listener set below.
            if (data.getBoolean("copy")) {
                ivCopy.visibility = View.VISIBLE
                ivCopy.setOnClickListener {
                    // content is read at tap time, not when the row is built.
                    copyString(data.getString("content"))
                }
            }
            //Color
            ivCopy.setColorFilter(Color.parseColor(color[0]))

            frameItem.setOnClickListener {
                // The listener is nullable in the constructor, but info and input rows dereference
                // it with !!, so those rows need a non-null one.
                adapterListener!!.result(data)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return convertView
    }

    @SuppressLint("InflateParams")
    private fun input(data: JSONObject): View {
        val convertView = layoutInflater.inflate(
            R.layout.activities_information_input,
            null,
            false
        )
        val tvTitle: TextView = convertView.findViewById(R.id.tvTitle)
        // This read is outside the try, so a missing form object throws JSONException out of
        // getView. Missing color, hint or inputType keys inside it are caught instead, leaving the
        // later settings unapplied.
        val form = data.getJSONObject("form")

        try {
            tvTitle.setHintTextColor(Color.parseColor(form.getString("hintTextColor")))
            tvTitle.setTextColor(Color.parseColor(form.getString("textColor")))
            tvTitle.hint = form.getString("hint")

            // Any type not listed here, such as email, falls to plain text. numberPassword
            // combines the number class with the password variation so digits are masked.
            when (form.getString("inputType")) {
                "number" -> {
                    tvTitle.inputType = InputType.TYPE_CLASS_NUMBER
                }
                "numberPassword" -> {
                    tvTitle.inputType =
                        InputType.TYPE_NUMBER_VARIATION_PASSWORD or InputType.TYPE_CLASS_NUMBER
                }
                "phone" -> {
                    tvTitle.inputType = InputType.TYPE_CLASS_PHONE
                }
                "textPassword" -> {
                    tvTitle.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
                else -> {
                    tvTitle.inputType = InputType.TYPE_CLASS_TEXT
                }
            }
            tvTitle.typeface = fontContinuum[2]
            tvTitle.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence?,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                override fun onTextChanged(
                    charSequence: CharSequence?,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                    // Each keystroke stores the full current text in content and reports the
                    // object, so typing 123 reports three times, with 1, 12 and 123. The field
                    // starts empty on each inflation, and content flows only from the field to
                    // data.
                    data.put("content", charSequence.toString())
                    adapterListener!!.result(data)
                }

                override fun afterTextChanged(editable: Editable?) {}
            })
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return convertView
    }

    private fun copyString(string: String) {
        // Puts the string on the clipboard as unlabeled plain text and confirms with a short
        // toast.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(null, string)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(
            context,
            "Tersalin",
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun getItem(position: Int): Any {
        return position
    }

    override fun getCount(): Int {
        return information.length()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
