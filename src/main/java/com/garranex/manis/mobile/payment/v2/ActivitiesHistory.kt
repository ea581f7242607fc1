/*
 * Builds the history screen through the same objCall sequence as the other screens, but
 * objDeclaration, objDefault, objStylish and objAction are empty here, so only the layout is
 * shown. objDeclarationParameter takes this screen's section from the stored menu configuration
 * rather than from the intent.
 */
package com.garranex.manis.mobile.payment.v2

import android.os.Bundle
import android.util.Log

import com.garranex.manis.mobile.payment.R

import org.json.JSONException
import org.json.JSONObject

class ActivitiesHistory : ActivitiesMaster() {

    override var className: String   = this.javaClass.simpleName.replace("Activities", "Act")
    override var parameter: JSONObject = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activities_history)

        try {
            objCall()
        } catch (e: JSONException) {
            Log.d(className, e.message!!)
        } catch (e: NullPointerException) {
            Log.d(className, e.message!!)
        } catch (e: RuntimeException) {
            Log.d(className, e.message!!)
        }
    }

    override fun objCall() {
        objDeclaration()
        objDefault()
        objStylish()
        objAction()
    }

    override fun objDeclaration() {
    }

    /**
     * Scans the "start" array of the stored "menuAndConfigurations" JSON for the first entry whose
     * "mParameter" string holds a key equal to className ("ActHistory"). It stores that section
     * tagged with className, runs objDeclarationHelpers and stops. Entries that fail to parse are
     * printed and skipped, so later entries are still checked.
     */
    override fun objDeclarationParameter() {
        val originParent  = JSONObject(sharedPref["menuAndConfigurations"])
        val originParents = originParent.getJSONArray("start")

        for (i in 0 until originParents.length()) {
            try {
                val origin = originParents.getJSONObject(i)
                val originParameter = JSONObject(origin.getString("mParameter"))

                if (!originParameter.isNull(className)) {
                    parameter = originParameter.getJSONObject(className)
                    parameter.put("className", className)
                    objDeclarationHelpers()
                    return
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    override fun objDefault() {
    }

    override fun objStylish() {
    }

    override fun objAction() {
    }
}
