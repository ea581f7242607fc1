/*
 * Shows the permission-request layout and nothing else; it extends AppCompatActivity directly, not
 * the shared base activity.
 */
package com.garranex.manis.mobile.payment.v1

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.garranex.manis.mobile.payment.R

class ActivitiesRequestPermission : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_request_permission)
    }
}
