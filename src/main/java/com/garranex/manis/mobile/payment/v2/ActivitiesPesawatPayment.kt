/*
 * Shows a flight booking returned by an earlier screen and lets the user pay for it, leave it
 * unpaid, or print it. onCreate calls objCall, which runs four phases in a fixed order:
 * declaration, default, stylish and action. Declaration parses the intent extras into `parameter`,
 * this screen's configuration and text, and `result`, the booking response. Every later phase
 * reads those two fields. Default fills the layout with one flight card per PNR, the passengers,
 * booking code, hold time, prices and status, and sets which buttons show. Action wires the
 * buttons. Pay sends one request per PNR, and each reply updates the status and buttons through
 * onRequest.
 */
package com.garranex.manis.mobile.payment.v2

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.android.volley.toolbox.NetworkImageView
import com.crashlytics.android.Crashlytics
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v1.ActivitiesPesawatAvailable
import com.garranex.manis.mobile.payment.v1.ActivitiesPesawatPriceAndBook
import com.garranex.manis.mobile.payment.v1.helpers.DateDifferent
import com.garranex.manis.mobile.payment.v2.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v2.helpers.PrintPesawat
import com.garranex.manis.mobile.payment.v2.network.Request
import com.garranex.manis.mobile.payment.volley.MySingleton

import java.text.NumberFormat

import org.json.JSONException
import org.json.JSONObject

class ActivitiesPesawatPayment: ActivitiesMaster() {
    companion object {
        /**
         * Points at the most recently created instance of this screen. It is assigned in
         * objDeclarationInit, so other classes can reach it only after onCreate has run at least
         * once.
         */
        lateinit var activity: AppCompatActivity
    }

    /**
     * Works out to "ActPesawatPayment". The same string is the key into the mParameter
     * configuration, is stored inside `parameter`, and serves as the log tag for Crashlytics.
     */
    override var className: String = javaClass.simpleName.replace("Activities", "Act")
    /**
     * Starts as an empty object and is replaced in objDeclarationParameter before any view is
     * filled. Every text, link, timeout and status label on this screen comes from it.
     */
    override var parameter = JSONObject()

    /**
     * Holds only the inner "result" object of the "result" extra. The top-level "admin" value is
     * read separately by objDefaultFormPrice. Reading this field before objDeclarationParameter
     * runs throws UninitializedPropertyAccessException.
     */
    lateinit var result: JSONObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activities_pesawat_payment)

        // Must follow setContentView, because every phase looks up views in the inflated layout.
        objCall()
    }

    override fun objCall() {
        // Declaration must come first: the default, stylish and action steps all dereference
        // `result`, `parameter` or `objectsDefaults`, which are set here.
        objDeclaration()
        objDefault()
        objStylish()
        objAction()
    }

    override fun objDeclaration() {
        objDeclarationInit()
        objDeclarationParameter()
    }

    override fun objDeclarationInit() {
        activity = this
    }

    override fun objDeclarationParameter() {
        // The "data" extra is a JSON object whose "mParameter" field is itself JSON encoded as a
        // string, so it is parsed twice: once here and once at the next getJSONObject.
        val data = intent.getStringExtra("data")

        val jsonObject = JSONObject(data)

        val resultString = intent.getStringExtra("result")

        result = JSONObject(resultString).getJSONObject("result")

        val parameterString = jsonObject.getString("mParameter")

        // Keeps only the block stored under this screen's className. A missing key throws
        // JSONException, which is not caught, so onCreate fails.
        parameter = JSONObject(parameterString).getJSONObject(className)
        parameter.put("className", className)

        // Runs last so that ObjectsDefaults receives `parameter` after className has been added to
        // it.
        objDeclarationHelpers()
    }

    override fun objDeclarationHelpers() {
        objectsDefaults = ObjectsDefaults(this, parameter)
    }

    override fun objDefault() {
        objDefaultToolbar()
        objDefaultProgressBar()
        objDefaultClosePage()
        objDefaultForm()
        objDefaultHint()
        objDefaultText()
    }

    override fun objDefaultToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setContentInsetStartWithNavigation(0)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.icon_close)

        // The title text comes from parameter.text.title, not from a string resource.
        findViewById<TextView>(R.id.tvTitle).text = parameter.getJSONObject("text").getString("title")
    }

    override fun objDefaultProgressBar() {
        // Moves the progress image 80.3 px along the x axis over 300 ms. A repeatCount of -1 is
        // Animation.INFINITE, so the motion loops until startProgressBar's counterpart,
        // stopProgressBar, cancels it.
        val anim = TranslateAnimation(0F, 80.3F, 0F, 0F)
        anim.duration = 300
        anim.repeatCount = -1

        findViewById<ImageView>(R.id.ivProgressBar).animation = anim
    }

    private fun objDefaultClosePage() {
        // Runs only when this screen was opened from the price-and-book screen. It finishes that
        // screen and the availability screen through their static references, so that pressing
        // back from here skips both.
        if (intent.getStringExtra("activities") == "act_pesawatpriceandbook") {
            ActivitiesPesawatAvailable.activities.finish()
            ActivitiesPesawatPriceAndBook.activities.finish()
        }
    }

    override fun objDefaultForm() {
        objDefaultFormAirline()
        objDefaultFormAirlineInformation()
        objDefaultFormPassengers()
        objDefaultFormBookingCode()
        objDefaultFormBookingHold()
        objDefaultFormPrice()
        objDefaultFormStatus()
        objDefaultFormAction()
    }

    override fun objDefaultHint() {

    }

    override fun objDefaultText() {

    }

    /**
     * Builds one card per PNR and appends them in array order. Each card shows the carrier of the
     * first journey, the origin of the first journey and the destination of the last journey.
     * Airport codes are resolved to city and airport names through result.airports. For example,
     * journeys A→B and B→C give a card reading A to C, with one transit.
     */
    private fun objDefaultFormAirline() {
        val jsonObject = result.getJSONObject("airports")

        val pnrsSize = result.getJSONArray("pnrs").length()

        for (a in 0 until pnrsSize) {
            val view = LayoutInflater.from(this).inflate(R.layout.v2_activities_pesawat_payment_flight, null, false)

            val tvAirline = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvAirline)
            val nivAirline = view.findViewById<NetworkImageView>(com.garranex.manis.mobile.payment.arba.R.id.nivAirline)
            val tvAirlineCode = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvAirlineCode)

            val tvOriginCode = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvOriginCode)
            val tvOriginCity = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvOriginCity)
            val tvOriginAirport = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvOriginAirport)
            val tvOriginTime = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvOriginTime)
            val tvOriginDate = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvOriginDate)

            val tvDuration = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvDuration)
            val tvConnectingType = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvConnectingType)

            val tvDestinationCode = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvDestinationCode)
            val tvDestinationCity = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvDestinationCity)
            val tvDestinationAirport = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvDestinationAirport)
            val tvDestinationTime = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvDestinationTime)
            val tvDestinationDate = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvDestinationDate)

            // The journeys are the legs of this PNR. Index 0 and index length−1 are read below, so
            // a PNR needs at least one journey; an empty array throws JSONException.
            val childPnrsJSONArray = result.getJSONArray("pnrs").getJSONObject(a).getJSONArray("journeys")

            // The carrier code of the first journey is looked up in parameter.flightCarrierCode to
            // get the display name. The next statement uses the same lookup to get the logo URL.
            tvAirline.text = parameter.getJSONObject("flightCarrierCode")
                    .getJSONObject(childPnrsJSONArray.getJSONObject(0).getJSONObject("flightDesignator")
                    .getString("carrierCode"))
                    .getString("name")
            // The logo is fetched through Volley's NetworkImageView, using the image loader held
            // by MySingleton.
            nivAirline.setImageUrl(parameter.getJSONObject("flightCarrierCode")
                    .getJSONObject(childPnrsJSONArray.getJSONObject(0).getJSONObject("flightDesignator")
                    .getString("carrierCode"))
                    .getString("image"),
                    MySingleton.getInstance(this).imageLoader)
            // Joins the carrier code and the flight number with a dash. For example, carrier "XX"
            // and number "123" give "XX-123".
            tvAirlineCode.text = "${childPnrsJSONArray.getJSONObject(0)
                    .getJSONObject("flightDesignator")
                    .getString("carrierCode")}" +
                    "-" +
                    "${childPnrsJSONArray.getJSONObject(0)
                    .getJSONObject("flightDesignator")
                    .getString("flightNumber")}"

            tvOriginCode.text = childPnrsJSONArray.getJSONObject(0).getJSONObject("origin").getString("code")
            tvOriginCity.text = jsonObject.getJSONObject(tvOriginCode.text.toString()).getString("cityName")
            tvOriginAirport.text = jsonObject.getJSONObject(tvOriginCode.text.toString()).getString("name")
            // departureDateTime is split on "T". The part after it becomes the time, and the part
            // before it becomes the date with "-" swapped for "/", so "YYYY-MM-DD" shows as
            // "YYYY/MM/DD".
            tvOriginTime.text = childPnrsJSONArray.getJSONObject(0).getString("departureDateTime").split("T")[1]
            tvOriginDate.text = childPnrsJSONArray.getJSONObject(0).getString("departureDateTime").split("T")[0].replace("-", "/")

            // Measures from the first journey's departure to the last journey's arrival, so
            // connections count toward the duration. The "T" is replaced with a space before
            // DateDifferent.main receives the two values.
            tvDuration.text = DateDifferent.main(*arrayOf(childPnrsJSONArray.getJSONObject(0).getString("departureDateTime").replace("T", " "), childPnrsJSONArray.getJSONObject(childPnrsJSONArray.length() - 1).getString("arrivalDateTime").replace("T", " ")))
            // The number of stops is the journey count minus one. Three journeys fill "$count" in
            // the transit template with "2", while a single journey uses the direct text.
            tvConnectingType.text = if (childPnrsJSONArray.length() > 1) {
                parameter.getJSONObject("connectingType").getString("transit").replace("\$count", "${childPnrsJSONArray.length() - 1}")
            } else {
                parameter.getJSONObject("connectingType").getString("direct")
            }

            // The destination comes from the last journey, which mirrors how the origin is taken
            // from the first.
            tvDestinationCode.text = childPnrsJSONArray.getJSONObject(childPnrsJSONArray.length() - 1).getJSONObject("destination").getString("code")
            tvDestinationCity.text = jsonObject.getJSONObject(tvDestinationCode.text.toString()).getString("cityName")
            tvDestinationAirport.text = jsonObject.getJSONObject(tvDestinationCode.text.toString()).getString("name")
            tvDestinationTime.text = childPnrsJSONArray.getJSONObject(childPnrsJSONArray.length() - 1).getString("arrivalDateTime").split("T")[1]
            tvDestinationDate.text = childPnrsJSONArray.getJSONObject(childPnrsJSONArray.length() - 1).getString("arrivalDateTime").split("T")[0].replace("-", "/")

            findViewById<LinearLayout>(R.id.linearFlight).addView(view)
        }
    }

    private fun objDefaultFormAirlineInformation() {

    }

    /**
     * Passengers are read only from the first PNR. Each passenger becomes one inflated row in
     * linearPassengers.
     */
    private fun objDefaultFormPassengers() {
        val jsonArray = result.getJSONArray("pnrs").getJSONObject(0).getJSONArray("passengers")

        val size = jsonArray.length()

        for (a in 0 until size) {
            val view = LayoutInflater.from(this).inflate(R.layout.v2_activities_pesawat_payment_passengers, null, false)

            val tvName = view.findViewById<TextView>(R.id.tvName)
            val tvTicket = view.findViewById<TextView>(R.id.tvTicket)

            val childJSONObject = jsonArray.getJSONObject(a)

            val paxNameJSONObject = childJSONObject.getJSONObject("paxName")

            val segmentTicketsJSONArray = childJSONObject.getJSONArray("segmentTickets")

            // Ticket numbers across a passenger's segments are chained with " >> ". For example,
            // three segments with tickets T1, T2 and T3 give "T1 >> T2 >> T3".
            var ticket = "${segmentTicketsJSONArray.getJSONObject(0).getString("ticketNumber")} >> "

            for (b in 1 until segmentTicketsJSONArray.length()) {
                ticket += "${segmentTicketsJSONArray.getJSONObject(b).getString("ticketNumber")}${if (b == segmentTicketsJSONArray.length() - 1) "" else " >> "}"
            }

            // Builds "title. givenName surName" and uppercases it. For example, title "Mr"
            // produces a name starting with "MR.".
            tvName.text = "${paxNameJSONObject.getString("title")}. ${paxNameJSONObject.getString("givenName")} ${paxNameJSONObject.getString("surName")}".toUpperCase()
            tvTicket.text = ticket

            // Typefaces are set on each row as it is inflated, because objStylishFontPassengers
            // styles only the section title.
            tvName.typeface = fonts["continuum_second"]
            tvTicket.typeface = fonts["continuum_first"]

            findViewById<LinearLayout>(R.id.linearPassengers).addView(view)
        }
    }

    private fun objDefaultFormBookingCode() {
        val jsonObject = result.getJSONArray("pnrs").getJSONObject(0)

        val bookingCodeValue = findViewById<TextView>(R.id.tvBookingCodeValue)
        bookingCodeValue.text = jsonObject.getString("bookingCode")
    }

    private fun objDefaultFormBookingHold() {
        val jsonObject = result.getJSONArray("pnrs").getJSONObject(0)

        val bookingHold = findViewById<TextView>(R.id.tvBookingHoldValue)
        // Shows the first PNR's hold deadline with its "T" separator replaced by a space.
        bookingHold.text = jsonObject.getString("bookingHoldUntil").replace("T", " ")
    }

    /**
     * The price is the sum of totalCost over every PNR. The admin fee is added on top only for
     * display. For example, totals of 500000 and 450000 plus an admin fee of 10000 show 950000,
     * 10000 and 960000, grouped by the device locale's NumberFormat and prefixed with "Rp".
     */
    private fun objDefaultFormPrice() {
        val jsonArray = result.getJSONArray("pnrs")

        // Parses the raw extra again, because `result` holds only the inner object while "admin"
        // sits at the top level. getInt throws if the key is absent.
        val admin = JSONObject(intent.getStringExtra("result")).getInt("admin")

        var price = 0

        for (a in 0 until jsonArray.length()) {
            price += jsonArray.getJSONObject(a).getJSONObject("bookingSummary").getInt("totalCost")
        }

        val priceValue = findViewById<TextView>(R.id.tvPriceValue)
        priceValue.text = "Rp ${NumberFormat.getNumberInstance().format(price)}"

        val adminValue = findViewById<TextView>(R.id.tvAdminValue)
        adminValue.text = "Rp ${NumberFormat.getNumberInstance().format(admin)}"

        val totalValue = findViewById<TextView>(R.id.tvTotalValue)
        totalValue.text = "Rp ${NumberFormat.getNumberInstance().format(price + admin)}"
    }

    private fun objDefaultFormStatus() {
        val jsonObject = result.getJSONArray("pnrs").getJSONObject(0)

        val statusValue = findViewById<TextView>(R.id.tvStatusValue)
        // The raw bookingStatus is used as a key into parameter.status to get the label shown. A
        // status with no label there throws JSONException.
        statusValue.text = parameter.getJSONObject("status").getString(jsonObject.getString("bookingStatus"))
    }

    private fun objDefaultFormAction() {
        val jsonObject = result.getJSONArray("pnrs").getJSONObject(0)

        // TICKETED leaves only Print visible, and CANCELLED hides all three buttons. Any other
        // status keeps the visibility declared in the layout.
        if (jsonObject.getString("bookingStatus") == "TICKETED") {
            findViewById<Button>(R.id.btnPay).visibility = View.GONE
            findViewById<Button>(R.id.btnPayLater).visibility = View.GONE
            findViewById<Button>(R.id.btnPrint).visibility = View.VISIBLE
        } else if (jsonObject.getString("bookingStatus") == "CANCELLED") {
            findViewById<Button>(R.id.btnPay).visibility = View.GONE
            findViewById<Button>(R.id.btnPayLater).visibility = View.GONE
            findViewById<Button>(R.id.btnPrint).visibility = View.GONE
        }
    }

    override fun objStylish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Window.statusBarColor exists only from API 21. Color.parseColor throws
            // IllegalArgumentException if color[2] is not a parsable colour string.
            window.statusBarColor = Color.parseColor(color[2])
        }
        objStylishBackground()
        objStylishForm()
        objStylishFont()
    }

    override fun objStylishBackground() {
        val background = findViewById<ConstraintLayout>(R.id.background)

        // Depends on objectsDefaults, which objDeclarationHelpers creates, so the stylish phase
        // must not run before declaration.
        objectsDefaults.background(background)
    }

    override fun objStylishForm() {
        objStylishFormToolbar()
        objStylishFormAction()
    }

    private fun objStylishFormToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(color[0]))
    }

    private fun objStylishFormAction() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // View.setBackground exists from API 16. Older devices go through the deprecated
            // setBackgroundDrawable with the same drawable arguments.
            findViewById<Button>(R.id.btnPayLater).background = customDrawable.createRadius(color[0], floatArrayOf(100F, 100F, 100F, 100F, 100F, 100F, 100F, 100F))
            findViewById<Button>(R.id.btnPay).background = customDrawable.createRadius(color[0], floatArrayOf(100F, 100F, 100F, 100F, 100F, 100F, 100F, 100F))
            findViewById<Button>(R.id.btnPrint).background = customDrawable.createRadius(color[0], floatArrayOf(100F, 100F, 100F, 100F, 100F, 100F, 100F, 100F))
        } else {
            findViewById<Button>(R.id.btnPayLater).setBackgroundDrawable(customDrawable.createRadius(color[0], floatArrayOf(100F, 100F, 100F, 100F, 100F, 100F, 100F, 100F)))
            findViewById<Button>(R.id.btnPay).setBackgroundDrawable(customDrawable.createRadius(color[0], floatArrayOf(100F, 100F, 100F, 100F, 100F, 100F, 100F, 100F)))
            findViewById<Button>(R.id.btnPrint).setBackgroundDrawable(customDrawable.createRadius(color[0], floatArrayOf(100F, 100F, 100F, 100F, 100F, 100F, 100F, 100F)))
        }
    }

    override fun objStylishFont() {
        objStylishFontToolbar()
        objStylishFontAirline()
        objStylishFontPassengers()
        objStylishFontBookingCode()
        objStylishFontBookingHold()
        objStylishFontPrice()
        objStylishFontStatus()
        objStylishButton()
    }

    private fun objStylishFontToolbar() {
        findViewById<TextView>(R.id.tvTitle).typeface = fonts["continuum_second"]
    }

    /**
     * Activity-level findViewById returns the first view with each id in the whole hierarchy,
     * including the inflated flight cards added to linearFlight.
     */
    private fun objStylishFontAirline() {
        findViewById<TextView>(R.id.tvAirline).typeface = fonts["continuum_third"]
        findViewById<TextView>(R.id.tvAirlineCode).typeface = fonts["continuum_second"]

        findViewById<TextView>(R.id.tvOriginCode).typeface = fonts["continuum_third"]
        findViewById<TextView>(R.id.tvOriginCity).typeface = fonts["continuum_second"]
        findViewById<TextView>(R.id.tvOriginAirport).typeface = fonts["continuum_second"]
        findViewById<TextView>(R.id.tvOriginTime).typeface = fonts["continuum_second"]
        findViewById<TextView>(R.id.tvOriginDate).typeface = fonts["continuum_second"]

        findViewById<TextView>(R.id.tvDuration).typeface = fonts["continuum_second"]
        findViewById<TextView>(R.id.tvConnectingType).typeface = fonts["continuum_second"]

        findViewById<TextView>(R.id.tvDestinationCode).typeface = fonts["continuum_third"]
        findViewById<TextView>(R.id.tvDestinationCity).typeface = fonts["continuum_second"]
        findViewById<TextView>(R.id.tvDestinationAirport).typeface = fonts["continuum_second"]
        findViewById<TextView>(R.id.tvDestinationTime).typeface = fonts["continuum_second"]
        findViewById<TextView>(R.id.tvDestinationDate).typeface = fonts["continuum_second"]
    }

    private fun objStylishFontPassengers() {
        findViewById<TextView>(R.id.tvPassengersTitle).typeface = fonts["continuum_third"]
    }

    private fun objStylishFontBookingCode() {
        findViewById<TextView>(R.id.tvBookingCodeTitle).typeface = fonts["continuum_third"]
        findViewById<TextView>(R.id.tvBookingCodeValue).typeface = fonts["continuum_second"]
    }

    private fun objStylishFontBookingHold() {
        findViewById<TextView>(R.id.tvBookingHoldTitle).typeface = fonts["continuum_third"]
        findViewById<TextView>(R.id.tvBookingHoldValue).typeface = fonts["continuum_second"]
    }

    private fun objStylishFontPrice() {
        findViewById<TextView>(R.id.tvPriceTitle).typeface = fonts["continuum_third"]
        findViewById<TextView>(R.id.tvPriceValue).typeface = fonts["continuum_second"]

        findViewById<TextView>(R.id.tvAdminTitle).typeface = fonts["continuum_third"]
        findViewById<TextView>(R.id.tvAdminValue).typeface = fonts["continuum_second"]

        findViewById<TextView>(R.id.tvTotalTitle).typeface = fonts["continuum_third"]
        findViewById<TextView>(R.id.tvTotalValue).typeface = fonts["continuum_second"]
    }

    private fun objStylishFontStatus() {
        findViewById<TextView>(R.id.tvStatusTitle).typeface = fonts["continuum_third"]
        findViewById<TextView>(R.id.tvStatusValue).typeface = fonts["continuum_second"]
    }

    private fun objStylishButton() {
        findViewById<Button>(R.id.btnPayLater).typeface = fonts["continuum_third"]
        findViewById<Button>(R.id.btnPay).typeface = fonts["continuum_third"]
        findViewById<Button>(R.id.btnPrint).typeface = fonts["continuum_third"]
    }

    override fun objAction() {
        objActionToolbarNavigation()
        objActionBtnPayLater()
        objActionBtnPay()
        objActionBtnPrint()
    }

    private fun objActionToolbarNavigation() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The toolbar's close icon behaves exactly like the system back button.
                this@ActivitiesPesawatPayment.onBackPressed()
            }
        })
    }

    private fun objActionBtnPayLater() {
        findViewById<Button>(R.id.btnPayLater).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Paying later just leaves the screen. No request is sent and the booking stays as
                // it is.
                this@ActivitiesPesawatPayment.onBackPressed()
            }
        })
    }

    private fun objActionBtnPrint() {
        findViewById<Button>(R.id.btnPrint).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Passes the full "result" extra, including the top-level admin value, to
                // PrintPesawat. The listener ignores whatever PrintPesawat reports back.
                PrintPesawat
                        .init(this@ActivitiesPesawatPayment, JSONObject(intent.getStringExtra("result")))
                        .execute(object : AnyListener {
                            override fun result(vararg any: Any?) {
                                return
                            }
                        })
            }
        })
    }

    private fun objActionBtnPay() {
        // Each PNR (a round trip may hold two) is paid with its own id and totalCost. The admin
        // fee is the agent's own, typed in on the search screen, and is not paid here.
        val pnrs = result.getJSONArray("pnrs")

        findViewById<Button>(R.id.btnPay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Each iteration calls request separately. Every call shows the progress overlay,
                // and every reply hides it and runs onRequest, so with two PNRs the screen
                // reflects whichever reply arrives last.
                for (a in 0 until pnrs.length()) {
                    val pnr = pnrs.getJSONObject(a)
                    val data = JSONObject()
                    data.put("jsonrpc", "2.0")
                    data.put("service", "air:pnr")
                    data.put("method", "air:pnr")
                    data.put("encrypt", false)
                    data.put("decrypt", false)
                    data.put("params", JSONObject()
                            .put("pnrId", pnr.getString("pnrId"))
                            .put("total", pnr.getJSONObject("bookingSummary").getString("totalCost")))

                    this@ActivitiesPesawatPayment.request(data)
                }
            }
        })
    }

    /**
     * Shows the progress overlay, then sends `data` to the URL in parameter.link.payment after
     * replacing its "$authorities" placeholder with the app_authorities string resource. The
     * timeout also comes from `parameter`. The callback hides the overlay before anything else, so
     * it disappears even if the reply fails to parse.
     */
    private fun request(data: JSONObject) {
        startProgressBar()
        Request.init(this, data, object : AnyListener {
            override fun result(vararg any: Any?) {
                stopProgressBar()
                try {
                    // Expects the first callback value to be the response body as a String. Only
                    // JSONException from parsing is caught, and it is logged to Crashlytics with
                    // className as the tag.
                    val pnrString = any[0] as String

                    val pnr = JSONObject(pnrString)

                    onRequest(pnr)
                } catch (e: JSONException) {
                    Crashlytics.log(Log.ERROR, className, e.message)
                }
            }
        }).send(parameter.getJSONObject("link")
                .getString("payment")
                .replace("\$authorities", getString(R.string.app_authorities)),
                parameter.getString("timeout"))
    }

    /**
     * Only the first PNR of the reply decides the new status label and whether Print appears. Pay
     * and Pay Later are hidden after any parsed reply, whatever its status.
     */
    private fun onRequest(pnr: JSONObject) {
        val jsonObject = pnr.getJSONObject("result")

        val firstPnr = jsonObject.getJSONArray("pnrs").getJSONObject(0)

        val status = parameter.getJSONObject("status").getString(firstPnr.getString("bookingStatus"))
        findViewById<TextView>(R.id.tvStatusValue).text = status

        findViewById<Button>(R.id.btnPay).visibility = View.GONE
        findViewById<Button>(R.id.btnPayLater).visibility = View.GONE

        if (firstPnr.getString("bookingStatus") == "TICKETED") {
            findViewById<Button>(R.id.btnPrint).visibility = View.VISIBLE
        }
    }

    private fun startProgressBar() {
        findViewById<FrameLayout>(R.id.frameProgressBar).visibility = View.VISIBLE
        // Rebuilds the animation through objDefaultProgressBar if the image no longer holds one,
        // so start() always has an animation to run.
        if (findViewById<ImageView>(R.id.ivProgressBar).animation == null) objDefaultProgressBar()
        findViewById<ImageView>(R.id.ivProgressBar).animation.start()
    }
    private fun stopProgressBar() {
        findViewById<FrameLayout>(R.id.frameProgressBar).visibility = View.GONE

        // Guards against the image having lost its animation before cancel() is called.
        if (findViewById<ImageView>(R.id.ivProgressBar).animation != null) {
            findViewById<ImageView>(R.id.ivProgressBar).animation.cancel()
        }
    }
}
