/*
 * Shows one flight's carrier, route, seat class and fares by passenger type, and stores the
 * booking cost for later steps. onCreateView runs three phases in a fixed order: it looks up the
 * fonts and views, fills them from the shared JSON in ActivitiesPesawatDetail and
 * ActivitiesMaster, then applies typefaces and colours. Each fare method adds per-segment fares
 * into a price field and records the passenger count in its label's tag. The total step then reads
 * those tags back and writes the total plus the admin fee into shared preferences.
 */
package com.garranex.manis.mobile.payment.v1.fragments

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.android.volley.toolbox.NetworkImageView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.v1.ActivitiesPesawat
import com.garranex.manis.mobile.payment.v1.ActivitiesPesawatDetail
import com.garranex.manis.mobile.payment.v1.helpers.CustomDrawable
import com.garranex.manis.mobile.payment.volley.MySingleton

import java.text.NumberFormat

import org.json.JSONObject

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * The views and fonts are lateinit and are only assigned inside onCreateView, so no helper may run
 * before the declaration phase.
 */
class FragmentsActivitiesPesawatDetailFare : Fragment() {
	lateinit var customDrawable: CustomDrawable
	/**
	 * Three fonts are loaded, under the keys "small", "normal" and "bold", but the styling code
	 * only applies "normal" and "bold".
	 */
	lateinit var fonts: HashMap<String, Typeface>

	// View
	lateinit var v: View

	lateinit var tvAirlineTitle: TextView
	lateinit var nivAirline: NetworkImageView
	lateinit var tvAirlineName: TextView
	lateinit var tvOrigin: TextView
	lateinit var ivProgress: ImageView
	lateinit var tvDestination: TextView
	lateinit var tvSeatClass: TextView

	lateinit var tvPriceTitle: TextView
	lateinit var tvPriceAdultsInformation: TextView
	lateinit var tvPriceAdults: TextView
	lateinit var tvPriceChildsInformation: TextView
	lateinit var tvPriceChilds: TextView
	lateinit var tvPriceInfantsInformation: TextView
	lateinit var tvPriceInfants: TextView
	lateinit var clPriceTotal: ConstraintLayout
	lateinit var tvPriceTotalInformation: TextView
	lateinit var tvPriceTotal: TextView

	// View holder pricing
	var priceAdults: Int = 0
	var priceChilds: Int = 0
	var priceInfants: Int = 0

	/**
	 * The order matters: the default-value and styling phases dereference lateinit views and
	 * fonts, so they would throw if they ran before objectsDeclaration.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Inflate the layout for this fragment
		v = inflater.inflate(R.layout.fragments_activities_pesawat_detail_fare, container, false)

		// Object declaration
		objectsDeclaration()

		// Object's value
		objectsDefault()

		// Object's ui
		objectsStylish()
		return v
	}

	private fun objectsDeclaration() {
		objectsDeclarationSupports()

		// Page
		objectsDeclarationFonts()

		// Body
		objectsDeclarationAirline()
		objectsDeclarationPrice()
	}

	private fun objectsDeclarationSupports() {
		customDrawable = CustomDrawable()
	}

	/**
	 * Uses context!!, so this throws if the fragment is not attached when its view is created.
	 */
	private fun objectsDeclarationFonts() {
		fonts = HashMap(3)

		fonts["small"] = Typeface.createFromAsset(context!!.assets, "fonts/continuum/first.ttf")
		fonts["normal"] = Typeface.createFromAsset(context!!.assets, "fonts/continuum/second.ttf")
		fonts["bold"] = Typeface.createFromAsset(context!!.assets, "fonts/continuum/third.ttf")
	}

	private fun objectsDeclarationAirline() {
		tvAirlineTitle = v.findViewById(R.id.tvAirlineTitle)
		nivAirline = v.findViewById(R.id.nivAirline)
		tvAirlineName = v.findViewById(R.id.tvAirlineName)
		tvOrigin = v.findViewById(R.id.etOrigin)
		ivProgress = v.findViewById(R.id.ivProgress)
		tvDestination = v.findViewById(R.id.etDestination)
		tvSeatClass = v.findViewById(R.id.tvSeatClass)
	}

	private fun objectsDeclarationPrice() {
		tvPriceTitle = v.findViewById(R.id.tvPriceTitle)
		tvPriceAdultsInformation = v.findViewById(R.id.tvPriceAdultsInformation)
		tvPriceAdults = v.findViewById(R.id.tvPriceAdults)
		tvPriceChildsInformation = v.findViewById(R.id.tvPriceChildsInformation)
		tvPriceChilds = v.findViewById(R.id.tvPriceChilds)
		tvPriceInfantsInformation = v.findViewById(R.id.tvPriceInfantsInformation)
		tvPriceInfants = v.findViewById(R.id.tvPriceInfants)
		clPriceTotal = v.findViewById(R.id.clPriceTotal)
		tvPriceTotalInformation = v.findViewById(R.id.tvPriceTotalInformation)
		tvPriceTotal = v.findViewById(R.id.tvPriceTotal)
	}

	/**
	 * Default Value
	 */
	private fun objectsDefault() {
		objectsDefaultAirline()
		objectsDefaultPrice()
	}

	/**
	 * The first segment's carrierCode is the key into the "<className>_airline" object, which
	 * supplies the logo URL and the display name; a missing key throws JSONException.
	 */
	private fun objectsDefaultAirline() {
		// Contains carrier information
		val airlineJSON = ActivitiesMaster.jsonMParameter
				.getJSONObject(ActivitiesPesawat.className + "_airline")
				.getJSONObject(ActivitiesPesawatDetail.result.getJSONArray("segments").getJSONObject(0).getJSONObject("flightDesignator").getString("carrierCode"))
		val segmentJSONArray = ActivitiesPesawatDetail.result.getJSONArray("segments")

		tvAirlineTitle.text = ActivitiesMaster.jsonMParameter.getString(ActivitiesPesawatDetail.className + "_tab_rates_airline")

		nivAirline.setImageUrl(airlineJSON.getString("image_url"), MySingleton.getInstance(context).imageLoader)
		tvAirlineName.text = airlineJSON.getString("name")
		// The origin comes from the first segment and the destination from the last, so a
		// single-segment flight takes both from the same object.
		tvOrigin.text = segmentJSONArray.getJSONObject(0).getJSONObject("origin").getString("code")
		tvDestination.text = segmentJSONArray.getJSONObject(segmentJSONArray.length() - 1).getJSONObject("destination").getString("code")
		// The seat class title comes from the search request, not from the result.
		tvSeatClass.text = ActivitiesPesawatDetail.request.getJSONObject("params").getJSONObject("seatClass").getString("title")
	}

	private fun objectsDefaultPrice() {
		// Pax management
		val paxTypeCountJSON = ActivitiesPesawatDetail.request.getJSONObject("params").getJSONObject("paxTypeCount")

		tvPriceTitle.text = ActivitiesMaster.jsonMParameter.getString(ActivitiesPesawatDetail.className + "_tab_rates_price")

		// The price fields live on the fragment and the fare methods add to them with +=, so
		// without this reset a recreated view would add the same fares a second time.
		priceAdults = 0
		priceChilds = 0
		priceInfants = 0

		// Adult pricing's
		objectsDefaultPriceAdults(paxTypeCountJSON)
		// Childs pricing's
		objectsDefaultPriceChilds(paxTypeCountJSON)
		// Infants pricing's
		objectsDefaultPriceInfants(paxTypeCountJSON)
		// Total pricing
		objectsDefaultPriceTotal()
	}

	/**
	 * Sums the adult fare for one passenger across all segments, then multiplies by the ADT count
	 * only for display. For example, segments whose ADT totalFare is 500000 and 300000 give
	 * priceAdults 800000; with ADT = 2 the label shows "IDR. " followed by 1600000, grouped in the
	 * default locale's style.
	 */
	private fun objectsDefaultPriceAdults(paxTypeCountJSON: JSONObject) {
		val segmentJSONArray = ActivitiesPesawatDetail.result.getJSONArray("segments")
		val fareGroupCode = ActivitiesPesawatDetail.request.getJSONObject("params").getJSONObject("seatClass").getString("content")

		for (i in 0 until segmentJSONArray.length()) {
			// Fares are scanned from last to first. The first fare whose fareGroupCode equals the
			// seat class content and that has an ADT entry adds its fare, then break@fares moves
			// on to the next segment. A matching fare with no ADT entry lets the scan go on to
			// earlier fares. A segment with no match adds nothing.
			fares@ for (j in segmentJSONArray.getJSONObject(i).getJSONArray("fares").length() - 1 downTo 0) {
				val paxTypeCount = segmentJSONArray.getJSONObject(i).getJSONArray("fares").getJSONObject(j)
				if (paxTypeCount.getString("fareGroupCode") == fareGroupCode) {
					for (k in 0 until paxTypeCount.getJSONArray("paxFares").length()) {
						if (paxTypeCount.getJSONArray("paxFares").getJSONObject(k).getString("paxType") == "ADT") {
							priceAdults += paxTypeCount.getJSONArray("paxFares").getJSONObject(k).getInt("totalFare")
							break@fares
						}
					}
				}
			}
		}

		// The literal "$count" placeholder in the localized label is replaced with the passenger
		// count string.
		tvPriceAdultsInformation.text = ActivitiesMaster.jsonMParameter
				.getString(ActivitiesPesawatDetail.className + "_tab_rates_price_adults")
				.replace("\$count", paxTypeCountJSON.getString("ADT"))
		// The count is kept as the tag because objectsDefaultPriceTotal rebuilds the total from
		// these tags, not from the JSON.
		tvPriceAdultsInformation.tag = paxTypeCountJSON.getString("ADT")
		tvPriceAdults.text = "IDR. ${NumberFormat.getInstance().format(priceAdults * paxTypeCountJSON.getInt("ADT"))}"
	}

	private fun objectsDefaultPriceChilds(paxTypeCountJSON: JSONObject) {
		// When there are no children, the whole row is hidden. Its parent must be a
		// ConstraintLayout, or the cast throws.
		if (paxTypeCountJSON.getInt("CHD") == 0)
			(tvPriceChilds.parent as ConstraintLayout).visibility = View.GONE
		else {
			val segmentJSONArray = ActivitiesPesawatDetail.result.getJSONArray("segments")
			val fareGroupCode = ActivitiesPesawatDetail.request.getJSONObject("params").getJSONObject("seatClass").getString("content")

			for (i in 0 until segmentJSONArray.length()) {
				fares@ for (j in segmentJSONArray.getJSONObject(i).getJSONArray("fares").length() - 1 downTo 0) {
					val paxTypeCount = segmentJSONArray.getJSONObject(i).getJSONArray("fares").getJSONObject(j)
					if (paxTypeCount.getString("fareGroupCode") == fareGroupCode) {
						for (k in 0 until paxTypeCount.getJSONArray("paxFares").length()) {
							if (paxTypeCount.getJSONArray("paxFares").getJSONObject(k).getString("paxType") == "CHD") {
								priceChilds += paxTypeCount.getJSONArray("paxFares").getJSONObject(k).getInt("totalFare")
								break@fares
							}
						}
					}
				}
			}

			tvPriceChildsInformation.text = ActivitiesMaster.jsonMParameter
					.getString(ActivitiesPesawatDetail.className + "_tab_rates_price_childs")
					.replace("\$count", paxTypeCountJSON.getString("CHD"))
			tvPriceChildsInformation.tag = paxTypeCountJSON.getString("CHD")
			tvPriceChilds.text = "IDR. ${NumberFormat.getInstance().format(priceChilds * paxTypeCountJSON.getInt("CHD"))}"
		}
	}

	private fun objectsDefaultPriceInfants(paxTypeCountJSON: JSONObject) {
		// Same pattern as the child row: a zero INF count hides the row, and otherwise the
		// matching INF paxFare of each segment is summed.
		if (paxTypeCountJSON.getInt("INF") == 0)
			(tvPriceInfants.parent as ConstraintLayout).visibility = View.GONE
		else {
			val segmentJSONArray = ActivitiesPesawatDetail.result.getJSONArray("segments")
			val fareGroupCode = ActivitiesPesawatDetail.request.getJSONObject("params").getJSONObject("seatClass").getString("content")

			for (i in 0 until segmentJSONArray.length()) {
				fares@ for (j in segmentJSONArray.getJSONObject(i).getJSONArray("fares").length() - 1 downTo 0) {
					val paxTypeCount = segmentJSONArray.getJSONObject(i).getJSONArray("fares").getJSONObject(j)
					if (paxTypeCount.getString("fareGroupCode") == fareGroupCode) {
						for (k in 0 until paxTypeCount.getJSONArray("paxFares").length()) {
							if (paxTypeCount.getJSONArray("paxFares").getJSONObject(k).getString("paxType") == "INF") {
								priceInfants += paxTypeCount.getJSONArray("paxFares").getJSONObject(k).getInt("totalFare")
								break@fares
							}
						}
					}
				}
			}

			tvPriceInfantsInformation.text = ActivitiesMaster.jsonMParameter
					.getString(ActivitiesPesawatDetail.className + "_tab_rates_price_infants")
					.replace("\$count", paxTypeCountJSON.getString("INF"))
			tvPriceInfantsInformation.tag = paxTypeCountJSON.getString("INF")
			tvPriceInfants.text = "IDR. ${NumberFormat.getInstance().format(priceInfants * paxTypeCountJSON.getInt("INF"))}"
		}
	}

	private fun objectsDefaultPriceTotal() {
		// The admin fee is stored as a string preference, so a value that is not numeric makes
		// parseInt throw NumberFormatException.
		val admin = Integer.parseInt(ActivitiesMaster.sharedPreferences.getPreferences("flight_admin"))
		// Each per-passenger price is multiplied by the count held in its tag. For example, with
		// adults 800000 × 2, children 600000 × 1 and infants 80000 × 1, the total is 2280000.
		val total = priceAdults * Integer.parseInt(tvPriceAdultsInformation.tag.toString()) +
				priceChilds * Integer.parseInt(tvPriceChildsInformation.tag.toString()) +
				priceInfants * Integer.parseInt(tvPriceInfantsInformation.tag.toString())

		// The displayed total leaves out the admin fee. The stored value is keyed by the current
		// "flight_avail_position", so each flight position keeps its own cost. Continuing the
		// example, an admin fee of 15000 stores "2295000".
		tvPriceTotal.text = "IDR. ${NumberFormat.getInstance().format(total)}"
		// Stored cost includes the admin fee
		ActivitiesMaster.sharedPreferences.setPreferences("flight_costs:${ActivitiesMaster.sharedPreferences.getPreferences("flight_avail_position")}", (total + admin).toString())
	}

	/**
	 * Styling runs last because it sets typefaces on views that the declaration phase looked up.
	 */
	private fun objectsStylish() {
		objectsStylishAirline()
		objectsStylishPrice()
	}

	private fun objectsStylishAirline() {
		tvAirlineTitle.typeface = fonts["bold"]
		tvAirlineName.typeface = fonts["normal"]
		tvOrigin.typeface = fonts["normal"]
		tvDestination.typeface = fonts["normal"]
		tvSeatClass.typeface = fonts["bold"]
	}

	private fun objectsStylishPrice() {
		// The first entry of ActivitiesMaster.color must be a colour string that Color.parseColor
		// accepts, or it throws IllegalArgumentException.
		clPriceTotal.setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]))
		tvPriceTitle.typeface = fonts["bold"]
		tvPriceAdultsInformation.typeface = fonts["normal"]
		tvPriceAdults.typeface = fonts["normal"]
		tvPriceChildsInformation.typeface = fonts["normal"]
		tvPriceChilds.typeface = fonts["normal"]
		tvPriceInfantsInformation.typeface = fonts["normal"]
		tvPriceInfants.typeface = fonts["normal"]
		tvPriceTotalInformation.typeface = fonts["normal"]
		tvPriceTotal.typeface = fonts["normal"]
	}
}
