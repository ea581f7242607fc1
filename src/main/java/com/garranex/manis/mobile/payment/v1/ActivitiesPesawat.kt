/*
 * Drives a flight search form. It reads a JSON configuration from the launching intent, then fills
 * and styles the origin, destination, date, passenger, seat class and admin rows from keys
 * prefixed with a derived class name. Each row keeps its display value in a view's text and its
 * request value in the same view's tag, and pickers, the swap button and returned search results
 * update both together. onCreate runs the default setup before styling and listeners, because
 * those read jsonMParameter, className, objectsDefaults and the date formats that setup creates. A
 * sent request finishes by opening either the availability screen or the transaction screen,
 * depending on which service it carried.
 */
package com.garranex.manis.mobile.payment.v1

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.crashlytics.android.Crashlytics
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.information.AppVersion
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.v1.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v1.network.Request
import com.garranex.manis.mobile.payment.v2.ActivitiesPesawatPayment
import com.garranex.manis.mobile.payment.v2.ActivitiesPesawatTransaction
import com.garranex.manis.mobile.payment.v3.information.Device

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activities_pesawat.*

import org.json.JSONException
import org.json.JSONObject

class ActivitiesPesawat : ActivitiesMaster(){

    /**
     * Launching intent's "data" extra parsed as JSON; it must hold "mParameter" (itself a JSON
     * string) and "mImage".
     */
    lateinit var data : JSONObject
    /**
     * Formats the day shown in the departure and return subtitles, with day and month names in the
     * device's default locale.
     */
    lateinit var sdfSubtitle   : SimpleDateFormat
    /**
     * Month-day format whose output goes into a date tag's "first" key and from there into
     * journeyDates.
     */
    lateinit var sdfTag        : SimpleDateFormat
    /**
     * Year-month-day format stored under a date tag's "second" key; objectsActionDate splits it on
     * "-" to preset the picker.
     */
    lateinit var sdfNormal     : SimpleDateFormat
    lateinit var numberFormat  : NumberFormat

    /**
     * Shared by every instance: each onCreate overwrites both values with the newest activity and
     * its derived name.
     */
    companion object{
        lateinit var activities: AppCompatActivity
        lateinit var className: String
    }

    /**
     * Order matters: objectsDefault parses the configuration and sets className and the helpers
     * that styling and listeners read, so running those first would touch the lateinit className
     * before it is assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_pesawat)
        objectsDefault()
        objectsStylish()
        objectsAction()
    }

    /**
     * Runs on every resume, including the first one after onCreate, and overwrites the 50 keys
     * "flight_costs:0" through "flight_costs:49" with an empty string; keys past 49 are left as
     * they are.
     */
    override fun onResume() {
        super.onResume()
        if(sharedPreferences != null){
            for(i in 0 until 50){
                sharedPreferences.setPreferences("flight_costs:${i}", "")
            }
        }
    }

    /**
     * Hides the stepper and shows the progress frame while a request is in flight; stopProgressBar
     * reverses both visibility changes.
     */
    private fun startProgressBar(){
        frameStepper.visibility = View.GONE
        frameProgressBar.visibility = View.VISIBLE
        // Re-attaches the animation when an earlier stop has cleared it.
        if(ivProgressBar.animation == null) objectsDefaultProgressBar()
        ivProgressBar.animation.start()
    }

    private fun stopProgressBar(){
        frameStepper.visibility = View.VISIBLE
        frameProgressBar.visibility = View.GONE
        if(ivProgressBar.animation != null){
            ivProgressBar.animation.cancel()
        }
    }

    /**
     * objectsDefaultJson must stay first because every later step reads jsonMParameter or
     * className. Each remaining step fills one row, and a missing configuration key makes
     * getString or getJSONObject throw JSONException, so the configuration must hold every key
     * read here.
     */
    private fun objectsDefault(){
        objectsDefaultJson()
        objectsDefaultToolbar()
        objectsDefaultStepper()
        objectsDefaultProgressBar()
        objectsDefaultDescription()
        objectsDefaultOrigin()
        objectsDefaultDestination()
        objectsDefaultDeparture()
        objectsDefaultReturn()
        objectsDefaultRoundTrip()
        objectsDefaultPassengers()
        objectsDefaultSeatClass()
        objectsDefaultAdmin()
        objectsDefaultAction()
    }

    /**
     * The "data" extra must be a JSON object whose "mParameter" value is a JSON string.
     * objectsDeclaration runs right after because className and objectsDefaults are needed by
     * every later step.
     */
    private fun objectsDefaultJson(){
        data = JSONObject(intent.getStringExtra("data"))
        jsonMParameter = JSONObject(data.getString("mParameter"))
        objectsDeclaration()
    }

    private fun objectsDeclaration(){
        activities = this
        // Example: "ActivitiesPesawat" lowercases to "activitiespesawat" and becomes
        // "act_pesawat", so the configuration keys read below look like
        // "act_pesawat_origin_title".
        className = activities.javaClass.simpleName.toLowerCase().replace("activities", "act_")
        // Must come after the className assignment, since the helpers copy className into
        // jsonMParameter.
        objectsDefaultJsonHelpers()
        // Built after the helper keys are added, so the jsonMParameter it receives already
        // contains mImage, className and the two colors.
        objectsDefaults = ObjectsDefaults(applicationContext, jsonMParameter)
        sdfSubtitle   = SimpleDateFormat("E, dd MMMM yyyy")
        sdfTag        = SimpleDateFormat("MM-dd")
        sdfNormal     = SimpleDateFormat("yyyy-MM-dd")
        numberFormat  = NumberFormat.getNumberInstance()
    }

    /**
     * Copies the image, the derived class name, and the first two color entries (as enabled and
     * pressed colors) into jsonMParameter for code that receives that object.
     */
    private fun objectsDefaultJsonHelpers(){
        jsonMParameter.put("mImage", data.getString("mImage"))
        jsonMParameter.put("className", className)
        jsonMParameter.put("colorEnabled", color[0])
        jsonMParameter.put("colorPressed", color[1])
    }

    private fun objectsDefaultToolbar(){
        objectsDefaults.toolbar(toolbar, toolbarTitle, toolbarSubTitle)
        // The register menu is added only when "page" is present, not null and equal to
        // "act_register".
        if(!jsonMParameter.isNull("page") && jsonMParameter.getString("page") == "act_register") {
            toolbar.inflateMenu(R.menu.menu_activities_register)
        }
    }

    private fun objectsDefaultStepper(){
        objectsDefaults.Stepper(frameStepper)
    }

    private fun objectsDefaultProgressBar(){
        // Slides the image 80.3 pixels to the right over 300 ms and repeats forever; it is
        // attached here but started only by startProgressBar.
        val animation = TranslateAnimation(0.0f, 80.3f, 0.0f, 0.0f)
        animation.duration = 300
        animation.repeatCount = Animation.INFINITE
        ivProgressBar.animation = animation
    }

    private fun objectsDefaultDescription(){
        objectsDefaults.Description(tvDescription)
    }

    private fun objectsDefaultOrigin(){
        tvOriginTitle.text = jsonMParameter.getString("${className}_origin_title")
        tvOriginSubtitle.text = jsonMParameter.getString("${className}_origin_subtitle")
        // The tag holds the airport JSON object; its "content" value later becomes the origin code
        // and a journey key in the request.
        tvOriginSubtitle.tag = jsonMParameter.getJSONObject("${className}_origin_content")
    }

    private fun objectsDefaultDestination(){
        tvDestinationTitle.text = jsonMParameter.getString("${className}_destination_title")
        tvDestinationSubtitle.text = jsonMParameter.getString("${className}_destination_subtitle")
        tvDestinationSubtitle.tag = jsonMParameter.getJSONObject("${className}_destination_content")
    }

    private fun objectsDefaultDeparture() {
        // Starts on the current date. The tag pairs month-day under "first" with the full date
        // under "second", which is the shape objectsActionDate and the action button expect.
        val text = sdfSubtitle.format(Date())
        val tag = JSONObject()
        tag.put("first", sdfTag.format(Date()))
        tag.put("second", sdfNormal.format(Date()))
        tvDepartureTitle.text = jsonMParameter.getString("${className}_departure_title")
        tvDepartureSubtitle.text = text
        tvDepartureSubtitle.tag = tag
    }

    private fun objectsDefaultRoundTrip(){
        tvRoundTrip.text = jsonMParameter.getString("${className}_round_trip")
    }

    private fun objectsDefaultReturn() {
        // Same shape as departure; the return row keeps today's date until one is picked, even
        // while the row is hidden.
        val text = sdfSubtitle.format(Date())
        val tag = JSONObject()
        tag.put("first", sdfTag.format(Date()))
        tag.put("second", sdfNormal.format(Date()))
        tvReturnTitle.text = jsonMParameter.getString("${className}_return_title")
        tvReturnSubtitle.text = text
        tvReturnSubtitle.tag = tag
    }

    private fun objectsDefaultPassengers(){
        tvPassengersTitle.text = jsonMParameter.getString("${className}_passengers_title")
        tvPassengersSubtitle.text = jsonMParameter.getString("${className}_passengers_subtitle")
        // The passengers tag must contain a "paxTypeCount" object, which the action button copies
        // into the request.
        tvPassengersSubtitle.tag = jsonMParameter.getJSONObject("${className}_passengers_content")
    }

    private fun objectsDefaultSeatClass(){
        tvSeatClassTitle.text = jsonMParameter.getString("${className}_seatclass_title")
        tvSeatClassSubtitle.text = jsonMParameter.getString("${className}_seatclass_subtitle")
        // Unlike the other rows, the seat class tag is a plain string rather than a JSON object.
        tvSeatClassSubtitle.tag = jsonMParameter.getString("${className}_seatclass_content")
    }

    private fun objectsDefaultAdmin(){
        etAdmin.hint = jsonMParameter.getString("${className}_admin_min")
    }

    private fun objectsDefaultAction(){
        btnAction.text = jsonMParameter.getString("${className}_action_text")
    }

    private fun objectsStylish(){
        // The status bar color can only be set from Lollipop onward; older devices keep their
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor(color[2])
        }
        objectsStylishBackground()
        objectsStylishToolbar()
        objectsStylishForm()
        objectsStylishFonts()
    }

    private fun objectsStylishBackground(){
        objectsDefaults.background(background)
    }

    private fun objectsStylishToolbar(){
        toolbar.setBackgroundColor(Color.parseColor(color[0]))
    }

    /**
     * Both branches give the same result: from Jelly Bean the background property is set, while
     * older versions use setBackgroundDrawable. Each divider row gets a bottom border in color[2].
     */
    private fun objectsStylishForm(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            frameOriginDivider.background =        customDrawable.borderBottom(color[2])
            frameDestinationDivider.background =    customDrawable.borderBottom(color[2])
            clDepartureDivider.background =       customDrawable.borderBottom(color[2])
            frameReturnDivider.background =    customDrawable.borderBottom(color[2])
            framePassengersDivider.background =   customDrawable.borderBottom(color[2])
            frameSeatClass.background =         customDrawable.borderBottom(color[2])

            // A configured "_action_background" of "default" falls back to color[0], and any other
            // value is used directly as the color string. Both buttons share that color and eight
            // equal radius values of 100.
            btnAction.background =              customDrawable.createRadius(
                if(jsonMParameter.getString("${className}_action_background") == "default") color[0] else jsonMParameter.getString("${className}_action_background"),
                floatArrayOf(100f, 100f, 100f, 100f, 100f, 100f, 100f, 100f))
            btnTransaction.background =              customDrawable.createRadius(
                if(jsonMParameter.getString("${className}_action_background") == "default") color[0] else jsonMParameter.getString("${className}_action_background"),
                floatArrayOf(100f, 100f, 100f, 100f, 100f, 100f, 100f, 100f))

        }else {
            frameOriginDivider.setBackgroundDrawable(          customDrawable.borderBottom(color[2]))
            frameDestinationDivider.setBackgroundDrawable(     customDrawable.borderBottom(color[2]))
            clDepartureDivider.setBackgroundDrawable(        customDrawable.borderBottom(color[2]))
            frameReturnDivider.setBackgroundDrawable(     customDrawable.borderBottom(color[2]))
            framePassengersDivider.setBackgroundDrawable(    customDrawable.borderBottom(color[2]))
            frameSeatClass.setBackgroundDrawable(          customDrawable.borderBottom(color[2]))

            btnAction.setBackgroundDrawable(                 customDrawable.createRadius(
                if(jsonMParameter.getString("${className}_action_background") == "default") color[0] else jsonMParameter.getString("${className}_action_background"),
                floatArrayOf(100f, 100f, 100f, 100f, 100f, 100f, 100f, 100f)))
            btnTransaction.setBackgroundDrawable(                 customDrawable.createRadius(
                if(jsonMParameter.getString("${className}_action_background") == "default") color[0] else jsonMParameter.getString("${className}_action_background"),
                floatArrayOf(100f, 100f, 100f, 100f, 100f, 100f, 100f, 100f)))

        }
        // Follows the same "default" rule as the buttons; Color.parseColor throws
        // IllegalArgumentException if a configured value is not a valid color string.
        fabSwitch.backgroundTintList = ColorStateList.valueOf(
            if(jsonMParameter.getString("${className}_switch_flight_background") == "default") Color.parseColor(color[0]) else Color.parseColor(jsonMParameter.getString("${className}_switch_flight_background")))
        btnAction.setTextColor(       Color.parseColor(jsonMParameter.getString("${className}_action_text_color")))
        btnTransaction.setTextColor(       Color.parseColor(jsonMParameter.getString("${className}_action_text_color")))
    }

    private fun objectsStylishFonts(){
        // fontContinuum[0] goes to the toolbar title and both buttons, [1] to row titles and the
        // description, and [2] to row values and the admin field.
        toolbarTitle.typeface       = fontContinuum[0]
        toolbarSubTitle.typeface    = fontContinuum[1]
        tvDescription.typeface      = fontContinuum[1]
        tvOriginTitle.typeface      = fontContinuum[1]
        tvOriginSubtitle.typeface   = fontContinuum[2]
        tvDestinationTitle.typeface   = fontContinuum[1]
        tvDestinationSubtitle.typeface   = fontContinuum[2]
        tvDepartureTitle.typeface       = fontContinuum[1]
        tvDepartureSubtitle.typeface    = fontContinuum[2]
        tvRoundTrip.typeface            = fontContinuum[1]
        tvReturnTitle.typeface       = fontContinuum[1]
        tvReturnSubtitle.typeface    = fontContinuum[2]
        tvPassengersTitle.typeface       = fontContinuum[1]
        tvPassengersSubtitle.typeface    = fontContinuum[2]
        tvSeatClassTitle.typeface       = fontContinuum[1]
        tvSeatClassSubtitle.typeface    = fontContinuum[2]
        tvAdminTitle.typeface       = fontContinuum[1]
        etAdmin.typeface    = fontContinuum[2]
        btnAction.typeface    = fontContinuum[0]
        btnTransaction.typeface    = fontContinuum[0]
    }

    private fun objectsAction(){
        // The handlers registered here look up their configuration keys when tapped, not when
        // registered.
        toolbar.setNavigationOnClickListener { onBackPressed() }
        objectsActionFrameAirline()
        objectsActionFrameOrigin()
        objectsActionFrameDestination()
        objectsActionSwitchRoundTrip()
        objectsActionFabSwitch()
        objectsActionFrameDeparture()
        objectsActionFrameReturn()
        objectsActionFramePassengers()
        objectsActionSeatClass()
        objectsActionBtnAction()
        objectsActionBtnTransaction()
    }

    private fun objectsActionFrameAirline() {

    }

    private fun objectsActionFrameOrigin(){
        // Opens the search screen with the origin action JSON as "form", using that JSON's nested
        // action.requestCode. onActivityResult later writes the picked value back into the origin
        // row.
        frameOrigin.setOnClickListener{
            val intent = Intent(this, ActivitiesSearch::class.java)
            intent.putExtra("form", jsonMParameter.getJSONObject("${className}_origin_action").toString())
            startActivityForResult(intent, jsonMParameter.getJSONObject("${className}_origin_action").getJSONObject("action").getInt("requestCode"))
            overridePendingTransition(R.anim.all_in, R.anim.all_out)
        }
    }

    private fun objectsActionFrameDestination(){
        // Mirrors the origin row, using the destination action configuration and its own request
        // code.
        frameDestination.setOnClickListener{
            val intent = Intent(this, ActivitiesSearch::class.java)
            intent.putExtra("form", jsonMParameter.getJSONObject("${className}_destination_action").toString())
            startActivityForResult(intent, jsonMParameter.getJSONObject("${className}_destination_action").getJSONObject("action").getInt("requestCode"))
            overridePendingTransition(R.anim.all_in, R.anim.all_out)
        }
    }

    private fun objectsActionSwitchRoundTrip(){
        // When checked, this shows the return row and removes the departure divider's border; when
        // unchecked, it restores the border and hides the return row. Hiding the row does not
        // reset the return date; the request instead sends an empty returnDate.
        switchRoundTrip.setOnCheckedChangeListener { p0, state ->
            if(state){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    clDepartureDivider.background =  null
                }else{
                    clDepartureDivider.setBackgroundDrawable(null)
                }
                frameReturn.visibility = View.VISIBLE
            }else{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    clDepartureDivider.background =  customDrawable.borderBottom(color[2])
                }else{
                    clDepartureDivider.setBackgroundDrawable(customDrawable.borderBottom(color[2]))
                }
                frameReturn.visibility = View.GONE
            }
        }
    }

    private fun objectsActionFabSwitch(){
        fabSwitch.setOnClickListener { p0 ->
            // the airport data used by the request lives in the subtitle tags
            val tag = tvOriginSubtitle.tag
            // The old origin text is saved as a String before the origin row is overwritten, so
            // the destination receives the original label.
            val text = tvOriginSubtitle.text.toString()
            tvOriginSubtitle.tag = tvDestinationSubtitle.tag
            tvOriginSubtitle.text = tvDestinationSubtitle.text.toString()
            tvDestinationSubtitle.tag = tag
            tvDestinationSubtitle.text = text
        }
    }

    private fun objectsActionFrameDeparture(){
        // Passes the tag as text, which objectsActionDate parses again, so the tag must stay a
        // JSONObject whose toString is valid JSON.
        frameDeparture.setOnClickListener { p0 ->
            objectsActionDate("departure", tvDepartureSubtitle.tag.toString(), tvDepartureTitle.text.toString())
        }
    }

    private fun objectsActionFrameReturn(){
        frameReturn.setOnClickListener { p0 ->
            objectsActionDate("return", tvReturnSubtitle.tag.toString(), tvReturnTitle.text.toString())
        }
    }


    /**
     * Presets the picker from the tag's "second" value. When the user confirms, it replaces the
     * row's tag and subtitle with the chosen date in the same two-key shape.
     */
    private fun objectsActionDate(type : String, tag : String, text: String){
        val calendar = Calendar.getInstance()
        val dates = JSONObject(tag).getString("second").split("-")
        // Calendar months are zero-based, so month "03" from the tag becomes 2 here; the picker
        // also returns a zero-based month, which cal2.set takes unchanged.
        calendar.set(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]) - 1, Integer.parseInt(dates[2]))
        DatePickerDialog(this@ActivitiesPesawat,
            DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                val cal2 = Calendar.getInstance()
                val dates2 = JSONObject()
                cal2.set(year, month, dayOfMonth)
                dates2.put("first", sdfTag.format(cal2.time))
                dates2.put("second", sdfNormal.format(cal2.time))
                // Any type other than "departure" updates the return row.
                if(type == "departure") {
                    tvDepartureSubtitle.tag = dates2
                    tvDepartureSubtitle.text = sdfSubtitle.format(cal2.time)
                }else{
                    tvReturnSubtitle.tag = dates2
                    tvReturnSubtitle.text = sdfSubtitle.format(cal2.time)
                }

            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun objectsActionFramePassengers(){
        // Click handling for passengers and seat class lives in separate listener classes that are
        // given this activity.
        framePassengers.setOnClickListener(PassengersButtonClickListener(this))
    }

    private fun objectsActionSeatClass(){
        frameSeatClass.setOnClickListener(SeatClassClickListener(this))
    }

    private fun objectsActionBtnActionXXX(){
        btnAction.setOnClickListener(AirPriceRequestListener)
    }

    private fun objectsActionBtnActionXX(){
        btnAction.setOnClickListener {
            val intent = Intent(this, ActivitiesPesawatPriceAndBook::class.java)
            intent.putExtra("request", sharedPreferences.getPreferences("air:price:request"))
            intent.putExtra("data", this@ActivitiesPesawat.intent.getStringExtra("data"))
            startActivity(intent)
        }
    }

    private fun objectsActionBtnActionX(){
        btnAction.setOnClickListener {
            val intent = Intent(this, ActivitiesPesawatPayment::class.java)
            intent.putExtra("data", this@ActivitiesPesawat.intent.getStringExtra("data"))
            intent.putExtra("result", "{\"jsonrpc\":\"2.0\",\"id\":\"F1742E8C01CE11EABFB9E2006BCF6EE1\",\"result\":{\"airports\":{\"CGK\":{\"name\":\"Soekarno Hatta\",\"cityName\":\"JAKARTA\"},\"UPG\":{\"name\":\"Hasanudin Airport\",\"cityName\":\"UPG\"},\"UPG\":{\"name\":\"Hasanudin Airport\",\"cityName\":\"MAKASSAR\"},\"DJJ\":{\"name\":\"Sentani Airport\",\"cityName\":\"DJJ\"}},\"applicationResults\":{\"status\":\"Complete\",\"success\":{\"timeStamp\":1573180277575,\"processTime\":12},\"warning\":[]},\"pnrs\":[{\"payments\":[],\"passengers\":[{\"paxName\":{\"nameNum\":\"1.1\",\"paxType\":\"ADT\",\"title\":\"mr\",\"givenName\":\"Andi\",\"surName\":\"Pratama\",\"nationality\":\"ID\"},\"paxFees\":null,\"segmentTickets\":[{\"ticketNumber\":\"DUMMY\",\"segmentRef\":\"CGKUPG/GA 610\"},{\"ticketNumber\":\"DUMMY\",\"segmentRef\":\"UPGDJJ/GA 658\"}],\"infants\":null,\"gaFFInfo\":\"\"}],\"bookingContact\":{\"contactNumbers\":[{\"nameNum\":\"1.1\",\"country\":\"ID\",\"nationality\":\"ID\",\"phoneNum\":\"080000000000\",\"phoneType\":\"M\"}],\"contactEmails\":[{\"nameNum\":\"1.1\",\"email\":\"andi.pratama@mail.example\"}],\"contactNames\":[],\"agencyInfo\":{\"name\":\"\$user_name\",\"address\":{\"line\":\"\",\"city\":\"UPG\",\"country\":\"ID\"},\"contactNames\":[{\"nameNum\":\"1.1\",\"givenName\":\"Andi\",\"surName\":\"Pratama\"}],\"contactNumbers\":[{\"nameNum\":\"1.1\",\"country\":\"ID\",\"phoneNum\":\"080000000000\",\"phoneType\":\"M\"}],\"contactEmails\":[{\"nameNum\":\"1.1\",\"email\":\"agent@mail.example\"}]}},\"journeys\":[{\"stopQuantity\":0,\"equipments\":[{\"airEquipType\":\"738\"}],\"flightDesignator\":{\"carrierCode\":\"GA\",\"flightNumber\":\"610\",\"opSuffix\":\"\"},\"__isDomestic\":true,\"paxTickets\":[{\"ticketNumber\":\"DUMMY\",\"nameNum\":\"1.1\",\"nameRef\":\"PRATAMA/ANDI MR\"}],\"fareCode\":\"D\",\"defaultBaggage\":\"30KG\",\"fares\":[{\"fareBasisCode\":\"DOX9\",\"paxFares\":[{\"paxType\":\"ADT\",\"charges\":[{\"chargeType\":\"FarePrice\",\"chargeCode\":\"\",\"amount\":3968000},{\"chargeType\":\"Tax\",\"chargeCode\":\"YRVB\",\"amount\":10000},{\"chargeType\":\"Tax\",\"chargeCode\":\"D5CB\",\"amount\":130000},{\"chargeType\":\"Tax\",\"chargeCode\":\"IDLO\",\"amount\":1034900}]}]}],\"_toIDRRate\":1,\"journeyGroup\":0,\"arrivalDateTime\":\"2019-11-30T18:40\",\"departureDateTime\":\"2019-11-30T15:00\",\"additionalBaggageSupport\":false,\"origin\":{\"code\":\"CGK\",\"tz\":7},\"RPH\":1,\"destination\":{\"code\":\"UPG\",\"tz\":8}},{\"stopQuantity\":0,\"equipments\":[{\"airEquipType\":\"738\"}],\"flightDesignator\":{\"carrierCode\":\"GA\",\"flightNumber\":\"658\",\"opSuffix\":\"\"},\"__isDomestic\":true,\"paxTickets\":[{\"ticketNumber\":\"DUMMY\",\"nameNum\":\"1.1\",\"nameRef\":\"PRATAMA/ANDI MR\"}],\"fareCode\":\"D\",\"defaultBaggage\":\"30KG\",\"fares\":[{\"fareBasisCode\":\"DOX\",\"paxFares\":[{\"paxType\":\"ADT\",\"charges\":[{\"chargeType\":\"FarePrice\",\"chargeCode\":\"\",\"amount\":6381000}]}]}],\"_toIDRRate\":1,\"journeyGroup\":0,\"arrivalDateTime\":\"2019-12-01T07:00\",\"departureDateTime\":\"2019-12-01T02:30\",\"additionalBaggageSupport\":false,\"origin\":{\"code\":\"UPG\",\"tz\":8},\"RPH\":2,\"destination\":{\"code\":\"DJJ\",\"tz\":9}}],\"bookingHoldUntil\":\"2019-11-09T02:28\",\"pnrCode\":\"1XX4D5\",\"pnrId\":309475,\"bookingSummary\":{\"totalCost\":11523900,\"totalNTA\":11523900,\"segmentCount\":2,\"paxCount\":{\"ADT\":1,\"CHD\":0,\"INF\":0},\"totalServiceFee\":0,\"totalNTAPlusFee\":11523900},\"sourceOfBHU\":\"AIRLINE\",\"bookingDateTime\":\"2019-11-08T02:28\",\"vendorCode\":\"ARD\",\"bookingStatus\":\"TICKETED\",\"bookingCode\":\"PIBEI9\"}]}}")
            startActivity(intent)
        }
    }
    private fun objectsActionBtnAction(){
        btnAction.setOnClickListener {
            // An empty admin field skips the check and later falls back to the hint, which holds
            // the minimum value; text that is not a whole number in int range shows the maximum
            // message here.
            if(etAdmin.text.isNotEmpty() && etAdmin.text.toString().toIntOrNull().let { it == null || it > jsonMParameter.getInt("${className}_admin_max") }) {
                // "$admin" in the configured message is replaced with the maximum as text.
                Toast.makeText(applicationContext, jsonMParameter.getString("${className}_admin_message").replace("\$admin", jsonMParameter.getString("${className}_admin_max")), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // getJSONObject returns the object stored inside jsonMParameter, so every tap writes
            // into the same request template and each tap overwrites the previous values.
            val jsonRequest = jsonMParameter.getJSONObject("${className}_action_form").getJSONObject("request")
            val params = JSONObject()
            val origin = tvOriginSubtitle.tag as JSONObject
            val destination = tvDestinationSubtitle.tag as JSONObject
            // Journey entries are keyed by each airport's "content" code; if origin and
            // destination share a code, the destination entry replaces the origin one.
            params.put(origin.getString("content"), origin)
            params.put(destination.getString("content"), destination)
            val departure = JSONObject().put("content", tvDepartureSubtitle.tag as JSONObject).put("title", tvDepartureSubtitle.text.toString())
            // The return entry is included even for one-way trips; only returnDate in journeyDates
            // reflects the switch.
            val returns = JSONObject().put("content", tvReturnSubtitle.tag as JSONObject).put("title", tvReturnSubtitle.text.toString())
            params.put("departure", departure)
            params.put("return", returns)
            val seatClass = JSONObject().put("content", tvSeatClassSubtitle.tag.toString())
            seatClass.put("title", tvSeatClassSubtitle.text.toString())
            jsonRequest.put("service", jsonMParameter.getJSONObject("${className}_action_form").getString("service"))
            jsonRequest.put("type", jsonMParameter.getJSONObject("${className}_action_form").getString("type"))
            jsonRequest.put("admin", if(etAdmin.text.isEmpty()) etAdmin.hint.toString() else etAdmin.text.toString())
            jsonRequest.put("encrypt", false)
            // The template must already hold a "params" object with a "journeyDates" array
            // containing at least one object, or these calls throw JSONException.
            jsonRequest.getJSONObject("params").put("seatClass", seatClass)
            jsonRequest.getJSONObject("params").put("paxTypeCount", (tvPassengersSubtitle.tag as JSONObject).getJSONObject("paxTypeCount"))
            jsonRequest.getJSONObject("params").put("journey", params)
            jsonRequest.getJSONObject("params").getJSONArray("journeyDates").getJSONObject(0).put("originCode", origin.getString("content"))
            jsonRequest.getJSONObject("params").getJSONArray("journeyDates").getJSONObject(0).put("destinationCode", destination.getString("content"))
            // Dates are sent as the month-day "first" value, not the full year-month-day date.
            jsonRequest.getJSONObject("params").getJSONArray("journeyDates").getJSONObject(0).put("departureDate", JSONObject(tvDepartureSubtitle.tag.toString()).getString("first"))
            // A one-way search sends an empty returnDate.
            jsonRequest.getJSONObject("params").getJSONArray("journeyDates").getJSONObject(0).put("returnDate", if(switchRoundTrip.isChecked) JSONObject(tvReturnSubtitle.tag.toString()).getString("first") else "")
            // Saved before sending, under a separate key from the "admin" value written after a
            // successful result.
            sharedPreferences.setPreferences("flight_admin", jsonRequest.getString("admin"))
            Log.d(className, jsonRequest.toString())
            request(jsonRequest)
        }
    }

    private fun objectsActionBtnTransaction(){
        btnTransaction.setOnClickListener {
            // A minimal request with only service and encrypt; request() sends the "transaction"
            // service to the separate transaction link.
            val jsonRequest = JSONObject()
            jsonRequest.put("service", "transaction")
            jsonRequest.put("encrypt", false)
            request(jsonRequest)
        }
    }

    /**
     * Shows the progress bar and passes the request to Device.set and AppVersion before sending it
     * with the configured timeout. The callback hides the progress bar first, so the bar stops
     * whether or not the reply parses.
     */
    private fun request(request: JSONObject) {
        startProgressBar()
        Device.set(this, request)
        AppVersion(this, request)
        // The URL is "_link_transaction" for the transaction service and "_link" otherwise, with
        // "$authorities" replaced by the app_authorities string.
        Request.init(this, request, object: RequestListener {
            override fun result(result: String) {
                stopProgressBar()
                Log.d(className, "request ${request}")
                Log.d(className, "result ${result}")
                try {
                    onRequest(request, JSONObject( result ))
                }catch(e : JSONException){
                    Crashlytics.log(Log.ERROR, className, e.message)
                    // A reply that is not a JSON object is logged to Crashlytics and answered with
                    // a popup built from the configuration.
                    PopupMessage.init(this@ActivitiesPesawat as Context, fontContinuum[2]!!).show(buildPopupMessage(jsonMParameter), null)
                }

            }
        }).send(if(request.getString("service") == "transaction") jsonMParameter.getString("${className}_link_transaction").replace("\$authorities", getString(R.string.app_authorities))
                else jsonMParameter.getString("${className}_link").replace("\$authorities", getString(R.string.app_authorities)), jsonMParameter.getInt("timeout"))
    }

    /**
     * Routes on whether the sent service matches the search form's service. A match stores the
     * reply under "air:avail" and "result", stores the admin value, and opens the availability
     * screen with the request. Anything else, such as the transaction request, opens the
     * transaction screen with the reply. A matching request must carry "admin", which in this code
     * only the search button sets.
     */
    private fun onRequest(request: JSONObject, result: JSONObject){
        if(jsonMParameter.getJSONObject("${className}_action_form").getString("service") == request.getString("service")){
            sharedPreferences.setPreferences("air:avail", result.toString())
            sharedPreferences.setPreferences("admin", request.getString("admin"))
            sharedPreferences.setPreferences("result", result.toString())
            val intent = Intent(this, ActivitiesPesawatAvailable::class.java)
            intent.putExtra("request", request.toString())
            intent.putExtra("data", this.intent.getStringExtra("data"))
            startActivity(intent)
        }else{
            val intent = Intent(this, ActivitiesPesawatTransaction::class.java)
            intent.putExtra("result", result.toString())
            intent.putExtra("data", this.intent.getStringExtra("data"))
            startActivity(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(data != null) {
            // The returned "result" extra must be a JSON object with a "title"; the title becomes
            // the row text and the whole object becomes the row tag.
            val result = JSONObject(data.getStringExtra("result"))
            Log.d(className, result.toString())
            if(resultCode == jsonMParameter.getJSONObject("${className}_origin_action").getJSONObject("action").getInt("requestCode")) {
                tvOriginSubtitle.tag = result
                tvOriginSubtitle.text = result.getString("title")
            }
            if(resultCode == jsonMParameter.getJSONObject("${className}_destination_action").getJSONObject("action").getInt("requestCode")) {
                tvDestinationSubtitle.tag = result
                tvDestinationSubtitle.text = result.getString("title")
            }
        }
    }
}
