/*
 * Transfer screen that reads its setup from intent extras and builds an ObjectsDefaults helper
 * from the parsed parameters. It then styles the toolbar and background and wires the navigation
 * button to go back. Setup runs in a fixed order in onCreate: parsing comes first and creates the
 * helper, then toolbar and stepper, then styling that also goes through the helper.
 */
package com.garranex.manis.mobile.payment.v1

import android.os.Build
import android.os.Bundle
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v1.helpers.ObjectsDefaults

import org.json.JSONObject

class ActivitiesTransfer : ActivitiesMaster(){

    lateinit var data: JSONObject

    /**
     * objectsDefault must come before objectsStylish, because the background styling goes through
     * objectsDefaults, which is only assigned during parsing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_transfer)
        objectsDefault()
        objectsStylish()
        objectsAction()
    }

    private fun objectsDefault(){
        objectsDefaultJson()
        objectsDefaultToolbar()
        objectsDefaultStepper()
    }

    /**
     * className comes from the class name: ActivitiesTransfer lowercases to activitiestransfer and
     * becomes act_transfer. It is written into jsonMParameter before that object is handed to
     * ObjectsDefaults.
     */
    private fun objectsDeclaration(){
        className = javaClass.simpleName.toLowerCase().replace("activities","act_",false)
        jsonMParameter.put("className",className)
        objectsDefaults = ObjectsDefaults(applicationContext,jsonMParameter)
    }

    /**
     * The data extra holds JSON whose mParameter field is itself a JSON string, so it is parsed
     * twice; the response extra fills jsonMenuResponse. Malformed JSON throws JSONException.
     */
    private fun objectsDefaultJson(){
        var tmpData = intent.getStringExtra("data")
        data = JSONObject(tmpData)

        tmpData = data.getString("mParameter")
        jsonMParameter = JSONObject(tmpData)

        tmpData =  intent.getStringExtra("response")
        jsonMenuResponse = JSONObject(tmpData)

        objectsDeclaration()
    }

    private fun objectsDefaultToolbar(){
        objectsDefaults.toolbar(
            findViewById(R.id.toolbar),
            findViewById(R.id.toolbarTitle),
            findViewById(R.id.toolbarSubTitle))
    }

    private fun objectsDefaultStepper(){
        objectsDefaults.Stepper(findViewById(R.id.frameStepper))
    }

    private fun objectsStylish(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor(color[2])
        }
        objectsStylishBackground()
        objectsStylishToolbar()
    }

    private fun objectsStylishBackground(){
        objectsDefaults.background(findViewById<LinearLayout>(R.id.background))
    }

    private fun objectsStylishToolbar(){
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(color[0]))
        findViewById<TextView>(R.id.toolbarTitle).typeface = fontContinuum[2]
        findViewById<TextView>(R.id.toolbarSubTitle).typeface = fontContinuum[2]
    }

    private fun objectsAction(){
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Finishes without calling super, then overridePendingTransition plays home_in and home_out;
     * the toolbar navigation button ends up here too.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.home_in,R.anim.home_out)
    }

}
