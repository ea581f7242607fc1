/*
 * Builds one horizontal row holding several child fields from form.form.data and adds it to the
 * container. Each child gets its own options JSON with the row length, the parent "position", its
 * index as "subPosition", the animation flag and isUsingContainer set to true. Only children of
 * type "input" are built; other types are skipped silently. The row animates as a whole, using
 * params[0] as the delay.
 */
package com.garranex.manis.mobile.payment.v3.form

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import com.garranex.manis.mobile.payment.v3.ActivitiesMaster
import com.garranex.manis.mobile.payment.v3.helpers.Animation
import org.json.JSONObject

class FormContainer {
    companion object {
        fun init(context: Context, container: ViewGroup, form: JSONObject, options: JSONObject, vararg params: Any?) {
            var llContainer = LinearLayout(context)

            llContainer.orientation = LinearLayout.HORIZONTAL
            // A weightSum of 100 makes child layout weights act as percentages of the row width.
            llContainer.weightSum = 100F

            for (i: Int in 0 until form.getJSONObject("form").getJSONArray("data").length()) {
                val item: JSONObject = form.getJSONObject("form").getJSONArray("data").getJSONObject(i)
                val itemOptions: JSONObject = JSONObject()
                itemOptions.put("formLength", form.getJSONObject("form").getJSONArray("data").length())
                itemOptions.put("position", options.getInt("position"))
                itemOptions.put("subPosition", i)
                itemOptions.put("isUsingContainer", true)
                itemOptions.put("animation", options.getBoolean("animation"))
                when (item.getString("type")) {
                    "input" -> {
                        // The font map is the only extra param passed to each child.
                        FormInput.init(context, llContainer, item, itemOptions, ActivitiesMaster.fonts)
                    }
                }
            }

            container.addView(llContainer)
            if (options.getBoolean("animation")) {
                Animation.ltrAlphaTranslate(llContainer, params[0] as Long)
            }
        }
    }
}
