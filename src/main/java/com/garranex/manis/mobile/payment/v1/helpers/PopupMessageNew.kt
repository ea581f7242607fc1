/*
 * Shows a confirmation dialog built from a JSON object with title, subtitle, icon and auto_dismiss
 * fields, drawn on rounded backgrounds with a header in the app's first color. show fills the
 * views and starts loading the icon through Image. It then shows the dialog only while the hosting
 * Activity is not finishing. Both buttons report back through AnyListener with actClose and the
 * dialog, so closing is left to the caller, except when OK is pressed and auto_dismiss is true. A
 * missing title, subtitle or icon, or a bad window token while showing, makes show return without
 * a dialog and without telling the caller.
 */
package com.garranex.manis.mobile.payment.v1.helpers

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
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
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.v3.network.Image

import org.json.JSONException
import org.json.JSONObject

class PopupMessageNew {
  val context: Context
  private val customDrawable: CustomDrawable

  constructor(context: Context) {
    this.context = context

    customDrawable = CustomDrawable()
  }

  fun show(result: JSONObject, anyListener: AnyListener) {
    try {
      val dialog: AlertDialog
      val builder: AlertDialog.Builder
      val dialogView: View
      val linearRoot: LinearLayout
      val linearHeader: LinearLayout
      val ivIcon: ImageView
      val tvTitle: TextView
      val tvSubtitle: TextView
      val btnCancel: Button
      val btnOk: Button
      var layoutParams: LinearLayout.LayoutParams
      var color: String
      var imgData: JSONObject

      builder = AlertDialog.Builder(context)
      dialogView = LayoutInflater.from(context).inflate(R.layout.helpers_popup_message_old, null)
      linearRoot = dialogView.findViewById(R.id.linearRoot)
      linearHeader = dialogView.findViewById(R.id.linearHeader)
      ivIcon = dialogView.findViewById(R.id.ivIcon)
      tvTitle = dialogView.findViewById(R.id.tvTitle)
      tvSubtitle = dialogView.findViewById(R.id.tvSubtitle)
      btnCancel = dialogView.findViewById(R.id.btnCancel)
      btnOk = dialogView.findViewById(R.id.btnOk)
      layoutParams = ivIcon.layoutParams as LinearLayout.LayoutParams
      // With no color array the header gets an empty string; the !! throws when the array exists
      // but its first entry is null.
      color = if (ActivitiesMaster.color != null) ActivitiesMaster.color[0]!! else ""

      tvTitle.text = result.getString("title")
      tvSubtitle.text = result.getString("subtitle")

      // View.setBackground only exists from API 16, so older versions fall back to the deprecated
      // setBackgroundDrawable.
      if (Build.VERSION.SDK_INT >= 16) {
        linearRoot.background = customDrawable.createAllRadius()
        linearHeader.background = customDrawable.createTopRadius(color)
      }
      else {
        linearRoot.setBackgroundDrawable(customDrawable.createAllRadius())
        linearHeader.setBackgroundDrawable(customDrawable.createTopRadius(color))
      }

      imgData = JSONObject()
      // Width comes from the layout params, so it may be a fixed pixel size or the MATCH_PARENT
      // (-1) or WRAP_CONTENT (-2) constants. Height is read from a view not yet laid out, so it is
      // 0 here.
      imgData.put("width", layoutParams.width)
      imgData.put("height", ivIcon.height)

      Image
        .load(context, result.getString("icon"), imgData)
        .into(ivIcon, null)

      tvTitle.typeface = ActivitiesMaster.fontContinuum[2]
      tvSubtitle.typeface = ActivitiesMaster.fontContinuum[2]
      btnCancel.typeface = ActivitiesMaster.fontContinuum[2]
      btnOk.typeface = ActivitiesMaster.fontContinuum[2]

      builder.setView(dialogView)
      dialog = builder.create()
      // A transparent window background lets the rounded corners of the custom drawables show
      // instead of the default dialog frame.
      dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
      // Only outside touches are blocked; the dialog stays cancelable, so the back button still
      // closes it.
      dialog.setCanceledOnTouchOutside(false)
      // context must be an Activity; the cast throws ClassCastException otherwise, and that
      // exception is not caught below.
      if (!(context as Activity).isFinishing) {
        dialog.show()
      }

      btnCancel.setOnClickListener {
        anyListener.result(actClose, dialog)
      }

      btnOk.setOnClickListener {
        // auto_dismiss is read when OK is clicked, not when the dialog is built.
        if (result.getBoolean("auto_dismiss")) {
          dialog.dismiss()
        }
        else {
          anyListener.result(actClose, dialog)
        }
      }
    }
    catch (e: WindowManager.BadTokenException) { }
    catch (e: JSONException) { }
  }

  companion object {
    /**
     * Sole action string passed to AnyListener, for both Cancel and OK.
     */
    const val actClose = "close"
    fun init(context: Context): PopupMessageNew {
      return PopupMessageNew(context)
    }
  }
}
