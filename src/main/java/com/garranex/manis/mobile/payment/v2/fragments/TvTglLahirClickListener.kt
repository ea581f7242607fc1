/*
 * On click, opens a DatePickerDialog preset to the date held in fragment.tvTglLahir's tag, or to
 * today when its text is empty. The chosen date goes to TvTglLahirDateSetListener.
 */
package com.garranex.manis.mobile.payment.v2.fragments

import android.app.DatePickerDialog
import android.view.View
import java.util.Calendar

internal class TvTglLahirClickListener(val fragment: FragmentsActivitiesProfilePersonal) : View.OnClickListener {

	override fun onClick(v: View?) {
		val calendar: Calendar = Calendar.getInstance()

		if (fragment.tvTglLahir.text.toString().isNotEmpty()) {
			// The tag must read year-month-day in digits. For example, "1990-05-17" sets 1990,
			// month index 4 (Calendar counts months from 0) and day 17. Other shapes throw.
			val bornDate = fragment.tvTglLahir.tag.toString().split("-")
			calendar.set(bornDate[0].toInt(), bornDate[1].toInt() - 1, bornDate[2].toInt())
		}
		val dateSetListener: DatePickerDialog.OnDateSetListener = TvTglLahirDateSetListener(this, calendar)

		DatePickerDialog(
				fragment.context!!,
				dateSetListener,
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)).show()
	}
}
