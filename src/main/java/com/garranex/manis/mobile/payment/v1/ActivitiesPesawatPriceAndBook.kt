/*
 * Shows the priced flight before booking: the journey legs, the per-passenger-type fares, and rows
 * for contacts and passengers, then sends the booking request and opens the payment screen with
 * the response. Setup runs in a fixed order: the JSON state is loaded first (intent extras "data"
 * and "request", the stored "air:price" result, and the parsed mParameter config), then views are
 * filled, styled and wired. Contact and passenger details are collected through
 * ActivitiesDynamicForm started for result. Each returned JSON is stored as the tag of the row's
 * tvPassengers view, and the booking button reads those tags to build the request. Request codes
 * from 99 map to passenger rows and codes from 999 to contact rows.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.toolbox.NetworkImageView
import com.crashlytics.android.Crashlytics
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.v1.adapter.AdapterFragmentsActivitiesPesawatDetailFlight
import com.garranex.manis.mobile.payment.v1.helpers.DateDifferent
import com.garranex.manis.mobile.payment.v1.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v1.network.Request
import com.garranex.manis.mobile.payment.v2.ActivitiesPesawatPayment
import com.garranex.manis.mobile.payment.volley.MySingleton

import java.text.NumberFormat
import java.text.SimpleDateFormat

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ActivitiesPesawatPriceAndBook : ActivitiesMaster() {

    /**
     * Shared statics set by objectsDeclaration and objectsDefaultJson; every instance writes them,
     * so they always hold the values of the instance that last ran those methods.
     */
    companion object {
        lateinit var activities: AppCompatActivity
        lateinit var className: String
        lateinit var request: JSONObject
        lateinit var result: JSONObject
    }

    /**
     * The parsed "data" intent extra; its mParameter and mImage fields seed the shared
     * ActivitiesMaster.jsonMParameter.
     */
    lateinit var data: JSONObject
    /**
     * Running sum of the matched passenger-type fare totals. It is only added to during the price
     * setup that onCreate runs, so each activity instance builds it once.
     */
    var totalFares: Int = 0

    /**
     * The order matters: objectsDefault must run first because it parses the JSON and sets
     * className, which the styling and action methods use to build their config keys.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_pesawat_price_and_book)
        objectsDefault()
        objectsStylish()
        objectsAction()
    }

    /**
     * onResume runs after onCreate, so the JSON is parsed twice on launch. Each resume also
     * replaces jsonMParameter with a fresh parse of the intent's mParameter. As a result, in-place
     * edits that click handlers made to the old object, such as Base64-decoded form parameters,
     * are not present in the new one.
     */
    override fun onResume() {
        super.onResume()
        objectsDefaultJson()
    }

    /**
     * While a request is in flight the stepper is hidden and the sliding progress image takes its
     * place. The animation is rebuilt when the view no longer holds one, so start() always has an
     * animation to run.
     */
    private fun startProgressBar() {
        findViewById<FrameLayout>(R.id.frameStepper).visibility = View.GONE
        findViewById<FrameLayout>(R.id.frameProgressBar).visibility = View.VISIBLE
        // This rebuild is needed because animation.start() on the next line would fail on a view
        // without an animation.
        if (findViewById<ImageView>(R.id.ivProgressBar).animation == null) objectsDefaultProgressBar()
        findViewById<ImageView>(R.id.ivProgressBar).animation.start()
    }

    /**
     * Reverses startProgressBar. The null check lets this run even if the animation was never
     * created.
     */
    private fun stopProgressBar() {
        findViewById<FrameLayout>(R.id.frameStepper).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.frameProgressBar).visibility = View.GONE
        if (findViewById<ImageView>(R.id.ivProgressBar).animation != null) findViewById<ImageView>(R.id.ivProgressBar).animation.cancel()
    }

    /**
     * Builds every content section from the parsed JSON. Departure is always added. Return is
     * added only when the first journeyDate carries a non-empty returnDate; in that case the arrow
     * icon is also swapped for the two-way one. The price rows are filled in the order ADT, CHD,
     * INF and then TOTAL, so the running total is complete before the total label is written last.
     */
    private fun objectsDefault() {
        objectsDefaultJson()
        objectsDefaultToolbar()
        objectsDefaultStepper()
        objectsDefaultProgressBar()
        objectsDefaultDescription()
        objectsDefaultJourney()
        objectsDefaultJourneys("departure")
        // Looks the icon up by name at runtime through resources.getIdentifier, so the mipmap must
        // exist under exactly that name.
        if (request.getJSONObject("params").getJSONArray("journeyDates").getJSONObject(0).getString("returnDate") != "") {
            findViewById<ImageView>(R.id.ivArrowJourney).setImageResource(resources.getIdentifier("icon_arrow_back_and_forth", "mipmap", packageName))
            objectsDefaultJourneys("return")
        }
        objectsDefaultPrice()
        objectsDefaultPrices("ADT")
        objectsDefaultPrices("CHD")
        objectsDefaultPrices("INF")
        // TOTAL never matches any pax type in objectsDefaultPrices, so this call only takes the
        // else branch. It writes totalFares, which by now includes the adult, child and infant
        // sums.
        objectsDefaultPrices("TOTAL")
        objectsDefaultContacts()
        objectsDefaultPassengers()
        objectsDefaultAction()
    }

    /**
     * Throws if either intent extra is missing or is not valid JSON, because JSONObject does not
     * accept a null string. The price result comes from shared preferences under "air:price", not
     * from the intent.
     */
    private fun objectsDefaultJson() {
        data = JSONObject(intent.getStringExtra("data"))
        request = JSONObject(intent.getStringExtra("request"))
        result = JSONObject(sharedPreferences.getPreferences("air:price"))
        // mParameter is stored inside "data" as a JSON string, so it is parsed a second time here
        // to get an object.
        ActivitiesMaster.jsonMParameter = JSONObject(data.getString("mParameter"))
        objectsDeclaration()
    }

    /**
     * Must run after jsonMParameter is set, because the helpers write into it and ObjectsDefaults
     * is built from it.
     */
    private fun objectsDeclaration() {
        activities = this
        // Derives the config key prefix from the class name. For example,
        // "ActivitiesPesawatPriceAndBook" is lowercased to "activitiespesawatpriceandbook" and
        // becomes "act_pesawatpriceandbook", so keys read as "act_pesawatpriceandbook_journey" and
        // similar.
        className = javaClass.simpleName.toLowerCase().replace("activities", "act_")
        objectsDefaultJsonHelpers()
        // Rebuilt on every call, so it always wraps the current jsonMParameter and not an older
        // parse.
        ActivitiesMaster.objectsDefaults = ObjectsDefaults(applicationContext, ActivitiesMaster.jsonMParameter)
    }

    /**
     * Injects the image, the key prefix and the first two theme colours into jsonMParameter, so
     * that ObjectsDefaults can read them from the same object.
     */
    private fun objectsDefaultJsonHelpers() {
        ActivitiesMaster.jsonMParameter.apply {
            put("mImage", data.getString("mImage"))
            put("className", className)
            put("colorEnabled", ActivitiesMaster.color[0])
            put("colorPressed", ActivitiesMaster.color[1])
        }
    }

    private fun objectsDefaultToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.icon_arrow_back)
        // Copies the navigation start inset to the end inset. This has to happen before
        // objectsStylishToolbar sets the start inset to 0, because the copy is taken at this
        // point.
        findViewById<Toolbar>(R.id.toolbar).contentInsetEndWithActions = findViewById<Toolbar>(R.id.toolbar).contentInsetStartWithNavigation
    }

    private fun objectsDefaultStepper() {
        ActivitiesMaster.objectsDefaults.Stepper(findViewById<FrameLayout>(R.id.frameStepper))
    }

    /**
     * Slides the progress image 80.3 px to the right every 300 ms and repeats without end.
     * startProgressBar and stopProgressBar start and cancel it.
     */
    private fun objectsDefaultProgressBar() {
        val animation = TranslateAnimation(0f, 80.3f, 0f, 0f)
        animation.duration = 300
        animation.repeatCount = Animation.INFINITE
        findViewById<ImageView>(R.id.ivProgressBar).animation = animation
    }

    private fun objectsDefaultDescription() {
        findViewById<TextView>(R.id.tvDescription).apply {
            ActivitiesMaster.objectsDefaults.Description(this)
        }
    }

    /**
     * The section title text comes from the "<className>_journey" config key.
     */
    private fun objectsDefaultJourney() {
        findViewById<TextView>(R.id.tvJourneyTitle).text = ActivitiesMaster.jsonMParameter.getString("${className}_journey")
    }

    /**
     * Inflates one journey card for "departure" or "return" and appends it to
     * linearJourneyContainer. The card describes the stored journey of that type: its first
     * segment gives the departure side and its last segment gives the arrival side, so a transit
     * journey shows as one card running from first origin to final destination.
     */
    private fun objectsDefaultJourneys(type: String) {
        // The airline map is keyed by ActivitiesPesawat.className, not by this screen's className,
        // so it needs that value to be already set. Each entry is looked up by carrier code and
        // must have "name" and "image_url".
        val airline = ActivitiesMaster.jsonMParameter.getJSONObject("${ActivitiesPesawat.className}_airline")
        // The journey JSON is read from shared preferences under the type name, so a "departure"
        // or "return" entry must have been stored before this screen opens.
        val journey = JSONObject(ActivitiesMaster.sharedPreferences.getPreferences(type))
        val flightDesignator = journey.getJSONArray("segments").getJSONObject(0).getJSONObject("flightDesignator")
        val seatClass = request.getJSONObject("params").getJSONObject("seatClass")
        View.inflate(this@ActivitiesPesawatPriceAndBook, R.layout.activities_pesawat_price_journey, null).apply {
            val tvJourneyDate = findViewById<TextView>(R.id.tvJourneyDate)
            val nivAirline = findViewById<NetworkImageView>(R.id.nivAirline)
            val tvAirlineName = findViewById<TextView>(R.id.tvAirlineName)
            val tvSeatClass = findViewById<TextView>(R.id.tvSeatClass)
            val tvDots = findViewById<TextView>(R.id.tvDots)
            val tvConnectingType = findViewById<TextView>(R.id.tvConnectingType)
            val tvOriginTime = findViewById<TextView>(R.id.tvOriginTime)
            val tvOriginCode = findViewById<TextView>(R.id.tvOriginCode)
            val ivDuration = findViewById<ImageView>(R.id.ivDuration)
            val tvDuration = findViewById<TextView>(R.id.tvDuration)
            val tvDestinationTime = findViewById<TextView>(R.id.tvDestinationTime)
            val tvDestinationCode = findViewById<TextView>(R.id.tvDestinationCode)
            // The stored times look like yyyy-MM-ddTHH:mm. Replacing the T with a space lets this
            // pattern parse them, and simpleDateFormat then renders weekday, day, full month name
            // and year in the device locale.
            val datetime = SimpleDateFormat("yyyy-MM-dd hh:mm")
            val simpleDateFormat = SimpleDateFormat("E, dd MMMM yyyy")
            nivAirline.setImageUrl(airline.getJSONObject(journey.getJSONArray("segments").getJSONObject(0).getJSONObject("flightDesignator").getString("carrierCode")).getString("image_url"), MySingleton.getInstance(this@ActivitiesPesawatPriceAndBook).imageLoader)
            tvJourneyDate.text = simpleDateFormat.format(datetime.parse(journey.getJSONArray("segments").getJSONObject(0).getString("departureDateTime").replace("T", " ")))
            tvAirlineName.text = "${airline.getJSONObject(journey.getJSONArray("segments").getJSONObject(0).getJSONObject("flightDesignator").getString("carrierCode")).getString("name")} / ${flightDesignator.getString("carrierCode")}-${flightDesignator.getString("flightNumber")}"
            tvSeatClass.text = seatClass.getString("title")
            // For a journey with 3 segments, "$transit" in the transit text becomes "2", the
            // number of stops. A journey with one segment uses the direct text instead.
            tvConnectingType.text = if (journey.getJSONArray("segments").length() > 1) ActivitiesMaster.jsonMParameter.getString("${className}_transit").replace("\$transit", "${journey.getJSONArray("segments").length() - 1}") else ActivitiesMaster.jsonMParameter.getString("${className}_direct")
            // Splitting at T keeps only the time part, so this shows the HH:mm of the first
            // departure as stored, with no reformatting.
            tvOriginTime.text = journey.getJSONArray("segments").getJSONObject(0).getString("departureDateTime").split("T")[1]
            tvOriginCode.text = journey.getJSONArray("segments").getJSONObject(0).getJSONObject("origin").getString("code")
            // The duration runs from the first segment's departure to the last segment's arrival,
            // so it includes layover time. If DateDifferent returns text such as "1 jam 40 menit",
            // the replacements shorten it to "1j 40m".
            tvDuration.text = DateDifferent.main(*arrayOf(journey.getJSONArray("segments").getJSONObject(0).getString("departureDateTime").replace("T", " "), journey.getJSONArray("segments").getJSONObject(journey.getJSONArray("segments").length() - 1).getString("arrivalDateTime").replace("T", " "))).toString().replace(" jam", "j").replace(" menit", "m")
            tvDestinationTime.text = journey.getJSONArray("segments").getJSONObject(journey.getJSONArray("segments").length() - 1).getString("arrivalDateTime").split("T")[1]
            tvDestinationCode.text = journey.getJSONArray("segments").getJSONObject(journey.getJSONArray("segments").length() - 1).getJSONObject("destination").getString("code")
            tvOriginCode.setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]))
            tvDestinationCode.setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]))
            tvJourneyDate.typeface = ActivitiesMaster.fontContinuum[0]
            tvAirlineName.typeface = ActivitiesMaster.fontContinuum[2]
            tvSeatClass.typeface = ActivitiesMaster.fontContinuum[2]
            tvDots.typeface = ActivitiesMaster.fontContinuum[0]
            tvConnectingType.typeface = ActivitiesMaster.fontContinuum[2]
            tvOriginTime.typeface = ActivitiesMaster.fontContinuum[2]
            tvOriginCode.typeface = ActivitiesMaster.fontContinuum[0]
            tvDuration.typeface = ActivitiesMaster.fontContinuum[2]
            tvDestinationTime.typeface = ActivitiesMaster.fontContinuum[2]
            tvDestinationCode.typeface = ActivitiesMaster.fontContinuum[0]
            // Tapping the connecting label opens a bottom sheet listing every segment, but only
            // for transit journeys; on a direct flight the tap does nothing.
            tvConnectingType.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    if (journey.getJSONArray("segments").length() > 1) {
                        val modalBottomSheet = BottomSheetDialog(this@ActivitiesPesawatPriceAndBook)
                        val sheetView = LayoutInflater.from(this@ActivitiesPesawatPriceAndBook).inflate(R.layout.fragments_activities_pesawat_detail_flight_detail, null, false)
                        val rvListItem = sheetView.findViewById<RecyclerView>(R.id.rvListItem)
                        rvListItem.layoutManager = LinearLayoutManager(this@ActivitiesPesawatPriceAndBook)
                        rvListItem.adapter = AdapterFragmentsActivitiesPesawatDetailFlight(this@ActivitiesPesawatPriceAndBook, journey)
                        modalBottomSheet.setContentView(sheetView)
                        modalBottomSheet.show()
                    }
                }
            })
            // Only the departure card sets the header places. The city names come from
            // request.params.journey, which is keyed by airport code, so both the first origin
            // code and the last destination code must be present there.
            if (type == "departure") {
                this@ActivitiesPesawatPriceAndBook.findViewById<TextView>(R.id.tvOriginPlace).text = request.getJSONObject("params").getJSONObject("journey").getJSONObject(journey.getJSONArray("segments").getJSONObject(0).getJSONObject("origin").getString("code")).getString("city")
                this@ActivitiesPesawatPriceAndBook.findViewById<TextView>(R.id.tvDestinationPlace).text = request.getJSONObject("params").getJSONObject("journey").getJSONObject(journey.getJSONArray("segments").getJSONObject(journey.getJSONArray("segments").length() - 1).getJSONObject("destination").getString("code")).getString("city")
            }
        }.let {
            // This runs outside the apply block, so findViewById here searches the activity and
            // finds the container, not the inflated card.
            findViewById<LinearLayout>(R.id.linearJourneyContainer).addView(it)
        }
    }

    /**
     * Fills the price labels. "$count" in each template is replaced with that passenger type's
     * count from paxTypeCount; for example, an adults template with ADT=2 shows 2.
     */
    private fun objectsDefaultPrice() {
        val paxTypeCount = request.getJSONObject("params").getJSONObject("paxTypeCount")
        ActivitiesMaster.jsonMParameter.getJSONObject("${className}_price").let {
            findViewById<TextView>(R.id.tvPriceTitle).text = it.getString("title")
            findViewById<TextView>(R.id.tvPriceAdultsInformation).text = it.getString("adults").replace("\$count", paxTypeCount.getString("ADT"))
            findViewById<TextView>(R.id.tvPriceChildsInformation).text = it.getString("childs").replace("\$count", paxTypeCount.getString("CHD"))
            findViewById<TextView>(R.id.tvPriceInfantsInformation).text = it.getString("infants").replace("\$count", paxTypeCount.getString("INF"))
            findViewById<TextView>(R.id.tvPriceTotalInformation).text = it.getString("total")
        }
    }

    /**
     * Reads only the first fare of the first segment of the first journey in the stored price
     * result. It walks its paxFares looking for the entry whose paxType equals type. A match shows
     * that type's row, adds its total to totalFares and prints it with the currency code and the
     * default-locale grouping, for example "IDR 1,250,000" in an English locale.
     */
    private fun objectsDefaultPrices(type: String) {
        result.getJSONObject("result").getJSONArray("journeys").getJSONObject(0).getJSONArray("segments").getJSONObject(0).getJSONArray("fares").getJSONObject(0).let {
            val currencyCode = it.getString("currencyCode")
            for (i in 0 until it.getJSONArray("paxFares").length()) {
                // Any paxFare that does not match the requested type falls to the final else and
                // rewrites the total label with the running sum. So during the ADT, CHD and INF
                // passes the total shows intermediate sums, and the TOTAL pass leaves the final
                // one.
                if (it.getJSONArray("paxFares").getJSONObject(i).getString("paxType") == type && type == "ADT") {
                    findViewById<ConstraintLayout>(R.id.clPriceAdults).let { clPriceAdults ->
                        if (clPriceAdults.visibility == View.GONE) clPriceAdults.visibility = View.VISIBLE
                    }
                    // getInt is used for the sum, while the label on the next line parses the same
                    // total as a double, so the sum and the row text come from the same field
                    // through different conversions.
                    totalFares += it.getJSONArray("paxFares").getJSONObject(i).getInt("total")
                    findViewById<TextView>(R.id.tvPriceAdults).text = "$currencyCode ${NumberFormat.getInstance().format(it.getJSONArray("paxFares").getJSONObject(i).getString("total").toDouble())}"
                } else if (it.getJSONArray("paxFares").getJSONObject(i).getString("paxType") == type && type == "CHD") {
                    findViewById<ConstraintLayout>(R.id.clPriceChilds).let { clPriceChilds ->
                        if (clPriceChilds.visibility == View.GONE) clPriceChilds.visibility = View.VISIBLE
                    }
                    totalFares += it.getJSONArray("paxFares").getJSONObject(i).getInt("total")
                    findViewById<TextView>(R.id.tvPriceChilds).text = "$currencyCode ${NumberFormat.getInstance().format(it.getJSONArray("paxFares").getJSONObject(i).getString("total").toDouble())}"
                } else if (it.getJSONArray("paxFares").getJSONObject(i).getString("paxType") == type && type == "INF") {
                    findViewById<ConstraintLayout>(R.id.clPriceIfants).let { clPriceIfants ->
                        if (clPriceIfants.visibility == View.GONE) clPriceIfants.visibility = View.VISIBLE
                    }
                    totalFares += it.getJSONArray("paxFares").getJSONObject(i).getInt("total")
                    findViewById<TextView>(R.id.tvPriceInfants).text = "$currencyCode ${NumberFormat.getInstance().format(it.getJSONArray("paxFares").getJSONObject(i).getString("total").toDouble())}"
                } else findViewById<TextView>(R.id.tvPriceTotal).text = "$currencyCode ${NumberFormat.getInstance().format(totalFares.toDouble())}"
            }
        }
    }

    /**
     * Sets the contacts section title. Contact rows are added only later, from onActivityResult.
     */
    private fun objectsDefaultContacts() {
        findViewById<TextView>(R.id.tvContactsTitle).text = ActivitiesMaster.jsonMParameter.getJSONObject("${className}_contacts").getString("title")
    }

    /**
     * Builds the passenger rows in ADT, CHD and INF order. Row index and request code depend on
     * that order because both come from the container's child count.
     */
    private fun objectsDefaultPassengers() {
        findViewById<TextView>(R.id.tvPassengersTitle).text = ActivitiesMaster.jsonMParameter.getJSONObject("${className}_passengers").getString("title")
        objectsDefaultPassengersBuild("ADT")
        objectsDefaultPassengersBuild("CHD")
        objectsDefaultPassengersBuild("INF")
    }

    /**
     * Adds one tappable row for each passenger of this type, as counted in paxTypeCount. The
     * config for the form is the "data" object under
     * "<className>_passengers".<adults|childs|infants>. Its Base64 mParameter is decoded in place
     * once per call, and all rows of this type then share that decoded object.
     */
    private fun objectsDefaultPassengersBuild(type: String) {
        val paxTypeCount = request.getJSONObject("params").getJSONObject("paxTypeCount")
        // Any type other than ADT or CHD falls through to the infants config.
        val typeJSON = when (type) {
            "ADT" -> "adults"
            "CHD" -> "childs"
            else -> "infants"
        }
        ActivitiesMaster.jsonMParameter.getJSONObject("${className}_passengers").getJSONObject(typeJSON).let {
            it.getJSONObject("data").let { dataJSON->
                dataJSON.put("mParameter", String(Base64.decode(dataJSON.getString("mParameter"),Base64.DEFAULT)))
                // A count of 0 adds no rows for this type. A missing count key makes getInt throw.
                for (i in 0 until paxTypeCount.getInt(type)) {
                    View.inflate(this@ActivitiesPesawatPriceAndBook, R.layout.activities_pesawat_price_and_book_passengers_row, null).apply {
                        val clPassengers = findViewById<ConstraintLayout>(R.id.clPassengers)
                        val ivPassengers = findViewById<ImageView>(R.id.ivPassengers)
                        val tvPassengers = findViewById<TextView>(R.id.tvPassengers)
                        val ivIndicator = findViewById<ImageView>(R.id.ivIndicator)
                        // Rows are numbered across all types. With ADT=2 and CHD=1 the hints read
                        // 1, 2 and 3, because the row is added to the container only after this
                        // block, so childCount still equals this row's index.
                        tvPassengers.hint = it.getString("text").replace("\$number", "${this@ActivitiesPesawatPriceAndBook.findViewById<LinearLayout>(R.id.linearPassengersContainer).childCount + 1}")
                        tvPassengers.typeface = ActivitiesMaster.fontContinuum[2]
                        // request codes from 99 identify passenger rows
                        clPassengers.tag = this@ActivitiesPesawatPriceAndBook.findViewById<LinearLayout>(R.id.linearPassengersContainer).childCount + 99
                        // Reopens the dynamic form for this row. If the row already holds a
                        // result, each form field is prefilled from it by field name, using
                        // "value" and "content". getString throws if the stored result lacks any
                        // listed field.
                        clPassengers.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(p0: View?) {
                                if (tvPassengers.tag.toString().length > 0) {
                                    // The row index is recovered as tag - 99. For example, tag 100
                                    // reads child 1, which is the second row.
                                    JSONObject(this@ActivitiesPesawatPriceAndBook.findViewById<LinearLayout>(R.id.linearPassengersContainer).getChildAt(clPassengers.tag.toString().toInt() - 99).findViewById<TextView>(R.id.tvPassengers).tag.toString()).let { passengerObject ->
                                        JSONObject(dataJSON.getString("mParameter")).let { passengerJSON ->
                                            val passengers = passengerJSON.getJSONObject("act_dynamicform_form").getJSONArray("list")
                                            for (j in 0 until passengers.length()) {
                                                passengerJSON.getJSONObject("act_dynamicform_form").getJSONArray("list").getJSONObject(j).put("value", passengerObject.getString(passengers.getJSONObject(j).getString("name")))
                                                passengerJSON.getJSONObject("act_dynamicform_form").getJSONArray("list").getJSONObject(j).put("content", passengerObject.getString(passengers.getJSONObject(j).getString("name")))
                                            }
                                            dataJSON.put("mParameter", passengerJSON.toString())
                                        }
                                    }
                                }
                                // Marks the form as a passenger update for this pax type. The
                                // requestCode is stored in the data as well, so the form can carry
                                // it back.
                                dataJSON.put("hint", it.getString("hint"))
                                dataJSON.put("paxType", type)
                                dataJSON.put("type", "passengers")
                                dataJSON.put("action", "update")
                                dataJSON.put("requestCode", clPassengers.tag.toString().toInt())
                                val intent = Intent(this@ActivitiesPesawatPriceAndBook, ActivitiesDynamicForm::class.java).let { activitiesDynamicForm ->
                                    activitiesDynamicForm.putExtra("data", dataJSON.toString())
                                    activitiesDynamicForm.putExtra("hint", it.getString("hint"))
                                    activitiesDynamicForm.putExtra("paxType", type)
                                    activitiesDynamicForm.putExtra("type", "passengers")
                                }
                                // The row's tag is also the request code, which onActivityResult
                                // uses to find this row again.
                                this@ActivitiesPesawatPriceAndBook.startActivityForResult(intent, clPassengers.tag.toString().toInt())
                            }
                        })
                    }.let { pax ->
                        findViewById<LinearLayout>(R.id.linearPassengersContainer).addView(pax)
                    }
                }
            }
        }
    }

    /**
     * The button label comes from config. The click handler is attached separately in
     * objectsActionBtnAction.
     */
    private fun objectsDefaultAction() {
        findViewById<Button>(R.id.btnAction).apply {
            text = ActivitiesMaster.jsonMParameter.getString("${className}_action_text")
        }
    }

    /**
     * The status bar colour uses color[2] and is set only on Lollipop and later, because the
     * window status bar colour API starts there. The remaining styling applies on all versions.
     */
    private fun objectsStylish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) window.statusBarColor = Color.parseColor(ActivitiesMaster.color[2])
        objectsStylishBackground()
        objectsStylishToolbar()
        objectsStylishJourneys()
        objectsStylishPrice()
        objectsStylishContacts()
        objectsStylishPassengers()
        objectsStylishAction()
        objectsStylishFonts()
    }

    /**
     * Delegates the screen background to ObjectsDefaults, which was built from jsonMParameter in
     * objectsDeclaration.
     */
    private fun objectsStylishBackground() {
        ActivitiesMaster.objectsDefaults.background(findViewById<ConstraintLayout>(R.id.background))
    }

    /**
     * Runs after objectsDefaultToolbar, so these zeroed insets take effect after that method's end
     * inset copy.
     */
    private fun objectsStylishToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setContentInsetsAbsolute(0, 0)
        findViewById<Toolbar>(R.id.toolbar).contentInsetStartWithNavigation = 0
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]))
    }

    /**
     * The bottom border drawable is set through the background property on Jelly Bean and later,
     * and through the older setBackgroundDrawable before that. The same split is repeated for the
     * price, contacts, passengers and action sections.
     */
    private fun objectsStylishJourneys() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) findViewById<FrameLayout>(R.id.frameJourney).background = ActivitiesMaster.customDrawable.borderBottom("#30303030")
        else findViewById<FrameLayout>(R.id.frameJourney).setBackgroundDrawable(ActivitiesMaster.customDrawable.borderBottom("#30303030"))
        findViewById<TextView>(R.id.tvJourneyTitle).setBackgroundColor(Color.TRANSPARENT)
        findViewById<ImageView>(R.id.ivJourneyToggle).setColorFilter(Color.parseColor("#303030"), PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageView>(R.id.ivArrowJourney).setColorFilter(Color.parseColor("#303030"), PorterDuff.Mode.SRC_ATOP)
        findViewById<TextView>(R.id.tvJourneyTitle).typeface = ActivitiesMaster.fontContinuum[0]
        findViewById<TextView>(R.id.tvOriginPlace).typeface = ActivitiesMaster.fontContinuum[0]
        findViewById<TextView>(R.id.tvDestinationPlace).typeface = ActivitiesMaster.fontContinuum[0]
    }

    private fun objectsStylishPrice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) findViewById<FrameLayout>(R.id.framePrice).background = ActivitiesMaster.customDrawable.borderBottom("#30303030")
        else findViewById<FrameLayout>(R.id.framePrice).setBackgroundDrawable(ActivitiesMaster.customDrawable.borderBottom("#30303030"))
        findViewById<ImageView>(R.id.ivPriceToggle).setColorFilter(Color.parseColor("#303030"), PorterDuff.Mode.SRC_ATOP)
        findViewById<TextView>(R.id.tvPriceTitle).typeface = ActivitiesMaster.fontContinuum[0]
        findViewById<TextView>(R.id.tvPriceAdultsInformation).typeface = ActivitiesMaster.fontContinuum[2]
        findViewById<TextView>(R.id.tvPriceAdults).typeface = ActivitiesMaster.fontContinuum[2]
        findViewById<TextView>(R.id.tvPriceChildsInformation).typeface = ActivitiesMaster.fontContinuum[2]
        findViewById<TextView>(R.id.tvPriceChilds).typeface = ActivitiesMaster.fontContinuum[2]
        findViewById<TextView>(R.id.tvPriceInfantsInformation).typeface = ActivitiesMaster.fontContinuum[2]
        findViewById<TextView>(R.id.tvPriceInfants).typeface = ActivitiesMaster.fontContinuum[2]
        findViewById<TextView>(R.id.tvPriceTotalInformation).typeface = ActivitiesMaster.fontContinuum[0]
        findViewById<TextView>(R.id.tvPriceTotal).typeface = ActivitiesMaster.fontContinuum[0]
    }

    private fun objectsStylishContacts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) findViewById<FrameLayout>(R.id.frameContacts).background = ActivitiesMaster.customDrawable.borderBottom("#30303030")
        else findViewById<FrameLayout>(R.id.frameContacts).setBackgroundDrawable(ActivitiesMaster.customDrawable.borderBottom("#30303030"))
        findViewById<ImageView>(R.id.ivContactsAdd).setColorFilter(Color.parseColor("#303030"), PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageView>(R.id.ivContactsToggle).setColorFilter(Color.parseColor("#303030"), PorterDuff.Mode.SRC_ATOP)
        findViewById<TextView>(R.id.tvContactsTitle).typeface = ActivitiesMaster.fontContinuum[0]
    }

    private fun objectsStylishPassengers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) findViewById<FrameLayout>(R.id.framePassengers).background = ActivitiesMaster.customDrawable.borderBottom("#30303030")
        else findViewById<FrameLayout>(R.id.framePassengers).setBackgroundDrawable(ActivitiesMaster.customDrawable.borderBottom("#30303030"))
        findViewById<ImageView>(R.id.ivPassengersToggle).setColorFilter(Color.parseColor("#303030"), PorterDuff.Mode.SRC_ATOP)
        findViewById<TextView>(R.id.tvPassengersTitle).typeface = ActivitiesMaster.fontContinuum[0]
    }

    /**
     * Uses "<className>_action_background" as the button colour unless it is "default", in which
     * case the theme colour[0] is used. All eight corner radii are 100, giving both axes of all
     * four corners a rounded pill shape.
     */
    private fun objectsStylishAction() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) findViewById<Button>(R.id.btnAction).background = ActivitiesMaster.customDrawable.createRadius(if (ActivitiesMaster.jsonMParameter.getString("${className}_action_background") == "default") ActivitiesMaster.color[0] else ActivitiesMaster.jsonMParameter.getString("${className}_action_background"), floatArrayOf(100f, 100f, 100f, 100f, 100f, 100f, 100f, 100f))
        else findViewById<Button>(R.id.btnAction).setBackgroundDrawable(ActivitiesMaster.customDrawable.createRadius(if (ActivitiesMaster.jsonMParameter.getString("${className}_action_background") == "default") ActivitiesMaster.color[0] else ActivitiesMaster.jsonMParameter.getString("${className}_action_background"), floatArrayOf(100f, 100f, 100f, 100f, 100f, 100f, 100f, 100f)))
    }

    private fun objectsStylishFonts() {
        findViewById<TextView>(R.id.tvTitle).typeface = ActivitiesMaster.fontContinuum[0]
    }

    /**
     * Attaches the click behaviour. These handlers read className and jsonMParameter when clicked,
     * not when attached.
     */
    private fun objectsAction() {
        objectsActionToolbar()
        objectsActionFrameJourney()
        objectsActionFramePrice()
        objectsActionFrameContacts()
        objectsActionFrameContactsAdd()
        objectsActionFramePassengers()
        objectsActionBtnAction()
    }

    /**
     * The navigation icon goes back. Tapping the toolbar itself halves the theme's action bar
     * height onto the journey title and the place row, then shows the measured size in a toast.
     */
    private fun objectsActionToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                onBackPressed()
            }
        })
        findViewById<Toolbar>(R.id.toolbar).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val styledAttributes = activities.theme.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
                val mActionBarSize = styledAttributes.getDimension(0, 0f)
                styledAttributes.recycle()
                // With an action bar height of 56 px, for example, both views become 28 px tall.
                findViewById<TextView>(R.id.tvJourneyTitle).height = (mActionBarSize / 2).toInt()
                findViewById<LinearLayout>(R.id.linearJourneyPlace).let { linearJourneyPlace ->
                    val layoutParams = linearJourneyPlace.layoutParams
                    layoutParams.height = (mActionBarSize / 2).toInt()
                    linearJourneyPlace.layoutParams = layoutParams
                }
                Toast.makeText(applicationContext, mActionBarSize.toString(), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Collapses or expands the journey section. The toggle's tag holds the next action: "hide"
     * means the section is shown and the next tap hides it.
     */
    private fun objectsActionFrameJourney() {
        findViewById<FrameLayout>(R.id.frameJourney).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                findViewById<ImageView>(R.id.ivJourneyToggle).let {
                    // Any tag other than "hide", including the layout's initial tag, expands the
                    // section and sets the tag to "hide".
                    if (it.tag == "hide") {
                        it.tag = "show"
                        findViewById<ImageView>(R.id.ivJourneyToggle).setImageResource(R.mipmap.icon_keyboard_arrow_drop_up)
                        findViewById<LinearLayout>(R.id.linearJourneyPlace).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.linearJourneyContainer).visibility = View.GONE
                    } else {
                        it.tag = "hide"
                        findViewById<ImageView>(R.id.ivJourneyToggle).setImageResource(R.mipmap.icon_keyboard_arrow_drop_down)
                        findViewById<LinearLayout>(R.id.linearJourneyPlace).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.linearJourneyContainer).visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    /**
     * Same toggle scheme as the journey section, applied to the price list.
     */
    private fun objectsActionFramePrice() {
        findViewById<FrameLayout>(R.id.framePrice).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                findViewById<ImageView>(R.id.ivPriceToggle).let {
                    if (it.tag == "hide") {
                        it.tag = "show"
                        findViewById<ImageView>(R.id.ivPriceToggle).setImageResource(R.mipmap.icon_keyboard_arrow_drop_up)
                        findViewById<LinearLayout>(R.id.linearPrice).visibility = View.GONE
                    } else {
                        it.tag = "hide"
                        findViewById<ImageView>(R.id.ivPriceToggle).setImageResource(R.mipmap.icon_keyboard_arrow_drop_down)
                        findViewById<LinearLayout>(R.id.linearPrice).visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    /**
     * Same toggle scheme, applied to the contacts container.
     */
    private fun objectsActionFrameContacts() {
        findViewById<FrameLayout>(R.id.frameContacts).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                findViewById<ImageView>(R.id.ivContactsToggle).let {
                    if (it.tag == "hide") {
                        it.tag = "show"
                        findViewById<ImageView>(R.id.ivContactsToggle).setImageResource(R.mipmap.icon_keyboard_arrow_drop_up)
                        findViewById<LinearLayout>(R.id.linearContactsContainer).visibility = View.GONE
                    } else {
                        it.tag = "hide"
                        findViewById<ImageView>(R.id.ivContactsToggle).setImageResource(R.mipmap.icon_keyboard_arrow_drop_down)
                        findViewById<LinearLayout>(R.id.linearContactsContainer).visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    /**
     * Opens the dynamic form to add a contact. The request code is 999 plus the number of existing
     * contacts, so the first contact gets 999 and the second 1000; onActivityResult routes codes
     * from 999 into the contact branch.
     */
    private fun objectsActionFrameContactsAdd() {
        findViewById<ImageView>(R.id.ivContactsAdd).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The contact config's Base64 mParameter is decoded in place on the shared
                // jsonMParameter before being sent to the form.
                ActivitiesMaster.jsonMParameter.getJSONObject("${className}_contacts").let {
                    it.getJSONObject("data").let { dataJSON ->
                        dataJSON.put("mParameter", String(Base64.decode(dataJSON.getString("mParameter"),Base64.DEFAULT)))
                        dataJSON.put("hint", it.getString("hint"))
                        dataJSON.put("paxType", "")
                        dataJSON.put("type", "contacts")
                        dataJSON.put("action", "add")
                        // request codes from 999 identify contact rows
                        dataJSON.put("requestCode", findViewById<LinearLayout>(R.id.linearContactsContainer).childCount + 999)
                        val intent = Intent(this@ActivitiesPesawatPriceAndBook, ActivitiesDynamicForm::class.java).let {  activitiesDynamicForm ->
                            activitiesDynamicForm.putExtra("data", dataJSON.toString())
                        }
                        // The request code is read back from dataJSON, so it matches the
                        // requestCode field passed in the form's data.
                        this@ActivitiesPesawatPriceAndBook.startActivityForResult(intent, dataJSON.getInt("requestCode"))
                    }
                }
            }
        })
    }

    /**
     * Same toggle scheme, applied to the passengers container.
     */
    private fun objectsActionFramePassengers() {
        findViewById<FrameLayout>(R.id.framePassengers).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                findViewById<ImageView>(R.id.ivPassengersToggle).let {
                    if (it.tag == "hide") {
                        it.tag = "show"
                        findViewById<ImageView>(R.id.ivPassengersToggle).setImageResource(R.mipmap.icon_keyboard_arrow_drop_up)
                        findViewById<LinearLayout>(R.id.linearPassengersContainer).visibility = View.GONE
                    } else {
                        it.tag = "hide"
                        findViewById<ImageView>(R.id.ivPassengersToggle).setImageResource(R.mipmap.icon_keyboard_arrow_drop_down)
                        findViewById<LinearLayout>(R.id.linearPassengersContainer).visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    private fun objectsActionBtnActionX() {
        findViewById<Button>(R.id.btnAction).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                request(JSONObject("""
                    {"service":"air:book","encrypt":"false","decrypt":"false","jsonrpc":"2.0","method":"air:book","params":{"agencyInfo":{"name":"${'$'}user_name","address":{"line":"","city":"UPG","country":"ID"},"contactNames":[{"nameNum":"1.1","givenName":"Andi","surName":"Wijaya"}],"contactNumbers":[{"nameNum":"1.1","country":"ID","phoneNum":"081234567890","phoneType":"M"}],"contactEmails":[{"nameNum":"1.1","email":"contact@mail.example"}]},"custInfo":{"paxNames":[{"nameNum":"1.1","paxType":"ADT","title":"mr","givenName":"Andi","surName":"Wijaya"}],"contactNumbers":[{"nameNum":"1.1","country":"ID","phoneNum":"081234567890","phoneType":"M"}],"contactEmails":[{"nameNum":"1.1","email":"contact@mail.example"}]},"journeys":[{"vendorCode":"ARD","segments":[{"stopQuantity":0,"equipments":[{"airEquipType":"738"}],"flightDesignator":{"carrierCode":"GA","flightNumber":"302","opSuffix":""},"_toIDRRate":1,"arrivalDateTime":"2019-10-31T07:05","departureDateTime":"2019-10-31T05:25","additionalBaggageSupport":false,"origin":{"code":"CGK","tz":7},"RPH":1,"destination":{"code":"SUB","tz":7},"fareCode":"D"}],"availCount":9,"action":"select"}]}}
                """.trimIndent()))
            }
        })
    }

    /**
     * Submits the booking. It needs at least one contact and a filled result on every passenger
     * row. It then takes the request template from "<className>_action_form".request, fills
     * agencyInfo from the contact rows and custInfo from the passenger rows, copies the journeys
     * from the stored "air:price:request", attaches the admin preference, and sends the request.
     */
    private fun objectsActionBtnAction() {
        findViewById<Button>(R.id.btnAction).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Without any contact row, nothing is sent and a toast asks the user to add
                // contact information.
                if (findViewById<LinearLayout>(R.id.linearContactsContainer).childCount != 0) {
                    var passengersOK = true
                    val passengersArray = JSONArray("""["adults","childs","infants"]""")
                    // Stops at the first passenger row whose stored result tag reads as empty, so
                    // only one toast is shown and passengersOK stays false.
                    check@ for (i in 0 until findViewById<LinearLayout>(R.id.linearPassengersContainer).childCount) {
                        for (j in 0 until passengersArray.length()) {
                            if (findViewById<LinearLayout>(R.id.linearPassengersContainer).getChildAt(i).findViewById<TextView>(R.id.tvPassengers).tag.toString().length == 0) {
                                passengersOK = false
                                Toast.makeText(applicationContext, "Data penumpang belum diisi semua", Toast.LENGTH_SHORT).show()
                                break@check
                            }
                        }
                    }
                    if (passengersOK) {
                        // The template object inside jsonMParameter is filled in place, so a
                        // second submit rewrites the same contact and passenger arrays.
                        ActivitiesMaster.jsonMParameter.getJSONObject("${className}_action_form").getJSONObject("request").let { requestJSON ->
                            val contactNamesArray = JSONArray()
                            val contactNumbersArray = JSONArray()
                            val contactEmailsArray = JSONArray()
                            val paxNamesArray = JSONArray()
                            val paxContactNumbersArray = JSONArray()
                            val paxContactEmailsArray = JSONArray()
                            for (i in 0 until findViewById<LinearLayout>(R.id.linearContactsContainer).childCount) {
                                // Each contact row's tag was set to a JSONObject in
                                // onActivityResult. That result must hold givenName, surName,
                                // phoneNum and email, or getString throws.
                                val contactJSON = findViewById<LinearLayout>(R.id.linearContactsContainer).getChildAt(i).findViewById<TextView>(R.id.tvPassengers).tag as JSONObject
                                val contactNameJSON = JSONObject()
                                val contactNumberJSON = JSONObject()
                                val contactEmailJSON = JSONObject()
                                // nameNum is the 1-based row index repeated on both sides of the
                                // dot; the second contact, at i=1, gets "2.2".
                                contactNameJSON.put("nameNum", "${i + 1}.${i + 1}")
                                contactNameJSON.put("givenName", contactJSON.getString("givenName"))
                                contactNameJSON.put("surName", contactJSON.getString("surName"))
                                contactNumberJSON.put("nameNum", "${i + 1}.${i + 1}")
                                contactNumberJSON.put("country", "ID")
                                contactNumberJSON.put("phoneNum", contactJSON.getString("phoneNum"))
                                contactNumberJSON.put("phoneType", "M")
                                contactEmailJSON.put("nameNum", "${i + 1}.${i + 1}")
                                contactEmailJSON.put("email", contactJSON.getString("email"))
                                contactNamesArray.put(contactNameJSON)
                                contactNumbersArray.put(contactNumberJSON)
                                contactEmailsArray.put(contactEmailJSON)
                                // The same growing array is reassigned on each pass, so after the
                                // loop agencyInfo holds one entry per contact, in row order.
                                requestJSON.getJSONObject("params").getJSONObject("agencyInfo").put("contactNames", contactNamesArray)
                                requestJSON.getJSONObject("params").getJSONObject("agencyInfo").put("contactNumbers", contactNumbersArray)
                                requestJSON.getJSONObject("params").getJSONObject("agencyInfo").put("contactEmails", contactEmailsArray)
                            }
                            // The passenger fields come from each row's form result, which must
                            // hold paxType, title, givenName, surName, phoneNum and email. The row
                            // order, adults then children then infants, decides each nameNum.
                            for (i in 0 until findViewById<LinearLayout>(R.id.linearPassengersContainer).childCount) {
                                val passengerJSON = findViewById<LinearLayout>(R.id.linearPassengersContainer).getChildAt(i).findViewById<TextView>(R.id.tvPassengers).tag as JSONObject
                                val paxNameJSON = JSONObject()
                                val paxContactNumberJSON = JSONObject()
                                val paxContactEmailJSON = JSONObject()
                                paxNameJSON.put("nameNum", "${i + 1}.${i + 1}")
                                paxNameJSON.put("paxType", passengerJSON.getString("paxType"))
                                paxNameJSON.put("title", passengerJSON.getString("title"))
                                paxNameJSON.put("givenName", passengerJSON.getString("givenName"))
                                paxNameJSON.put("surName", passengerJSON.getString("surName"))
                                // Nationality, country and phone type are fixed values; they are
                                // not taken from the form.
                                paxNameJSON.put("nationality", "ID")
                                paxContactNumberJSON.put("nameNum", "${i + 1}.${i + 1}")
                                paxContactNumberJSON.put("country", "ID")
                                paxContactNumberJSON.put("nationality", "ID")
                                paxContactNumberJSON.put("phoneNum", passengerJSON.getString("phoneNum"))
                                paxContactNumberJSON.put("phoneType", "M")
                                paxContactEmailJSON.put("nameNum", "${i + 1}.${i + 1}")
                                paxContactEmailJSON.put("email", passengerJSON.getString("email"))
                                paxNamesArray.put(paxNameJSON)
                                paxContactNumbersArray.put(paxContactNumberJSON)
                                paxContactEmailsArray.put(paxContactEmailJSON)
                                requestJSON.getJSONObject("params").getJSONObject("custInfo").put("paxNames", paxNamesArray)
                                requestJSON.getJSONObject("params").getJSONObject("custInfo").put("contactNumbers", paxContactNumbersArray)
                                requestJSON.getJSONObject("params").getJSONObject("custInfo").put("contactEmails", paxContactEmailsArray)
                            }
                            // The journeys come from the request stored under "air:price:request",
                            // not from this screen's intent, so that preference must hold the
                            // priced request.
                            requestJSON.getJSONObject("params").put("journeys", JSONObject(ActivitiesMaster.sharedPreferences.getPreferences("air:price:request")).getJSONObject("params").getJSONArray("journeys"))
                            requestJSON.put("admin", ActivitiesMaster.sharedPreferences.getPreferences("admin"))
                            // Sending shows the progress bar, and a parsed response opens the
                            // payment screen.
                            request(requestJSON)
                        }
                    }
                } else Toast.makeText(applicationContext, "Tambah informasi kontak", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // request codes from 999 come from contact forms, from 99 from passenger forms
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode is not consulted; any return that carries a data Intent is applied. Codes of
        // 999 and above are checked first because every such code is also at least 99. So 1000
        // updates contact row 1 (1000 - 999), while 101 updates passenger row 2 (101 - 99).
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode >= 999 && data != null) {
            var hints = ""
            // The display text is built from the result's "hint" array of field names: each named
            // field's value is read, uppercased and joined with spaces. For example, hint
            // ["title","givenName"] with values "mr" and "abc" gives "MR ABC".
            JSONObject(data.getStringExtra("result")).let { resultJSON ->
                for (i in 0 until resultJSON.getJSONArray("hint").length()) {
                    if (i == 0) hints = resultJSON.getString(resultJSON.getJSONArray("hint").getString(i)).toUpperCase()
                    else hints = "$hints ${resultJSON.getString(resultJSON.getJSONArray("hint").getString(i)).toUpperCase()}"
                }
                // An "add" result appends a new contact row holding the result. Any other action
                // replaces the tag and text of the existing contact row at requestCode - 999.
                if (resultJSON.getString("action") == "add") {
                    View.inflate(this@ActivitiesPesawatPriceAndBook, R.layout.activities_pesawat_price_and_book_passengers_row, null).apply {
                        val clPassengers = findViewById<ConstraintLayout>(R.id.clPassengers)
                        val ivPassengers = findViewById<ImageView>(R.id.ivPassengers)
                        val tvPassengers = findViewById<TextView>(R.id.tvPassengers)
                        val ivIndicator = findViewById<ImageView>(R.id.ivIndicator)
                        // Storing the result as the tag is what the booking button later reads and
                        // casts to JSONObject.
                        tvPassengers.tag = resultJSON
                        tvPassengers.text = hints
                        tvPassengers.typeface = ActivitiesMaster.fontContinuum[2]
                        // This row tag is derived from the passengers container's child count plus
                        // 999. The row's own click handler does not read it; it uses the
                        // requestCode inside the stored result instead.
                        clPassengers.tag = this@ActivitiesPesawatPriceAndBook.findViewById<LinearLayout>(R.id.linearPassengersContainer).childCount + 999
                        clPassengers.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(p0: View?) {
                                ActivitiesMaster.jsonMParameter.getJSONObject("${className}_contacts").let { contactJSON ->
                                    contactJSON.getJSONObject("data").let { dataJSON ->
                                        dataJSON.put("mParameter", String(Base64.decode(dataJSON.getString("mParameter"),Base64.DEFAULT)))
                                        dataJSON.put("hint", contactJSON.getString("hint"))
                                        dataJSON.put("paxType", "")
                                        dataJSON.put("type", "contacts")
                                        dataJSON.put("action", "update")
                                        // The stored result must carry requestCode. getInt throws
                                        // if the form did not return it.
                                        dataJSON.put("requestCode", (tvPassengers.tag as JSONObject).getInt("requestCode"))
                                        if (tvPassengers.tag.toString().length > 0) {
                                            // Prefills every form field from the contact row's
                                            // current result, found at index requestCode - 999,
                                            // matching list entries by their "name" field.
                                            JSONObject(this@ActivitiesPesawatPriceAndBook.findViewById<LinearLayout>(R.id.linearContactsContainer).getChildAt((tvPassengers.tag as JSONObject).getInt("requestCode") - 999).findViewById<TextView>(R.id.tvPassengers).tag.toString()).let { contactDataJSON ->
                                                JSONObject(dataJSON.getString("mParameter")).let { contactJSON ->
                                                    val contacts = contactJSON.getJSONObject("act_dynamicform_form").getJSONArray("list")
                                                    for (j in 0 until contacts.length()) {
                                                        contactJSON.getJSONObject("act_dynamicform_form").getJSONArray("list").getJSONObject(j).put("value", contactDataJSON.getString(contacts.getJSONObject(j).getString("name")))
                                                        contactJSON.getJSONObject("act_dynamicform_form").getJSONArray("list").getJSONObject(j).put("content", contactDataJSON.getString(contacts.getJSONObject(j).getString("name")))
                                                    }
                                                    dataJSON.put("mParameter", contactJSON.toString())
                                                }
                                            }
                                        }
                                        val intent = Intent(this@ActivitiesPesawatPriceAndBook, ActivitiesDynamicForm::class.java).let { activitiesDynamicForm ->
                                            activitiesDynamicForm.putExtra("data", dataJSON.toString())
                                        }
                                        this@ActivitiesPesawatPriceAndBook.startActivityForResult(intent, (tvPassengers.tag as JSONObject).getInt("requestCode"))
                                    }
                                }
                            }
                        })
                    }.let { contact ->
                        findViewById<LinearLayout>(R.id.linearContactsContainer).addView(contact)
                    }
                } else findViewById<LinearLayout>(R.id.linearContactsContainer).getChildAt(requestCode - 999).findViewById<TextView>(R.id.tvPassengers).let { tvContact ->
                    tvContact.tag = resultJSON
                    tvContact.text = hints
                }
            }
        } else if (requestCode >= 99 && data != null) {
            var hints = ""
            // Passenger results always update an existing row; the row index is requestCode - 99,
            // so code 99 is the first row.
            findViewById<LinearLayout>(R.id.linearPassengersContainer).getChildAt(requestCode - 99).findViewById<TextView>(R.id.tvPassengers).also { tvPassengers ->
                JSONObject(data.getStringExtra("result")).let {
                    for (i in 0 until it.getJSONArray("hint").length()) {
                        if (i == 0) hints = it.getString(it.getJSONArray("hint").getString(i)).toUpperCase()
                        else hints = "$hints ${it.getString(it.getJSONArray("hint").getString(i)).toUpperCase()}"
                    }
                    // Storing the parsed result as the tag makes the row count as filled for the
                    // booking check and supplies the fields for the request.
                    tvPassengers.tag = it
                    tvPassengers.text = hints
                }
            }
        }
    }

    private fun requestX(payload: JSONObject) {
        Log.d(className, "request $payload")
    }

    /**
     * Sends the payload to the "<className>_link" URL, with "$authorities" replaced by the
     * app_authorities string, and uses the configured timeout. The progress bar is stopped as soon
     * as any response arrives, before it is parsed.
     */
    private fun request(payload: JSONObject) {
        startProgressBar()
        // Only a response body that parses as JSON moves on to onRequest. A JSONException is
        // logged to Crashlytics and shown as a popup built from jsonMParameter.
        Request.init(this, payload, object : RequestListener {
            override fun result(result: String) {
                stopProgressBar()
                Log.d(className, "request $payload")
                Log.d(className, "result $result")
                try {
                    JSONObject(result).let {
                        onRequest(payload, it)
                    }
                } catch (e: JSONException) {
                    // The error popup needs fontContinuum[2] to be non-null because of the !!
                    // assertion, or a NullPointerException is thrown.
                    Crashlytics.log(Log.ERROR, className, e.message)
                    PopupMessage.init(this@ActivitiesPesawatPriceAndBook, ActivitiesMaster.fontContinuum[2]!!).show(buildPopupMessage(ActivitiesMaster.jsonMParameter), null)
                }
            }

        }).send("${ActivitiesMaster.jsonMParameter.getString("${className}_link")}".replace("\$authorities", getString(R.string.app_authorities)), ActivitiesMaster.jsonMParameter.getInt("timeout"))
    }

    /**
     * Opens the payment screen with this screen's class key, the original "data" extra passed on
     * unchanged, and the booking response as a JSON string.
     */
    private fun onRequest(payload: JSONObject, result: JSONObject) {
        startActivity(Intent(this, ActivitiesPesawatPayment::class.java).let {
            it.putExtra("activities", className)
            it.putExtra("data", intent.getStringExtra("data"))
            it.putExtra("result", result.toString())
        })
    }

}
