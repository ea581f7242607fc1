/*
 * Binds flight booking records from a JSON array into RecyclerView cards showing the outbound leg,
 * an optional return leg, the passenger count, the price and the booking status. Each row's first
 * PNR is the outbound trip; when the row holds more than one PNR, the second supplies the return
 * block and the price adds up the first and last PNRs. Labels, status names and connection texts
 * come from the parameter JSON, with "$count" and "$time" placeholders filled in during binding. A
 * card tap hands the row's JSON object, with its current status attached, to the supplied
 * AnyListener.
 */
package com.garranex.manis.mobile.payment.v2.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.helpers.DateDifferent
import com.garranex.manis.mobile.payment.v2.ActivitiesMaster
import java.text.NumberFormat
import java.util.Calendar
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

/**
 * parameter must hold "text.journey", "status" and "connectingType" objects, and every item of
 * data must hold "result.pnrs" with at least one entry; a missing key makes onBindViewHolder throw
 * JSONException.
 */
class AdapterActivitiesPesawatTransaction(private val context: Context, private val parameter : JSONObject, private val data : JSONArray, private val anyListener: AnyListener) : RecyclerView.Adapter<AdapterActivitiesPesawatTransaction.Item>() {

    private val numberFormat = NumberFormat.getNumberInstance()

    /**
     * Matches any hyphen in the text that DateDifferent returns, which the expiry check below
     * reads as a negative time left.
     */
    private val pattern = Pattern.compile("-")
    private val calendar = Calendar.getInstance()
    /**
     * Taken once, when the adapter is created, and reused for every row; months are 1-based
     * through the +1, and no field is zero-padded, so the ninth day of the third month at 9:07
     * becomes "...-3-9 9:7".
     */
    private val currentDate = "${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.MONTH) + 1}-${calendar.get(Calendar.DAY_OF_MONTH)} ${calendar.get(Calendar.HOUR_OF_DAY)}:${calendar.get(Calendar.MINUTE)}"


    /**
     * Looks views up once per inflated card; tvStatus and tvPrice take their ids from a different
     * R class than the other views.
     */
    inner class Item(view: View) : RecyclerView.ViewHolder(view) {
        val cvItem : CardView = view.findViewById(R.id.cvItem)
        val tvPassengers : TextView = view.findViewById(R.id.tvPassengers)
        val tvStatus : TextView = view.findViewById(com.garranex.manis.mobile.payment.arba.R.id.tvStatus)
        val tvPrice : TextView = view.findViewById(com.garranex.manis.mobile.payment.arba.R.id.tvPrice)

        val linearGo : LinearLayout = view.findViewById(R.id.linearGo)
        val tvGoOriginCode : TextView = view.findViewById(R.id.tvGoOriginCode)
        val tvGoDepartureTime : TextView = view.findViewById(R.id.tvGoDepartureTime)
        val tvGoFlightType : TextView = view.findViewById(R.id.tvGoFlightType)
        val tvGoArrivalTime : TextView = view.findViewById(R.id.tvGoArrivalTime)
        val tvGoDestinationCode : TextView = view.findViewById(R.id.tvGoDestinationCode)
        val tvGoDuration : TextView = view.findViewById(R.id.tvGoDuration)

        val linearReturn : LinearLayout = view.findViewById(R.id.linearReturn)
        val tvReturnOriginCode : TextView = view.findViewById(R.id.tvReturnOriginCode)
        val tvReturnDepartureTime : TextView = view.findViewById(R.id.tvReturnDepartureTime)
        val tvReturnFlightType : TextView = view.findViewById(R.id.tvReturnFlightType)
        val tvReturnArrivalTime : TextView = view.findViewById(R.id.tvReturnArrivalTime)
        val tvReturnDestinationCode : TextView = view.findViewById(R.id.tvReturnDestinationCode)
        val tvReturnDuration : TextView = view.findViewById(R.id.tvReturnDuration)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Item {
        return Item(LayoutInflater.from(context).inflate(R.layout.v2_activities_pesawat_transaction_flight, parent, false))
    }

    override fun getItemCount(): Int {
        return data.length()
    }

    @SuppressLint("SimpleDateFormat", "SetTextI18n", "ResourceAsColor")
    override fun onBindViewHolder(holder: Item, position: Int) {
        val pnrs = data.getJSONObject(position).getJSONObject("result").getJSONArray("pnrs")
        val result = pnrs.getJSONObject(0)
        val journeys = result.getJSONArray("journeys")
        val text = parameter.getJSONObject("text").getJSONObject("journey")

        // "$count" becomes the number of entries in the first PNR's passengers array, for example
        // 3 for three travellers.
        holder.tvPassengers.text = text.getString("passengers").replace("\$count", result.getJSONArray("passengers").length().toString())
        holder.tvStatus.text = parameter.getJSONObject("status").getString(result.getString("bookingStatus"))
        // With two or more PNRs, the totals of the first and last are read as ints and added, so
        // 1500000 and 1200000 give 2700000; with one PNR the total is read as a double. Both are
        // grouped by the default locale's NumberFormat.
        holder.tvPrice.text = if (pnrs.length() > 1) {
            val resultTwo = pnrs.getJSONObject(pnrs.length() - 1); val total = result.getJSONObject("bookingSummary").getInt("totalCost") + resultTwo.getJSONObject("bookingSummary").getInt("totalCost")
            "Rp. ${numberFormat.format(total.toDouble())}"
        } else {
            val total = result.getJSONObject("bookingSummary").getDouble("totalCost")
            "Rp. ${numberFormat.format(total)}"
        }
        holder.tvGoOriginCode.text = journeys.getJSONObject(0).getJSONObject("origin").getString("code")
        // Keeps only the text after the first "T" of the ISO-style timestamp, that is, the time of
        // day.
        holder.tvGoDepartureTime.text = journeys.getJSONObject(0).getString("departureDateTime").split("T")[1]
        // Each extra segment counts as one stop: three journeys fill "$count" with 2, while a
        // single journey uses the "direct" text.
        holder.tvGoFlightType.text = if (journeys.length() > 1) {
            parameter.getJSONObject("connectingType").getString("transit").replace("\$count", (journeys.length() - 1).toString())
        } else {
            parameter.getJSONObject("connectingType").getString("direct")
        }
        // Arrival and destination come from the last journey segment, so connecting flights show
        // the final airport, not the first stop.
        holder.tvGoArrivalTime.text = journeys.getJSONObject(journeys.length() - 1).getString("arrivalDateTime").split("T")[1]
        holder.tvGoDestinationCode.text = journeys.getJSONObject(journeys.length() - 1).getJSONObject("destination").getString("code")
        // The "T" is swapped for a space in both the first departure and the last arrival before
        // they go to DateDifferent, whose result replaces "$time".
        holder.tvGoDuration.text = text.getString("duration").replace("\$time", DateDifferent.main(*arrayOf(journeys.getJSONObject(0).getString("departureDateTime").replace("T", " "),
            journeys.getJSONObject(journeys.length() - 1).getString("arrivalDateTime").replace("T", " "))))

        // The return block is made visible here and hidden in the else case, so a recycled
        // holder does not keep the return leg of a row it showed before.
        if (pnrs.length() > 1) {
            // Only the second PNR feeds the return block, even if pnrs holds more entries.
            val journeysTwo = pnrs.getJSONObject(1).getJSONArray("journeys")
            holder.linearReturn.visibility = View.VISIBLE
            holder.tvReturnOriginCode.text = journeysTwo.getJSONObject(0).getJSONObject("origin").getString("code")
            holder.tvReturnDepartureTime.text = journeysTwo.getJSONObject(0).getString("departureDateTime").split("T")[1]
            holder.tvReturnFlightType.text = if (journeysTwo.length() > 1) {
                parameter.getJSONObject("connectingType").getString("transit").replace("\$count", (journeysTwo.length() - 1).toString())
            } else {
                parameter.getJSONObject("connectingType").getString("direct")
            }
            holder.tvReturnArrivalTime.text = journeysTwo.getJSONObject(journeysTwo.length() - 1).getString("arrivalDateTime").split("T")[1]
            holder.tvReturnDestinationCode.text = journeysTwo.getJSONObject(journeysTwo.length() - 1).getJSONObject("destination").getString("code")
        } else {
            holder.linearReturn.visibility = View.GONE
        }

        // Typefaces are set on every bind, the return views included, even when the return block
        // is hidden.
        holder.tvPassengers.typeface = ActivitiesMaster.fonts["continuum_second"]
        holder.tvStatus.typeface = ActivitiesMaster.fonts["continuum_third"]
        holder.tvPrice.typeface = ActivitiesMaster.fonts["continuum_second"]
        holder.tvGoOriginCode.typeface = ActivitiesMaster.fonts["continuum_second"]
        holder.tvGoDepartureTime.typeface = ActivitiesMaster.fonts["continuum_second"]
        holder.tvGoFlightType.typeface = ActivitiesMaster.fonts["continuum_second"]
        holder.tvGoArrivalTime.typeface = ActivitiesMaster.fonts["continuum_second"]
        holder.tvGoDestinationCode.typeface = ActivitiesMaster.fonts["continuum_second"]
        holder.tvGoDuration.typeface = ActivitiesMaster.fonts["continuum_second"]
        holder.tvReturnOriginCode.typeface = ActivitiesMaster.fonts["continuum_second"]
        holder.tvReturnDepartureTime.typeface = ActivitiesMaster.fonts["continuum_second"]
        holder.tvReturnFlightType.typeface = ActivitiesMaster.fonts["continuum_second"]
        holder.tvReturnArrivalTime.typeface = ActivitiesMaster.fonts["continuum_second"]
        holder.tvReturnDestinationCode.typeface = ActivitiesMaster.fonts["continuum_second"]
        holder.tvReturnDuration.typeface = ActivitiesMaster.fonts["continuum_second"]

        // Color is set on every branch so a recycled holder never keeps the previous row's status
        // color; any status other than HOLD or TICKETED uses the third color.
        if (result.getString("bookingStatus") == "HOLD") {
            holder.tvStatus.setTextColor(Color.parseColor("#F7B803"))
        } else if (result.getString("bookingStatus") == "TICKETED") {
            holder.tvStatus.setTextColor(Color.parseColor("#6A7F17"))
        } else {
            holder.tvStatus.setTextColor(Color.parseColor("#C90000"))
        }
        Log.d("DateDiff", currentDate +","+result.getString("bookingHoldUntil").replace("T", " "))
        // a negative time left until the hold deadline marks the booking as expired
        if (pattern.matcher(DateDifferent.main(*arrayOf(currentDate, result.getString("bookingHoldUntil").replace("T", " ")))).find()) {
            // Writing EXPIRED into the PNR object carries the new status on to the click handler
            // below.
            result.put("bookingStatus", "EXPIRED")
            holder.tvStatus.text = parameter.getJSONObject("status").getString("EXPIRED")
            holder.tvStatus.setTextColor(Color.RED)
        }

        // The listener reads the row through the position captured at bind time and copies the
        // first PNR's bookingStatus, possibly EXPIRED, onto the row object before passing it to
        // anyListener.
        holder.cvItem.setOnClickListener {
            data.getJSONObject(position).apply {
                put("bookingStatus", result.getString("bookingStatus"))
                anyListener.result(this)
            }
        }
    }
}
