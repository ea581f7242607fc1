/*
 * Image view that clips its drawing to a rounded rectangle with a fixed 27-pixel corner radius.
 */
package com.garranex.manis.mobile.payment.mix

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

class RoundRectCornerImageView : ImageView {

    private val radius = 27.0F
    private var path: Path? = null
    private var rect: RectF? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        path = Path()
    }

    /**
     * The rect is rebuilt from the current size on every draw, the path is reset so shapes do not
     * pile up, and the clip is set before super.onDraw so the image itself is cut at the corners.
     */
    override fun onDraw(canvas: Canvas) {
        rect = RectF(0f, 0f, (this.width).toFloat(), (this.height).toFloat())
        path!!.reset()
        path!!.addRoundRect(rect, radius, radius, Path.Direction.CW)
        canvas.clipPath(path!!)
        super.onDraw(canvas)
    }

}
