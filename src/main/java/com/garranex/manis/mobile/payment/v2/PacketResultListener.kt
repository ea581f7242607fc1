/*
 * Handles a packet pick: it closes the picker, stores and shows the picked packet, then branches
 * on the packet's child list. With children, it reveals the category field and leaves the next
 * step to CategoryClickListener. Without children, it clears the category and package labels and
 * sends step two itself. The response passed in is the stepOne object, used only for its admin
 * value.
 */
package com.garranex.manis.mobile.payment.v2

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import org.json.JSONObject

class PacketResultListener(private val packetClick: PacketClickListener, private val alertDialog: AlertDialog, private val response: JSONObject) : AdapterListener {
    override fun result(result: JSONObject) {
        alertDialog.dismiss()
        val framePacket: FrameLayout = packetClick.digipos.findViewById(R.id.framePacket)
        // CategoryClickListener reads this tag for the sub-category list, so it must be set before
        // the category field is tapped.
        framePacket.tag = result
        val tvItemPacket: TextView = packetClick.digipos.findViewById(R.id.tvItemPacket)
        tvItemPacket.text = result.getString("categoryName")
        // A packet with sub-categories shows the category picker; otherwise step two is requested right away
        val hasChild = result.getJSONArray("child").length() > 0
        // For example, a child array of length 3 shows frameCategory, while length 0 hides it and
        // requests step two. A missing child key throws JSONException before either branch runs.
        when {
            hasChild -> {
                packetClick.digipos.findViewById<FrameLayout>(R.id.frameCategory).visibility = View.VISIBLE
                packetClick.digipos.findViewById<FrameLayout>(R.id.framePacketDetail).visibility = View.GONE
                packetClick.digipos.findViewById<LinearLayout>(R.id.linearDescription).visibility = View.GONE
            }
            else -> {
                packetClick.digipos.findViewById<FrameLayout>(R.id.frameCategory).visibility = View.GONE
                packetClick.digipos.findViewById<FrameLayout>(R.id.framePacketDetail).visibility = View.GONE
                packetClick.digipos.findViewById<LinearLayout>(R.id.linearDescription).visibility = View.GONE
                // Labels from an earlier category or package pick are blanked, since this packet
                // has no category to pick.
                packetClick.digipos.findViewById<TextView>(R.id.tvCategory).text = ""
                packetClick.digipos.findViewById<TextView>(R.id.tvPacketDetail).text = ""
                packetClick.digipos.request.put("service", "digipos")
                packetClick.digipos.request.put("type", "stepTwo")
                packetClick.digipos.request.put("msisdn", packetClick.digipos.findViewById<EditText>(R.id.etMsisdn).text.toString())
                // Here trxType is the packet's own categoryCode, while the category path sends the
                // child's parent code.
                packetClick.digipos.request.put("trxType", result.getString("categoryCode"))
                packetClick.digipos.request.put("brand", packetClick.digipos.findViewById<TextView>(R.id.tvMsisdnBrand).text.toString())
                if (!response.isNull("admin")) packetClick.digipos.request.put("admin", response.getString("admin"))
                packetClick.digipos.request(packetClick.digipos.request)
            }
        }
    }
}
