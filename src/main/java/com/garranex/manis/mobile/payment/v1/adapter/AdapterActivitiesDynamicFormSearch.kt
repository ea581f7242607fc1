/*
 * Shows a searchable list of JSON rows, each with a title and an optional subtitle, and lets a
 * search view narrow it through Filterable. The companion holds the full array in data_source, the
 * rows now shown in data_filter, and the most recently built adapter, which ValueFilter notifies.
 * Because this state is static, only the last constructed instance is kept current. ValueFilter
 * matches the search term against titles and subtitles, then publishResults swaps data_filter and
 * refreshes the list. A tap hands the row's JSONObject to AdapterListener.result.
 */
package com.garranex.manis.mobile.payment.v1.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.TextView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster

import org.json.JSONArray
import org.json.JSONException

class AdapterActivitiesDynamicFormSearch(val context: Context, val data: JSONArray, private val adapterListener: AdapterListener): BaseAdapter(), Filterable {

    // Shared with ValueFilter, which has no reference to the adapter instance
    companion object {
        lateinit var adapterActivitiesDynamicFormSearch : AdapterActivitiesDynamicFormSearch
        lateinit var data_source: JSONArray
        lateinit var data_filter: JSONArray
    }

    init {
        // Each construction repoints all three companion fields to this instance and its array.
        adapterActivitiesDynamicFormSearch = this
        data_source = data
        // The filtered list starts as the same array object as the source, so every row is shown
        // until a search runs.
        data_filter = data_source
    }

    private var valueFilter: ValueFilter? = null
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // Recycled views are reused, so every property set below must be set on both branches, or
        // values from an earlier row would remain.
        val view = convertView ?: layoutInflater.inflate(R.layout.activities_dynamic_form_search_row, null)

        val frameRow = view!!.findViewById<FrameLayout>(R.id.frameRow)
        val tvTitle = view!!.findViewById<TextView>(R.id.tvTitle)
        val tvSubTitle = view!!.findViewById<TextView>(R.id.tvSubTitle)

        // The position indexes the filtered rows, not the full source.
        val row = data_filter.getJSONObject(position)

        tvTitle.setText(row.getString("title"))
        // Typefaces are reset on every bind, because the no-subtitle branch below swaps the title
        // to index 1 on a view that may be recycled later.
        tvTitle.typeface = ActivitiesMaster.fontContinuum[2]
        tvSubTitle.typeface = ActivitiesMaster.fontContinuum[1]

        if (!row.isNull("subtitle")) {
            tvSubTitle.visibility = View.VISIBLE
            tvSubTitle.setText(row.getString("subtitle"))
        } else {
            tvTitle.typeface = ActivitiesMaster.fontContinuum[1]
            tvSubTitle.visibility = View.GONE
        }

        // The stripes follow positions in the filtered list: rows 0 and 2 get #FCFCFC and rows 1
        // and 3 get white.
        if (position%2 == 0){
            frameRow.setBackgroundColor(Color.parseColor("#FCFCFC"))
        } else {
            frameRow.setBackgroundColor(Color.WHITE)
        }

        // The listener is replaced on each bind, so a recycled view reports its current row.
        frameRow.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                adapterListener.result(row)
            }
        })

        return view
    }

    override fun getItem(position: Int): Any {
        return position.toLong()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data_filter.length()
    }

    override fun getFilter(): Filter {
        // Created once per adapter and then reused for every search.
        if (valueFilter == null) {valueFilter = ValueFilter()}
        return valueFilter as ValueFilter
    }

    private class ValueFilter : Filter() {
        override fun performFiltering(searchTerm: CharSequence?): FilterResults {

            try {
                val filterResults = FilterResults()

                // The exception thrown for a null term is not a JSONException, so the catch below
                // does not handle it.
                if (searchTerm == null) {throw NullPointerException()}

                // An empty term returns the source array itself rather than a copy.
                if (searchTerm.toString().length == 0) {

                    filterResults.count = data_source.length()
                    filterResults.values = data_source

                } else {
                    val source = data_source
                    val jsonArray = JSONArray()

                    // Matches are added in source order, so the filtered list keeps the original
                    // ordering.
                    for (i in 0 until source.length()) {

                        val data = source.getJSONObject(i)

                        // The match is a case-insensitive substring test. For example, "PLAN"
                        // matches the title "Savings Plan", and a row with a null subtitle is
                        // matched on its title alone.
                        if (data.getString("title").toLowerCase().contains(searchTerm.toString().toLowerCase())
                            || (!data.isNull("subtitle") && data.getString("subtitle").toLowerCase().contains(searchTerm.toString().toLowerCase()))) {

                            jsonArray.put(data)
                        }
                    }

                    filterResults.count = jsonArray.length()
                    filterResults.values = jsonArray

                }

                return filterResults
            } catch (e: JSONException) {e.printStackTrace()}

            // This runs only after a JSONException, such as a row without "title". The returned
            // results have null values.
            return FilterResults()
        }

        override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
            // A null result set throws here instead of being ignored.
            if (filterResults == null) {throw NullPointerException()}
            // Values is null after the JSONException path above; the current list is then kept.
            data_filter = filterResults!!.values as? JSONArray ?: return
            // The notification goes to the adapter stored in the companion, which is the last one
            // constructed.
            adapterActivitiesDynamicFormSearch.notifyDataSetChanged()
        }
    }
}
