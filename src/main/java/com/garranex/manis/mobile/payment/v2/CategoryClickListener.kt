/*
 * Opens a picker dialog that lists the sub-categories of the packet picked earlier, and sends a
 * step-two request when one is chosen. onClick reads the packet entry that PacketResultListener
 * stored as the tag of framePacket, and the stepOne entry of digipos.hmResponse, so both must be
 * set before this runs. The packet's child array fills the list. A pick goes to
 * CategoryResultListener and the close icon goes to CategoryDismissListener, and each of them
 * closes the same dialog instance.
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

class CategoryClickListener(val digipos: ActivitiesDigipos) : View.OnClickListener {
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
        val framePacket: FrameLayout =
            digipos.findViewById(R.id.framePacket)
        // The cast throws if no packet has been picked yet, because the tag is then unset.
        val packetResult: JSONObject = framePacket.tag as JSONObject
        val stepOne: JSONObject = digipos.hmResponse["stepOne"] as JSONObject
        frameHeader.setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]))
        val tvTitleSpecial: TextView = digipos.findViewById(R.id.tvCategory)
        // The dialog title copies the hint of the screen's category field, so the two read the
        // same.
        tvTitle.text = tvTitleSpecial.hint.toString()
        tvTitle.typeface = ActivitiesMaster.fonts["continuum_second"]
        builder.setView(dialogView)
        val alertDialog: AlertDialog = builder.create()
        // The transparent window background lets the inflated layout's own shape show through.
        // Because taps outside are ignored, the dialog closes through a pick or the close icon.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
        listCategory.divider = null
        listCategory.adapter =
            AdapterActivitiesDynamicFormSelect(
                digipos.applicationContext,
                packetResult.getJSONArray("child"),
                CategoryResultListener(this, alertDialog, stepOne)
            )
        ivClose.setOnClickListener(
            CategoryDismissListener(
                alertDialog
            )
        )
    }
}
