/*
 * Adds a labelled checkbox to the dynamic form and keeps the activity's mapFormInput entry for the
 * field name equal to its checked state. A preset "value" from the form JSON is written to both
 * the box and the map. Every later toggle overwrites the map entry. Unlike FormAutoSearch, the
 * animation delay here is params[1].
 */
package com.garranex.manis.mobile.payment.v3.form

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v3.ActivitiesMaster
import com.garranex.manis.mobile.payment.v3.ActivitiesDynamicForm
import com.garranex.manis.mobile.payment.v3.helpers.Animation
import org.json.JSONObject

class FormCheckbox {

    companion object {

        fun init(context: Context, container: ViewGroup, form: JSONObject, options: JSONObject, vararg params: Any?) {
            val activity = context as ActivitiesDynamicForm

            val view: View = LayoutInflater.from(context).inflate(R.layout.v2_activities_dynamic_form_checkbox, null, false)
            val background: LinearLayout = view.findViewById(R.id.backgroundBool)
            val cl: ConstraintLayout = view.findViewById(R.id.clBool)
            val tvLabel: TextView = view.findViewById(R.id.tvBoolLabel)
            val chkBool: CheckBox = view.findViewById(R.id.chkBool)

            val mapFonts: HashMap<String, Typeface> = params[0] as HashMap<String, Typeface>

            tvLabel.text = form.getString("label")
            chkBool.text = form.getString("hint")

            // translucent variant of the primary colour
            var color: String = ActivitiesMaster.color[0]!!
            color = color.replace("#", "#50")
            background.setBackgroundColor(Color.parseColor(color))

            // The box tint uses the opaque primary colour, while the row background uses the
            // translucent variant.
            chkBool.buttonTintList = ColorStateList.valueOf(Color.parseColor(ActivitiesMaster.color[0]))

            tvLabel.typeface = mapFonts["continuum_first"]
            chkBool.typeface = mapFonts["continuum_second"]

            // Without a "value", nothing is stored until the first toggle. A required, untouched
            // box therefore has a null entry, and Form.isEmpty reports it as empty.
            if (!form.isNull("value")) {
                // The preset is applied before the change listener is attached, so setting it does
                // not fire onCheckedChanged.
                chkBool.isChecked = form.getBoolean("value")
                activity.mapFormInput[form.getString("name")] = form.getBoolean("value")
            }

            chkBool.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    activity.mapFormInput.put(form.getString("name"), isChecked)
                }
            })

            container.addView(view)
            if (options.getBoolean("animation")) {
                Animation.ltrAlphaTranslate(view, params[1] as Long)
            }
        }

    }

}
