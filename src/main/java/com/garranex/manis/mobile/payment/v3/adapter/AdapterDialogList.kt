/*
 * Shows a JSON array in a RecyclerView dialog, driven by options. "dialog_type" picks the layout
 * and binding, and "keys.content" names the field that is both shown and searched. History rows
 * add a formatted time and a delete icon; general rows show content only. Taps send the item's
 * JSON object to the listener. Filtering always searches the constructor array and publishes into
 * dataFilter, which is the list that counting and binding read.
 */
package com.garranex.manis.mobile.payment.v3.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class AdapterDialogList(private val context: Context, private val data: JSONArray, private val options: JSONObject, private val fonts: HashMap<String, Typeface>, private val listener: AnyListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    /**
     * This is the list actually shown. It begins as data and is replaced by filter results or by
     * setData.
     */
    private var dataFilter: JSONArray = data
    /**
     * One Calendar is reused across binds, and each history bind overwrites its time before
     * formatting.
     */
    private val calendar: Calendar = Calendar.getInstance()
    /**
     * This is created lazily by getFilter, so every call returns the same filter instance.
     */
    private var valueFilter: ValueFilter? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): History {
        // Any type other than "general" gets the history layout, and both layouts use the same
        // plain holder class.
        val type = options.getString("dialog_type")

        return if (type == "general") {
            val view = LayoutInflater
                    .from(context)
                    .inflate(
                            R.layout.v3_dialog_list_general,
                            parent,
                            false
                    )

            History(view)
        } else {
            val view = LayoutInflater
                    .from(context)
                    .inflate(
                            R.layout.v3_dialog_list_history,
                            parent,
                            false
                    )

            History(view)
        }
    }

    override fun getItemCount(): Int = dataFilter.length()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only "history" and "general" bind anything. Any other type is inflated with the history
        // layout but left with its layout defaults.
        when (options.getString("dialog_type")) {
            "history" -> onBindViewHolderHistory(holder, position)
            "general" -> onBindViewHolderGeneral(holder, position)
        }
    }

    private fun onBindViewHolderHistory(holder: RecyclerView.ViewHolder, position: Int) {
        val item = dataFilter.getJSONObject(position)

        // "time" is read as epoch milliseconds.
        calendar.timeInMillis = item.getLong("time")

        holder.itemView.findViewById<TextView>(R.id.tvContent).text = item.getString(options.getJSONObject("keys").getString("content"))
        // The pattern gives day, short month name, two-digit year and 12-hour clock time, using
        // the default locale and time zone.
        holder.itemView.findViewById<TextView>(R.id.tvTime).text = SimpleDateFormat("dd MMM yy, hh:mm").format(calendar.time)
        holder.itemView.findViewById<TextView>(R.id.tvContent).typeface = fonts["continuum_second"]
        holder.itemView.findViewById<TextView>(R.id.tvTime).typeface = fonts["continuum_second"]

        holder.itemView.findViewById<ConstraintLayout>(R.id.frameItem).setOnClickListener {
            listener.result(item)
        }

        holder.itemView.findViewById<ImageView>(R.id.ivDelete).setOnClickListener {
            // This writes into the shared JSON entry itself, so "action" and "index" stay on it. A
            // later tap on the row body then also carries them. The index is the position in the
            // shown, possibly filtered, list.
            item.put("action", "delete")
            item.put("index", position)
            listener.result(item)
        }
    }

    private fun onBindViewHolderGeneral(holder: RecyclerView.ViewHolder, position: Int) {
        val item = dataFilter.getJSONObject(position)

        holder.itemView.findViewById<TextView>(R.id.tvContent).text = item.getString(options.getJSONObject("keys").getString("content"))
        holder.itemView.findViewById<TextView>(R.id.tvContent).typeface = fonts["continuum_second"]

        holder.itemView.findViewById<ConstraintLayout>(R.id.frameItem).setOnClickListener {
            listener.result(item)
        }
    }

    inner class History(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * This replaces only the shown list, not data. The next filter pass therefore searches the
     * constructor array again and discards these rows.
     */
    fun setData(data: JSONArray) {
        dataFilter = data
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter {
        if (valueFilter == null) {
            valueFilter = ValueFilter()
        }
        return valueFilter!!
    }

    inner class ValueFilter : Filter() {
        override fun performFiltering(charSequence: CharSequence?): FilterResults {
            val filterResults = FilterResults()
            // An empty query restores the whole constructor array.
            val charString: String = charSequence!!.toString()
            if (charString.isEmpty()) {

                filterResults.values = data
                filterResults.count = data.length()

            } else {

                val filteredData = JSONArray()

                for (x in 0 until data.length()) {
                    val item = data.getJSONObject(x)

                    val string = item.getString(options.getJSONObject("keys").getString("content"))

                    // Matching is a case-insensitive substring test in the default locale. For
                    // example, the query "Ab" matches the content "xabz", but "ba" does not.
                    if (string.lowercase(Locale.getDefault())
                                    .contains(charSequence.toString().lowercase(Locale.getDefault()))) {
                        filteredData.put(item)
                    }
                }

                filterResults.values = filteredData
                filterResults.count = filteredData.length()
            }
            return filterResults
        }

        override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
            // The Filter framework calls this on the main thread after performFiltering runs on a
            // worker thread. The shown list is swapped here and then every row is redrawn.
            dataFilter = filterResults?.values as JSONArray
            notifyDataSetChanged()
        }
    }
}
