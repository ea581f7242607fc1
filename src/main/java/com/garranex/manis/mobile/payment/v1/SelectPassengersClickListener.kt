/*
 * Saves the chosen passenger counts when the select button is pressed. The counts are stored as
 * {"paxTypeCount":{"ADT","CHD","INF"}} in tvPassengersSubtitle's tag, which is the shape
 * PassengersButtonClickListener reads back when the sheet reopens. A readable summary is also
 * built from the type titles.
 */
package com.garranex.manis.mobile.payment.v1

import android.view.View
import android.widget.NumberPicker
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garranex.manis.mobile.payment.R

import org.json.JSONObject

class SelectPassengersClickListener (
        private val outer: PassengersButtonClickListener,
        private val bottomSheetDialog: BottomSheetDialog,
        private val npAdult: NumberPicker,
        private val npChild: NumberPicker,
        private val npInfant: NumberPicker) : View.OnClickListener {
    override fun onClick(view: View?) = run {
        // Dismissing first is harmless, because the picker views stay readable after the sheet
        // closes.
        bottomSheetDialog.dismiss()
        val passengersType = ActivitiesMaster.jsonMParameter.getJSONObject(ActivitiesPesawat.className + "_passengers_type")
        val passengersData = JSONObject()
        val paxTypeCount = JSONObject()
        paxTypeCount.put("ADT", npAdult.value)
        paxTypeCount.put("CHD", npChild.value)
        paxTypeCount.put("INF", npInfant.value)
        passengersData.put("paxTypeCount", paxTypeCount)
        val tvPassengersSubtitle = outer.pesawat.findViewById<TextView>(R.id.tvPassengersSubtitle)
        // For example, 2 adults, 0 children and 1 infant read "2 <adult title>, 1 <infant title>".
        // The leading ", 0 " matches only zero counts, and the adult minimum of 1 means the adult
        // part is never removed.
        tvPassengersSubtitle.tag = passengersData
        // zero child / infant counts are left out of the summary
        tvPassengersSubtitle.text = (npAdult.value.toString() + " " + passengersType.getJSONObject("adult").getString("title") + ", " + npChild.value + " " + passengersType.getJSONObject("child").getString("title") + ", " + npInfant.value + " " + passengersType.getJSONObject("infant").getString("title"))
                .replace(", 0 " + passengersType.getJSONObject("child").getString("title"), "", false)
                .replace(", 0 " + passengersType.getJSONObject("infant").getString("title"), "", false)
    }
}
