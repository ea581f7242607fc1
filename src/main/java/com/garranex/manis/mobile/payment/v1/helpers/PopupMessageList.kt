/*
 * Shows a modal list dialog whose rows come from a JSON object, with a header tinted by the first
 * app-wide color and a title in a bold font loaded once per instance. show builds and displays the
 * dialog first, then attaches the close handler and the list adapter. The adapter reports each row
 * choice through a wrapping listener, which forwards the result to the caller and then dismisses
 * the dialog unless the result's action is "message".
 */
package com.garranex.manis.mobile.payment.v1.helpers

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.v1.adapter.AdapterPopupMessageList

import org.json.JSONObject

class PopupMessageList {
  val context: Context
  private val tfBold: Typeface

  constructor(context: Context) {
    this.context = context

    // The font is read from assets once here and reused by every show call on this instance.
    tfBold = Typeface.createFromAsset(context.assets, "fonts/continuum/third.ttf")
  }

  fun show (title: String, data: JSONObject, adapterListener: AdapterListener) {
    var dialog: AlertDialog
    var builder: AlertDialog.Builder
    var dialogView: View
    var frameHeader: FrameLayout
    var tvTitle: TextView
    var ivClose: ImageView
    var rvListItem: RecyclerView
    var layoutManager: LinearLayoutManager

    builder = AlertDialog.Builder(context)
    dialogView = LayoutInflater.from(context).inflate(R.layout.helpers_popup_message_list, null, false)
    frameHeader = dialogView.findViewById(R.id.frameHeader)
    tvTitle = dialogView.findViewById(R.id.tvTitle)
    ivClose = dialogView.findViewById(R.id.ivClose)
    rvListItem = dialogView.findViewById(R.id.rvListItem)
    
    // ActivitiesMaster.color[0] must be a string Color.parseColor accepts, such as "#1A2B3C";
    // otherwise an IllegalArgumentException is thrown before the dialog is shown.
    frameHeader.setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]))
    tvTitle.text = title
    tvTitle.typeface = tfBold
    
    builder.setView(dialogView)
    dialog = builder.create()
    dialog.show()
    
    ivClose.setOnClickListener {
      dialog.dismiss()
    }

    layoutManager = LinearLayoutManager(context)
    layoutManager.orientation = LinearLayoutManager.VERTICAL
    rvListItem.layoutManager = layoutManager

    rvListItem.adapter = AdapterPopupMessageList(context, data, object: AdapterListener {
      // The caller is told first, so it still receives the result even if reading "action" below
      // throws.
      override fun result(result: JSONObject) {
        adapterListener.result(result)

        // getString throws JSONException when "action" is missing; "message" results keep the list
        // open for further choices.
        if (result.getString("action") != "message") {
          dialog.dismiss()
        }
      }
    })
  }

  companion object {
    fun init(context: Context): PopupMessageList {
      return PopupMessageList(context)
    }
  }
}
