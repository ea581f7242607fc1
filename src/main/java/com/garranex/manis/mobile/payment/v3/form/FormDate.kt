/*
 * Builds one date field of a dynamic form. init inflates a row with a label and a date, stores the
 * date in the activity's mapFormInput under the form's "name", and makes a tap on the row open a
 * bottom-sheet picker. The date TextView holds the value twice: its tag keeps the yyyy-MM-dd form
 * that is parsed and stored, and its text keeps the readable form. pickDate seeds its day, month
 * and year pickers from that tag and, on confirm, writes the new date back to the tag, the text
 * and mapFormInput. fonts, color and calendar live in the companion, so every date field shares
 * them and init must run before pickDate.
 */
package com.garranex.manis.mobile.payment.v3.form

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v1.helpers.CustomDrawable
import com.garranex.manis.mobile.payment.v3.ActivitiesMaster
import com.garranex.manis.mobile.payment.v3.ActivitiesDynamicForm
import com.garranex.manis.mobile.payment.v3.helpers.Animation
import com.garranex.manis.mobile.payment.v3.widgets.CustomNumberPicker

import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap

import org.json.JSONObject

class FormDate
{

    companion object
    {

        // Set only by init from params; pickDate reads them, so calling it before any init throws
        // an uninitialized-property error.
        lateinit var
            fonts: HashMap<String, Typeface>
        lateinit var color: Array<String?>
        private val customDrawable = CustomDrawable()

        // Shared by every field: each init and each confirmed pick overwrites it with that field's
        // date.
        lateinit var calendar: Calendar
        // Index 0 is the stored and tag form, index 1 the on-screen form, index 2 gives the
        // current year as the year picker's upper bound; all use the default locale.
        internal val dateFormat = arrayOf(SimpleDateFormat("yyyy-MM-dd"),
                                          SimpleDateFormat("dd MMMM yyyy"),
                                          SimpleDateFormat("yyyy"))

        // params must hold the font map at 0 and the colour array at 1. The animation duration
        // Long at 2 is read only when options' "animation" is true. context must be an
        // ActivitiesDynamicForm or the cast throws.
        fun init(context: Context,
                 container: ViewGroup,
                 form: JSONObject,
                 options: JSONObject,
                 vararg params: Any?)
        {

            val binding = (context as ActivitiesDynamicForm)
            val rootView = LayoutInflater.from(context)
                .inflate(R.layout.v3_activities_dynamic_form_date, null,
                         false)

            val ll = rootView.findViewById<LinearLayout>(com.garranex.manis.mobile.payment.arba.R.id.background)
            val cl = rootView.findViewById<ConstraintLayout>(R.id.clDate)
            val tvTitle = rootView.findViewById<TextView>(R.id.tvDateLabel)
            val tvDate = rootView.findViewById<TextView>(R.id.tvDate)

            fonts = params[0] as HashMap<String, Typeface>
            color = params[1] as Array<String?>
            // tvDate was just inflated, so unless the layout gives it a tag, setCalendar falls
            // back to today.
            setCalendar(tvDate)

            tvTitle.text = form.getString("label")
            tvDate.tag = dateFormat[0].format(calendar.time)
            tvDate.text = dateFormat[1].format(calendar.time)

            tvTitle.typeface = fonts["continuum_first"]
            tvDate.typeface = fonts["continuum_second"]

            // Stores the default date now, so the form has a value even if the picker is never
            // opened.
            binding.mapFormInput[form.getString("name")] =
                    dateFormat[0].format(calendar.time)

            // theme colour with a 0x50 alpha prefix
            val formBackgroundColor = ActivitiesMaster.color[0]!!.replace("#",
                                                                          "#50")
            // For a theme colour of "#1E88E5" this parses "#501E88E5", which Color reads as ARGB.
            ll.setBackgroundColor(Color.parseColor(formBackgroundColor))

            container.addView(rootView)
            // getBoolean throws if options has no "animation" key.
            if (options.getBoolean("animation"))
            {
                Animation.ltrAlphaTranslate(rootView,
                                            (params[2] as Long))
            }

            cl.setOnClickListener {

                pickDate(context,
                         tvDate, form)
            }

        }

        // Loads calendar from a yyyy-MM-dd string split on "-". The month part is reduced by one
        // because Calendar months count from 0, so "03" becomes index 2.
        private fun setCalendar(dateSource: TextView)
        {

            calendar = Calendar.getInstance()
            // With no tag, today is formatted and split again, which keeps the parsing in one
            // path; the time of day stays as getInstance set it.
            val date = (if (dateSource.tag == null) dateFormat[0].format(
                calendar.time).split("-") else dateSource.tag.toString()
                .split("-"))

            calendar.set(date[0].toInt(),
                         date[1].toInt() - 1,
                         date[2].toInt())
        }

        internal fun pickDate(
            activity: Context,
            tvDate: TextView,
            data: JSONObject
                             )
        {
            val bindingActivity = (activity as ActivitiesDynamicForm)
            val dialog = BottomSheetDialog(activity)
            val dialogRootView = LayoutInflater.from(activity)
                .inflate(R.layout.v3_activities_dynamic_form_date_pick,
                         null,
                         false)

            val ivCancel = dialogRootView.findViewById<ImageView>(
                com.garranex.manis.mobile.payment.arba.R.id.ivClose)
            val tvDateLabel = dialogRootView.findViewById<TextView>(
                R.id.tvDateLabel)
            val date = dialogRootView.findViewById<CustomNumberPicker>(R.id.npDay)
            val month =
                dialogRootView.findViewById<CustomNumberPicker>(R.id.npMonth)
            val year =
                dialogRootView.findViewById<CustomNumberPicker>(R.id.npYear)
            val btnDate = dialogRootView.findViewById<Button>(
                R.id.btnDate)

            // Relies on init having set the tag; its year, month and day parts seed the pickers
            // below.
            val tvDateArray = tvDate.tag.toString().split("-")

            tvDateLabel.text = data.getString("label")
            btnDate.text = data.getString("label_pick")
            tvDateLabel.typeface = fonts["continuum_third"]
            // Picks the setter by API level; the drawable is the same in both branches.
            if (Build.VERSION.SDK_INT >= 16)
            {
                btnDate.background =
                        customDrawable.buttonWithRadius(color[0],
                                                        color[1])
            }
            else
            {
                @Suppress("DEPRECATION") btnDate.setBackgroundDrawable(
                    customDrawable.buttonWithRadius(color[0],
                                                    color[1]))
            }

            // Ranges are set before the values because NumberPicker clamps a value to its current
            // min and max.
            pickDateSetDay(date)
            pickDateSetMonth(month, year)
            pickDateSetYear(month, year)

            date.value = (tvDateArray[2].toInt())
            // The picker counts months from 0 to 11, matching Calendar, so the stored month is
            // reduced by one.
            month.value = (tvDateArray[1].toInt() - 1)
            year.value = (tvDateArray[0].toInt())

            dialog.setContentView(dialogRootView)
            dialog.findViewById<View>(R.id.design_bottom_sheet)?.setBackgroundResource(
                android.R.color.transparent)
            // With outside touches ignored, the dialog closes only through the close icon or the
            // confirm button.
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

            ivCancel.setOnClickListener {

                dialog.dismiss()
            }

            btnDate.setOnClickListener {

                dialog.dismiss()

                // Picker values go straight into the shared calendar. Then the tag, the text and
                // the form map are all written from it, so the three stay in step.
                calendar.set(year.value, month.value, date.value)

                tvDate.tag = dateFormat[0].format(calendar.time)
                tvDate.text = dateFormat[1].format(calendar.time)

                bindingActivity.mapFormInput[data.getString("name")] =
                        dateFormat[0].format(calendar.time)

            }

        }

        private fun pickDateSetDay(day: NumberPicker)
        {
            day.minValue = 1
            day.maxValue = 31
            day.setDividerDrawable(ColorDrawable(Color.RED))
        }

        private fun pickDateSetMonth(
            month: NumberPicker,
            year: NumberPicker
                                    )
        {
            // Month names come from the default locale and are shown in place of the indexes 0 to
            // 11.
            val months = DateFormatSymbols().months
            month.minValue = 0
            month.maxValue = 11
            month.displayedValues = months
            // On each month change, builds a calendar at day 1 of that month in the selected year
            // and logs how many days it has.
            month.setOnValueChangedListener { _, _, newValue ->

                val newCalender = Calendar.getInstance()
                newCalender.set(year.value, newValue, 1)
                Log.d("formDate",
                      "current ${newCalender.getActualMaximum(Calendar.DATE)}")
            }
        }

        private fun pickDateSetYear(
            month: NumberPicker,
            year: NumberPicker
                                   )
        {
            val calender = Calendar.getInstance()

            // The year range runs from 1945 to the current year, read through the year-only
            // format.
            year.minValue = 1945
            year.maxValue = dateFormat[2].format(calender.time)
                .toInt()

        }

    }
}
