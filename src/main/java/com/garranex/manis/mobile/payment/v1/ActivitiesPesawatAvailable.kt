/*
 * Shows the flights from an earlier availability search and lets the user pick an outgoing flight
 * and, for a round trip, a return flight. Once both picks are made, it sends a price request and
 * then opens the booking screen. onCreate parses the intent extras and the stored 'air:avail'
 * answer into fields and companion state, then styles the views and wires the clicks. indexJourney
 * chooses which journeyDateMarkets entry the list shows and whether the toolbar route is reversed,
 * while a visible frameSelected marks that an outgoing pick is on screen. A pick either opens the
 * detail screen or is saved to preferences, merged into the shared request by
 * buildParamsForAirlinePrice and, if seats suffice, posted by objectsActionAirlinePrice, whose
 * answer onRequest stores before moving on.
 */
package com.garranex.manis.mobile.payment.v1

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.animation.TranslateAnimation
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
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.v1.adapter.AdapterActivitiesPesawatAvailable
import com.garranex.manis.mobile.payment.v1.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v1.network.Request
import com.garranex.manis.mobile.payment.volley.MySingleton

import java.text.NumberFormat

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Per-leg state lives in instance fields; the search request, the availability answer and the
 * passenger count live in companion fields, which Kotlin makes reachable without an instance.
 */
class ActivitiesPesawatAvailable : ActivitiesMaster() {
    /**
     * Parsed 'data' extra. Its 'mParameter' string becomes jsonMParameter and its 'mImage' is
     * copied into it; the raw extra text is forwarded unchanged to the detail and booking screens.
     */
    lateinit var data: JSONObject
    /**
     * 0 while outgoing flights are listed, 1 after the outgoing pick of a round trip. Used as the
     * journeyDateMarkets index and to swap origin and destination in the toolbar. A return pick
     * raises it, and the toolbar back and change handlers lower it.
     */
    var indexJourney: Int = 0

    companion object {
        /**
         * Assigned this in objectsDeclaration, so it points at the most recently created instance
         * of this screen.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var activities: AppCompatActivity
        /**
         * Built in objectsDeclaration and used as the prefix of every jsonMParameter key this
         * screen reads, as in '${className}_link'.
         */
        lateinit var className: String
        /**
         * Sum of ADT, CHD and INF from the request; a picked journey is priced only when its
         * availCount reaches this number.
         */
        var passengers: Int = 0
        /**
         * Starts as the parsed 'request' extra. buildParamsForAirlinePrice rewrites it in place
         * into the price call, overwriting 'type' and 'method' and replacing params.journeys.
         */
        lateinit var request: JSONObject
        /**
         * Whole availability answer from preferences. Inside the adapter callback, a parameter
         * with the same name shadows it and holds only the picked journey.
         */
        lateinit var result: JSONObject
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activities_pesawat_available)
        // Must run before objectsStylish and objectsAction, because those read className,
        // jsonMParameter and objectsDefaults, which are set here.
        this.objectsDefault()
        this.objectsStylish()
        this.objectsAction()
    }

    private fun startProgressBar() {
        // Swaps the stepper for the moving bar while the price request is in flight;
        // stopProgressBar undoes this and is called first thing in the request callback.
        val stepper: FrameLayout = this.findViewById(R.id.frameStepper)
        stepper.visibility = FrameLayout.GONE
        val frameProgressBar: FrameLayout = this.findViewById(R.id.frameProgressBar)
        frameProgressBar.visibility = FrameLayout.VISIBLE
        val ivProgressBar: ImageView = this.findViewById(R.id.ivProgressBar)
        // Re-attaches the animation when an earlier stop has cleared it.
        if (ivProgressBar.animation == null) objectsDefaultProgressBar()
        ivProgressBar.animation.start()
    }

    private fun stopProgressBar() {
        // Restores the stepper, hides the bar, and cancels the bar's animation if one is attached.
        val stepper: FrameLayout = this.findViewById(R.id.frameStepper)
        stepper.visibility = FrameLayout.VISIBLE
        val frameProgressBar: FrameLayout = this.findViewById(R.id.frameProgressBar)
        frameProgressBar.visibility = FrameLayout.GONE
        val ivProgressBar: ImageView = this.findViewById(R.id.ivProgressBar)
        if (ivProgressBar.animation != null) {
            val ivProgressBar1: ImageView = this.findViewById(R.id.ivProgressBar)
            ivProgressBar1.animation.cancel()
        }
    }

    private fun objectsDefault() {
        // JSON parsing comes first: the toolbar reads request, the stepper and description use
        // objectsDefaults, and the list reads result. The progress animation is attached here but
        // not started.
        objectsDefaultJson()
        objectsDefaultToolbar()
        objectsDefaultStepper()
        objectsDefaultProgressBar()
        objectsDefaultDescription()
        objectsDefaultJourney()
    }

    @SuppressLint("SetTextI18n")
    private fun objectsDefaultJson() {
        // Both extras must hold JSON object text; otherwise parsing throws and the screen fails to
        // start.
        data = JSONObject(this.intent.getStringExtra("data"))
        request = JSONObject(this.intent.getStringExtra("request"))
        // The availability answer comes from preferences rather than the intent, so it must
        // already be stored under 'air:avail' before this screen opens.
        result = JSONObject(sharedPreferences.getPreferences("air:avail"))
        jsonMParameter = JSONObject(data.getString("mParameter"))
        // Runs after jsonMParameter is parsed, because the helper keys are written into that
        // object.
        objectsDeclaration()
    }

    private fun objectsDeclaration() {
        activities = this
        // For example, 'ActivitiesPesawatAvailable' lowercases to 'activitiespesawatavailable',
        // and the replace gives 'act_pesawatavailable'.
        className = this.javaClass.simpleName.toLowerCase().replace("activities", "act_")
        objectsDefaultJsonHelpers()
        // Constructed after the four helper keys are put, so the object it receives already
        // contains them.
        objectsDefaults = ObjectsDefaults(applicationContext, jsonMParameter)
    }

    private fun objectsDefaultJsonHelpers() {
        jsonMParameter.put("mImage", data.getString("mImage"))
        jsonMParameter.put("className", className)
        jsonMParameter.put("colorEnabled", color[0])
        jsonMParameter.put("colorPressed", color[1])
    }

    private fun objectsDefaultToolbar() {
        val toolbar: Toolbar = this.findViewById(R.id.toolbar)
        toolbar.setNavigationIcon(R.mipmap.icon_arrow_back)
        // Makes the end inset equal the start inset used next to the navigation icon, which keeps
        // the title block centred.
        toolbar.contentInsetEndWithActions = toolbar.contentInsetStartWithNavigation
        objectsDefaultToolbarJourney()
    }

    private fun objectsDefaultToolbarJourney() {
        // All four parts come from request.params; only the first journeyDates entry is used, even
        // for a round trip.
        val journeys: JSONObject = request.getJSONObject("params").getJSONObject("journey")
        val journeyDate: JSONObject = request.getJSONObject("params").getJSONArray("journeyDates").getJSONObject(0)
        val paxTypeCount: JSONObject = request.getJSONObject("params").getJSONObject("paxTypeCount")
        val seatClass: JSONObject = request.getJSONObject("params").getJSONObject("seatClass")
        // Leg 0 shows originCode to destinationCode. Any other index shows the reverse, so after
        // an outgoing pick the toolbar reads destination to origin. Each tag keeps the airport
        // code, and the text keeps the city looked up by that code in params.journey.
        if (indexJourney == 0) {
            this.findViewById<TextView>(R.id.etOrigin).tag = journeyDate.getString("originCode")
            this.findViewById<TextView>(R.id.etOrigin).text =
                journeys.getJSONObject(journeyDate.getString("originCode")).getString("city")
            this.findViewById<TextView>(R.id.etDestination).tag = journeyDate.getString("destinationCode")
            this.findViewById<TextView>(R.id.etDestination).text =
                journeys.getJSONObject(journeyDate.getString("destinationCode")).getString("city")
        } else {
            this.findViewById<TextView>(R.id.etOrigin).tag = journeyDate.getString("destinationCode")
            this.findViewById<TextView>(R.id.etOrigin).text =
                journeys.getJSONObject(journeyDate.getString("destinationCode")).getString("city")
            this.findViewById<TextView>(R.id.etDestination).tag = journeyDate.getString("originCode")
            this.findViewById<TextView>(R.id.etDestination).text =
                journeys.getJSONObject(journeyDate.getString("originCode")).getString("city")
        }
        @SuppressLint("SetTextI18n")
        val tmp_pax: String =
            (paxTypeCount.getInt("ADT") + paxTypeCount.getInt("CHD") + paxTypeCount.getInt("INF")).toString()
        this.findViewById<TextView>(R.id.tvInformation).text = journeys.getJSONObject("departure")
            .getString("title") + " - " + tmp_pax + " pax - " + seatClass.getString("title")
        // Re-set on every toolbar refresh; the value stays the same because it depends only on
        // request.params.paxTypeCount.
        passengers = tmp_pax.toInt()
    }

    private fun objectsDefaultStepper() {
        objectsDefaults.Stepper(this.findViewById(R.id.frameStepper))
    }

    private fun objectsDefaultProgressBar() {
        // Moves 80.3 along x from its start, lasts 300 ms and repeats forever. It is only attached
        // to the view here; startProgressBar starts it.
        val translate = TranslateAnimation(0f, 80.3f, 0f, 0f)
        translate.duration = 300
        translate.repeatCount = TranslateAnimation.INFINITE
        val ivProgressBar: ImageView = this.findViewById(R.id.ivProgressBar)
        ivProgressBar.animation = translate
    }

    private fun objectsDefaultDescription() {
        // Description fills the text, and then '$available' is replaced with the number of
        // journeys in journeyDateMarkets[0]. This runs only in onCreate, so the number is always
        // the outgoing count.
        objectsDefaults.Description(this.findViewById(R.id.tvDescription))
        this.findViewById<TextView>(R.id.tvDescription).text =
            this.findViewById<TextView>(R.id.tvDescription).text.toString().replace(
                "\$available",
                result.getJSONObject("result").getJSONArray("journeyDateMarkets").getJSONObject(0)
                    .getJSONArray("journeys").length().toString()
            )
    }

    private fun objectsDefaultJourneyInformation() {
        // getString throws if the key is absent. An empty template leaves tvJourneyInformation
        // with its layout visibility.
        if (jsonMParameter.getString("${className}_journey_information_text").isNotEmpty()) {
            this.findViewById<TextView>(R.id.tvJourneyInformation).text = jsonMParameter.getString("${className}_journey_information_text")
                .replace(
                    "\$journey",
                    (
                            result
                                .getJSONObject("result")
                                .getJSONArray("journeyDateMarkets")
                                .getJSONObject(0)
                                .getJSONArray("journeys")
                            ).length().toString()
                )
            // This second assignment is the one that stays, so '$journey' shows the adapter's
            // itemCount, read after the 'seatClass' filter call made by objectsDefaultJourney.
            this.findViewById<TextView>(R.id.tvJourneyInformation).text = jsonMParameter.getString("${className}_journey_information_text")
                .replace(
                    "\$journey",
                    (this.findViewById<RecyclerView>(R.id.rvListItem).adapter as AdapterActivitiesPesawatAvailable).itemCount.toString()
                )
            this.findViewById<TextView>(R.id.tvJourneyInformation).visibility = TextView.VISIBLE
        }
    }

    private fun objectsDefaultJourney() {
        // Called from onCreate and again whenever indexJourney changes. Each call builds a new
        // adapter and listener for the market at indexJourney, so a round-trip answer needs a
        // second journeyDateMarkets entry.
        val manager = LinearLayoutManager(this)
        manager.orientation = LinearLayoutManager.VERTICAL
        this.findViewById<RecyclerView>(R.id.rvListItem).layoutManager = manager
        this.findViewById<RecyclerView>(R.id.rvListItem).adapter =
            AdapterActivitiesPesawatAvailable(
                this,
                result.getJSONObject("result").getJSONArray("journeyDateMarkets").getJSONObject(indexJourney)
                    .getJSONArray("journeys"),
                object : AdapterListener {
                    override fun result(result: JSONObject) {
                        // A 'detail' action passes the original data and request extras plus the
                        // chosen journey; no state on this screen changes.
                        if (result.getString("action") == "detail") {
                            val intent =
                                Intent(this@ActivitiesPesawatAvailable, ActivitiesPesawatDetail::class.java)
                            intent.putExtra("data", this@ActivitiesPesawatAvailable.intent.getStringExtra("data"))
                            intent.putExtra(
                                "request",
                                this@ActivitiesPesawatAvailable.intent.getStringExtra("request")
                            )
                            intent.putExtra("result", result.toString())
                            this@ActivitiesPesawatAvailable.startActivity(intent)
                        } else {
                            // A non-empty returnDate on the first journeyDates entry marks a round
                            // trip.
                            val ROUND = request
                                    .getJSONObject("params")
                                    .getJSONArray("journeyDates")
                                    .getJSONObject(0)
                                    .getString("returnDate") != ""
                            // This is the outgoing pick of a round trip. indexJourney is raised
                            // before the toolbar and list are rebuilt, so both switch to the
                            // return leg; the pick is kept as 'departure' and summarised in
                            // frameSelected.
                            if (ROUND && indexJourney == 0) {
                                indexJourney++
                                objectsDefaultToolbar()
                                objectsDefaultSelected(result)
                                objectsDefaultJourney()
                                sharedPreferences.setPreferences("departure", result.toString())
                            } else {
                                // Reached by a one-way pick, or by the return pick of a round
                                // trip. The pick is saved under 'departure' or 'return' before any
                                // params are built, because buildParamsForAirlinePrice reads it
                                // back from preferences.
                                sharedPreferences.setPreferences(
                                    if (!ROUND) "departure" else "return",
                                    result.toString()
                                )
                                if (!ROUND) {
                                    sharedPreferences.setPreferences(
                                        "departure",
                                        result.toString()
                                    )
                                    // One way needs only the departure leg in params.journeys.
                                    buildParamsForAirlinePrice("departure")
                                } else {
                                    sharedPreferences.setPreferences(
                                        "return",
                                        result.toString()
                                    )
                                    // Departure must be built before return, because the departure
                                    // call resets params.journeys; the reverse order would keep
                                    // only the departure leg.
                                    buildParamsForAirlinePrice("departure")
                                    buildParamsForAirlinePrice("return")
                                }

                                // With passengers 3 and availCount 2, no request is sent and no
                                // message is shown. The request already holds the rebuilt journeys
                                // either way.
                                if (result.getInt("availCount") >= passengers) objectsActionAirlinePrice()
                            }
                        }
                    }
                })
        (this.findViewById<RecyclerView>(R.id.rvListItem).adapter as AdapterActivitiesPesawatAvailable).filter.filter("seatClass")
        // Runs after the new adapter is set, so the count it shows belongs to the current leg.
        objectsDefaultJourneyInformation()
    }

    @SuppressLint("SetTextI18n")
    private fun objectsDefaultSelected(result: JSONObject) {
        // Airline names and logos are looked up by the journey's vendorCode, under a key built
        // from ActivitiesPesawat.className rather than this screen's className.
        val airline: JSONObject = jsonMParameter.getJSONObject("${ActivitiesPesawat.className}_airline")
        // The route runs from the first segment's origin to the last segment's destination; for a
        // journey with two segments A-B and B-C, it shows 'A - C / '.
        val origin: String =
            result.getJSONArray("segments").getJSONObject(0).getJSONObject("origin").getString("code")
        val destination: String = result
            .getJSONArray("segments")
            .getJSONObject(result.getJSONArray("segments").length() - 1)
            .getJSONObject("destination")
            .getString("code")
        // Keeps the text after the first 'T', so a value shaped like 'YYYY-MM-DDT07:30:00' gives
        // '07:30:00'.
        val departureTime: String = result
            .getJSONArray("segments")
            .getJSONObject(0)
            .getString("departureDateTime")
            .split("T")[1]
        val arrivalTime: String = result
            .getJSONArray("segments")
            .getJSONObject(result.getJSONArray("segments").length() - 1)
            .getString("arrivalDateTime")
            .split("T")[1]
        val airlineName: String = airline.getJSONObject(result.getString("vendorCode")).getString("name")
        val seatClassContent: String = request
            .getJSONObject("params")
            .getJSONObject("seatClass")
            .getString("content")
        // For example, if the matching fares of two segments each hold one ADT paxFare with
        // totalFare 500000 and 300000, price is 800000. A segment with no matching fare adds 0,
        // and two ADT entries in one fare are both added.
        var price: Int = 0
        // Sum the adult fares of the last fare per segment that matches the chosen seat class
        for (i: Int in 0 until result.getJSONArray("segments").length()) for (i1: Int in
        result
            .getJSONArray("segments")
            .getJSONObject(i)
            .getJSONArray("fares")
            .length() - 1 downTo 0)
            // The fares are scanned from the end, so the match found last in array order wins.
            if (result.getJSONArray("segments").getJSONObject(i).getJSONArray("fares").getJSONObject(i1)
                    .getString("fareGroupCode") == seatClassContent
            ) {
                for (i2: Int in 0 until result.getJSONArray("segments").getJSONObject(i).getJSONArray("fares")
                    .getJSONObject(i1).getJSONArray("paxFares").length())
                    if (result
                            .getJSONArray("segments")
                            .getJSONObject(i)
                            .getJSONArray("fares")
                            .getJSONObject(i1)
                            .getJSONArray("paxFares")
                            .getJSONObject(i2)
                            .getString("paxType") == "ADT"
                    ) {
                        price += result
                            .getJSONArray("segments")
                            .getJSONObject(i)
                            .getJSONArray("fares")
                            .getJSONObject(i1)
                            .getJSONArray("paxFares")
                            .getJSONObject(i2)
                            .getInt("totalFare")
                    }
                // Leaves the scan of this segment's fares after the first match and moves on to
                // the next segment.
                break
            }
        this.findViewById<FrameLayout>(R.id.frameSelected).visibility = FrameLayout.VISIBLE
        // The logo URL comes from the airline entry and is loaded through the Volley image loader
        // of MySingleton; the !! throws if getInstance returns null.
        this.findViewById<NetworkImageView>(R.id.nivSelected).setImageUrl(
            airline.getJSONObject(result.getString("vendorCode")).getString("image_url"),
            MySingleton.getInstance(this)!!.imageLoader
        )
        this.findViewById<TextView>(R.id.tvSelectedJourney).text =
            "${origin} - ${destination} / "
        this.findViewById<TextView>(R.id.tvSelectedTime).text = "${departureTime} - $arrivalTime"
        this.findViewById<TextView>(R.id.tvSelectedAirline).text = "$airlineName - "
        // Reads '<price_type> <price><pax>'. The default-locale NumberFormat groups digits, so
        // 800000 becomes '800,000' or '800.000' depending on the device locale.
        this.findViewById<TextView>(R.id.tvSelectedPrice).text =
            "${jsonMParameter.getString("${className}_price_type")} ${NumberFormat.getNumberInstance()
                .format(price)}${jsonMParameter.getString("${className}_pax")}"
        // Three segments replace '$transit' with 2; a single segment uses the direct text.
        this.findViewById<TextView>(R.id.tvSelectedCType).text = if (result.getJSONArray("segments").length() > 1) {
            " - ${jsonMParameter.getString("${className}_transit").replace(
                "\$transit",
                (result.getJSONArray("segments").length() - 1).toString()
            )}"
        } else {
            " - ${jsonMParameter.getString("${className}_direct")}"
        }
        this.findViewById<TextView>(R.id.tvSelectedJourney).typeface = fontContinuum[2]
        this.findViewById<TextView>(R.id.tvSelectedTime).typeface = fontContinuum[0]
        this.findViewById<TextView>(R.id.tvSelectedAirline).typeface = fontContinuum[2]
        this.findViewById<TextView>(R.id.tvSelectedPrice).typeface = fontContinuum[0]
        this.findViewById<TextView>(R.id.tvSelectedCType).typeface = fontContinuum[2]
        this.findViewById<TextView>(R.id.tvSelectedPrice).setTextColor(Color.parseColor(color[0]))
    }

    private fun objectsStylish() {
        // The status bar colour can be set only from Lollipop on; older devices keep the theme
        // colour.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor(color[2])
        }
        objectsStylishBackground()
        objectsStylishToolbar()
        objectsStylishJourneyInformation()
        objectsStylishAction()
        objectsStylishFonts()
    }

    private fun objectsStylishBackground() {
        objectsDefaults.background(this.findViewById<ConstraintLayout>(R.id.background))
    }

    private fun objectsStylishToolbar() {
        // Start inset 0 and end inset equal to the navigation inset, so the toolbar content is not
        // pushed to the right by the icon space.
        this.findViewById<Toolbar>(R.id.toolbar).setContentInsetsAbsolute(
            0,
            this.findViewById<Toolbar>(R.id.toolbar).contentInsetStartWithNavigation
        )
        this.findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(color[0]))
    }

    private fun objectsStylishJourneyInformation() {
        // Both colours must be parseable colour strings under this screen's keys, or
        // Color.parseColor throws.
        this.findViewById<TextView>(R.id.tvJourneyInformation).setBackgroundColor(Color.parseColor(jsonMParameter.getString("${className}_journey_information_color_background")))
        this.findViewById<TextView>(R.id.tvJourneyInformation)
            .setTextColor(Color.parseColor(jsonMParameter.getString("${className}_journey_information_color_text")))
    }

    @SuppressLint("ObsoleteSdkInt")
    @Suppress("DEPRECATION")
    private fun objectsStylishAction() {
        // The eight values are x and y radii for four corners, so every corner gets radius 100.
        // Jelly Bean and later set the background property; older versions use the deprecated
        // setter.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) this.findViewById<LinearLayout>(
            R.id.linearFilterSort
        ).background = customDrawable.createRadius(
            color[0], floatArrayOf(100f, 100f, 100f, 100f, 100f, 100f, 100f, 100f)
        )
        else this.findViewById<LinearLayout>(R.id.linearFilterSort).setBackgroundDrawable(
            customDrawable.createRadius(
                color[0], floatArrayOf(100f, 100f, 100f, 100f, 100f, 100f, 100f, 100f)
            )
        )
    }

    private fun objectsStylishFonts() {
        this.findViewById<TextView>(R.id.etOrigin).typeface = fontContinuum[2]
        this.findViewById<TextView>(R.id.etDestination).typeface = fontContinuum[2]
        this.findViewById<TextView>(R.id.tvInformation).typeface = fontContinuum[1]
        this.findViewById<TextView>(R.id.tvJourneyInformation).typeface = fontContinuum[1]
    }

    private fun objectsAction() {
        objectsActionToolbar()
        objectsActionTvSelectedChange()
    }

    private fun objectsActionToolbar() {
        this.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            // frameSelected hidden means no outgoing pick is on screen, so back leaves the screen.
            // Otherwise back returns to the outgoing list instead.
            if (this.findViewById<FrameLayout>(R.id.frameSelected).visibility == FrameLayout.GONE)
                this.onBackPressed()
            else {
                // Lowering indexJourney before rebuilding makes the toolbar and list show the
                // outgoing leg again; the saved 'departure' preference is kept until the next pick
                // overwrites it.
                indexJourney--
                objectsDefaultToolbar()
                objectsDefaultJourney()
                this.findViewById<FrameLayout>(R.id.frameSelected).visibility = FrameLayout.GONE
            }
        }
    }

    private fun objectsActionTvSelectedChange() {
        // Same steps as toolbar back when a pick is shown, for the 'change' label inside
        // frameSelected.
        this.findViewById<TextView>(R.id.tvSelectedChange).setOnClickListener {
            indexJourney--
            objectsDefaultToolbar()
            objectsDefaultJourney()
            this.findViewById<FrameLayout>(R.id.frameSelected).visibility = FrameLayout.GONE
        }
    }

    private fun buildParamsForAirlinePrice(type: String) {
        // Turns a saved pick into a price-request journey inside the shared companion request; the
        // seat class content decides which fare's fareCode each segment keeps.
        val seatClassContent: String = request
            .getJSONObject("params")
            .getJSONObject("seatClass")
            .getString("content")
        // The saved preference must hold JSON object text, so it must be written before this runs.
        val price: JSONObject = JSONObject(sharedPreferences.getPreferences(type))
        val params: JSONObject = request.getJSONObject("params")
        // put replaces the search values, so request now describes the price call.
        request.put("type", "price")
        request.put("method", "air:price")
        // Every final pick builds its legs in order, departure first, so the journeys array is reset
        // at the departure leg: a pick made again carries only the flights picked last.
        if (type == "departure") {
            request.getJSONObject("params").put("journeys", JSONArray())
        }
        // journeys is the same array as params.journeys, so index journeys.length() - 1 is always
        // the entry just added.
        request.getJSONObject("params").getJSONArray("journeys").put(price)
        val journeys: JSONArray = request.getJSONObject("params").getJSONArray("journeys")
        // The loop bound is read once at the start; the removals below do not change the segment
        // count.
        for (i: Int in 0 until journeys.getJSONObject(journeys.length() - 1).getJSONArray("segments").length()) {
            for (i1: Int in
                journeys
                    .getJSONObject(journeys.length() - 1)
                    .getJSONArray("segments")
                    .getJSONObject(i)
                    .getJSONArray("fares")
                    .length() - 1 downTo 0) {
                // The scan goes backwards, as in objectsDefaultSelected, so the priced fare is the
                // same one that was summed for display.
                if (journeys
                        .getJSONObject(journeys.length() - 1)
                        .getJSONArray("segments")
                        .getJSONObject(i)
                        .getJSONArray("fares")
                        .getJSONObject(i1)
                        .getString("fareGroupCode") == seatClassContent
                ) {
                    // Copies the matched fare's fareCode onto the segment before its fares array
                    // is removed.
                    request.getJSONObject("params").getJSONArray("journeys").getJSONObject(journeys.length() - 1)
                        .getJSONArray("segments").getJSONObject(i).put(
                            "fareCode",
                            journeys.getJSONObject(journeys.length() - 1).getJSONArray("segments").getJSONObject(i)
                                .getJSONArray("fares").getJSONObject(i1).getString("fareCode")
                        )
                    // These journey-level keys are removed again for every matched segment;
                    // removing an absent key just returns null.
                    request.getJSONObject("params").getJSONArray("journeys").getJSONObject(journeys.length() - 1)
                        .remove("RPH")
                    request.getJSONObject("params").getJSONArray("journeys").getJSONObject(journeys.length() - 1)
                        .remove("journeyKey")
                    request.getJSONObject("params").getJSONArray("journeys").getJSONObject(journeys.length() - 1)
                        .remove("connectingType")
                    // Segments with no matching fare keep their fares and legs, and get no
                    // fareCode.
                    request.getJSONObject("params").getJSONArray("journeys").getJSONObject(journeys.length() - 1)
                        .getJSONArray("segments").getJSONObject(i).remove("fares")
                    request.getJSONObject("params").getJSONArray("journeys").getJSONObject(journeys.length() - 1)
                        .getJSONArray("segments").getJSONObject(i).remove("legs")
                    // Stops at the first match so only one fareCode is written per segment.
                    break
                }
            }
        }
    }

    @SuppressLint("ShowToast")
    private fun objectsActionAirlinePrice() {
        // The cost is read under a key built from the stored 'flight_avail_position' value. An
        // empty cost means none has been stored for that position, so a toast is shown and nothing
        // is sent.
        val price: String = sharedPreferences.getPreferences("flight_costs:${sharedPreferences.getPreferences("flight_avail_position")}")
        if (price.isEmpty()) {
            Toast.makeText(this.applicationContext, "Silahkan cek rincian terlebih dahulu", Toast.LENGTH_SHORT).show()
        } else if (price.toInt() > sharedPreferences.getPreferences("user_balance").toInt()) {
            Toast.makeText(this.applicationContext, "Saldo anda tidak cukup", Toast.LENGTH_SHORT).show()
        } else {
            // The bar keeps running until the callback stops it.
            startProgressBar()
            // Sends the shared request to the URL in '${className}_link', with '$authorities'
            // replaced by the app_authorities string and the timeout taken from jsonMParameter.
            Request.init(this, request, object : RequestListener {
                override fun result(result: String) {
                    stopProgressBar()
                    Log.d(className, "request $request")
                    Log.d(className, "result $result")
                    try {
                        val tmp_result: JSONObject = JSONObject(result)
                        // isNull is true both when 'error' is absent and when it is JSON null, and
                        // either case counts as success. Otherwise the server's error message is
                        // shown as a toast.
                        if (tmp_result.isNull("error")) onRequest(request, tmp_result)
                        else Toast.makeText(
                            this@ActivitiesPesawatAvailable.applicationContext,
                            tmp_result.getJSONObject("error").getString("message"),
                            Toast.LENGTH_SHORT
                        ).show()
                    } catch (e: JSONException) {
                        // An answer that is not a JSON object is logged to Crashlytics and
                        // reported with a popup built from jsonMParameter.
                        Crashlytics.log(Log.ERROR, className, e.message)
                        PopupMessage.init(this@ActivitiesPesawatAvailable, fontContinuum[2]!!).show(
                            buildPopupMessage(jsonMParameter),
                            null
                        )
                    }
                }
            }).send(
                jsonMParameter.getString("${className}_link").replace("\$authorities", this.getString(R.string.app_authorities)),
                jsonMParameter.getInt("timeout")
            )
        }
    }

    private fun onRequest(request: JSONObject, result: JSONObject) {
        // Only price answers move forward; objectsActionAirlinePrice sends only after
        // buildParamsForAirlinePrice has set type to 'price'.
        if (request.getString("type") == "price") {
            // The request and its answer are kept under 'air:price:request' and 'air:price', and
            // the request is also passed as an extra together with the original data.
            sharedPreferences.setPreferences("air:price:request", request.toString())
            sharedPreferences.setPreferences("air:price", result.toString())
            val intent = Intent(
                this@ActivitiesPesawatAvailable,
                ActivitiesPesawatPriceAndBook::class.java
            )
            intent.putExtra("request", request.toString())
            intent.putExtra("data", this.intent.getStringExtra("data"))
            this.startActivity(intent)
        }
    }
}
