/*
 * Shows a bottom sheet with a title, a close icon and a vertical list built from a JSON array.
 * Picking a row closes the sheet and then passes the chosen JSON object to the caller's listener.
 * The close icon only dismisses the sheet, so the listener gets no call in that case. Each call to
 * show builds and shows a new dialog, and init only constructs an instance.
 */
package com.garranex.manis.mobile.payment.v1.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.v1.adapter.AdapterBSDList
import org.json.JSONArray
import org.json.JSONObject

class BSDList(val context: Context) {

    @SuppressLint("InflateParams")
    fun show(title: String, data: JSONArray, adapterListener: AdapterListener){
        val dialog = BottomSheetDialog(context)
        // The view is inflated without a parent because setContentView later places it inside the
        // dialog's own container.
        val view = LayoutInflater.from(context).inflate(R.layout.helpers_bsd_list, null, false)
        val frameTitle: FrameLayout = view.findViewById(R.id.frameTitle)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val ivClose: ImageView = view.findViewById(R.id.ivClose)
        val rvListItem: RecyclerView = view.findViewById(R.id.rvListItem)
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        tvTitle.text = title
        tvTitle.typeface = ActivitiesMaster.fontContinuum[2]
        rvListItem.layoutManager = layoutManager
        // The adapter's listener is wrapped so the sheet is dismissed before the caller's handler
        // runs, and the caller does not need a reference to the dialog.
        rvListItem.adapter = AdapterBSDList(context, data, object : AdapterListener {
            override fun result(result: JSONObject) {
                dialog.dismiss()
                adapterListener.result(result)
            }
        })
        dialog.setContentView(view)
        // design_bottom_sheet is the Material library's sheet container, so clearing its
        // background lets only the inflated layout's own background show.
        dialog.window!!.findViewById<FrameLayout>(R.id.design_bottom_sheet).setBackgroundColor(Color.TRANSPARENT)
        dialog.show()
        // This click handler is attached after show(), which still works because a click can only
        // arrive later.
        ivClose.setOnClickListener {
            dialog.dismiss()
        }
    }

    companion object {
        fun init(context: Context): BSDList {
            return BSDList(context)
        }
    }

}
