/*
 * Builds one select row of the dynamic form from its JSON description and keeps the host screen's
 * mapFormInput in step with the spinner. Two parallel lists are built, titles for the spinner and
 * values for the map, with the hint at index 0 in both, so a spinner position is always a position
 * in values. The stored value is written once at build time and again on every selection, so a row
 * the user never touches still has an entry.
 */
package com.garranex.manis.mobile.payment.v3.form

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v3.ActivitiesDynamicForm
import com.garranex.manis.mobile.payment.v3.ActivitiesMaster
import com.garranex.manis.mobile.payment.v3.helpers.Animation

import org.json.JSONObject

/**
 * A drop-down row of the dynamic form over form.data ({title, content}); the chosen content is
 * stored in mapFormInput under form.name. The hint comes first with the value "99", which
 * Form.isEmpty counts as nothing chosen. params: fonts, the animation delay (Long).
 */
class FormSelect {
    companion object {
        fun init(context: Context, container: ViewGroup, form: JSONObject, options: JSONObject, vararg params: Any?) {
            // The context must be the dynamic form screen, since the chosen value goes into its
            // mapFormInput; any other context throws ClassCastException.
            val activity = context as ActivitiesDynamicForm
            val fonts = params[0] as HashMap<String, Typeface>

            val view = LayoutInflater.from(context).inflate(R.layout.v3_activities_dynamic_form_select, null, false)
            val background: LinearLayout = view.findViewById(R.id.backgroundSelect)
            val tvLabel: TextView = view.findViewById(R.id.tvSelectLabel)
            val spinSelect: Spinner = view.findViewById(R.id.spinSelect)

            val titles = arrayListOf(form.getString("hint"))
            val values = arrayListOf("99")
            val items = form.getJSONArray("data")
            for (i in 0 until items.length()) {
                titles.add(items.getJSONObject(i).getString("title"))
                values.add(items.getJSONObject(i).getString("content"))
            }

            tvLabel.text = form.getString("label")
            tvLabel.typeface = fonts["continuum_first"]
            // Inserts 50 as the alpha byte, turning a six-digit colour such as #1E88E5 into
            // #501E88E5, about 31% opaque; this needs color[0] in #RRGGBB form.
            background.setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]!!.replace("#", "#50")))

            spinSelect.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, titles)
            // A preset value selects its row. An unknown value gives indexOf -1, which maxOf turns
            // into 0, the hint. With no value the spinner stays on the hint.
            if (!form.isNull("value")) spinSelect.setSelection(maxOf(0, values.indexOf(form.getString("value"))))
            activity.mapFormInput[form.getString("name")] = values[spinSelect.selectedItemPosition]
            spinSelect.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, selected: View?, position: Int, id: Long) {
                    activity.mapFormInput[form.getString("name")] = values[position]
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

            container.addView(view)
            // params[1] is read only when animation is on, so the delay is needed only then.
            if (options.getBoolean("animation")) Animation.ltrAlphaTranslate(view, params[1] as Long)
        }
    }
}
