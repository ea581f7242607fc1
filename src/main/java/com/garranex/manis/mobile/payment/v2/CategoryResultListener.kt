/*
 * Handles a category pick: it closes the picker, records the pick on the screen and sends a
 * step-two request built on the activity's shared request object.
 */
package com.garranex.manis.mobile.payment.v2

import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import org.json.JSONObject

class CategoryResultListener(private val categoryClick: CategoryClickListener, private val alertDialog: AlertDialog, private val stepOne: JSONObject) : AdapterListener {
    override fun result(result: JSONObject) {
        alertDialog.dismiss()
        val frameCategory: FrameLayout = categoryClick.digipos.findViewById(R.id.frameCategory)
        // Keeps the whole picked entry on the frame, not just the displayed name.
        frameCategory.tag = result
        val tvCategory: TextView = categoryClick.digipos.findViewById(R.id.tvCategory)
        tvCategory.text = result.getString("categoryName")
        categoryClick.digipos.request.put("service", "digipos")
        categoryClick.digipos.request.put("type", "stepTwo")
        categoryClick.digipos.request.put("msisdn", categoryClick.digipos.findViewById<EditText>(R.id.etMsisdn).text.toString())
        // Here trxType takes the parent category code and hvcClassification takes the picked code.
        // In PacketResultListener's childless path, trxType is the packet's own code instead.
        categoryClick.digipos.request.put("trxType", result.getString("parentCategoryCode"))
        categoryClick.digipos.request.put("hvcClassification", result.getString("categoryCode"))
        categoryClick.digipos.request.put("brand", categoryClick.digipos.findViewById<TextView>(R.id.tvMsisdnBrand).text.toString())
        // The admin value is copied only when stepOne holds it with a non-null value.
        if (!stepOne.isNull("admin")) categoryClick.digipos.request.put("admin", stepOne.getString("admin"))
        categoryClick.digipos.request(categoryClick.digipos.request)
    }
}
