/*
 * Shows a loading dialog on a card tinted with a caller-given hex color, with an optional
 * countdown that closes the dialog when it runs out. The constructor builds the message text and
 * the first countdown text from the timeout in milliseconds. show() inflates the layout, keeps the
 * built dialog in alertDialog, and, if the timeout is nonzero, starts a Timer whose ticks run on
 * the UI thread. Any dismissal cancels that Timer. setTextMessage() needs show() to have run
 * first, and dismiss() resets the countdown for the next show().
 */
package com.garranex.manis.mobile.payment.v3.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.garranex.manis.mobile.payment.R
import java.util.Timer
import java.util.TimerTask

class DialogLoading(
    val context: Context,
    private val color: String,
    private var timeout: Long
) {
    private val className = javaClass.simpleName
    lateinit var alertDialog: AlertDialog
    /**
     * Remaining milliseconds, lowered by 1000 on each tick and shown in whole seconds.
     */
    var timeTimeout : Long = timeout
    private var textLoading : String
    var textTimeout : String

    init {
        textTimeout = context.getString(R.string.dialog_loading_text_timeout, timeTimeout/1000)
        textLoading = context.getString(R.string.dialog_loading_text_message)
    }

    fun show() {
        val builder = AlertDialog.Builder(context)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.v3_dialog_loading, null, false)
        val cvLoading = dialogView.findViewById<CardView>(R.id.cvLoading)
        val pbLoading = dialogView.findViewById<ProgressBar>(R.id.pbLoading)
        val tvTimeout = dialogView.findViewById<TextView>(R.id.tvTimeout)
        val tvLoading = dialogView.findViewById<TextView>(R.id.tvLoading)

        // Color.parseColor throws IllegalArgumentException if color is not a parsable color
        // string.
        cvLoading.setCardBackgroundColor(Color.parseColor(color))
        tvTimeout.text = textTimeout
        tvLoading.text = textLoading

        // Only the exact string "#FFFFFF" switches the spinner and message to black; other
        // spellings of white keep the layout's colors.
        if (color == "#FFFFFF"){
            pbLoading.indeterminateTintList = ColorStateList.valueOf(Color.BLACK)
            tvLoading.setTextColor(Color.BLACK)
        }

        builder.setView(dialogView)
        alertDialog = builder.create()
        // A transparent window background leaves only the card's own shape visible.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()

        // With timeout 3000 the text starts at 3, ticks show 2, 1 and 0 at one-second steps, and
        // the fourth tick dismisses.
        if (timeTimeout.toInt() != 0) { // jika ada timeout
            tvTimeout.visibility = View.VISIBLE
            val timer = Timer()
            val timerTask: TimerTask = object : TimerTask() {
                override fun run() {
                    (context as AppCompatActivity).runOnUiThread { // counts down every second, dismisses once the time is up
                        if (timeTimeout > 0) {
                            timeTimeout -= 1000
                            textTimeout = context.getString(R.string.dialog_loading_text_timeout, timeTimeout / 1000)
                            tvTimeout.text = textTimeout
                        } else {
                            alertDialog.dismiss()
                        }
                    }
                }
            }
            timer.schedule(timerTask, 1000, 1000)
            // This fires on every kind of dismissal, including the timer's own, so the Timer
            // thread stops with the dialog.
            alertDialog.setOnDismissListener {
                timer.cancel()
                timer.purge()
            }
        }
    }

    fun setTextMessage(text : String) {
        // alertDialog is lateinit, so calling this before show() throws
        // UninitializedPropertyAccessException.
        val tvLoading = alertDialog.findViewById<TextView>(R.id.tvLoading)
        tvLoading.text = text
    }

    fun dismiss() {
        // The isInitialized check makes dismiss() before any show() a no-op.
        if (this::alertDialog.isInitialized && alertDialog != null) {
            textTimeout = ""
            // The next show() counts down from the full constructor timeout, but its timeout text
            // stays empty until the first tick rewrites it.
            timeTimeout = timeout
            alertDialog.dismiss()
        }
    }

}
