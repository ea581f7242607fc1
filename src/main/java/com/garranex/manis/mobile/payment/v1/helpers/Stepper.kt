/*
 * Builds a horizontal progress bar of limit equal segments, each a thin colored TextView. Segments
 * up to a given step take one color and the rest take another.
 */
package com.garranex.manis.mobile.payment.v1.helpers

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class Stepper {
  private val context: Context
  private val limit: Int

  constructor(context: Context, limit: Int) {
    this.context = context
    this.limit = limit
  }

  /**
   * complete is zero-based and inclusive: with limit 4 and complete 1, segments 0 and 1 get
   * step_complete. Both colors must be strings that Color.parseColor accepts.
   */
  fun build (complete: Int, step_complete: String, step_uncomplete: String): View {
    var params: FrameLayout.LayoutParams
    var layoutParams: LinearLayout.LayoutParams
    var content: LinearLayout
    var textView: TextView

    params =  FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.WRAP_CONTENT
    )

    // A new LinearLayout is horizontal by default, so the segments sit side by side.
    content = LinearLayout(context)
    content.layoutParams = params

    for (x in 0 until limit) {
      // Zero width with weight 1 splits the row evenly. The height of 9 and the margins of 5 are
      // raw pixels, not dp.
      layoutParams = LinearLayout.LayoutParams(0, 9)
      layoutParams.weight = 1.0f
      layoutParams.setMargins(5, 5, 5, 5)

      textView = TextView(context)
      textView.layoutParams = layoutParams

      if (x <= complete) {
        textView.setBackgroundColor(Color.parseColor(step_complete))
      } else {
        textView.setBackgroundColor(Color.parseColor(step_uncomplete))
      }

      content.addView(textView)
    }

    return content 
  }
}
