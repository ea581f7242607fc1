/*
 * Shows the "data" array of a JSON response as a RecyclerView list of transaction rows and filters
 * that list by a search text. The constructor puts the array into two companion-object arrays:
 * data_source, which filtering reads, and data_filter, which counting and binding read. Each bound
 * row takes its texts, fonts, image, reference strip and status styling from the item JSON and
 * from the page parameters of FragmentsTransaction. Tapping a row's print label passes the item to
 * the listener. A filter run swaps data_filter for the matching items and refreshes the whole
 * list, and because both arrays sit in the companion object, each new adapter resets them for
 * every instance.
 */
package com.garranex.manis.mobile.payment.v1.adapter

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.crashlytics.android.Crashlytics
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v1.ActivitiesHome
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.v1.fragments.FragmentsTransaction
import com.garranex.manis.mobile.payment.v1.helpers.CustomDrawable
import com.garranex.manis.mobile.payment.v3.network.Image

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AdapterFragmentsTransaction (val context: ActivitiesHome, val response: JSONObject, val listener: AdapterListener): RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    private var valueFilter: ValueFilter? = null
    private var customDrawable = CustomDrawable()
    /**
     * These are read from FragmentsTransaction once, when the adapter is built, and the status
     * lookup in binding uses them.
     */
    private var className = FragmentsTransaction.className
    private var mParameterPage = FragmentsTransaction.mParameterPage

    companion object {
        /**
         * Shared by all instances of the adapter, not held per adapter.
         */
        lateinit var data_source: JSONArray
        lateinit var data_filter: JSONArray
    }

    init {
        // getJSONArray throws a JSONException when "data" is missing or is not an array, so
        // construction fails for such a response.
        data_source = response.getJSONArray("data")
        data_filter = response.getJSONArray("data")
    }

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel: 10 dp at density 2.75
     * gives 27.5 + 0.5 = 28.
     */
    fun dpToPixel(dp: Int): Int {
        val r = context.resources
        return (dp * r.displayMetrics.density + 0.5f).toInt()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every row is inflated from the general layout, whatever its type.
        return HolderGeneral(LayoutInflater.from(context).inflate(R.layout.fragments_transaction_row_general, parent, false))
    }

    override fun getItemCount(): Int {
        return data_filter.length()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only items whose "type" is "general" are bound. Rows of any other type keep the content
        // they were inflated with or last bound to.
        if (data_filter.getJSONObject(position)?.getString("type") == "general") {
            onBindViewHolderGeneral(holder, position)
        }
    }

    private fun onBindViewHolderGeneral(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            val json = data_filter.getJSONObject(position)

            val ppobLinearBg = holder.itemView.findViewById<LinearLayout>(R.id.ppobLinearBg)
            ppobLinearBg.tag = position


            val ppobTvTitle = holder.itemView.findViewById<TextView>(R.id.ppobTvTitle)
            ppobTvTitle.text = json.getString("title")

            val ppobTvSubtitle = holder.itemView.findViewById<TextView>(R.id.ppobTvSubtitle)
            ppobTvSubtitle.text = json.getString("subtitle")

            val ppobTvRef = holder.itemView.findViewById<TextView>(R.id.ppobTvRef)
            ppobTvRef.text = json.getString("reference")

            val ppobTvDate = holder.itemView.findViewById<TextView>(R.id.ppobTvDate)
            ppobTvDate.text = json.getString("date")


            val ppobTvStatus = holder.itemView.findViewById<TextView>(R.id.ppobTvStatus)
            // The status code picks an entry under "<className>_status" in the page parameters. A
            // code with no entry leaves the status text empty and the status colors unset.
            val statusJson = mParameterPage.getJSONObject(className + "_status").optJSONObject(json.getString("status"))
            ppobTvStatus.text = statusJson?.optString("text") ?: ""


            val ppobTvTitleTypeface = holder.itemView.findViewById<TextView>(R.id.ppobTvTitle)
            // All four texts use entry 2 of the shared font list, and the print label uses entry
            // 0.
            ppobTvTitleTypeface.typeface = ActivitiesMaster.fontContinuum!!.get(2)
            val ppobTvSubtitleTypeface = holder.itemView.findViewById<TextView>(R.id.ppobTvSubtitle)
            ppobTvSubtitleTypeface.typeface = ActivitiesMaster.fontContinuum!!.get(2)
            val ppobTvRefTypeface = holder.itemView.findViewById<TextView>(R.id.ppobTvRef)
            ppobTvRefTypeface.typeface = ActivitiesMaster.fontContinuum!!.get(2)
            val ppobTvDateTypeface = holder.itemView.findViewById<TextView>(R.id.ppobTvDate)
            ppobTvDateTypeface.typeface = ActivitiesMaster.fontContinuum!!.get(2)
            val ppobTvPrintTypeface = holder.itemView.findViewById<TextView>(R.id.ppobTvPrint)
            ppobTvPrintTypeface.typeface = ActivitiesMaster.fontContinuum!!.get(0)



            val niv = holder.itemView.findViewById<ImageView>(R.id.ppobNiv)
            val nivParams = niv.layoutParams as LinearLayout.LayoutParams
            // The image is requested at half the pixel size set in the layout params, so a 96 by
            // 96 view asks for 48 by 48.
            val jsonSize = JSONObject()
            jsonSize.put("width", nivParams.width / 2)
            jsonSize.put("height", nivParams.height / 2)

            Image.load(context, json.getString("image"), jsonSize).into(holder.itemView.findViewById<ImageView>(R.id.ppobNiv), null)

            // The reference strip appears only when the status is "S" and the reference is not
            // empty. It gets a bottom border in the first shared color and a dark gray copy icon.
            if (json.getString("status") == "S" && json.getString("reference").length > 0) {
                // View.setBackground exists only from API 16, so older devices fall back to
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.itemView.findViewById<FrameLayout>(R.id.ppobFrameRef).background = customDrawable.borderBottom(ActivitiesMaster.color!!.get(0))
                } else {
                    holder.itemView.findViewById<FrameLayout>(R.id.ppobFrameRef).setBackgroundDrawable(customDrawable.borderBottom(ActivitiesMaster.color!!.get(0)))
                }
                holder.itemView.findViewById<FrameLayout>(R.id.ppobFrameRef).visibility = View.VISIBLE

                holder.itemView.findViewById<ImageView>(R.id.ppobIvRef).setColorFilter(Color.parseColor("#303030"), PorterDuff.Mode.SRC_ATOP)
            } else {
                holder.itemView.findViewById<FrameLayout>(R.id.ppobFrameRef).visibility = View.GONE
            }


            // Status "S" shows the check icon and the print label. Any other code shows the close
            // icon and hides the label. getIdentifier finds the icon by name when the row is
            // bound.
            if (json.getString("status") == "S") {
                holder.itemView.findViewById<ImageView>(R.id.ppobIvStatus).setImageResource(context.resources.getIdentifier("icon_check","mipmap", context.packageName))
                holder.itemView.findViewById<TextView>(R.id.ppobTvPrint).visibility = View.VISIBLE
            } else {
                holder.itemView.findViewById<ImageView>(R.id.ppobIvStatus).setImageResource(context.resources.getIdentifier("icon_close","mipmap", context.packageName))
                holder.itemView.findViewById<TextView>(R.id.ppobTvPrint).visibility = View.GONE
            }

            if (statusJson != null) {
                // The icon tint and the text color both come from the entry's "color" string, read
                // through Color.parseColor.
                holder.itemView.findViewById<ImageView>(R.id.ppobIvStatus).setColorFilter(Color.parseColor(statusJson.getString("color")), PorterDuff.Mode.SRC_ATOP)
                holder.itemView.findViewById<TextView>(R.id.ppobTvStatus).setTextColor(Color.parseColor(statusJson.getString("color")))
            } else {
                holder.itemView.findViewById<ImageView>(R.id.ppobIvStatus).clearColorFilter()
            }



            // The listener captures this binding's json, and each rebind replaces it, so a tap
            // copies the reference of the item shown now.
            holder.itemView.findViewById<ImageView>(R.id.ppobIvRef).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    ActivitiesMaster.copyToClipboard(context, json.getString("reference"))
                }
            })

            holder.itemView.findViewById<TextView>(R.id.ppobTvPrint).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The listener gets the whole item JSON object.
                    listener.result(json)
                }
            })
        } catch (e: JSONException) {
            Crashlytics.log(6, "AdapterFragmentsTransaction", e.message)
        }
    }

    /**
     * Every view is looked up with !!, so creating a holder throws if the layout lacks any of
     * these ids. Binding finds the views again by id and does not use these fields.
     */
    inner class HolderGeneral(view: View) : RecyclerView.ViewHolder(view) {
        val ppobLinearDivider = view.findViewById<LinearLayout>(R.id.ppobLinearBg)!!

        val ppobLinearBg = view.findViewById<LinearLayout>(R.id.ppobLinearBg)!!
        val ppobNiv = view.findViewById<ImageView>(R.id.ppobNiv)!!
        val ppobTvTitle = view.findViewById<TextView>(R.id.ppobTvTitle)!!
        val ppobTvSubtitle = view.findViewById<TextView>(R.id.ppobTvSubtitle)!!
        val ppobFrameRef = view.findViewById<FrameLayout>(R.id.ppobFrameRef)!!
        val ppobIvRef = view.findViewById<ImageView>(R.id.ppobIvRef)!!
        val ppobTvRef = view.findViewById<TextView>(R.id.ppobTvRef)!!
        val ppobTvDate = view.findViewById<TextView>(R.id.ppobTvDate)!!
        val ppobIvStatus = view.findViewById<ImageView>(R.id.ppobIvStatus)!!
        val ppobTvStatus = view.findViewById<TextView>(R.id.ppobTvStatus)!!
        val ppobTvPrint = view.findViewById<TextView>(R.id.ppobTvPrint)!!
    }

    inner class HolderTransaction(view: View) : RecyclerView.ViewHolder(view) {

    }

    override fun getFilter(): Filter {
        // The filter is created on first use and reused after that.
        if (valueFilter == null) { valueFilter = ValueFilter() }
        return valueFilter!!
    }

    inner class ValueFilter : Filter() {
        // An exact match on "filter" or a case-insensitive match on title, subtitle and reference keeps an item
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val filterResults = FilterResults()
            // An empty constraint gives back data_source itself, so after publishing, data_filter
            // and data_source are the same array.
            if (constraint!!.toString().length == 0 ) {
                filterResults.values = data_source
                filterResults.count = data_source.length()
            } else {
                val filterData = JSONArray()
                for (i in 0..data_source.length() - 1) {
                    val data = data_source.getJSONObject(i)
                    // The "filter" field must equal the constraint exactly, and the match is
                    // case-sensitive.
                    if (data.getString("filter") == constraint.toString()) {
                        filterData.put(data)
                    } else {
                        // The fields are joined with " - ", so one query can span them. For title
                        // "Top up", subtitle "Mobile 10" and reference "A1", the text "UP - mob"
                        // matches "Top up - Mobile 10 - A1" because the comparison ignores case.
                        if ((data.getString("title") + " - " + data.getString("subtitle") + " - " + data.getString("reference")).contains(constraint.toString(), true)) {
                            filterData.put(data)
                        }
                    }
                }

                filterResults.values = filterData
                filterResults.count = filterData.length()
            }

            return filterResults
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // Filter calls performFiltering on a worker thread and publishResults on the UI
            // thread. Here the result becomes the list that is counted and bound, and every row is
            // bound again.
            data_filter = results!!.values as JSONArray
            notifyDataSetChanged()
        }
    }
}
