/*
 * Sets the news layout after ActivitiesMaster's onCreate, then runs three private setup steps with
 * empty bodies, so the screen shows only what the layout defines.
 */
package com.garranex.manis.mobile.payment.v1

import android.os.Bundle

import com.garranex.manis.mobile.payment.R

class ActivitiesNews : ActivitiesMaster() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_news)

        objectsDefault()
        objectsStylish()
        objectsAction()
    }

    private fun objectsAction() {
    }

    private fun objectsDefault() {
    }

    private fun objectsStylish() {
    }

}
