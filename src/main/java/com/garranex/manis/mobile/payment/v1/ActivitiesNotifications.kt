/*
 * Shows the notifications layout and adds no behaviour beyond the base AppCompatActivity.
 */
package com.garranex.manis.mobile.payment.v1

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.garranex.manis.mobile.payment.R

class ActivitiesNotifications : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_notifications)
    }
}
