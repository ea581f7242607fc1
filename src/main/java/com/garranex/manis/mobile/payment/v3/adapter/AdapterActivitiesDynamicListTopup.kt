/*
 * Shows a filterable RecyclerView of top-up products read from a JSON array, with the keys,
 * colours and list style all taken from the options map. The value of parameter.list.type picks
 * the holder layout for every row, and the binder casts to that same holder type. Rows are read
 * from the filter array, which starts as the full data, is replaced by ValueFilter and is then
 * redrawn with notifyDataSetChanged. Tapping a row passes its JSON object to the listener, and the
 * options map also carries the one-time top-margin state.
 */
package com.garranex.manis.mobile.payment.v3.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.helpers.CustomDrawable

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AdapterActivitiesDynamicListTopup(

    val context: Context,
    val data: JSONArray,
    val options: HashMap<String, Any>,
    val listener: AnyListener

) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Each option is cast once at construction, so a missing or wrongly typed entry fails when the
     * adapter is created rather than during binding. colors needs at least three entries because
     * binding reads index 2.
     */
    private val colors = options["colors"] as Array<String>
    private val drawable = options["drawable"] as CustomDrawable
    private val parameter = options["parameter"] as JSONObject
    private val opt = options["options"] as JSONObject

    private var valueFilter: ValueFilter? = null
    /**
     * Holds the rows currently shown, and getItemCount and both binders index into it. data stays
     * the unfiltered source that every filter pass starts from.
     */
    private var filter: JSONArray = data

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val view: View
        val holder: RecyclerView.ViewHolder

        // Any type other than exactly "regular" gives the General layout, which adds an
        // information line.
        if (parameter.getJSONObject("list").getString("type") == "regular") {

            view = LayoutInflater.from(context).inflate(R.layout.v3_activities_dynamic_list_topup_regular, parent, false)
            holder = Regular(view)

        } else {

            view = LayoutInflater.from(context).inflate(R.layout.v3_activities_dynamic_list_topup_general, parent, false)
            holder = General(view)

        }

        return holder

    }

    override fun getItemCount(): Int {

        return filter.length()

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (parameter.getJSONObject("list").getString("type") == "regular") {

            onBindViewHolderRegular(holder, position)

        } else {

            onBindViewHolderGeneral(holder, position)

        }

    }

    private fun onBindViewHolderRegular(holder: RecyclerView.ViewHolder, position: Int) {

        val reg = holder as Regular

        val item = filter.getJSONObject(position)

        // a literal "null" in the product name is shown as the app name
        reg.tvProduct.text = item.getString(opt.getJSONObject("keys").getString("product")).replace("null", context.getString(R.string.app_name))
        reg.tvPrice.text = item.getString(opt.getJSONObject("keys").getString("price"))

        // The configured price colour may contain "default", which is replaced by colors[2] before
        // parsing. For example, "default" with colors[2] = "#1E88E5" gives that colour, and a
        // string Color.parseColor cannot read throws.
        reg.tvPrice.setTextColor(Color.parseColor(parameter.getJSONObject("list").getJSONObject("color").getString("price").replace("default", colors[2])))
        reg.ivArrow.setColorFilter(Color.parseColor(parameter.getJSONObject("list").getJSONObject("color").getString("price").replace("default", colors[2])), PorterDuff.Mode.SRC_ATOP)

        reg.cvProduct.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {

                listener.result(item)

            }

        })

        // the first item gets a doubled top margin once; the original margin is remembered in options
        if (position == 0 && options["topMargin"] == null) {

            // The key is stored in the shared options map, so the doubling happens at most once
            // per map. With an 8px margin, the first row gets 16 and 8 is saved, and later binds
            // of position 0 leave margins alone.
            val params = reg.cvProduct.layoutParams as FrameLayout.LayoutParams
            val topMargin = params.topMargin

            params.topMargin = topMargin * 2
            options["topMargin"] = topMargin

        }

    }

    private fun onBindViewHolderGeneral(holder: RecyclerView.ViewHolder, position: Int) {

        val gen = holder as General

        val item = filter.getJSONObject(position)

        gen.tvProduct.text = item.getString(opt.getJSONObject("keys").getString("product")).replace("null", context.getString(R.string.app_name))
        gen.tvPrice.text = item.getString(opt.getJSONObject("keys").getString("price"))
        gen.tvInformation.text = item.getString(opt.getJSONObject("keys").getString("information"))

        gen.tvPrice.setTextColor(Color.parseColor(parameter.getJSONObject("list").getJSONObject("color").getString("price").replace("default", colors[2])))
        gen.ivArrow.setColorFilter(Color.parseColor(parameter.getJSONObject("list").getJSONObject("color").getString("price").replace("default", colors[2])), PorterDuff.Mode.SRC_ATOP)

        gen.cvProduct.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {

                listener.result(item)

            }

        })

        if (position == 0 && options["topMargin"] == null) {

            val params = gen.cvProduct.layoutParams as FrameLayout.LayoutParams
            val topMargin = params.topMargin

            params.topMargin = topMargin * 2
            options["topMargin"] = topMargin

        }

        val information = item.getString(opt.getJSONObject("keys").getString("information"))

        // Both branches are needed because holders are recycled. A row that hid the container for
        // an empty information string must show it again when it is rebound to an item that has
        // one.
        if (information.isEmpty()) {

            val parent = gen.tvInformation.parent as ViewGroup
            parent.visibility = View.GONE

        } else {

            val parent = gen.tvInformation.parent as ViewGroup
            parent.visibility = View.VISIBLE

        }

    }

    override fun getFilter(): Filter {

        // One ValueFilter is created lazily and is returned on every later call.
        if (valueFilter == null) valueFilter = ValueFilter()

        return valueFilter!!

    }

    inner class ValueFilter : Filter() {

        override fun performFiltering(charSequence: CharSequence?): FilterResults {

            val filterResult = FilterResults()

            // If a JSON lookup fails, the exception is dropped and values stays null.
            // publishResults then returns early and the shown list stays as it was.
            try {

                // A null query becomes the string "null" through toString, so it is matched
                // literally and not treated as empty.
                if (charSequence.toString().isEmpty()) {

                    filterResult.values = data
                    filterResult.count = data.length()

                } else {

                    // "semua" keeps every item
                    if (charSequence.toString().lowercase() == "semua") {

                        filterResult.values = data
                        filterResult.count = data.length()

                    } else {

                        val array = JSONArray()
                        var arraySize = data.length()

                        for (i in 0 until arraySize) {

                            val item = data.getJSONObject(i)

                            // Matching is exact and case-sensitive on the field named by
                            // filter.target. The query "A" keeps items whose field is "A" but not
                            // "a" or "AB". optString gives an empty string for a missing field, so
                            // those items never match a non-empty query.
                            if (charSequence.toString() == item.optString(opt.getJSONObject("filter").getString("target"))) {

                                array.put(item)

                            }

                        }

                        filterResult.values = array
                        filterResult.count = array.length()

                    }

                }

            } catch (e: JSONException) {}

            return filterResult

        }

        override fun publishResults(charSequence: CharSequence?, filterResult: FilterResults) {

            // Filter runs performFiltering off the main thread and this method on it, so the
            // visible array is only replaced here, just before the redraw.
            filter = filterResult.values as? JSONArray ?: return

            notifyDataSetChanged()

        }

    }

    inner class Regular(view: View) : RecyclerView.ViewHolder(view) {

        val cvProduct: CardView = view.findViewById(R.id.cvProduct)
        val tvProduct: TextView = view.findViewById(R.id.tvProduct)
        val tvPrice: TextView = view.findViewById(com.garranex.manis.mobile.payment.arba.R.id.tvPrice)
        val ivArrow: ImageView = view.findViewById(R.id.ivArrow)

    }

    /**
     * Holder for the general layout, which adds the information text whose parent container is
     * hidden when the text is empty.
     */
    inner class General(view: View) : RecyclerView.ViewHolder(view) {

        val cvProduct: CardView = view.findViewById(R.id.cvProduct)
        val tvProduct: TextView = view.findViewById(R.id.tvProduct)
        val tvInformation: TextView = view.findViewById(com.garranex.manis.mobile.payment.arba.R.id.tvInformation)
        val tvPrice: TextView = view.findViewById(com.garranex.manis.mobile.payment.arba.R.id.tvPrice)
        val ivArrow: ImageView = view.findViewById(R.id.ivArrow)

    }

}
