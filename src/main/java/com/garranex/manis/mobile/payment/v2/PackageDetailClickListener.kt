/*
 * Opens a picker dialog that lists the packages from the step-two response, and sends a step-three
 * request when one is chosen. digipos.hmResponse must hold a stepTwo object with data.list,
 * otherwise the cast or the getJSONObject and getJSONArray lookups throw. Apart from the source
 * list, the title and the listeners, the dialog is built the same way as the packet and category
 * pickers: a shared selection layout, a header tinted with the first theme color, and a
 * transparent window.
 */
package com.garranex.manis.mobile.payment.v2

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v1.adapter.AdapterActivitiesDynamicFormSelect
import org.json.JSONObject

class PackageDetailClickListener(val digipos: ActivitiesDigipos) : View.OnClickListener {
    override fun onClick(v: View?) {
        val builder = AlertDialog.Builder(digipos)
        val inflater: LayoutInflater =
            LayoutInflater.from(digipos.applicationContext)
        val dialogView: View =
            inflater.inflate(R.layout.activities_dynamic_form_select, null)
        val frameHeader: FrameLayout = dialogView.findViewById(R.id.frameHeader)
        val tvTitle: TextView = dialogView.findViewById(com.garranex.manis.mobile.payment.arba.R.id.tvTitle)
        val ivClose: ImageView = dialogView.findViewById(com.garranex.manis.mobile.payment.arba.R.id.ivClose)
        val listCategory: ListView = dialogView.findViewById(com.garranex.manis.mobile.payment.arba.R.id.listItem)
        val stepTwo: JSONObject = digipos.hmResponse["stepTwo"] as JSONObject
        // Color.parseColor throws IllegalArgumentException if the first theme color string is not
        // a valid color.
        frameHeader.setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]))
        val tvTitleSpecial: TextView = digipos.findViewById(R.id.tvPacketDetail)
        tvTitle.text = tvTitleSpecial.hint.toString()
        tvTitle.typeface = ActivitiesMaster.fonts["continuum_second"]
        builder.setView(dialogView)
        val alertDialog: AlertDialog = builder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Taps outside the dialog are ignored, so it closes through a package pick or the close
        // icon.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
        listCategory.divider = null
        listCategory.adapter =
            AdapterActivitiesDynamicFormSelect(
                digipos.applicationContext,
                stepTwo.getJSONObject("data").getJSONArray("list"),
                PackageDetailResultListener(this, alertDialog)
            )
        ivClose.setOnClickListener(
            PackageDetailDismissListener(
                alertDialog
            )
        )
    }
}
