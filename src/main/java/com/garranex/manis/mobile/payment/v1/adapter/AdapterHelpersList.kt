/*
 * Lists help entries from a JSON array. Each entry shows an icon loaded from a URL, a title and a
 * subtitle. Tapping an entry either opens the in-app chat screen or sends its content string as a
 * URI to a view intent. Only the style value 0 has a layout here.
 */
package com.garranex.manis.mobile.payment.v1.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.TextView

import com.android.volley.toolbox.NetworkImageView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v1.ActivitiesChat
import com.garranex.manis.mobile.payment.volley.MySingleton

import org.json.JSONArray

class AdapterHelpersList(val context: Context, private val dataCollection: JSONArray, private val styleList: Int, private val font: Array<Typeface>): BaseAdapter() {
	private val layoutInflater : LayoutInflater
	
	init {
		layoutInflater = LayoutInflater.from(context)
	}
		
	/**
	 * Only styleList 0 produces a row, built by styleListCS for the given position.
	 */
	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
		var view : View? = null
		if (styleList == 0) {
			view = styleListCS(position)
		}
		return view!!
	}
	
	private fun styleListCS(position: Int) : View {
		var view = layoutInflater.inflate(R.layout.helpers_list_rows_cs, null)
		var rows = view.findViewById<FrameLayout>(com.garranex.manis.mobile.payment.arba.R.id.frameItem)
		var nivIcon = view.findViewById<NetworkImageView>(com.garranex.manis.mobile.payment.arba.R.id.nivIcon)
		var tvTitle = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvTitle)
		var tvSubTitle = view.findViewById<TextView>(R.id.tvSubTitle)
		
		var json = dataCollection.getJSONObject(position)
		
		// The row's tag holds its position in dataCollection.
		rows.tag = position
		// The launcher icon is set as the default image, shown until the csIcon URL has loaded.
		nivIcon.setDefaultImageResId(R.mipmap.ic_launcher)
		nivIcon.setImageUrl(json.getString("csIcon"), MySingleton.getInstance(context).getImageLoader())
		tvTitle.setText(json.getString("csTitle"))
		tvSubTitle.setText(json.getString("csSubtitle"))
		
	
		tvTitle.setTypeface(font[2])
		tvSubTitle.setTypeface(font[1])
		// A csContent of exactly "livechat" opens ActivitiesChat. Any other csContent value is
		// handed to clickStyleListCS as a link to open.
		rows.setOnClickListener {
			if (json.getString("csContent") == "livechat" ) {
				val intent = Intent(context, ActivitiesChat::class.java);
				context.startActivity(intent);
			} else {
				clickStyleListCS(position)
			}
		}
		
		return view
	}
	
	private fun clickStyleListCS(position: Int) {
		var dataCollectionX =  dataCollection.getJSONObject(position)
		val i = Intent(Intent.ACTION_VIEW, Uri.parse(dataCollectionX.getString("csContent")))
		// The new-task flag is needed because context is a plain Context, and starting an activity
		// from one that is not an Activity requires it.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		context.startActivity(i)
	}
	
	override fun getItem(position: Int): Any {
		return position
	}
	
	override fun getItemId(position: Int): Long {
		return position.toLong()
	}
	
	/**
	 * Row count is the length of the array given at construction, and the adapter never changes
	 * it.
	 */
	override fun getCount(): Int {
		return dataCollection.length()
	}
}
