/*
 * Opens a BSDList sheet titled with the seat class label. It lists the _seatclass_data entries
 * from jsonMParameter, and SeatClassResultListener handles the row the user picks.
 */
package com.garranex.manis.mobile.payment.v1

import android.view.View
import android.widget.TextView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v1.helpers.BSDList

class SeatClassClickListener (
        val pesawat: ActivitiesPesawat) : View.OnClickListener {
    override fun onClick(view: View) = run {
        val bsdList = BSDList.init(pesawat)
        val tvSeatClassTitle = pesawat.findViewById<TextView>(R.id.tvSeatClassTitle)
        val title = tvSeatClassTitle.text.toString()
        val data = ActivitiesMaster.jsonMParameter.getJSONArray(ActivitiesPesawat.className + "_seatclass_data")
        bsdList.show(title, data, SeatClassResultListener(this))
    }
}
