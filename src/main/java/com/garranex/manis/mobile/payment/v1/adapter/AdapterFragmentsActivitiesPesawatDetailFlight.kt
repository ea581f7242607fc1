/*
 * Shows each flight segment of one booking as a RecyclerView row: origin and destination codes,
 * departure and arrival times, airline logo and flight number, and a transit banner between
 * consecutive segments. Row data comes from the "segments" array in results, which is looked up
 * again on every count and bind. The logo URL comes from ActivitiesMaster.jsonMParameter, under
 * ActivitiesPesawat.className + "_airline" and then the results' vendorCode. Colours and typefaces
 * come from ActivitiesMaster.color and fontContinuum, so both must be filled before any row is
 * bound.
 */
package com.garranex.manis.mobile.payment.v1.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.toolbox.NetworkImageView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.v1.ActivitiesPesawat
import com.garranex.manis.mobile.payment.v1.helpers.DateDifferent
import com.garranex.manis.mobile.payment.volley.MySingleton

import org.json.JSONObject

/**
 * results must hold a "segments" array and a "vendorCode" string, otherwise the JSONObject getters
 * throw JSONException while counting or binding.
 */
class AdapterFragmentsActivitiesPesawatDetailFlight(
    val context: Context,
    private val results: JSONObject
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each field is resolved once when the holder is created, and declared non-null, so a row
     * layout missing one of these ids fails at creation rather than at bind.
     */
    inner class FlightDetail(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Unlike the other fields, this id comes from the app's own R class rather than the arba
         * module's.
         */
        val bg: LinearLayout = view.findViewById(R.id.bg)
        val clTransit: ConstraintLayout = view.findViewById(com.garranex.manis.mobile.payment.arba.R.id.clTransit)
        val tvTransitLine: TextView = view.findViewById(com.garranex.manis.mobile.payment.arba.R.id.tvTransitLine)
        val tvTransit: TextView = view.findViewById(com.garranex.manis.mobile.payment.arba.R.id.tvTransit)
        val tvDotsLineTop: TextView = view.findViewById(com.garranex.manis.mobile.payment.arba.R.id.tvDotsLineTop)
        val tvDotsLineBottom: TextView = view.findViewById(com.garranex.manis.mobile.payment.arba.R.id.tvDotsLineBottom)
        val ivDots: ImageView = view.findViewById(com.garranex.manis.mobile.payment.arba.R.id.ivDots)
        val tvOriginCode: TextView = view.findViewById(com.garranex.manis.mobile.payment.arba.R.id.tvOriginCode)
        val tvDepartureTime: TextView = view.findViewById(com.garranex.manis.mobile.payment.arba.R.id.tvDepartureTime)
        val nivAirline: NetworkImageView = view.findViewById(com.garranex.manis.mobile.payment.arba.R.id.nivAirline)
        val tvAirlineCode: TextView = view.findViewById(com.garranex.manis.mobile.payment.arba.R.id.tvAirlineCode)
        val tvDestinationCode: TextView = view.findViewById(com.garranex.manis.mobile.payment.arba.R.id.tvDestinationCode)
        val tvArrivalTime: TextView = view.findViewById(com.garranex.manis.mobile.payment.arba.R.id.tvArrivalTime)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // the layout params.
        return FlightDetail(
            LayoutInflater.from(context)
                .inflate(R.layout.fragments_activities_pesawat_detail_flight_detail_row, parent, false)
        )
    }

    override fun getItemCount(): Int {
        // One row per segment, so an empty array shows nothing.
        return results.getJSONArray("segments").length()
    }

    /**
     * Times are the text after the first 'T' in the ISO-style value, so "…T08:30" shows "08:30"; a
     * value with no 'T' throws IndexOutOfBoundsException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Despite the name, this holds the single segment for this row.
        val segments = results.getJSONArray("segments").getJSONObject(position)
        // Supplies carrierCode and flightNumber, shown together as e.g. "GA - 123".
        val flightDesignator = segments.getJSONObject("flightDesignator")
        // Airline details are keyed per activity class, then by vendor code
        val jairline = ActivitiesMaster.jsonMParameter
            .getJSONObject(ActivitiesPesawat.className + "_airline")
            .getJSONObject(results.getString("vendorCode"))

        (holder.itemView.findViewById(R.id.tvOriginCode) as TextView).text = segments.getJSONObject("origin").getString("code")

        (holder.itemView.findViewById(R.id.tvDepartureTime) as TextView).text = segments.getString("departureDateTime").split("T")[1]

        (holder.itemView.findViewById(R.id.nivAirline) as NetworkImageView).setImageUrl(
            jairline.getString("image_url"), MySingleton.getInstance(context).imageLoader
        )

        (holder.itemView.findViewById(R.id.tvAirlineCode) as TextView).text = "${flightDesignator.getString("carrierCode")} - ${flightDesignator.getString("flightNumber")}"

        (holder.itemView.findViewById(R.id.tvDestinationCode) as TextView).text = segments.getJSONObject("destination").getString("code")

        (holder.itemView.findViewById(R.id.tvArrivalTime) as TextView).text = segments.getString("arrivalDateTime").split("T")[1]

        // Visibility is set for both outcomes here, so a recycled holder takes on the state of
        // its new position rather than keeping whatever an earlier position set.
        if (position == 0)
            (holder.itemView.findViewById(R.id.tvDotsLineTop) as TextView).visibility = View.GONE
        else
            (holder.itemView.findViewById(R.id.tvDotsLineTop) as TextView).visibility = View.VISIBLE
        // The last row hides its bottom connector and the first row hides its top one. With a
        // single segment both are hidden, leaving the dot alone.
        if (position == (results.getJSONArray("segments").length() - 1))
            (holder.itemView.findViewById(R.id.tvDotsLineBottom) as TextView).visibility = View.GONE
        else
            (holder.itemView.findViewById(R.id.tvDotsLineBottom) as TextView).visibility = View.VISIBLE
        // Every row after the first gets a transit banner with the layover length, from the
        // previous segment's arrival to this segment's departure. 'T' is replaced by a space in
        // both values before they are passed to DateDifferent.main, and the result is prefixed
        // with "Transit selama ".
        if (position != 0) {
            (holder.itemView.findViewById(R.id.clTransit) as ConstraintLayout).visibility = View.VISIBLE
            // position - 1 is always in range here because this branch only runs when position is
            // not 0.
            val priorSegment = results.getJSONArray("segments").getJSONObject(position-1)
            (holder.itemView.findViewById(R.id.tvTransit) as TextView).text = ("Transit selama " + DateDifferent.main(*arrayOf(priorSegment.getString("arrivalDateTime").replace("T", " "), segments.getString("departureDateTime").replace("T", " "))))
            (holder.itemView.findViewById(R.id.tvTransit) as TextView).setBackgroundColor(Color.parseColor(ActivitiesMaster.color[1]))
        } else {
            (holder.itemView.findViewById(R.id.clTransit) as ConstraintLayout).visibility = View.GONE
        }

        (holder.itemView.findViewById(R.id.tvOriginCode) as TextView).typeface = ActivitiesMaster.fontContinuum[0]
        (holder.itemView.findViewById(R.id.tvDepartureTime) as TextView).typeface = ActivitiesMaster.fontContinuum[2]
        (holder.itemView.findViewById(R.id.tvAirlineCode) as TextView).typeface = ActivitiesMaster.fontContinuum[1]

        (holder.itemView.findViewById(R.id.tvArrivalTime) as TextView).typeface = ActivitiesMaster.fontContinuum[2]
        (holder.itemView.findViewById(R.id.tvDestinationCode) as TextView).typeface = ActivitiesMaster.fontContinuum[0]
        (holder.itemView.findViewById(R.id.tvTransit) as TextView).typeface = ActivitiesMaster.fontContinuum[1]

        (holder.itemView.findViewById(R.id.tvTransitLine) as TextView).setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]))
        (holder.itemView.findViewById(R.id.tvDotsLineTop) as TextView).setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]))
        (holder.itemView.findViewById(R.id.ivDots) as ImageView).setColorFilter(Color.parseColor(ActivitiesMaster.color[0]), PorterDuff.Mode.SRC_ATOP)
        (holder.itemView.findViewById(R.id.tvDotsLineBottom) as TextView).setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]))
    }
}
