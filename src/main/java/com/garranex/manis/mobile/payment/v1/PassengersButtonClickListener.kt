/*
 * Shows a bottom sheet for choosing adult, child and infant counts. The labels come from the
 * activity's passenger title and the _passengers_type entry in jsonMParameter. The three pickers
 * are cross-linked by change listeners, so adults plus children stay at most 7, and infants stay
 * at most the adult count and at most 4. Counts saved earlier in tvPassengersSubtitle's tag are
 * restored before the sheet opens, and the select button writes the new counts back there.
 */
package com.garranex.manis.mobile.payment.v1

import android.os.Build
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garranex.manis.mobile.payment.R

import org.json.JSONObject

/**
 * [PassengersButtonClickListener] class
 *
 * Class for showing the passengers picker bottom sheet
 *
 * @param [pesawat] parent activity ([ActivitiesPesawat])
 */
class PassengersButtonClickListener (
        val pesawat: ActivitiesPesawat) : View.OnClickListener {
    /**
     * Each click inflates a new sheet with new pickers, so only the subtitle tag keeps state
     * between openings. The local view shadows the clicked button from here on.
     */
    override fun onClick(view: View) = run {
        val bottomSheetDialog = BottomSheetDialog(pesawat)
        val view = LayoutInflater.from(pesawat).inflate(R.layout.activities_pesawat_passengers, null, false)
        val frameTitle = view.findViewById<FrameLayout>(com.garranex.manis.mobile.payment.arba.R.id.frameTitle)
        val tvTitle = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvTitle)
        val ivClose = view.findViewById<ImageView>(com.garranex.manis.mobile.payment.arba.R.id.ivClose)
        val ivCheck = view.findViewById<ImageView>(R.id.ivCheck)
        val tvAdultTitle = view.findViewById<TextView>(R.id.tvAdultTitle)
        val tvAdultInfo = view.findViewById<TextView>(R.id.tvAdultInfo)
        val tvChildTitle = view.findViewById<TextView>(R.id.tvChildTitle)
        val tvChildInfo = view.findViewById<TextView>(R.id.tvChildInfo)
        val tvInfantTitle = view.findViewById<TextView>(R.id.tvInfantTitle)
        val tvInfantInfo = view.findViewById<TextView>(R.id.tvInfantInfo)
        val npAdult = view.findViewById<NumberPicker>(R.id.npAdult)
        val npChild = view.findViewById<NumberPicker>(R.id.npChild)
        val npInfant = view.findViewById<NumberPicker>(R.id.npInfant)
        val btnCancel = view.findViewById<Button>(R.id.btnCancel)
        val btnSelect = view.findViewById<Button>(R.id.btnSelect)
        // This is looked up on the activity, not on the sheet, so the sheet's title repeats the
        // screen's passenger label.
        val tvPassengersTitle = pesawat.findViewById<TextView>(R.id.tvPassengersTitle)
        tvTitle.text = tvPassengersTitle.text
        // Each label lookup throws JSONException if the _passengers_type entry, or its adult,
        // child or infant object, lacks the key.
        tvAdultTitle.text = ActivitiesMaster.jsonMParameter.getJSONObject(ActivitiesPesawat.className + "_passengers_type").getJSONObject("adult").getString("title")
        tvAdultInfo.text = ActivitiesMaster.jsonMParameter.getJSONObject(ActivitiesPesawat.className + "_passengers_type").getJSONObject("adult").getString("info")
        tvChildTitle.text = ActivitiesMaster.jsonMParameter.getJSONObject(ActivitiesPesawat.className + "_passengers_type").getJSONObject("child").getString("title")
        tvChildInfo.text = ActivitiesMaster.jsonMParameter.getJSONObject(ActivitiesPesawat.className + "_passengers_type").getJSONObject("child").getString("info")
        tvInfantTitle.text = ActivitiesMaster.jsonMParameter.getJSONObject(ActivitiesPesawat.className + "_passengers_type").getJSONObject("infant").getString("title")
        tvInfantInfo.text = ActivitiesMaster.jsonMParameter.getJSONObject(ActivitiesPesawat.className + "_passengers_type").getJSONObject("infant").getString("info")
        // The starting ranges fit a default of 1 adult: children up to 7 - 1 = 6, and infants up
        // to the adult count, which is 1.
        npAdult.minValue = 1
        npAdult.maxValue = 7
        npChild.minValue = 0
        npChild.maxValue = 6
        npInfant.minValue = 0
        npInfant.maxValue = 1

        // View.setBackground is only available from API 16 (JELLY_BEAN), so older devices use the
        // deprecated setBackgroundDrawable with the same drawables.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            // Cancel gets a fixed light grey and select gets the first entry of
            // ActivitiesMaster.color; all eight radius entries are 100.
            btnCancel.background = ActivitiesMaster.customDrawable.createRadius("#F0F0F0", floatArrayOf(100f, 100f, 100f, 100f, 100f, 100f, 100f, 100f))
            btnSelect.background = ActivitiesMaster.customDrawable.createRadius(ActivitiesMaster.color[0], floatArrayOf(100f, 100f, 100f, 100f, 100f, 100f, 100f, 100f))
        } else {
            @Suppress("DEPRECATION")
            btnCancel.setBackgroundDrawable(ActivitiesMaster.customDrawable.createRadius("#F0F0F0", floatArrayOf(100f, 100f, 100f, 100f, 100f, 100f, 100f, 100f)))
            btnSelect.setBackgroundDrawable(ActivitiesMaster.customDrawable.createRadius(ActivitiesMaster.color[0], floatArrayOf(100f, 100f, 100f, 100f, 100f, 100f, 100f, 100f)))
        }

        // Index 2 of fontContinuum is used for the titles and buttons, and index 1 for the info
        // lines.
        tvTitle.typeface = ActivitiesMaster.fontContinuum[2]
        tvAdultTitle.typeface = ActivitiesMaster.fontContinuum[2]
        tvAdultInfo.typeface = ActivitiesMaster.fontContinuum[1]
        tvChildTitle.typeface = ActivitiesMaster.fontContinuum[2]
        tvChildInfo.typeface = ActivitiesMaster.fontContinuum[1]
        tvInfantTitle.typeface = ActivitiesMaster.fontContinuum[2]
        tvInfantInfo.typeface = ActivitiesMaster.fontContinuum[1]
        btnCancel.typeface = ActivitiesMaster.fontContinuum[2]
        btnSelect.typeface = ActivitiesMaster.fontContinuum[2]

        // A traced example: adult 3 caps infants at 3 and children at 7 - 3 = 4; then picking 4
        // children caps adults at 7 - 4 = 3.
        npAdult.setOnValueChangedListener(AdultPickerChangeListener(npInfant, npChild, npAdult))
        npChild.setOnValueChangedListener(ChildPickerChangeListener(npAdult, npChild))
        npInfant.setOnValueChangedListener(InfantPickerChangeListener(npInfant, npAdult))

        val tvPassengersSubtitle = pesawat.findViewById<TextView>(R.id.tvPassengersSubtitle)
        // The tag stays null until a selection has been confirmed once, and until then the pickers
        // keep their defaults. After that it holds the JSONObject that
        // SelectPassengersClickListener wrote, and the cast expects exactly that type.
        if (tvPassengersSubtitle.tag != null) {
            val passengersData = tvPassengersSubtitle.tag as JSONObject
            npAdult.value = passengersData.getJSONObject("paxTypeCount").getInt("ADT")
            // setting a value programmatically does not fire the listener, so the infant limit is applied here
            npInfant.maxValue = if (npAdult.value <= 4) npAdult.value else 4
            npChild.value = passengersData.getJSONObject("paxTypeCount").getInt("CHD")
            // The infant maximum was raised first because NumberPicker clamps a set value into its
            // current range. Without that, a saved count of 3 infants would come back as 1.
            npInfant.value = passengersData.getJSONObject("paxTypeCount").getInt("INF")
        }

        // The content has to be set before the material design_bottom_sheet container is looked up
        // in the window. That container's background is then cleared, so only the inflated
        // layout's own background shows.
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.window!!.findViewById<FrameLayout>(R.id.design_bottom_sheet).setBackgroundColor(Color.TRANSPARENT)
        bottomSheetDialog.show()

        btnCancel.setOnClickListener(DismissClickListener(bottomSheetDialog))

        // Passing this lets the select listener reach the activity through pesawat to update the
        // subtitle.
        btnSelect.setOnClickListener(SelectPassengersClickListener(this, bottomSheetDialog, npAdult, npChild, npInfant))
    }
}
