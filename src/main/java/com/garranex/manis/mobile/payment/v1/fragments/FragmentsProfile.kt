/*
 * Shows the settings list built from ActivitiesMaster.jsonPengaturan inside the home activity, and
 * passes each tapped entry to MenuControllers for handling. onCreateView inflates the settings
 * layout, finds the host and the list, then sets the adapter. While the page is visible it takes
 * over the shared toolbar and routes its clicks here.
 */
package com.garranex.manis.mobile.payment.v1.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.listener.MenuListener
import com.garranex.manis.mobile.payment.v1.ActivitiesHome
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.v1.adapter.AdapterFragmentsSettings
import com.garranex.manis.mobile.payment.v1.helpers.MenuControllers

import org.json.JSONObject

class FragmentsProfile : Fragment(), Toolbar.OnMenuItemClickListener {
    private lateinit var activitiesHome: ActivitiesHome
    private lateinit var fragView: View
    private lateinit var listItem: ListView

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Skipped until onCreateView has set activitiesHome. Item 0 is only switched on when
        // customer-service data exists, and items 1 to 7 are hidden.
        if (this::activitiesHome.isInitialized && isVisibleToUser) {
            if (ActivitiesMaster.jsonCustomerService.length() != 0) activitiesHome.findViewById<Toolbar>(R.id.toolbar)
                .menu.getItem(0).isVisible = true
            activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(1).isVisible = false
            activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(2).isVisible = false
            activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(3).isVisible = false
            activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(4).isVisible = false
            activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(5).isVisible = false
            activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(6).isVisible = false
            activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(7).isVisible = false
            activitiesHome.findViewById<Toolbar>(R.id.toolbar)
                .setOnMenuItemClickListener(this@FragmentsProfile)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragView = inflater.inflate(R.layout.fragments_settings, container, false)
        objectsDeclaration()
        objectsDefault()
        objectsAction()

        return fragView
    }

    private fun objectsDeclaration() {
        activitiesHome = activity as ActivitiesHome
        listItem = fragView.findViewById(com.garranex.manis.mobile.payment.arba.R.id.listItem)
        // A null divider removes the lines between list rows.
        listItem.divider = null
    }

    private fun objectsDefault() {
        val obj = ActivitiesMaster.jsonPengaturan
        val listener = object : AdapterListener {
            // Each tap runs the tapped entry through MenuControllers with the primary colour and
            // font. Both callbacks are empty, so nothing on this page changes afterwards.
            override fun result(result: JSONObject) {
                MenuControllers.init(activitiesHome, ActivitiesMaster.color[0]!!, ActivitiesMaster.fontContinuum[2]!!)
                    .execute(result, object : MenuListener {
                        override fun continueExec(obj: Any?) {
                            // success
                        }

                        override fun cancelExec(obj: Any?) {
                            // cancel
                        }
                    })
            }

        }
        // The adapter receives the host activity, the settings JSON and the tap listener.
        listItem.adapter = AdapterFragmentsSettings(activitiesHome, obj, listener)
    }

    private fun objectsAction() {

    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        if (item!!.itemId == R.id.menuCS) {
            activitiesHome.menuCS()
        }
        // Returns true for any item; only the customer-service item has an effect.
        return true
    }


}
