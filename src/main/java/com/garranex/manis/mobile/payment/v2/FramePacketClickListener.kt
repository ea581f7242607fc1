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

/**
 * Opens a select dialog listing the "menus" array of the cached "stepOne" response, and hands the
 * chosen item to PacketResultListener.
 */
class FramePacketClickListener(
    val digipos: ActivitiesDigipos) : View.OnClickListener {
    override fun onClick(v: View?) {
        val builder = AlertDialog.Builder(digipos)
        val view = LayoutInflater.from(digipos.applicationContext).inflate(R.layout.activities_dynamic_form_select, null)
        val frameHeader = view.findViewById<FrameLayout>(R.id.frameHeader)
        val tvTitle = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvTitle)
        val ivClose = view.findViewById<ImageView>(com.garranex.manis.mobile.payment.arba.R.id.ivClose)
        val listItem = view.findViewById<ListView>(com.garranex.manis.mobile.payment.arba.R.id.listItem)
        // Throws if "stepOne" is missing or not a JSONObject, so the first step must be stored in
        // hmResponse before this listener can fire.
        val formObject = digipos.hmResponse["stepOne"] as JSONObject
        frameHeader.setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]))
        // The dialog title reuses the hint text of the packet field on the main screen.
        tvTitle.text = digipos.findViewById<TextView>(R.id.tvItemPacket).hint.toString()
        tvTitle.typeface = ActivitiesMaster.fonts["continuum_second"]
        builder.setView(view)
        val dialog = builder.create()
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Taps outside do not dismiss, so the dialog closes only through ivClose or the result
        // listener.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        listItem.divider = null
        // The dialog and form object are passed so the result listener can dismiss the dialog and
        // read the form after a pick; a pick here is handled as in the packet picker.
        val adapterDynamic = AdapterActivitiesDynamicFormSelect(digipos.applicationContext, formObject.getJSONArray("menus"),
            PacketResultListener(PacketClickListener(digipos), dialog, formObject))
        listItem.adapter = adapterDynamic
        ivClose.setOnClickListener(PacketDismissListener(dialog))
    }
}
