/*
 * Shows a list of flight journeys held in a JSON array, one card per journey with the carrier,
 * times, duration, seat count and adult fare. The journey arrays live in companion fields.
 * sourceJourneys keeps the full list and filterJourneys is the list on screen; init points both at
 * the constructor's array. ValueFilter rebuilds filterJourneys from sourceJourneys and refreshes
 * the view. Binding reads labels and colors from ActivitiesMaster.jsonMParameter and the requested
 * seat class from ActivitiesPesawatAvailable.request. Taps save the position, tag the journey with
 * an action and hand it to adapterListener.
 */
package com.garranex.manis.mobile.payment.v1.adapter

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

import com.android.volley.toolbox.NetworkImageView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.v1.ActivitiesPesawat
import com.garranex.manis.mobile.payment.v1.ActivitiesPesawatAvailable
import com.garranex.manis.mobile.payment.v1.helpers.DateDifferent
import com.garranex.manis.mobile.payment.volley.MySingleton

import java.text.NumberFormat

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements Filterable so a caller can run getFilter().filter("seatClass"), which narrows the
 * list to journeys offering the requested seat class.
 */
class AdapterActivitiesPesawatAvailable(context: Context, journeys: JSONArray, adapterListener: AdapterListener) : RecyclerView.Adapter<AdapterActivitiesPesawatAvailable.Available>(), Filterable
{
    private val context: Context = context
    private val journeys: JSONArray = journeys
    private val adapterListener: AdapterListener = adapterListener
    private var valueFilter: ValueFilter? = null
    // Lookups use keys built from a class name plus a suffix, such as className + "_detail"; a
    // missing key makes getString throw during binding.
    val jsonMParameter: JSONObject = ActivitiesMaster.jsonMParameter
    val className: String = ActivitiesPesawatAvailable.className
    // Uses the default locale's grouping, so in an English locale a fare of 1250000 shows as
    // "1,250,000".
    val numberFormat: NumberFormat = NumberFormat.getNumberInstance()

    // Looks up each view of the activities_pesawat_available_airline row once, so rebinding does
    // not search the layout again.
    inner class Available(view: View) : RecyclerView.ViewHolder(view)
    {
        val background: FrameLayout = view.findViewById(R.id.background)
        val cvItem: CardView = view.findViewById(R.id.cvItem)
        val nivAirline: NetworkImageView = view.findViewById(R.id.nivAirline)
        val tvAirline: TextView = view.findViewById(R.id.tvAirline)
        val tvOriginTime: TextView = view.findViewById(R.id.tvOriginTime)
        val tvOriginCode: TextView = view.findViewById(R.id.tvOriginCode)
        val ivDetail: ImageView = view.findViewById(R.id.ivDetail)
        val tvDetail: TextView = view.findViewById(R.id.tvDetail)
        val tvSeatAvailCount: TextView = view.findViewById(R.id.tvSeatAvailCount)
        val tvDuration: TextView = view.findViewById(R.id.tvDuration)
        val tvDestinationTime: TextView = view.findViewById(R.id.tvDestinationTime)
        val tvDestinationCode: TextView = view.findViewById(R.id.tvDestinationCode)
        val tvPrice: TextView = view.findViewById(R.id.tvPrice)
        val tvPax: TextView = view.findViewById(R.id.tvPax)
        val ivOrigin: ImageView = view.findViewById(R.id.ivOrigin)
        val ivDestination: ImageView = view.findViewById(R.id.ivDestination)
        val ivProgress: ImageView = view.findViewById(R.id.ivProgress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Available
    {
        val view = LayoutInflater.from(context).inflate(R.layout.activities_pesawat_available_airline, parent, false)
        return Available(view)
    }

    // Counts the filtered list rather than the constructor's journeys, so the list shrinks after
    // filtering.
    override fun getItemCount(): Int = filterJourneys.length()

    override fun onBindViewHolder(holder: Available, position: Int)
    {
        // This is the same JSONObject that sourceJourneys holds, so the put calls below change the
        // stored journey.
        val data = filterJourneys.getJSONObject(position)
        val segments = data.getJSONArray("segments")
        val airlineParameter = jsonMParameter.getJSONObject("${ActivitiesPesawat.className}" + "_airline")

        val searchClass = ActivitiesPesawatAvailable.request.getJSONObject("params").getJSONObject("seatClass").getString("content")
        // availCount ends as the seat count of the last matching fare seen, while totalFare adds
        // across segments. For example, adult fares of 500000 and 300000 on two segments give
        // 800000. With no match both stay 0.
        var availCount = 0
        var totalFare = 0

        // Per segment, take the seat count of the requested seat class and add its adult fare; fares are scanned from the last one until an adult fare is found
        for(i in 0 until data.getJSONArray("segments").length())
        {
            // The label lets the break below leave only this segment's fare scan. A matching fare
            // with no "ADT" entry does not stop the scan, so earlier fares are still checked and
            // may overwrite availCount.
            fares@ for(j in data.getJSONArray("segments").getJSONObject(i).getJSONArray("fares").length().minus(1) downTo 0)
            {
                if(data.getJSONArray("segments").getJSONObject(i).getJSONArray("fares").getJSONObject(j).getString("fareGroupCode") == searchClass)
                {
                    availCount = data.getJSONArray("segments").getJSONObject(i).getJSONArray("fares").getJSONObject(j).getInt("availCount")
                    // Stored on the journey so the listener receives the seat count with the
                    // select or detail action.
                    data.put("availCount", availCount)

                    for(k in 0 until data.getJSONArray("segments").getJSONObject(i).getJSONArray("fares").getJSONObject(j).getJSONArray("paxFares").length())
                    {
                        if(data.getJSONArray("segments").getJSONObject(i).getJSONArray("fares").getJSONObject(j).getJSONArray("paxFares").getJSONObject(k).getString("paxType") == "ADT")
                        {
                            totalFare += data.getJSONArray("segments").getJSONObject(i).getJSONArray("fares").getJSONObject(j).getJSONArray("paxFares").getJSONObject(k).getInt("totalFare")
                            break@fares
                        }
                    }
                }
            }
        }


        // Only the first segment's carrier picks the logo and name; the image loads through the
        // Volley ImageLoader from MySingleton.
        holder.nivAirline.setImageUrl(airlineParameter.getJSONObject(segments.getJSONObject(0).getJSONObject("flightDesignator").getString("carrierCode")).getString("image_url"), MySingleton.getInstance(context).imageLoader)


        // Color.parseColor throws IllegalArgumentException if the configured string is not a valid
        // color.
        holder.ivOrigin.setColorFilter(Color.parseColor(jsonMParameter.getString("${className}" + "_image_origin_color")), PorterDuff.Mode.SRC_ATOP)
        holder.ivProgress.setColorFilter(Color.parseColor(jsonMParameter.getString("${className}" + "_image_progress_color")), PorterDuff.Mode.SRC_ATOP)
        holder.ivDestination.setColorFilter(Color.parseColor(jsonMParameter.getString("${className}" + "_image_destination_color")), PorterDuff.Mode.SRC_ATOP)

        holder.tvAirline.text = airlineParameter.getJSONObject(segments.getJSONObject(0).getJSONObject("flightDesignator").getString("carrierCode")).getString("name")

        // Keeps the text after "T", so "YYYY-MM-DDTHH:MM" gives "HH:MM"; a value without "T" makes
        // index 1 throw.
        holder.tvOriginTime.text = segments.getJSONObject(0).getString("departureDateTime").split("T")[1]

        holder.tvOriginCode.text = segments.getJSONObject(0).getJSONObject("origin").getString("code")

        // Measures from the first segment's departure to the last segment's arrival, with "T"
        // replaced by a space for DateDifferent.main. One segment appends the direct label.
        // Otherwise "$transit" in the transit label is replaced by the stop count, for example 3
        // segments give "2".
        holder.tvDuration.text = "${DateDifferent.main(segments.getJSONObject(0).getString("departureDateTime").replace("T", " "), segments.getJSONObject(segments.length()-1).getString("arrivalDateTime").replace("T", " "))} " + if(data.getJSONArray("segments").length() == 1) jsonMParameter.getString("${className}" + "_direct") else jsonMParameter.getString("${className}" + "_transit").replace("\$transit", (data.getJSONArray("segments").length()-1).toString())

        holder.tvSeatAvailCount.text = availCount.toString()

        holder.tvDestinationTime.text = data.getJSONArray("segments").getJSONObject(data.getJSONArray("segments").length()-1).getString("arrivalDateTime").split("T")[1]

        holder.tvDestinationCode.text = data.getJSONArray("segments").getJSONObject(data.getJSONArray("segments").length()-1).getJSONObject("destination").getString("code")

        holder.tvDetail.text = jsonMParameter.getString("${className}" + "_detail")

        // The configured price prefix comes first, then the summed adult fare.
        holder.tvPrice.text = "${jsonMParameter.getString("${className}" + "_price_type")} ${numberFormat.format(totalFare)}"

        holder.tvPax.text = jsonMParameter.getString("${className}" + "_pax")

        // Indexes 0 and 2 of the shared font array are used, so fontContinuum must hold at least
        // three entries before binding.
        holder.tvAirline.typeface = ActivitiesMaster.fontContinuum[0]
        holder.tvOriginTime.typeface = ActivitiesMaster.fontContinuum[2]
        holder.tvOriginCode.typeface = ActivitiesMaster.fontContinuum[0]
        holder.tvDuration.typeface = ActivitiesMaster.fontContinuum[2]
        holder.tvSeatAvailCount.typeface = ActivitiesMaster.fontContinuum[2]
        holder.tvDestinationTime.typeface = ActivitiesMaster.fontContinuum[2]
        holder.tvDestinationCode.typeface = ActivitiesMaster.fontContinuum[0]
        holder.tvDetail.typeface = ActivitiesMaster.fontContinuum[2]
        holder.tvPrice.typeface = ActivitiesMaster.fontContinuum[2]
        holder.tvPax.typeface = ActivitiesMaster.fontContinuum[2]

        holder.tvPrice.setTextColor(Color.parseColor(ActivitiesMaster.color[0]))

        // The card turns pink when more passengers were requested than seats are left, including
        // when no matching fare was found and availCount is 0.
        if(ActivitiesPesawatAvailable.passengers > availCount)
            holder.cvItem.setBackgroundColor(Color.parseColor("#FFF4F4"))
        else
            holder.cvItem.setBackgroundColor(Color.WHITE)

        // The position is captured when the row is bound and saved as a string under
        // "flight_avail_position" before the listener runs.
        holder.cvItem.setOnClickListener {
            ActivitiesMaster.sharedPreferences.setPreferences("flight_avail_position", position.toString())
            // The action key tells the listener which tap occurred; card taps and detail taps
            // overwrite it on the same journey object.
            data.put("action", "select")
            adapterListener.result(data)
        }

        holder.tvDetail.setOnClickListener {
            ActivitiesMaster.sharedPreferences.setPreferences("flight_avail_position", position.toString())
            data.put("action", "detail")
            adapterListener.result(data)
        }
    }

    // Creates the filter once and reuses it on later calls.
    override fun getFilter(): Filter
    {
        if(valueFilter == null)
            valueFilter = ValueFilter()

        return valueFilter!!
    }

    // These fields are shared by all instances, so building a new adapter replaces the lists of
    // any earlier one.
    companion object
    {
        lateinit var sourceJourneys: JSONArray
        lateinit var filterJourneys: JSONArray
    }

    // Both fields start as the same array object; filtering later points filterJourneys at a new
    // array.
    init
    {
        filterJourneys = journeys
        sourceJourneys = journeys

    }

    inner class ValueFilter : Filter()
    {
        /**
         * Only the constraint "seatClass" is acted on; the requested class is read again for each
         * journey.
         */
        override fun performFiltering(charSequence: CharSequence?): FilterResults
        {
            val filterResults = FilterResults()

            when(charSequence!!.toString())
            {
                "seatClass" -> {
                    val journeys = JSONArray()

                    for(i in 0 until sourceJourneys.length())
                    {
                        val data = sourceJourneys.getJSONObject(i)
                        val searchClass = ActivitiesPesawatAvailable.request.getJSONObject("params").getJSONObject("seatClass").getString("content")
                        var isFare = false

                        // Checks only the first segment's fares, whereas binding scans every
                        // segment. A journey is kept if its first leg offers the class.
                        for(j in 0 until data.getJSONArray("segments").getJSONObject(0).getJSONArray("fares").length())
                        {
                            if(data.getJSONArray("segments").getJSONObject(0).getJSONArray("fares").getJSONObject(j).getString("fareGroupCode") == searchClass)
                            {
                                isFare = true
                                break
                            }
                        }

                        if(isFare)
                            journeys.put(data)
                    }

                    filterResults.values = journeys
                    filterResults.count = journeys.length()
                }
            }

            return filterResults
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?)
        {
            // Replaces the shown list with the filtered array and rebinds every row;
            // sourceJourneys stays the full list for later filters.
            filterJourneys = results!!.values as JSONArray
            notifyDataSetChanged()
        }
    }
}
