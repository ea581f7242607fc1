/*
 * Builds one selectable list row per JSON object in a JSONArray and passes the tapped object to
 * AdapterListener.result. getView picks a title from the first non-null key among categoryName,
 * productDesc, productName and title. It also fills an optional subtitle, sets fonts from
 * fontContinuum and alternates the row background. A new row is inflated on every call, so no view
 * state carries over between positions.
 */
package com.garranex.manis.mobile.payment.v1.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.TextView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster.Companion.fontContinuum

import org.json.JSONArray

class AdapterActivitiesDynamicFormSelect constructor(
    val context: Context,
    private val collection: JSONArray,
    private val adapterListener: AdapterListener
) : BaseAdapter() {
    private val layoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        @SuppressLint("ViewHolder", "InflateParams") val view =
            layoutInflater.inflate(R.layout.activities_dynamic_form_select_row, null)
        val frameRow: FrameLayout = view.findViewById(R.id.frameRow)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvSubtitle: TextView = view.findViewById(R.id.tvSubTitle)
        val jsonObject = collection.getJSONObject(position)

        // Keys are tried in order, and isNull also treats an absent key as null, so an object with
        // both categoryName and productName shows categoryName. Only when all three are null does
        // it fall to title, and there getString throws JSONException if title is missing.
        if (!jsonObject.isNull("categoryName")) {
            tvTitle.text = jsonObject.getString("categoryName")
        }else if (!jsonObject.isNull("productDesc")) {
            tvTitle.text = jsonObject.getString("productDesc")
        } else if (!jsonObject.isNull("productName")) {
            tvTitle.text = jsonObject.getString("productName")
        } else {
            tvTitle.text = jsonObject.getString("title")
            // Only this branch requires a subtitle; the subtitle text is written for every
            // item further below when one is present.
            tvSubtitle.text = jsonObject.getString("subtitle")
        }
        tvTitle.typeface = fontContinuum[2]
        tvSubtitle.typeface = fontContinuum[1]

        // A missing, null or empty subtitle hides the subtitle view and switches the title to
        // fontContinuum[1], replacing the fontContinuum[2] set just above.
        if (!jsonObject.isNull("subtitle")) {
            val subTitle = jsonObject.getString("subtitle")
            tvSubtitle.text = subTitle
            if (subTitle.isEmpty()) {
                tvTitle.typeface = fontContinuum[1]
                tvSubtitle.visibility = View.GONE
            }
        } else {
            tvTitle.typeface = fontContinuum[1]
            tvSubtitle.visibility = View.GONE
        }

        // Even positions get #FCFCFC and odd ones white, so rows 0, 1 and 2 are #FCFCFC, white and
        // #FCFCFC.
        if (position % 2 == 0) {
            frameRow.setBackgroundColor(Color.parseColor("#FCFCFC"))
        } else {
            frameRow.setBackgroundColor(Color.WHITE)
        }
        frameRow.setOnClickListener {
            adapterListener.result(jsonObject)
        }
        return view
    }

    /**
     * Returns the position itself, not the JSON object; callers get the object only through the
     * click listener.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getCount(): Int {
        return collection.length()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
