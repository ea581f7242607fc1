/*
 * Shows a modal message dialog built from a JSON object with status, message and options holding
 * title and action.cancel or action.process. The dialog reports the pressed button to an
 * AnyListener as CANCEL or PROCESS. getError builds a JSON object in that shape from string
 * resources. getOptions reshapes a result holding status, title and subtitle into it, so either
 * output can go straight to show().
 */
package com.garranex.manis.mobile.payment.v3.dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import org.json.JSONException
import org.json.JSONObject

class DialogMessage {

    companion object{

        /**
         * These are the values passed to listener.result.
         */
        const val CANCEL = "CANCEL"
        const val PROCESS = "PROCESS"

        fun show(context : Context?, result: JSONObject, listener: AnyListener?) {
            val builder = AlertDialog.Builder(context)
            val dialogView = LayoutInflater.from(context).inflate(R.layout.v3_helpers_dialog, null, false)

            val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
            val ivClose = dialogView.findViewById<ImageView>(R.id.ivClose)
            val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
            val tvCancel = dialogView.findViewById<TextView>(R.id.tvCancel)
            val tvProcess = dialogView.findViewById<TextView>(R.id.tvProcess)

            // Any missing key throws JSONException, which is only printed. Views set before that
            // key keep their new text, the rest keep the layout's defaults, and the dialog is
            // still shown.
            try {
                tvTitle.text = result.getJSONObject("options").getString("title")

                // A failed status uses the plain typeface and hides the cancel button, so only the
                // process button remains.
                if (result.getString("status") == "failed") {
                    tvMessage.typeface = Typeface.DEFAULT
                    tvCancel.visibility = View.GONE
                }

                val message = result.getString("message")
                // Each "|" becomes a line break, so "A|B" shows as two lines.
                tvMessage.text = message.replace("|", "\n")

                val action = result.getJSONObject("options").getJSONObject("action")
                // isNull is true for an absent key or a JSON null; in both cases the button keeps
                // its layout text.
                if (!action.isNull("cancel")) {
                    tvCancel.text = result.getJSONObject("options").getJSONObject("action").getString("cancel")
                }
                if (!action.isNull("process")) {
                    tvProcess.text = result.getJSONObject("options").getJSONObject("action").getString("process")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            builder.setView(dialogView)
            val dialog = builder.create()
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

            // Closing with the icon notifies no listener.
            ivClose.setOnClickListener{
                dialog.dismiss()
            }

            // The dialog is dismissed before the listener runs, so the listener can safely open
            // another dialog.
            tvCancel.setOnClickListener{
                dialog.dismiss()
                listener?.result(CANCEL)
            }

            tvProcess.setOnClickListener{
                dialog.dismiss()
                listener?.result(PROCESS)
            }
        }

        /**
         * Returns a failed status with the error message, the error title, and only a process
         * action. show() therefore displays a single button.
         */
        fun getError(context : Context): JSONObject {
            val response = JSONObject()
            response.put("status", "failed")
            response.put("message", context.getString(R.string.dialog_error_message))
            val options = JSONObject()
            options.put("title", context.getString(R.string.dialog_error_title))
            val action = JSONObject()
            action.put("process", context.getString(R.string.dialog_error_action_process))
            options.put("action", action)
            response.put("options", options)
            return response
        }

        /**
         * Changes and returns the same result object it receives.
         * {"status":"failed","title":"T","subtitle":"S"} gains options {status, title:"T", action
         * {process}} and message "S". The top-level status stays, because show() reads it there.
         * Throws if status, title or subtitle is missing.
         */
        @Throws(JSONException::class)
        fun getOptions(context: Context, result : JSONObject): JSONObject {
            val options = JSONObject()
            options.put("status", result.getString("status"))
            options.put("title", result.getString("title"))
            val action = JSONObject()
            action.put("process", context.getString(R.string.dialog_action_for_failed))
            options.put("action", action)
            result.put("options", options)
            result.put("message", result.getString("subtitle"))
            return result
        }

    }

}
