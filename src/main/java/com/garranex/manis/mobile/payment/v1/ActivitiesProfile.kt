/*
 * Shows an editable profile form described by JSON from the launching intent and posts the edited
 * values back to a server. onCreate must parse the intent extras first, because the toolbar, the
 * list and every later handler read data, jsonMParameter and jsonMenuResponse. Each entry of the
 * "list" array in mParameter describes one row, and tapping it shows a toast, opens
 * ActivitiesSearch or opens an edit dialog. Edited values go into jsonMenuResponse, which the list
 * adapter also holds, so the list is refreshed after each change. The toolbar's check item sends
 * all of jsonMenuResponse as a "write" request and shows the reply in a popup.
 */
package com.garranex.manis.mobile.payment.v1

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.v1.adapter.AdapterActivitiesProfile
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v1.helpers.ObjectsDefaults
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v1.network.Request
import org.json.JSONException
import org.json.JSONObject

class ActivitiesProfile : ActivitiesMaster() {

    /**
     * Parsed "data" extra of the launching intent; mParameter, mTitle and mSystemMenu are read
     * from it.
     */
    lateinit var data: JSONObject
    /**
     * Row last tapped, set in listItemUpdate and read again in onActivityResult, so a search
     * result is applied to the row that opened the search.
     */
    lateinit var dataList: JSONObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_profile)

        // Order matters: objectsDefault sets the JSON fields and objectsDefaults that the styling
        // and action setup use.
        objectsDefault()
        objectsStylish()
        objectsAction()
    }

    private fun objectsDefault() {
        objectsDefaultJson()
        objectsDefaultToolbar()
        objectsDefaultListItem()
    }

    private fun objectsDeclaration() {
        // Example: "ActivitiesProfile" is lowercased to "activitiesprofile", which becomes
        // "act_profile".
        className = this::class.java.simpleName.lowercase().replace("activities","act_")

        jsonMParameter.put("className", className)
        // Built after className is put into jsonMParameter, so objectsDefaults receives it.
        objectsDefaults = ObjectsDefaults(applicationContext, jsonMParameter)
    }

    private fun objectsDefaultJson(){
        // A missing extra fails on !!, and a missing key fails with JSONException, so the activity
        // cannot start without both extras.
        data            = JSONObject(intent.getStringExtra("data")!!)
        // Replaces jsonMParameter before objectsDeclaration adds className to it.
        jsonMParameter  = JSONObject(data.getString("mParameter")!!)
        jsonMenuResponse= JSONObject(intent.getStringExtra("response")!!)

        objectsDeclaration()
    }

    private fun objectsDefaultToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The inflated menu holds the menuCheck item handled in objectsAction.
        toolbar.inflateMenu(R.menu.menu_activities_profile)

        objectsDefaults.toolbar(
            findViewById(R.id.toolbar),
            findViewById(R.id.toolbarTitle),
            findViewById(R.id.toolbarSubTitle)
        )
    }

    private fun objectsDefaultListItem() {
        val jsonArray       = jsonMParameter.getJSONArray("list")
        val list: ListView  = findViewById<ListView>(R.id.listItem)
        // The adapter gets the same jsonMenuResponse instance, so later puts show up after
        // notifyDataSetChanged.
        list.adapter        = AdapterActivitiesProfile(applicationContext, jsonArray, jsonMenuResponse)
    }

    private fun objectsStylish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // statusBarColor exists only from API 21, so older devices keep their default status
            // bar.
            window.statusBarColor = Color.parseColor(color[2])
        }

        objectsDefaultBackground()
        objectsStylishToolbar()
    }

    private fun objectsDefaultBackground() {
        objectsDefaults.background(findViewById(R.id.background))
    }

    private fun objectsStylishToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(color[0]))
        findViewById<TextView>(R.id.toolbarTitle).typeface    = fontContinuum[2]
        findViewById<TextView>(R.id.toolbarSubTitle).typeface = fontContinuum[2]
    }

    private fun objectsAction() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { item ->
            when (item.itemId){
                R.id.menuCheck -> menuCheck()
            }
            // Every menu item is reported as handled, even ones with no branch.
            return@setOnMenuItemClickListener (true)
        }

        // The position indexes the same "list" array the adapter was built from.
        findViewById<ListView>(R.id.listItem).setOnItemClickListener { _, _, position, _ -> listItemUpdate(position) }
    }

    private fun listItemUpdate(position: Int) {
        dataList = jsonMParameter.getJSONArray("list").getJSONObject(position)

        // "disable" only shows the row's message, "search" opens ActivitiesSearch, and any other
        // value opens the edit dialog.
        when (dataList.getString("inputType")) {
            "disable" -> {
                Toast.makeText(applicationContext, dataList.getString("message"), Toast.LENGTH_SHORT).show()
            }
            "search" -> {
                val intent = Intent(this, ActivitiesSearch::class.java)
                // The row's "data" object goes over as a string; request code 1 is the one
                // onActivityResult checks.
                intent.putExtra("form", dataList.getJSONObject("data").toString())

                startActivityForResult(intent, 1)
                overridePendingTransition(R.anim.all_in, R.anim.all_out)
            }
            else -> {
                val mDialog       = AlertDialog.Builder(this)
                val inflater      = LayoutInflater.from(this)
                val inflaterLayout= inflater.inflate(R.layout.helpers_service_save_pin, null)
                mDialog.setView(inflaterLayout)

                val frameHeader = inflaterLayout.findViewById<FrameLayout>(R.id.frameHeader)
                val tvTitle     = inflaterLayout.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvTitle)
                val ivClose     = inflaterLayout.findViewById<ImageView>(com.garranex.manis.mobile.payment.arba.R.id.ivClose)
                val ivCheck     = inflaterLayout.findViewById<ImageView>(R.id.ivCheck)
                val etPin       = inflaterLayout.findViewById<EditText>(com.garranex.manis.mobile.payment.arba.R.id.etPin)

                frameHeader.setBackgroundColor(Color.parseColor(color[0]))
                tvTitle.text    = data.getString("mTitle")
                etPin.hint      = dataList.getString("key")

                // Prefills only when "value" is present, non-null and non-empty. For example,
                // value "email" shows jsonMenuResponse["email"], which must exist or getString
                // throws.
                if (dataList.isNull("value") != true) {
                    if (dataList.getString("value") != "") {
                        etPin.setText(jsonMenuResponse.getString(dataList.getString("value")))
                    }
                }

                // Only "number" and "textEmailAddress" change the keyboard; other types keep the
                // layout's input type.
                if (dataList.getString("inputType") == "number") {
                    etPin.inputType = InputType.TYPE_CLASS_NUMBER
                } else if (dataList.getString("inputType") == "textEmailAddress"){
                    etPin.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                }

                val alertDialog: AlertDialog = mDialog.create()
                alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // Touching outside does not close the dialog; it ends only through ivClose or an
                // accepted check.
                alertDialog.setCanceledOnTouchOutside(false)
                alertDialog.show()
                ivClose.setOnClickListener { alertDialog.dismiss() }
                ivCheck.setOnClickListener {
                    // Checking is chosen by the row's "system". For "jenis_kelamin", "L" passes
                    // after lowercasing, while "LK" shows the row's message and leaves the dialog
                    // open.
                    when (dataList.getString("system")) {
                        "email" -> {
                            if (isEmailValid(etPin.text.toString())) {
                                closeListItemUpdate(alertDialog, dataList, etPin)
                            } else {
                                Toast.makeText(applicationContext, dataList.getString("message"), Toast.LENGTH_SHORT).show()
                            }
                        }
                        "jenis_kelamin" -> {
                            if (etPin.text.toString().lowercase() == "l" || etPin.text.toString().lowercase() == "p") {
                                closeListItemUpdate(alertDialog, dataList, etPin)
                            } else {
                                Toast.makeText(applicationContext, dataList.getString("message"), Toast.LENGTH_SHORT).show()
                            }
                        }
                        else -> {
                            // Other systems accept any text, including an empty one.
                            closeListItemUpdate(alertDialog, dataList, etPin)
                        }
                    }
                }
            }
        }
    }

    /**
     * The dataList parameter shadows the field and refers to the row captured when the dialog
     * opened.
     */
    private fun closeListItemUpdate(alertDialog: AlertDialog, dataList : JSONObject, etPin: EditText) {
        alertDialog.dismiss()
        // Stores the text as typed, not lowercased, under the row's "value" key; a row without
        // "value" throws here.
        jsonMenuResponse.put(dataList.getString("value"), etPin.text.toString())

        val list: ListView = findViewById<ListView>(R.id.listItem)
        (list.adapter as AdapterActivitiesProfile).notifyDataSetChanged()
    }

    private fun menuCheck() {
        // service and type go into the same object as the edited fields, so the request carries
        // the whole form.
        jsonMenuResponse.put("service", data.getString("mSystemMenu"))
        jsonMenuResponse.put("type", "write")
        // Sent to the URL from Configurations with mParameter's "timeout", and getInt throws if
        // that key is absent.
        Request.init(this, jsonMenuResponse, object : RequestListener {
            override fun result(result: String) {
                // The server's answer (saved or refused) is shown as it comes: icon, title, subtitle.
                val popup = try {
                    val objResult = JSONObject(result)
                    buildPopupMessage(null, objResult.getString("icon"), objResult.getString("title"), objResult.getString("subtitle"))
                } catch (e: JSONException) {
                    // A reply that is not JSON with icon, title and subtitle falls back to the
                    // popup built from jsonMParameter.
                    buildPopupMessage(jsonMParameter)
                }
                PopupMessage.init(this@ActivitiesProfile, fontContinuum[2]).show(popup, null)
            }
        }).send(Configurations(this).url, jsonMParameter.getInt("timeout"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request 1 are handled. A null intent is ignored, and resultCode is not
        // checked.
        if (requestCode == 1) {
            if (data != null) {
                // The "result" extra must be a JSON object string, or parsing throws.
                val jsonSearchResult: JSONObject = JSONObject(data.getStringExtra("result")!!)

                // Confirms the remembered row is a search row before its "auto" list is read.
                if (dataList.getString("inputType") == "search") {
                    // each "auto" field of the search result is stored under a "$"-prefixed key
                    for (i in 0 until dataList.getJSONArray("auto").length()) {
                        val key = dataList.getJSONArray("auto").getString(i)
                        // Example: "auto" of ["nama"] stores jsonSearchResult["nama"] under
                        // "$nama".
                        jsonMenuResponse.put("$$key", jsonSearchResult.getString(key))
                    }

                    // The whole result object is also kept; for example, system "kota" gives the
                    // key "result_kota".
                    jsonMenuResponse.put("result_${dataList.getString("system")}", jsonSearchResult)
                    val list: ListView = findViewById<ListView>(R.id.listItem)
                    (list.adapter as AdapterActivitiesProfile).notifyDataSetChanged()
                }
            }
        }
    }

    override fun onBackPressed() {
        // Also used by the toolbar's navigation icon, so both exits play the home animations.
        finish()
        overridePendingTransition(R.anim.home_in, R.anim.home_out)
    }
}
