/*
 * Adds a heading TextView to the dynamic form's container, styled from the passed fonts and
 * colours and padded in density-independent units.
 */
package com.garranex.manis.mobile.payment.v3.form

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.TextView

import com.garranex.manis.mobile.payment.v3.helpers.Animation

import org.json.JSONObject

/**
 * A heading row of the dynamic form: shows form.label and holds no value, so it has no name and
 * must be marked "required": false. params: fonts, colours, the animation delay (Long).
 */
class FormTitle {
    companion object {
        fun init(context: Context, container: ViewGroup, form: JSONObject, options: JSONObject, vararg params: Any?) {
            val fonts = params[0] as HashMap<String, Typeface>
            val color = params[1] as Array<String?>
            // This is 16 dp converted to pixels, for example 32 px at density 2.0. The bottom gets
            // half of it, so the heading sits closer to the row it introduces.
            val padding = (16 * context.resources.displayMetrics.density).toInt()

            val tvTitle = TextView(context)
            tvTitle.text = form.getString("label")
            tvTitle.textSize = 16f
            tvTitle.typeface = fonts["continuum_third"]
            // color[0] must be a string that Color.parseColor accepts.
            tvTitle.setTextColor(Color.parseColor(color[0]))
            tvTitle.setPadding(padding, padding, padding, padding / 2)

            container.addView(tvTitle)
            // The delay is read from params[2] only when options turn animation on.
            if (options.getBoolean("animation")) Animation.ltrAlphaTranslate(tvTitle, params[2] as Long)
        }
    }
}
