package com.garranex.manis.mobile.payment.unused

import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.garranex.manis.mobile.payment.R

/*
* Loading
*
* adalah layout untuk proses loading
*
* */

class Loading {
    //context sama dengan AppCompatActivity
    val context: AppCompatActivity
    /**
     * Set only by show(); calling hide() before show() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var alertDialog: AlertDialog
    /**
     * Never assigned here, since show() uses its own local ivProgress, so hide() skips
     * clearAnimation().
     */
    private lateinit var ivProgress: ImageView

    //fungsi untuk mendapatkan dimensi layar dari smartphone yang digunakan
    private val screenSize: Point
        get() {
            val windowManager = context.windowManager
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            return size
        }

    //fungsi untuk mendapatkan tinggi dari status bar
    private val statusBarHeight: Int
        get() {
            // Platform dimension lookup; when the id is missing (0) the height counts as 0.
            val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (resourceId > 0) {
                context.resources.getDimensionPixelSize(resourceId)
            } else 0
        }

    constructor(context: AppCompatActivity) {
        this.context = context
    }

    //untuk menampilkan objek loading
    fun show() {
        // Moves 80.3 pixels right over 300 ms and repeats forever; it is built but never started.
        val moveToRight = TranslateAnimation(0f, 80.3f, 0f, 0f)

        moveToRight.duration = 300
        moveToRight.repeatCount = TranslateAnimation.INFINITE

        // Fills the screen minus the status bar, e.g. a 1080x1920 screen with a 63 px bar gives
        // 1080x1857.
        val layoutParams = FrameLayout.LayoutParams(screenSize.x, screenSize.y - statusBarHeight)
        val alertDialogBuilder = AlertDialog.Builder(context, android.R.style.Theme_Black_NoTitleBar)
        val view = LayoutInflater.from(context).inflate(R.layout.helpers_loading, null)
        val frameContent = view.findViewById(R.id.frameContent) as FrameLayout
        val ivProgress = view.findViewById(R.id.ivProgress) as ImageView
        frameContent.layoutParams = layoutParams
        ivProgress.visibility = View.GONE

        alertDialogBuilder.setView(view)
        alertDialog = alertDialogBuilder.create()
        alertDialog.setCanceledOnTouchOutside(false)
        // ColorDrawable(0) is fully transparent, so only the inflated layout is visible.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(0))
        alertDialog.show()
    }

    //untuk menyembunyikan objek yang digunakan untuk loading
    fun hide() {
        if (this::ivProgress.isInitialized) {
            ivProgress.clearAnimation()
        }

        // dismiss() releases the dialog window, so a second show() starts from a fresh dialog.
        alertDialog.dismiss()
    }
}
