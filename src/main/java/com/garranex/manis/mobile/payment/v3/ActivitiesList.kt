/*
 * Shows the activities_list layout and does nothing else; it extends AppCompatActivity directly
 * rather than ActivitiesMaster.
 */
package com.garranex.manis.mobile.payment.v3

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.garranex.manis.mobile.payment.R

class ActivitiesList : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_list)
    }
}
