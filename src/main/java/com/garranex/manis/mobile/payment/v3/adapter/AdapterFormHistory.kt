/*
 * Shows saved form entries, each a JSON object with "content" and "time", as a searchable list
 * with a delete icon per row. Rows are drawn from temporary, which starts as the full array.
 * ValueFilter builds a substring-matched copy on the filter's worker thread, and publishResults
 * swaps that copy in and redraws. A row tap passes its object to the listener. The delete icon
 * first adds "action" = "delete" to the same object, so the listener tells the two taps apart by
 * that key.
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
import com.garranex.manis.mobile.payment.v1.database.DatabaseHandler
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

class AdapterFormHistory(val context: Context, private val data: JSONArray, private val fonts: HashMap<String, Typeface>, private val listener: AnyListener): RecyclerView.Adapter<AdapterFormHistory.FormHistory>(), Filterable {

    inner class FormHistory(view: View): RecyclerView.ViewHolder(view)
    inner class ValueFilter: Filter() {
        override fun performFiltering(charSequence: CharSequence?): FilterResults {
            val results = FilterResults()
            // The query must not be null. An empty query hands back the original data array itself
            // rather than a copy, which restores the full list even after setData.
            if (charSequence!!.toString().isEmpty()) {
                results.values = this@AdapterFormHistory.data
                results.count = this@AdapterFormHistory.data.length()
            }
            else {
                val data = JSONArray()
                for (i in 0 until this@AdapterFormHistory.data.length()) {
                    val item = this@AdapterFormHistory.data.getJSONObject(i)
                    val content = item.getString("content")
                    // The match is a case-sensitive substring test, so the query "ab" keeps
                    // "cabin" but drops "ABc".
                    if (content.contains(charSequence.toString()))
                        data.put(item)

                }
                results.values = data
                results.count = data.length()
            }
            return results
        }
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // This runs on the main thread. Replacing temporary makes getItemCount and
            // onBindViewHolder follow the filtered list.
            temporary = results!!.values as JSONArray
            notifyDataSetChanged()
        }
    }
    /**
     * Starts as the full list; an empty query in performFiltering restores the full list from
     * data.
     */
    private var temporary = data
    private var valueFilter: ValueFilter? = null
    private val calendar = Calendar.getInstance()
    private val history = DatabaseHandler.TABLE.HISTORY

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormHistory =
        FormHistory(
            LayoutInflater.from(context).inflate(R.layout.v3_activities_dynamic_form_dialog_history_row, parent, false)
        )

    override fun getItemCount(): Int = temporary.length()

    override fun onBindViewHolder(holder: FormHistory, position: Int) {
        val item = temporary.getJSONObject(position)
        // One Calendar is shared by every bind and is overwritten each time. "time" is read as
        // epoch milliseconds.
        calendar.timeInMillis = item.getLong("time")

        holder.itemView.findViewById<TextView>(R.id.tvContent).text = item.getString("content")
        // The pattern "hh" gives 12-hour hours with no AM/PM marker, so a time of 13:05 shows as
        // 01:05.
        holder.itemView.findViewById<TextView>(R.id.tvTime).text = SimpleDateFormat("dd MMM yy, hh:mm").format(calendar.time)

        holder.itemView.findViewById<TextView>(R.id.tvContent).apply { typeface = fonts["continuum_second"] }
        holder.itemView.findViewById<TextView>(R.id.tvTime).apply { typeface = fonts["continuum_second"] }

        holder.itemView.findViewById<ConstraintLayout>(R.id.frameItem).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                listener.result(item)
            }
        })

        holder.itemView.findViewById<ImageView>(R.id.ivDelete).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The flag is written into the object that the list itself holds, not into a copy.
                // It stays on that object after the callback.
                item.put("action", "delete")
                listener.result(item)
            }

        })
    }

    /**
     * This does not call notifyDataSetChanged, so the caller must refresh the view. A later empty
     * filter query shows data again instead of this array.
     */
    fun setData(data: JSONArray) {
        temporary = data
    }

    /**
     * The filter is created on first request and the same instance is reused afterwards.
     */
    override fun getFilter(): Filter {
        if (valueFilter == null) {
            valueFilter = ValueFilter()
        }
        return valueFilter!!
    }
}
