/*
 * Fills a flight detail screen for the itinerary held in ActivitiesPesawatDetail.result and
 * ActivitiesPesawatDetail.request. onCreateView runs four phases in a fixed order: find views and
 * load fonts, fill text and images from the JSON, apply typefaces and tints, then attach the click
 * action. Each later phase reads fields the first one sets. The header and origin come from the
 * first segment and the destination from the last, so a trip with several legs is shown as one
 * end-to-end journey. Tapping the connecting-type label opens a bottom sheet that lists the
 * segments, but only when there is more than one.
 */
package com.garranex.manis.mobile.payment.v1.fragments

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.toolbox.NetworkImageView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.v1.ActivitiesPesawat
import com.garranex.manis.mobile.payment.v1.ActivitiesPesawatDetail
import com.garranex.manis.mobile.payment.v1.adapter.AdapterFragmentsActivitiesPesawatDetailFlight
import com.garranex.manis.mobile.payment.v1.helpers.CustomDrawable
import com.garranex.manis.mobile.payment.v1.helpers.DateDifferent
import com.garranex.manis.mobile.payment.volley.MySingleton

import java.util.HashMap

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class FragmentsActivitiesPesawatDetailFlight : Fragment() {
    /**
     * Root of the inflated layout. Every findViewById below searches inside it, so it must be set
     * before objectsDeclaration runs.
     */
    lateinit var v : View
    lateinit var apd : ActivitiesPesawatDetail
    lateinit var customDrawable : CustomDrawable
    /**
     * Holds three typefaces under the keys "small", "normal" and "bold". objectsDeclarationFonts
     * fills it and the objectsStylish methods read it; a key that is not in the map gives a null
     * typeface.
     */
    lateinit var fonts : HashMap<String, Typeface>
    lateinit var tvAirline : TextView
    lateinit var tvAirlineCode : TextView
    lateinit var nivAirline : NetworkImageView
    lateinit var ivOrigin : ImageView
    lateinit var ivProgress : ImageView
    lateinit var ivDestination : ImageView
    lateinit var tvOriginCode : TextView
    lateinit var tvOriginCity : TextView
    lateinit var tvOriginAirport : TextView
    lateinit var tvOriginTime : TextView
    lateinit var tvOriginDate : TextView
    lateinit var linearDuration : LinearLayout
    lateinit var tvDurationInformation : TextView
    lateinit var tvDuration : TextView
    lateinit var tvConnectingType : TextView
    lateinit var tvDestinationCode : TextView
    lateinit var tvDestinationCity : TextView
    lateinit var tvDestinationAirport : TextView
    lateinit var tvDestinationTime : TextView
    lateinit var tvDestinationDate : TextView
    lateinit var linearDestinationTime : LinearLayout
    lateinit var linearOriginTime : LinearLayout
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        this.v = inflater.inflate(R.layout.fragments_activities_pesawat_detail_flight,
            container, false)
        // Declaration must come first. The default, stylish and action phases all read lateinit
        // fields that it assigns, and touching one of those earlier throws
        // UninitializedPropertyAccessException.
        this.objectsDeclaration()
        this.objectsDefault()
        this.objectsStylish()
        this.objectsAction()
        
        return this.v
    }
    
    private fun objectsDeclaration() {
        this.objectsDeclarationSupports()
        this.objectsDeclarationFonts()
        this.objectsDeclarationTitle()
        this.objectsDeclarationImage()
        this.objectsDeclarationOrigin()
        this.objectsDeclarationDuration()
        this.objectsDeclarationDestination()
    }
    
    private fun objectsDeclarationSupports() {
        // The cast requires the host activity to be ActivitiesPesawatDetail; any other host makes
        // it throw ClassCastException.
        this.apd = this.activity as ActivitiesPesawatDetail
        this.customDrawable = CustomDrawable()
    }
    
    private fun objectsDeclarationFonts() {
        // The initial capacity of 3 matches the three fonts put below.
        this.fonts = HashMap(3)
        // context!! throws if the fragment is detached. This runs from onCreateView, while the
        // fragment is attached, so a context is present.
        this.fonts["small"] = Typeface.createFromAsset(this.context!!.assets,
            "fonts/continuum/first.ttf")
        this.fonts["normal"] = Typeface.createFromAsset(this.context!!.assets,
            "fonts/continuum/second.ttf")
        this.fonts["bold"] = Typeface.createFromAsset(this.context!!.assets,
            "fonts/continuum/third.ttf")
    }
    
    private fun objectsDeclarationTitle() {
        this.tvAirline = this.v.findViewById(R.id.tvAirline)
        this.tvAirlineCode = this.v.findViewById(R.id.tvAirlineCode)
        this.nivAirline = this.v.findViewById(R.id.nivAirline)
    }
    
    private fun objectsDeclarationImage() {
        this.ivOrigin = this.v.findViewById(R.id.ivOrigin)
        this.ivProgress = this.v.findViewById(R.id.ivProgress)
        this.ivDestination = this.v.findViewById(R.id.ivDestination)
    }
    
    private fun objectsDeclarationOrigin() {
        this.tvOriginCode = this.v.findViewById(R.id.tvOriginCode)
        this.tvOriginCity = this.v.findViewById(R.id.tvOriginCity)
        this.tvOriginAirport = this.v.findViewById(R.id.tvOriginAirport)
        this.tvOriginTime = this.v.findViewById(R.id.tvOriginTime)
        this.tvOriginDate = this.v.findViewById(R.id.tvOriginDate)
        this.linearOriginTime = this.v.findViewById(R.id.linearOriginTime)
    }
    
    private fun objectsDeclarationDuration() {
        this.linearDuration = this.v.findViewById(R.id.linearDuration)
        this.tvDurationInformation = this.v.findViewById(R.id.tvDurationInformation)
        this.tvDuration = this.v.findViewById(R.id.tvDuration)
        this.tvConnectingType = this.v.findViewById(R.id.tvConnectingType)
    }
    
    private fun objectsDeclarationDestination() {
        this.tvDestinationCode = this.v.findViewById(R.id.tvDestinationCode)
        this.tvDestinationCity = this.v.findViewById(R.id.tvDestinationCity)
        this.tvDestinationAirport = this.v.findViewById(R.id.tvDestinationAirport)
        this.tvDestinationTime = this.v.findViewById(R.id.tvDestinationTime)
        this.tvDestinationDate = this.v.findViewById(R.id.tvDestinationDate)
        this.linearDestinationTime = this.v.findViewById(R.id.linearDestinationTime)
    }
    
    private fun objectsDefault() {
        this.objectsDefaultTitle()
        this.objectsDefaultOrigin()
        this.objectsDefaultDuration()
        this.objectsDefaultDestination()
    }
    
    private fun objectsDefaultTitle() {
        // Looks the airline up in the shared parameter JSON. It first takes the object under
        // ActivitiesPesawat.className plus "_airline", then the entry inside it keyed by the first
        // segment's carrier code. A carrier code with no entry makes getJSONObject throw
        // JSONException, and so does an empty segments array.
        val dataAirline = ActivitiesMaster.jsonMParameter
            .getJSONObject(ActivitiesPesawat.className + "_airline")
            .getJSONObject(ActivitiesPesawatDetail.result
                .getJSONArray("segments").getJSONObject(0)
                .getJSONObject("flightDesignator").getString("carrierCode"))
        val flight = ActivitiesPesawatDetail.result
            .getJSONArray("segments").getJSONObject(0)
            .getJSONObject("flightDesignator")
        
        this.tvAirline.text = dataAirline.getString("name")
        // Joins the carrier code and flight number with a spaced dash, so "AB" and "123" display
        // as "AB - 123".
        this.tvAirlineCode.text = "${flight.getString("carrierCode")} - " +
                "${flight.getString("flightNumber")}"
        // The image URL is loaded through the Volley image loader that MySingleton supplies, which
        // NetworkImageView uses to fetch and cache the bitmap.
        this.nivAirline.setImageUrl(dataAirline.getString("image_url"),
            MySingleton.getInstance(this.context).imageLoader)
    }
    
    private fun objectsDefaultOrigin() {
        // All origin details come from the first segment. The city and airport subtitle are not in
        // the result; they are looked up in request.params.journey by the origin airport code.
        val jArraySegments = ActivitiesPesawatDetail.result
            .getJSONArray("segments")
        
        this.tvOriginCode.text = jArraySegments.getJSONObject(0)
            .getJSONObject("origin").getString("code")
        this.tvOriginCity.text = ActivitiesPesawatDetail.request
            .getJSONObject("params").getJSONObject("journey")
            .getJSONObject(jArraySegments.getJSONObject(0)
                .getJSONObject("origin")
                .getString("code")).getString("city")
        this.tvOriginAirport.text = ActivitiesPesawatDetail.request
            .getJSONObject("params").getJSONObject("journey")
            .getJSONObject(jArraySegments.getJSONObject(0)
                .getJSONObject("origin")
                .getString("code")).getString("subtitle")
        // Splits the timestamp at "T": index 1 is the time and index 0 is the date, so a value
        // ending in "T08:30" shows "08:30". A value with no "T" makes index 1 throw
        // IndexOutOfBoundsException.
        this.tvOriginTime.text = jArraySegments.getJSONObject(0)
            .getString("departureDateTime").split("T")[1]
        this.tvOriginDate.text = jArraySegments.getJSONObject(0)
            .getString("departureDateTime").split("T")[0]
    }
    
    private fun objectsDefaultDuration() {
        val jArraySegments = ActivitiesPesawatDetail.result
            .getJSONArray("segments")
        val origin = jArraySegments.getJSONObject(0)
        // The last segment. For a direct flight the length is 1, so this is the same object as
        // origin.
        val destination = jArraySegments.getJSONObject(jArraySegments.length() - 1)
        
        // Measures the whole trip from the first departure to the last arrival, layovers included.
        // Each "T" is replaced by a space before both strings go to DateDifferent.main, and the
        // returned text is shown unchanged.
        this.tvDuration.text = DateDifferent.main(*arrayOf(origin.getString("departureDateTime")
            .replace("T", " "), destination.getString("arrivalDateTime")
            .replace("T", " ")))
        
        // More than one segment means connections. The template's $count placeholder receives the
        // number of stops, so three segments give "2"; a single segment uses the direct-flight
        // text instead.
        this.tvConnectingType.text = if (jArraySegments.length() > 1) {
            ActivitiesMaster.jsonMParameter.getString(ActivitiesPesawatDetail
                .className + "_tab_airline_connecting_transit")
                .replace("\$count", "${(jArraySegments.length() - 1)}")
        } else {
            ActivitiesMaster.jsonMParameter.getString(ActivitiesPesawatDetail
                .className + "_tab_airline_connecting_direct")
        }
    }
    
    private fun objectsDefaultDestination() {
        val jArraySegments = ActivitiesPesawatDetail.result
            .getJSONArray("segments")
        
        // Mirrors objectsDefaultOrigin but uses the last segment's destination and arrival time.
        // It does the same journey lookup by airport code and the same split at "T".
        this.tvDestinationCode.text = jArraySegments
            .getJSONObject(jArraySegments.length() - 1)
            .getJSONObject("destination").getString("code")
        this.tvDestinationCity.text = ActivitiesPesawatDetail.request
            .getJSONObject("params").getJSONObject("journey")
            .getJSONObject(jArraySegments.getJSONObject(jArraySegments.length() - 1)
                .getJSONObject("destination")
                .getString("code")).getString("city")
        this.tvDestinationAirport.text = ActivitiesPesawatDetail.request
            .getJSONObject("params").getJSONObject("journey")
            .getJSONObject(jArraySegments.getJSONObject(jArraySegments.length() - 1)
                .getJSONObject("destination")
                .getString("code")).getString("subtitle")
        this.tvDestinationTime.text = jArraySegments.getJSONObject(jArraySegments.length() - 1)
            .getString("arrivalDateTime").split("T")[1]
        this.tvDestinationDate.text = jArraySegments.getJSONObject(jArraySegments.length() - 1)
            .getString("arrivalDateTime").split("T")[0]
    }
    
    private fun objectsStylish() {
        this.objectsStylishTitle()
        this.objectsStylishImage()
        this.objectsStylishOrigin()
        this.objectsStylishDuration()
        this.objectsStylishDestination()
    }
    
    private fun objectsStylishTitle() {
        this.tvAirline.typeface = this.fonts["bold"]
        this.tvAirlineCode.typeface = this.fonts["normal"]
    }
    
    private fun objectsStylishImage() {
        // SRC_ATOP tints only the pixels the icon draws. Both end icons use the primary colour
        // color[0], and the progress icon uses color[1].
        this.ivOrigin.setColorFilter(Color.parseColor(ActivitiesMaster.color[0]),
            PorterDuff.Mode.SRC_ATOP)
        this.ivProgress.setColorFilter(Color.parseColor(ActivitiesMaster.color[1]),
            PorterDuff.Mode.SRC_ATOP)
        this.ivDestination.setColorFilter(Color.parseColor(ActivitiesMaster.color[0]),
            PorterDuff.Mode.SRC_ATOP)
    }
    
    private fun objectsStylishOrigin() {
        // City names use color[2]; the destination side sets the same colour so both ends match.
        this.tvOriginCity.setTextColor(Color.parseColor(ActivitiesMaster.color[2]))
        this.tvOriginCode.typeface = this.fonts["bold"]
        this.tvOriginCity.typeface = this.fonts["bold"]
        this.tvOriginAirport.typeface = this.fonts["normal"]
        this.tvOriginTime.typeface = this.fonts["bold"]
        this.tvOriginDate.typeface = this.fonts["small"]
    }
    
    private fun objectsStylishDuration() {
        // The background property setter needs API 16, so older devices fall back to
        // setBackgroundDrawable with the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.linearDuration.background = this.customDrawable
                .borderBottomTop("#80303030")
        } else {
            this.linearDuration.setBackgroundDrawable(this.customDrawable
                .borderBottomTop("#80303030"))
        }
        this.tvDurationInformation.typeface = this.fonts["normal"]
        this.tvDuration.typeface = this.fonts["bold"]
        this.tvConnectingType.typeface = this.fonts["normal"]
    }
    
    private fun objectsStylishDestination() {
        this.tvDestinationCity.setTextColor(Color.parseColor(ActivitiesMaster.color[2]))
        this.tvDestinationCode.typeface = this.fonts["bold"]
        this.tvDestinationCity.typeface = this.fonts["bold"]
        this.tvDestinationAirport.typeface = this.fonts["normal"]
        this.tvDestinationTime.typeface = this.fonts["bold"]
        this.tvDestinationDate.typeface = this.fonts["small"]
    }
    
    private fun objectsAction() {
        this.objectsActionTvConnectingType()
    }
    
    private fun objectsActionTvConnectingType() {
        this.tvConnectingType.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // A direct flight has no connections to list, so a tap does nothing when there is
                // only one segment.
                if (ActivitiesPesawatDetail.result.getJSONArray("segments").length() >
                    1) {
                    // Init
                    val bsdTransit = BottomSheetDialog(this@FragmentsActivitiesPesawatDetailFlight
                        .context as Context)
                    // Inflated with a null parent because the bottom sheet provides its own
                    // container through setContentView.
                    val v = LayoutInflater.from(this@FragmentsActivitiesPesawatDetailFlight
                        .context as Context).inflate(
                        R.layout.fragments_activities_pesawat_detail_flight_detail, null,
                        false)
                    val rvDynamic = v.findViewById<RecyclerView>(R.id.rvListItem)
                    
                    // Settings
                    rvDynamic.layoutManager = LinearLayoutManager(this@FragmentsActivitiesPesawatDetailFlight
                        .context)
                    // The adapter receives the whole result object, not just the segments array.
                    rvDynamic.adapter = AdapterFragmentsActivitiesPesawatDetailFlight(
                        this@FragmentsActivitiesPesawatDetailFlight.context as Context,
                        ActivitiesPesawatDetail.result)
                    
                    // Dialog
                    bsdTransit.setContentView(v)
                    bsdTransit.show()
                }
            }
        })
    }
}
