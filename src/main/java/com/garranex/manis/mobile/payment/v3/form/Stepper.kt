/*
 * Draws a horizontal progress bar for a multi-step screen from a JSON description. Each list entry
 * becomes a column with its label over a thin bar, both in the same colour. The columns share the
 * width equally, and one index decides which of them are drawn as done.
 */
package com.garranex.manis.mobile.payment.v3.form

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import org.json.JSONObject

/**
 * The step bar under the toolbar of the v3 transaction screens: one label and bar per entry of
 * stepper.list, the steps up to stepper.index in color.complete and the rest in color.uncomplete.
 * The caller has already coloured the container from color.background.main.
 */
class Stepper(private val context: Context, private val container: LinearLayout, private val fonts: HashMap<String, Typeface>) {

    /**
     * Adds a new row on every call without clearing the container, so calling it twice shows two
     * bars.
     */
    fun build(stepper: JSONObject) {
        val list = stepper.getJSONArray("list")
        val color = stepper.getJSONObject("color")
        val density = context.resources.displayMetrics.density
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL

        for (i in 0 until list.length()) {
            // Steps with i <= index count as complete. With three entries and index 1, the first
            // two are complete and the last is not; index -1 marks none.
            val stepColor = Color.parseColor(color.getString(if (i <= stepper.getInt("index")) "complete" else "uncomplete"))
            val step = LinearLayout(context)
            step.orientation = LinearLayout.VERTICAL
            step.setPadding((4 * density).toInt(), (6 * density).toInt(), (4 * density).toInt(), (6 * density).toInt())

            val title = TextView(context)
            title.text = list.getString(i)
            title.gravity = Gravity.CENTER
            title.textSize = 11f
            title.typeface = fonts["continuum_second"]
            title.setTextColor(stepColor)
            step.addView(title)

            val bar = View(context)
            bar.setBackgroundColor(stepColor)
            // The bar is 3 dp high and spans the whole step.
            step.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (3 * density).toInt()))

            // Width 0 with weight 1 gives each step an equal share of the row.
            row.addView(step, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }

        container.addView(row)
    }
}
