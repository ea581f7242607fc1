/*
 * Activity that, when created, only sets the v3_activities_shop layout as its content and holds no
 * other state.
 */
package com.garranex.manis.mobile.payment.v3

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.garranex.manis.mobile.payment.R

class ActivitiesShop : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v3_activities_shop)
    }
}
