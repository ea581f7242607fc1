/*
 * Handles a package pick: it closes the picker, hides the description block, shows the product
 * name and sends a step-three request with the msisdn and productId.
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

class PackageDetailResultListener(private val packageDetailClick: PackageDetailClickListener, private val alertDialog: AlertDialog) : AdapterListener {
    override fun result(result: JSONObject) {
        alertDialog.dismiss()
        packageDetailClick.digipos.findViewById<LinearLayout>(R.id.linearDescription).visibility = View.GONE
        val framePacketDetail: FrameLayout = packageDetailClick.digipos.findViewById(R.id.framePacketDetail)
        // Keeps the whole picked entry on framePacketDetail, not just the name.
        framePacketDetail.tag = result
        val tvPacketDetail: TextView = packageDetailClick.digipos.findViewById(R.id.tvPacketDetail)
        tvPacketDetail.text = result.getString("productName")
        packageDetailClick.digipos.request.put("service", "digipos")
        packageDetailClick.digipos.request.put("type", "stepThree")
        // The msisdn is read again from the input field at pick time, so an edit made after the
        // earlier steps is sent here.
        packageDetailClick.digipos.request.put("msisdn", packageDetailClick.digipos.findViewById<EditText>(R.id.etMsisdn).text.toString())
        // getString throws if the picked entry has no productId.
        packageDetailClick.digipos.request.put("productId", result.getString("productId"))
        packageDetailClick.digipos.request(packageDetailClick.digipos.request)
    }
}
