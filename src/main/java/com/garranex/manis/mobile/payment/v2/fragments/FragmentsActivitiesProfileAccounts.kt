/*
 * Shows the accounts from the host ActivitiesProfile's fragmentsData as a vertical list.
 * onCreateView inflates the layout, then objCall runs declaration, default, styling and action in
 * that order. Declaration must run first because it sets parent and rvList, which objDefault
 * needs. The list is built at once if the parent reports its data ready. Otherwise it is built
 * later, when the parent sends "defaultsList" through the listener this fragment installs on it.
 */
package com.garranex.manis.mobile.payment.v2.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.v2.ActivitiesProfile
import com.garranex.manis.mobile.payment.v2.adapter.AdapterFragmentsActivitiesProfileAccounts
import org.json.JSONObject

class FragmentsActivitiesProfileAccounts : FragmentsMaster() {

	/**
	 * Turns "FragmentsActivitiesProfileAccounts" into "FragActivitiesProfileAccounts".
	 */
	override var className: String = javaClass.simpleName.replace("Fragments", "Frag")
	override var parameter: JSONObject = JSONObject()

	/**
	 * Set in onCreateView before objCall runs; reading it earlier throws.
	 */
	lateinit var v: View

	override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?
	): View {
		v = inflater.inflate(R.layout.v2_fragments_activities_profile_accounts, container, false)
		objCall()
		return v
	}

	override fun objCall() {
		objDeclaration()
		objDefault()
		objStylish()
		objAction()
	}

	lateinit var parent: ActivitiesProfile
	lateinit var rvList: RecyclerView

	override fun objDeclaration() {
		//Parent
		parent = activity as ActivitiesProfile
		//RecyclerView
		rvList = v.findViewById(R.id.rvList)

		objDeclarationListener()
	}

	override fun objDefault() {
		// When the data is not ready yet, the list stays empty until the "defaultsList" signal
		// arrives.
		if (parent.getFragmentsDataStatus()) objDefaultList()
	}

	override fun objStylish() {
	}

	override fun objAction() {
	}

	//Listener

	private fun objDeclarationListener() {
		//Fragment APA Listener
		parent.fragAPAListener = object : AnyListener {
			override fun result(vararg any: Any?) {
				// Signals that arrive after this fragment's view is gone are ignored.
				if (!isAdded || view == null) return
				// Only the first argument is read, as a String; any other key does nothing.
				when (any[0] as String) {
					"defaultsList" -> objDefaultList()
				}
			}
		}
	}

	//List

	private fun objDefaultList() {
		rvList.layoutManager = LinearLayoutManager(context).apply { orientation = LinearLayoutManager.VERTICAL }
		// Each call replaces the layout manager and adapter, so a repeated signal rebuilds the
		// list from the current data. getJSONArray throws if "accounts" is absent.
		rvList.adapter = AdapterFragmentsActivitiesProfileAccounts(
				context!!,
				parent.fragmentsData.getJSONArray("accounts"),
				object : AdapterListener {
					override fun result(result: JSONObject) {
					}
				})
	}

}
