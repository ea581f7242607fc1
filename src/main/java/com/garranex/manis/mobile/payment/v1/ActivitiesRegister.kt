/*
 * Shows the registration screen by setting its layout once the base class's onCreate has run.
 */
package com.garranex.manis.mobile.payment.v1

import android.os.Bundle

import com.garranex.manis.mobile.payment.R

class ActivitiesRegister : ActivitiesMaster() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_register)
    }

    private fun send() {

    }
}
