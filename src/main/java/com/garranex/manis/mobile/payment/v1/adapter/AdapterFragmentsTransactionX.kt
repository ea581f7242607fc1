/*
 * Shows transaction records as expandable cards and narrows them by a search text. Each record is
 * a JSON object with icon, title, subtitle and a data array of key/value pairs. getCount and
 * getView read rows from transaction_filter. ValueFilter always searches transaction_source and
 * publishes its matches back into transaction_filter. notifyDataSetChanged then makes the list
 * redraw from that array. Tapping a card's print icon hands that record's JSON to the
 * AdapterListener.
 */
package com.garranex.manis.mobile.payment.v1.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.toolbox.NetworkImageView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v1.ActivitiesHome
import com.garranex.manis.mobile.payment.volley.MySingleton

import org.json.JSONArray
import org.json.JSONObject

class AdapterFragmentsTransactionX(val context: ActivitiesHome, private val transaction: JSONArray, private val adapterListener: AdapterListener): BaseAdapter(), Filterable {
	private var valueFilter : ValueFilter? = null
	private val layoutInflater: LayoutInflater
	
	/**
	 * These arrays live in the companion object, so every instance of this adapter reads and
	 * replaces the same two arrays.
	 */
	companion object {
		lateinit var transaction_filter: JSONArray
		lateinit var transaction_source: JSONArray
	}
	
	/**
	 * Each new adapter points both the unfiltered source and the displayed list at its own array,
	 * so nothing is filtered until the filter first publishes.
	 */
	init {
		layoutInflater = LayoutInflater.from(context)
		transaction_source = transaction
		transaction_filter = transaction
	}
	
	inner class ValueFilter: Filter() {
		override fun performFiltering(constraint: CharSequence?): FilterResults {
			var results = FilterResults()
			
			// An empty search shows the whole source array again rather than an empty list.
			if (constraint!!.toString().isEmpty()) {
				results.values = transaction_source
				results.count = transaction_source.length()
			} else {
				var data = JSONArray()
				
				// A row matches on its title, its subtitle or any key/value pair of its data
				for (i in 0 until transaction_source.length()) {
					var rows = transaction_source.getJSONObject(i)
					var title = rows.getString("title").toLowerCase()
					var subtitle = rows.getString("subtitle").toLowerCase()
					
					// Matching is a case-insensitive substring test. With the search "PAY" lowered
					// to "pay", a title "Payment" matches here, and the subtitle and data are not
					// checked.
					if (title.contains(constraint.toString().toLowerCase())) {
						data.put(rows)
					} else if (subtitle.contains(constraint.toString().toLowerCase())) {
						data.put(rows)
					} else {
						// The data entries are only searched when neither title nor subtitle
						// matched.
						var jArray = rows.getJSONArray("data");
						
						for (x in 0 until jArray.length()) {
							var key = jArray.getJSONObject(x).getString("key").toLowerCase()
							var value = jArray.getJSONObject(x).getString("value").toLowerCase()
							
							if (key.contains(constraint.toString().toLowerCase())) {
								data.put(rows)
								// The break stops at the first matching entry, so a record joins
								// the results at most once even if several key/value pairs match.
								break
							} else if (value.contains(constraint.toString().toLowerCase())) {
								data.put(rows)
								break
							}
						}
					}
				}
				
				results.values = data
				results.count = data.length()
			}
			
			return results
		}
		
		override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
			// Replacing transaction_filter before notifyDataSetChanged is what makes getCount and
			// getView report the filtered rows.
			transaction_filter = results!!.values as JSONArray
			notifyDataSetChanged()
		}
	}
	
	/**
	 * Adds one inflated row per entry of the record's data array, showing its key and value. Rows
	 * are appended, so this relies on linearData being freshly inflated each time.
	 */
	private fun linearDataContent(linearData: LinearLayout, dataCollection: JSONObject) {
		for (i in 0 until dataCollection.getJSONArray("data").length()) {
			var data = dataCollection.getJSONArray("data").getJSONObject(i)
			var row = layoutInflater.inflate(R.layout.fragments_transaction_maximize_row, null, false)
			
			var tvTitle = row.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvTitle)
			var tvValue = row.findViewById<TextView>(R.id.tvValue)
			
			tvTitle.setText(data.getString("key"))
			tvValue.setText(data.getString("value"))
			
			tvTitle.typeface = context.font[2];
			tvValue.typeface = context.font[2];
			
			linearData.addView(row)
		}
	}
	
	/**
	 * A new card is inflated for every call and filled from transaction_filter at this position,
	 * so positions refer to the filtered list, not the source.
	 */
	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
		var view = layoutInflater.inflate(R.layout.fragments_transaction_maximize, null, false)
		
		var frameHeader = view.findViewById<FrameLayout>(R.id.frameHeader)
		var nivIcon = view.findViewById<NetworkImageView>(com.garranex.manis.mobile.payment.arba.R.id.nivIcon)
		var tvTitle = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvTitle)
		var tvSubtitle = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvSubtitle)
		var ivCollapse = view.findViewById<ImageView>(R.id.ivCollapse)
		
		var frameData = view.findViewById<FrameLayout>(R.id.frameData)
		var linearData = view.findViewById<LinearLayout>(R.id.linearData)
		var ivEmail = view.findViewById<ImageView>(R.id.ivEmail)
		var ivPdf = view.findViewById<ImageView>(R.id.ivPdf)
		var ivPrint = view.findViewById<ImageView>(R.id.ivPrint)
		
		var dataCollection = transaction_filter.getJSONObject(position)
		// An icon value containing "http" is fetched through the shared Volley image loader. Any
		// other value is looked up as a mipmap resource name in this app's package.
		if (dataCollection.getString("icon").contains("http")) {
			nivIcon.setImageUrl(dataCollection.getString("icon"), MySingleton.getInstance(context).getImageLoader());
		} else {
			nivIcon.setDefaultImageResId(context.resources.getIdentifier(dataCollection.getString("icon"), "mipmap", context.packageName))
		}
		tvTitle.setText(dataCollection.getString("title"))
		tvSubtitle.setText(dataCollection.getString("subtitle"))
		
		linearDataContent(linearData, dataCollection)
	
		tvTitle.typeface = context.font[2]
		tvSubtitle.typeface = context.font[2]
		
		ivCollapse.setColorFilter(Color.parseColor("#303030"));
		ivEmail.setColorFilter(Color.parseColor("#0C65B2"));
		ivPdf.setColorFilter(Color.parseColor("#BB1D1D"));
		ivPrint.setColorFilter(Color.parseColor("#303030"));
		
		// Toggles the details panel. Showing it turns the arrow by 180 degrees, and hiding it
		// turns it back to 0.
		ivCollapse.setOnClickListener {
			if (frameData.visibility == View.GONE) {
				frameData.visibility = View.VISIBLE
				ivCollapse.setRotation(180F)
			} else {
				frameData.visibility = View.GONE
				ivCollapse.setRotation(0F)
			}
		}
		
		// The listener gets the JSON object of this card's record as it was when the view was
		// built.
		ivPrint.setOnClickListener {
			adapterListener.result(dataCollection)
		}
		
		return view
	}
	
	override fun getItem(position: Int): Any {
		return position
	}
	
	override fun getItemId(position: Int): Long {
		return position.toLong()
	}
	
	/**
	 * Counts the filtered array, so the list shrinks and grows with each published filter result.
	 */
	override fun getCount(): Int {
		return transaction_filter.length()
	}
	
	override fun getFilter(): Filter {
		// The filter is created on first request and the same instance is returned afterwards.
		if (valueFilter == null) {
			valueFilter = ValueFilter()
		}
		return valueFilter!!
	}
}
