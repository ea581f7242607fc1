/*
 * Shows each element of a JSON array as one PIN-screen cell with its title and subtitle in the
 * given typeface. An entry whose "action" is "process" shows a check mark instead of its number
 * area. Tapping a cell passes that entry's JSON object to the listener, but only when its title is
 * non-empty.
 */
package com.garranex.manis.mobile.payment.v3.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AdapterActivitiesPin(val context: Context, private val number: JSONArray, private val typeface: Typeface, private val anyListener: AnyListener) : BaseAdapter() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Returns the position as a Long, the same value getItemId gives, not the JSON entry.
     */
    override fun getItem(item: Int): Any = item.toLong()

    override fun getItemId(item: Int): Long = item.toLong()

    /**
     * There is one cell per array element, so an empty array shows no cells.
     */
    override fun getCount(): Int = number.length()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // A new cell is inflated on every call and convertView is not used.
        val view = layoutInflater.inflate(R.layout.activities_pin_column, null, false)

        view.apply {
            val frameNumber: FrameLayout = findViewById(R.id.frameNumber)
            val linearNumber: LinearLayout = findViewById(R.id.linearNumber)
            val ivCheck: ImageView = findViewById(R.id.ivCheck)
            val tvTitle: TextView = findViewById(R.id.tvTitle)
            val tvSubtitle: TextView = findViewById(R.id.tvSubtitle)

            // This read is outside the try, so a non-object at this position throws JSONException
            // out of getView.
            val data: JSONObject = number.getJSONObject(position)
            // A missing "title" or "subtitle" is caught and logged here, and the cell keeps its
            // layout defaults with no click listener set.
            try {
                tvTitle.text = data.getString("title")
                tvSubtitle.text = data.getString("subtitle")
                tvTitle.typeface = typeface
                tvSubtitle.typeface = typeface

                // isNull is true both when "action" is absent and when it is JSON null. Only a
                // present value of "process" swaps the number area for the check mark.
                if (!data.isNull("action")) {
                    if (data.getString("action") == "process") {
                        linearNumber.visibility = View.GONE
                        ivCheck.visibility = View.VISIBLE
                    }
                }

                frameNumber.setOnClickListener {

                    // This local shadows the adapter's number array. It reads the title again at
                    // tap time from the captured entry.
                    val number: String = data.getString("title")
                    if (number.isNotEmpty()) {
                        anyListener.result(data)
                    }

                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        return view
    }
}
