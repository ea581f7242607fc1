/*
 * Builds a tap-to-search field for the dynamic form. Tapping the row sends the field's "list" JSON
 * as a request while a loading dialog is shown. A successful response's "data" array is then
 * offered in DialogList. The chosen item's display text is shown in the row, and the whole item is
 * stored in the activity's mapFormInput under the field name. Form.isEmpty then reads that entry.
 * The vararg params are positional, so callers must pass them in the order the existing comment
 * lists.
 */
package com.garranex.manis.mobile.payment.v3.form

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v3.ActivitiesMaster
import com.garranex.manis.mobile.payment.v2.network.Request
import com.garranex.manis.mobile.payment.v3.ActivitiesDynamicForm
import com.garranex.manis.mobile.payment.v3.dialog.DialogList
import com.garranex.manis.mobile.payment.v3.dialog.DialogLoading
import com.garranex.manis.mobile.payment.v3.dialog.DialogMessage
import com.garranex.manis.mobile.payment.v3.helpers.Animation
import com.garranex.manis.mobile.payment.v3.information.App
import com.garranex.manis.mobile.payment.v3.information.Device
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FormAutoSearch {
    companion object {
        private val className = this::class.java.simpleName
        private lateinit var cache: JSONObject

        fun init(context: Context, container: ViewGroup, form: JSONObject, options: JSONObject, vararg params: Any?) {
            val activity = context as ActivitiesDynamicForm
            val view: View = LayoutInflater.from(context)
                .inflate(R.layout.v3_activities_dynamic_form_auto_search, null, false)

            val background: LinearLayout = view.findViewById(R.id.backgroundAS)
            val cl: ConstraintLayout = view.findViewById(R.id.clAS)
            val tvLabel: TextView = view.findViewById(R.id.tvASLabel)
            val tvContent: TextView = view.findViewById(R.id.tvAS)

            // The params are positional: [0] is the font map, [1] the colours, [2] the animation delay as a Long,
            // and [3] the loading dialog. A different type at any of these slots throws
            // ClassCastException.
            val mapFonts: HashMap<String, Typeface> = params[0] as HashMap<String, Typeface>

            tvLabel.text = form.getString("label")
            tvContent.hint = form.getString("hint")

            // translucent variant of the primary colour
            var color: String = ActivitiesMaster.color[0]!!
            // Turns "#RRGGBB" into "#50RRGGBB" by inserting alpha 0x50, so "#1A73E8" becomes
            // "#501A73E8". If the stored colour already has eight hex digits, the result has ten,
            // and Color.parseColor throws IllegalArgumentException.
            color = color.replace("#", "#50")
            background.setBackgroundColor(Color.parseColor(color))

            tvLabel.typeface = mapFonts["continuum_first"]
            tvContent.typeface = mapFonts["continuum_second"]

            cl.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    val list: JSONObject = form.getJSONObject("list")

                    // A new request is sent on every tap; nothing from earlier taps is reused.
                    request(context, list, params[3] as DialogLoading) {
                        val data: JSONArray = it.getJSONArray("data")
                        val listOptions: JSONObject = it.getJSONObject("options")
                        DialogList.show(context, data, listOptions, mapFonts, object: AnyListener {
                            override fun result(vararg any: Any?) {
                                // An empty result leaves the previous selection and stored value
                                // unchanged.
                                if (any.isNotEmpty()){
                                    try {
                                        val json = any[0] as JSONObject
                                        // options.keys.content in the response names the property
                                        // of the picked item whose text is displayed.
                                        val text = json.getString(it.getJSONObject("options").getJSONObject("keys").getString("content"))
                                        tvContent.text = text
                                        activity.parameter.put("formOptions", options)
                                        // The full selected JSONObject is stored, not just its
                                        // display text, so its toString is never empty.
                                        activity.mapFormInput[form.getString("name")] = json
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        })
                    }
                }
            })

            container.addView(view)
            // The animation runs after addView, so the view is already attached to the container.
            if (options.getBoolean("animation")) {
                Animation.ltrAlphaTranslate(view, params[2] as Long)
            }
        }

        /**
         * Shows the loading dialog and applies App.set and Device.set to list before sending it.
         * The callback runs only for a parsed response whose "status" is "success".
         */
        private fun request(context: Context, list: JSONObject, loading: DialogLoading, callback: (result: JSONObject) -> Unit){
            loading.show()
            App.set(context, list)
            Device.set(context, list)

            val request = Request.init(context, list, object: AnyListener {
                override fun result(vararg any: Any?) {
                    // The dialog is dismissed before parsing, so it closes on the success, failure
                    // and malformed-JSON paths alike.
                    loading.dismiss()
                    try{
                        val response = any[0] as String
                        val json = JSONObject(response)
                        if (json.getString("status") == "success"){
                            callback(json)
                        } else {
                            // A non-success status shows a message built from that same response
                            // JSON.
                            DialogMessage.show(context, DialogMessage.getOptions(context, json), null)
                        }
                    } catch (exc: JSONException){
                        // A body that is not valid JSON, or lacks "status", shows the generic
                        // error dialog instead.
                        DialogMessage.show(context, DialogMessage.getError(context), null)
                    }
                }

            })
            val url: String = Configurations.init(context).getUrl()
            // The timeout is read from list as a string and passed to send unchanged. A missing
            // "timeout" throws JSONException before anything is sent.
            val timeout: String = list.getString("timeout")
            request.send(url, timeout)
        }
    }
}
