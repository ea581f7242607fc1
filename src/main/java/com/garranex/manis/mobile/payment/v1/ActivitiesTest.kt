/*
 * Shows a test screen whose one button, when tapped, reads pulsa.png from external storage, first
 * through Drawable.createFromPath and then through BitmapFactory.decodeFile.
 */
package com.garranex.manis.mobile.payment.v1

import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.garranex.manis.mobile.payment.R

class ActivitiesTest : AppCompatActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_test)
        findViewById<Button>(R.id.btnLoadImage).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The path is the external storage root, then a folder named by the app_name
                // string resource, then pulsa.png; both calls build it the same way.
                Drawable.createFromPath(Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name) + "/pulsa.png")
                BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name) + "/pulsa.png")
            }
        })
    }
}
