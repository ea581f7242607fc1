/*
 * Builds a styled modal dialog from a JSON response and reports button taps to a listener. The
 * show method inflates a layout, paints rounded backgrounds with the first ActivitiesMaster color,
 * loads the icon and fills the title and subtitle. An "alert" type in either the response or the
 * option hides OK and leaves Cancel as the single accent button. Each tap closes the dialog only
 * when option has auto_dismiss set to true, then passes "cancel" or "ok", the response's action
 * and the dialog to the listener.
 */
package com.garranex.manis.mobile.payment.v2.helpers

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.helpers.CustomDrawable
import com.garranex.manis.mobile.payment.v2.ActivitiesMaster
import com.garranex.manis.mobile.payment.v3.network.Image

import org.json.JSONObject

class PopupMessage (private val context: Context) {

    private val customDrawable = CustomDrawable()

    fun show (response: JSONObject, anyListener: AnyListener?, option: JSONObject?): PopupMessage {
        try {
            val builder = AlertDialog.Builder(context)

            val view = LayoutInflater.from(context).inflate(R.layout.helpers_popup_message, null)

            val linearRoot = view.findViewById<LinearLayout>(R.id.linearRoot)
            val linearHeader = view.findViewById<LinearLayout>(R.id.linearHeader)
            val ivIcon = view.findViewById<ImageView>(R.id.ivIcon)
            val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
            val tvSubtitle = view.findViewById<TextView>(R.id.tvSubtitle)
            val btnCancel = view.findViewById<Button>(R.id.btnCancel)
            val btnOk = view.findViewById<Button>(R.id.btnOk)


            // From API 16 the background property is used; older versions fall back to
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                linearRoot.background = customDrawable.createAllRadius()
                // ActivitiesMaster.color[0] must be non-null, or the !! throws a
                // NullPointerException that the catch below does not handle.
                linearHeader.background = customDrawable.createTopRadius(ActivitiesMaster.color[0]!!)
            } else {
                linearRoot.setBackgroundDrawable(customDrawable.createAllRadius())
                linearHeader.setBackgroundDrawable(customDrawable.createTopRadius(ActivitiesMaster.color[0]!!))
            }

            // The cast assumes the icon's parent is a LinearLayout; the image is requested at half
            // the view's size, so 96x96 asks for 48x48.
            val ivLayoutParam: LinearLayout.LayoutParams = ivIcon.layoutParams as LinearLayout.LayoutParams
            val ivHeight = ivLayoutParam.height
            val ivWidth = ivLayoutParam.width
            val ivSize = JSONObject()
            ivSize.put("width", ivWidth / 2)
            ivSize.put("height", ivHeight / 2)

            // getString throws JSONException when icon, title, subtitle or type is missing, and
            // that escapes show.
            val icon = response.getString("icon")
            Image.load(context, icon, ivSize).into(ivIcon, null)

            tvTitle.text = response.getString("title")

            tvSubtitle.text = response.getString("subtitle")


            // Any type other than "alert" keeps both buttons and gives OK the accent color.
            if (response.getString("type") != "alert") {
                btnOk.setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]))
                btnOk.setTextColor(Color.parseColor("#F0F0F0"))
            } else {
                btnCancel.setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]))
                btnCancel.setTextColor(Color.parseColor("#F0F0F0"))
                btnCancel.text = "IYA"
                btnOk.visibility = View.GONE
            }


            // The option can force the single-button alert layout even when the response type is
            // not "alert".
            if (option?.isNull("type") == false && option.getString("type") == "alert") {
                btnCancel.setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]))
                btnCancel.setTextColor(Color.parseColor("#F0F0F0"))
                btnCancel.text = "IYA"
                btnOk.visibility = View.GONE
            }

            tvTitle.typeface = ActivitiesMaster.fonts["continuum_second"]
            tvSubtitle.typeface = ActivitiesMaster.fonts["continuum_second"]
            btnCancel.typeface = ActivitiesMaster.fonts["continuum_second"]
            btnOk.typeface = ActivitiesMaster.fonts["continuum_third"]

            builder.setView(view)
            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            // A transparent window background lets the rounded corners of the layout show through.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(0))
            // The context is cast to Activity here, so a non-Activity context throws
            // ClassCastException; a finishing Activity skips showing, but the listeners are still
            // attached.
            if (!((context) as Activity).isFinishing) {
                dialog.show()
            }

            btnCancel.setOnClickListener {
                // Without auto_dismiss, or with it false, the dialog stays open and the listener
                // must dismiss the dialog it receives.
                if (option != null && !option.isNull("auto_dismiss")) {
                    val autoDismiss = option.getBoolean("auto_dismiss")
                    if (autoDismiss) {
                        dialog.dismiss()
                    }
                }
                // The action key is read at tap time, so a missing key throws inside the click
                // handler.
                anyListener?.result(*arrayOf("cancel", response.getString("action"), dialog))
            }

            btnOk.setOnClickListener {
                if (option?.isNull("auto_dismiss") == false) {
                    val autoDismiss = option.getBoolean("auto_dismiss")
                    if (autoDismiss) {
                        dialog.dismiss()
                    }
                }
                anyListener?.result(*arrayOf("ok", response.getString("action"), dialog))
            }
        } catch (e: WindowManager.BadTokenException) {
            // the activity window is gone; the popup is skipped
        }
        // The instance is returned even when showing failed with BadTokenException.
        return this
    }


    companion object {
        fun init(context: Context): PopupMessage {
            return PopupMessage(context)
        }

        /**
         * CANCEL and OK match the first value passed to the listener; show never sends OTP.
         */
        const val CANCEL = "cancel"
        const val OK = "ok"
        const val OTP = "otp"
    }

}
