/*
 * Bare activity that only inflates the activities_upload layout when created; it holds no state or
 * handlers.
 */
package com.garranex.manis.mobile.payment.v1

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.garranex.manis.mobile.payment.R

class ActivitiesUpload : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_upload)
    }
}
