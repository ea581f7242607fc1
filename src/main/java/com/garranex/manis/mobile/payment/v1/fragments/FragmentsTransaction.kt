/*
 * Asks the server for the user's transactions in a chosen date range, then lets the user filter
 * the list, print a single transaction or open a table view. Every server call goes through
 * request, which shows the progress bar, sends the JSON and passes a successful reply to
 * onRequest. onRequest picks a path by the request's "type": "list" fills the list, "detail" opens
 * ActivitiesTable, and any other type, such as "print", opens ActivitiesFinish. The date fields
 * start at today and are changed through date pickers, while the toolbar's filter and table items
 * toggle the filter panel and request the table. Failed calls are shown as popup messages.
 */
package com.garranex.manis.mobile.payment.v1.fragments

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.crashlytics.android.Crashlytics
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.information.AppVersion
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.v1.ActivitiesFinish
import com.garranex.manis.mobile.payment.v1.ActivitiesHome
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.v1.ActivitiesTable
import com.garranex.manis.mobile.payment.v1.adapter.AdapterFragmentsTransaction
import com.garranex.manis.mobile.payment.v1.helpers.Configurations
import com.garranex.manis.mobile.payment.v1.helpers.PopupMessage
import com.garranex.manis.mobile.payment.v1.network.Request
import com.garranex.manis.mobile.payment.v3.information.Device

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class FragmentsTransaction: Fragment(), Toolbar.OnMenuItemClickListener {

    lateinit var activitiesHome: ActivitiesHome
    lateinit var viewFrag: View
    lateinit var simpleDateFormat: SimpleDateFormat
    /**
     * The last successful "list" response, stored after the adapter is set.
     */
    lateinit var objResponse: JSONObject

    /**
     * Kept in the companion object, so every instance shares them; each onCreateView overwrites
     * them.
     */
    companion object {
        lateinit var className: String
        lateinit var mParameterPage: JSONObject
    }

    lateinit var linearMessage: LinearLayout
    lateinit var ivMessage: ImageView
    lateinit var tvMessage: TextView
    lateinit var rvListItem: RecyclerView

    lateinit var frameProgressBar: FrameLayout
    lateinit var ivProgressBar: ImageView
    
    lateinit var tvDateFromTitle: TextView
    lateinit var tvDateFromValue: TextView
    lateinit var tvDateToTitle: TextView
    lateinit var tvDateToValue: TextView
    lateinit var ivDateSearch: ImageView
    lateinit var etFilter: EditText
    lateinit var btnStatusS: Button
    lateinit var btnStatusW: Button
    lateinit var btnStatusR: Button

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        viewFrag = inflater.inflate(R.layout.fragments_transaction, container, false)

        objectsDeclaration()
        objectsDefault()
        objectsStylish()
        objectsAction()

        return viewFrag
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Skipped until onCreateView has set activitiesHome. This page shows toolbar items 1 and 5
        // by position and hides the others.
        if (this::activitiesHome.isInitialized) {
            if (isVisibleToUser) {
                activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).isVisible = false
                activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(1).isVisible = true
                activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(2).isVisible = false
                activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(3).isVisible = false
                activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(4).isVisible = false
                activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(5).isVisible = true
                activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(6).isVisible = false
                activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(7).isVisible = false
                activitiesHome.findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener(this)
            }
        }
    }

    private fun startProgressBar() {
        frameProgressBar.visibility = View.VISIBLE
        // objectsDefaultProgressBar attaches the animation; the null check covers any call made
        // before that.
        if (ivProgressBar.animation != null) {
            ivProgressBar.animation.start()
        }
    }

    private fun stopProgressBar() {
        frameProgressBar.visibility = View.GONE
        if (ivProgressBar.animation != null) {
            ivProgressBar.animation.cancel()
        }
    }

    private fun objectsDeclaration() {
        activitiesHome = activity as ActivitiesHome
        // Builds the key prefix: "FragmentsTransaction" becomes "fragments_transaction".
        className = this.javaClass.simpleName.toLowerCase().replace("fragments", "fragments_")

        linearMessage = viewFrag.findViewById(R.id.linearMessage)
        ivMessage = viewFrag.findViewById(R.id.ivMessage)
        tvMessage = viewFrag.findViewById(com.garranex.manis.mobile.payment.arba.R.id.tvMessage)
        rvListItem = viewFrag.findViewById(com.garranex.manis.mobile.payment.arba.R.id.rvListItem)

        objectsDeclarationMParameterPage()
        objectsDeclarationProgressBar()
        objectsDeclarationFilter()
    }

    private fun objectsDeclarationMParameterPage() {
        // For an empty sidebar the range 0..-1 is empty. With no "home" entry, mParameterPage
        // stays unset and request throws when it reads "timeout".
        for (i in 0..(ActivitiesMaster.jsonSidebar.length() - 1)) {
            if (ActivitiesMaster.jsonSidebar.getJSONObject(i).getString("mSystemMenu") == "home") {
                mParameterPage = JSONObject(ActivitiesMaster.jsonSidebar.getJSONObject(i).getString("mParameter"))
                break
            }
        }
    }

    private fun objectsDeclarationProgressBar() {
        frameProgressBar = viewFrag.findViewById(com.garranex.manis.mobile.payment.arba.R.id.frameProgressBar) as FrameLayout
        ivProgressBar = viewFrag.findViewById(com.garranex.manis.mobile.payment.arba.R.id.ivProgressBar) as ImageView
    }

    private fun objectsDeclarationFilter() {
        tvDateFromTitle = viewFrag.findViewById(R.id.tvDateFromTitle)
        tvDateFromValue = viewFrag.findViewById(R.id.tvDateFromValue)
        tvDateToTitle = viewFrag.findViewById(R.id.tvDateToTitle)
        tvDateToValue = viewFrag.findViewById(R.id.tvDateToValue)
        ivDateSearch = viewFrag.findViewById(R.id.ivDateSearch)
        etFilter = viewFrag.findViewById(R.id.etFilter)
        btnStatusS = viewFrag.findViewById(R.id.btnStatusS)
        btnStatusW = viewFrag.findViewById(R.id.btnStatusW)
        btnStatusR = viewFrag.findViewById(R.id.btnStatusR)
    }

    private fun objectsDefault() {
        objectsDefaultProgressBar()
        objectsDefaultFilter()
        objectsDefaultInformation()
    }

    private fun objectsDefaultProgressBar() {
        // Slides the progress image 80.3 pixels to the right over 300 ms and repeats without end
        // until stopProgressBar cancels it.
        val translateAnimation = TranslateAnimation(0f, 80.3f, 0f, 0f)
        translateAnimation.duration = 300
        translateAnimation.repeatCount = Animation.INFINITE
        ivProgressBar.animation = translateAnimation
    }

    private fun objectsDefaultFilter() {
        // Locale.US keeps the digits ASCII, so the text splits back cleanly in datePicker and
        // reaches the server in the same yyyy-MM-dd form.
        simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val calendar = Calendar.getInstance()
        // Both ends of the range start at today's date.
        tvDateFromValue.setText(simpleDateFormat.format(calendar.getTime()))
        tvDateToValue.setText(simpleDateFormat.format(calendar.getTime()))
    }

    private fun objectsDefaultInformation() {
        tvMessage.setText(ActivitiesMaster.jsonMParameter.getString(className + "_information"))
    }
    
    private fun objectsStylish() {
        tvMessage.typeface = activitiesHome.font[2]
        ivMessage.setColorFilter(Color.parseColor(ActivitiesMaster.color[0]), PorterDuff.Mode.SRC_ATOP)
        objectsStylishFilter()
    }

    private fun objectsStylishFilter() {
        ivDateSearch.setColorFilter(Color.BLACK)
        tvDateFromTitle.typeface = activitiesHome.font[2]
        tvDateFromValue.typeface = activitiesHome.font[2]
        tvDateToTitle.typeface = activitiesHome.font[2]
        tvDateToValue.typeface = activitiesHome.font[2]
        etFilter.typeface = activitiesHome.font[2]
        btnStatusS.typeface = activitiesHome.font[1]
        btnStatusW.typeface = activitiesHome.font[1]
        btnStatusR.typeface = activitiesHome.font[1]

        // The background setter needs API 16, so older versions use setBackgroundDrawable. The
        // eight radii are an x and y value for each of the four corners, so every corner is
        // rounded by 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btnStatusS.background =
                ActivitiesMaster.customDrawable.createRadius(ActivitiesMaster.color[0], floatArrayOf(17f,17f,17f,17f,17f,17f,17f,17f))
            btnStatusW.background =
                ActivitiesMaster.customDrawable.createRadius(ActivitiesMaster.color[0], floatArrayOf(17f,17f,17f,17f,17f,17f,17f,17f))
            btnStatusR.background =
                ActivitiesMaster.customDrawable.createRadius(ActivitiesMaster.color[0], floatArrayOf(17f,17f,17f,17f,17f,17f,17f,17f))

        } else {
            btnStatusS.setBackgroundDrawable(
                ActivitiesMaster.customDrawable.createRadius(ActivitiesMaster.color[0], floatArrayOf(17f,17f,17f,17f,17f,17f,17f,17f)))
            btnStatusW.setBackgroundDrawable(
                ActivitiesMaster.customDrawable.createRadius(ActivitiesMaster.color[0], floatArrayOf(17f,17f,17f,17f,17f,17f,17f,17f)))
            btnStatusR.setBackgroundDrawable(
                ActivitiesMaster.customDrawable.createRadius(ActivitiesMaster.color[0], floatArrayOf(17f,17f,17f,17f,17f,17f,17f,17f)))
        }
    }

    private fun objectsAction() {
        // The message icon and the search icon both send the same list request for the current
        // date range.
        ivMessage.setOnClickListener { ivMessage() }
        ivDateSearch.setOnClickListener { ivMessage() }
        (tvDateFromValue.parent as LinearLayout).setOnClickListener { datePicker(tvDateFromValue) }
        (tvDateToValue.parent as LinearLayout).setOnClickListener { datePicker(tvDateToValue) }
        etFilter.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                // There is no adapter until the first list arrives, so typing before then does
                // nothing.
                if (rvListItem.adapter != null) {
                    (rvListItem.adapter as AdapterFragmentsTransaction).filter.filter(charSequence.toString())
                }
            }
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(editable: Editable?) {}
        })
        // Each status button writes its string into the filter field, and the text watcher then
        // filters the list by it.
        btnStatusS.setOnClickListener { etFilter.setText(getString(R.string.filter_status_s)) }
        btnStatusW.setOnClickListener { etFilter.setText(getString(R.string.filter_status_w)) }
        btnStatusR.setOnClickListener { etFilter.setText(getString(R.string.filter_status_r)) }
    }

    private fun ivMessage() {
        // Builds a list request for the shown dates with an empty search string; text filtering
        // happens locally in the adapter.
        val jsonObject = JSONObject()
        jsonObject.put("service", "transaction")
        jsonObject.put("type", "list")
        jsonObject.put("date_from", tvDateFromValue.text.toString())
        jsonObject.put("date_to", tvDateToValue.text.toString())
        jsonObject.put("search", "")
        request(jsonObject)
    }

    private fun datePicker(view: View) {
        val calendarSelected = Calendar.getInstance()
        // The text must be in yyyy-MM-dd form with three parts; anything else throws when the
        // parts are parsed.
        val dateValue = (view as TextView).text.split("-")
        // the shown date is yyyy-MM-dd with a 1-based month
        calendarSelected.set(dateValue[0].toInt(), dateValue[1].toInt() - 1, dateValue[2].toInt())
        DatePickerDialog(
            context!!,
            AlertDialog.THEME_HOLO_DARK,
            DatePickerDialog.OnDateSetListener { _, year, month, day ->
                val calendar = Calendar.getInstance()
                // DatePickerDialog already supplies a 0-based month, so it goes into Calendar
                // unchanged. Picking the third month passes 2, which formats back as "03".
                calendar.set(year, month, day)
                view.text = simpleDateFormat.format(calendar.getTime())
            },
            calendarSelected.get(Calendar.YEAR),
            calendarSelected.get(Calendar.MONTH),
            calendarSelected.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    private fun request(jsonObject: JSONObject) {
        // The progress bar stays visible until the reply arrives.
        startProgressBar()

        // Device.set and AppVersion both receive the outgoing JSON before it is sent.
        Device.set(context!!, jsonObject)
        AppVersion(context, jsonObject)

        val requestOpen = Request.init(context!!, jsonObject, object: RequestListener {
            override fun result(result: String) {
                stopProgressBar()
                Log.d(className, "request $jsonObject")
                Log.d(className, "result $result")
                try {
                    val objectResult = JSONObject(result)
                    // Only a "status" of exactly "success" continues. Any other reply shows the
                    // server's icon, title and subtitle in a popup.
                    if (objectResult.getString("status") == "success") {
                        onRequest(jsonObject, objectResult)
                    } else {
                        PopupMessage.init(context!!, activitiesHome.font[2]!!)
                            .show(activitiesHome.buildPopupMessage(
                                null, arrayOf(objectResult.getString("icon"), objectResult.getString("title"), objectResult.getString("subtitle"))), null
                            )
                    }
                } catch (exception: JSONException) {
                    // A reply that is not valid JSON, or that lacks an expected key, is logged and
                    // shown as a generic popup.
                    Crashlytics.log(Log.ERROR, className, exception.message)
                    PopupMessage.init(context!!, activitiesHome.font[2]!!)
                        .show(activitiesHome.buildPopupMessage(null), null)
                }
            }
        })
        // Sends to the configured URL with the timeout taken from the "home" page parameters.
        requestOpen.send(Configurations(context!!).url, mParameterPage.getInt("timeout"))
    }

    private fun onRequest(jsonObject: JSONObject, objectResult: JSONObject) {
        // The request's own "type" decides how to handle the reply, because every reply comes
        // through this one shared callback.
        if (jsonObject.getString("type") == "list") {
            linearMessage.visibility = View.GONE
            tvMessage.visibility = View.GONE
            rvListItem.visibility = View.VISIBLE
            rvListItem.layoutManager = LinearLayoutManager(context)
            // Tapping a row sends a "print" request for that row's trx_id. Its reply reaches the
            // final else branch below and opens ActivitiesFinish.
            rvListItem.adapter = AdapterFragmentsTransaction(activitiesHome, objectResult, object: AdapterListener {
                override fun result(result: JSONObject) {
                    val jsonObject = JSONObject()
                    jsonObject.put("service", "transaction")
                    jsonObject.put("type", "print")
                    jsonObject.put("trx_id", result.getString("trx_id"))
                    request(jsonObject)
                }
            })
            objResponse = objectResult
        } else if (jsonObject.getString("type") == "detail") {
            val intent = Intent(context, ActivitiesTable::class.java)
            // ActivitiesTable receives the page parameters, the date range and the raw reply, all
            // as strings.
            intent.putExtra("mParameterPage", mParameterPage.toString())
            intent.putExtra("date_from", tvDateFromValue.text.toString())
            intent.putExtra("date_to", tvDateToValue.text.toString())
            intent.putExtra("data", objectResult.toString())
            startActivity(intent)
        } else {
            val intent = Intent(context, ActivitiesFinish::class.java)
            // Passes the host's static data along with the reply.
            intent.putExtra("data", ActivitiesHome.data.toString())
            intent.putExtra("response", objectResult.toString())
            startActivity(intent)
        }
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.menuFilter -> menuFilter()
            R.id.menuTable -> menuTable()
        }
        return true
    }

    private fun menuFilter() {
        // Toggles the filter panel. requireView throws if the fragment has no view at the time.
        if (requireView().findViewById<LinearLayout>(R.id.linearFilter).visibility == View.GONE) {
            requireView().findViewById<LinearLayout>(R.id.linearFilter).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.linearFilter).visibility = View.GONE
        }
    }

    private fun menuTable() {
        // Asks for the "detail" form of the same date range, which onRequest opens in
        // ActivitiesTable.
        val jsonObject = JSONObject()
        jsonObject.put("service", "transaction")
        jsonObject.put("type", "detail")
        jsonObject.put("date_from", tvDateFromValue.text.toString())
        jsonObject.put("date_to", tvDateToValue.text.toString())
        request(jsonObject)
    }
}
