/*
 * Shows each string of a JSON array as a tappable row with alternating background colours, and
 * hands the tapped string to the listener. Row fonts come from options["fonts"], which is read
 * once when the adapter is built. One view type and one holder class serve every row.
 */
package com.garranex.manis.mobile.payment.v3.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import org.json.JSONArray

class AdapterHelpersFilter(
    private val context: Context,
    private val data: JSONArray,
    private val options: HashMap<String, Any>,
    private val listener: AnyListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Construction fails if options has no "fonts" entry or it is not a HashMap. The value types
     * are not checked by this cast.
     */
    @Suppress("UNCHECKED_CAST")
    private val fonts: HashMap<String, Typeface> = options["fonts"] as HashMap<String, Typeface>

    inner class General(view: View): RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
        val item: ConstraintLayout = view.findViewById(R.id.item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        General(LayoutInflater.from(context).inflate(R.layout.v3_helpers_filter_item, parent, false))

    override fun getItemCount(): Int = data.length()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder as General

        view.title.text = data.getString(position)
        view.title.typeface = fonts["continuum_second"]
        // Even positions (0, 2, 4, …) get a light grey background and odd ones get white. Both
        // cases are set explicitly so that recycled rows never keep a stale colour.
        if (position % 2 == 0) view.item.setBackgroundColor(Color.parseColor("#FAFAFA"))
        else view.item.setBackgroundColor(Color.WHITE)

        view.item.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The string is looked up by the position captured at bind time, not by the
                // holder's current adapter position.
                listener.result(this@AdapterHelpersFilter.data.getString(position))
            }
        })
    }
}
