/*
 * Writes the picked date onto the same Calendar, then stores it in the view's tag and shows it as
 * text, using the fragment's two formats. The click listener later parses that tag.
 */
package com.garranex.manis.mobile.payment.v2.fragments

import android.app.DatePickerDialog
import android.widget.DatePicker
import java.util.Calendar

internal class TvTglLahirDateSetListener(private val listener: TvTglLahirClickListener, private val calendar: Calendar) : DatePickerDialog.OnDateSetListener {

	override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
		// The picker's month is already zero-based, like Calendar's.
		calendar.set(year, month, day)

		listener.fragment.tvTglLahir.tag = listener.fragment.formatBornDateTag.format(calendar.time)
		listener.fragment.tvTglLahir.text = listener.fragment.formatBornDateText.format(calendar.time)
	}
}
