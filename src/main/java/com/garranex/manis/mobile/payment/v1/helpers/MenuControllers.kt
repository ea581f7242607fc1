/*
 * Turns a tapped menu entry, given as JSON with mSystemMenu, mParameter and mTitle, into one of
 * three results: a direct activity launch, a dialog (save PIN, change PIN or password, logout), or
 * a server request. execute saves the entry and listener in dataExecute and menuListener, and
 * request and onRequest read both later, so execute must run first on each instance. Requests pass
 * through request(), which picks the URL, sends with the entry's timeout and, on a "success"
 * status, hands off to onRequest. onRequest routes by the request's "action" field to an activity,
 * a toast, a browser link or a menu reload. Dialog colours come from the color hex string, and
 * fonts come from typeFace or fontContinuum.
 */
package com.garranex.manis.mobile.payment.v1.helpers

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.crashlytics.android.Crashlytics
import com.google.firebase.auth.FirebaseAuth
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.bluetooth.BluetoothSerial
import com.garranex.manis.mobile.payment.information.AppVersion
import com.garranex.manis.mobile.payment.listener.MenuListener
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.v1.ActivitiesDeposit
import com.garranex.manis.mobile.payment.v1.ActivitiesDynamicForm
import com.garranex.manis.mobile.payment.v1.ActivitiesDynamicList
import com.garranex.manis.mobile.payment.v1.ActivitiesHome
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.v1.ActivitiesPesawat
import com.garranex.manis.mobile.payment.v1.ActivitiesPrinter
import com.garranex.manis.mobile.payment.v1.ActivitiesPrinterProperties
import com.garranex.manis.mobile.payment.v1.ActivitiesReferral
import com.garranex.manis.mobile.payment.v1.ActivitiesTema
import com.garranex.manis.mobile.payment.v1.ActivitiesUmroh
import com.garranex.manis.mobile.payment.v1.network.Request
import com.garranex.manis.mobile.payment.v2.ActivitiesDigipos
import com.garranex.manis.mobile.payment.v2.ActivitiesDonation
import com.garranex.manis.mobile.payment.v2.ActivitiesProfile
import com.garranex.manis.mobile.payment.v2.ActivitiesUserChecking
import com.garranex.manis.mobile.payment.v2.helpers.SharedPref
import com.garranex.manis.mobile.payment.v3.ActivitiesDigiposPulsa
import com.garranex.manis.mobile.payment.v3.ActivitiesFinish
import com.garranex.manis.mobile.payment.v3.ActivitiesSapShipperDetails
import com.garranex.manis.mobile.payment.v3.information.Device

import org.json.JSONException
import org.json.JSONObject

/**
 * Every activity launch, dialog, toast and SharedPref access goes through context, the hosting
 * activity. color must be a string that Color.parseColor accepts, such as "#FF5722"; otherwise the
 * dialogs throw IllegalArgumentException when they open.
 */
class MenuControllers(private val context: AppCompatActivity, private val color: String, private val typeFace: Typeface) : ActivitiesMaster() {


    companion object {
        /**
         * Builds a new instance on every call, so dataExecute and menuListener are never shared
         * between callers.
         */
        fun init(context: AppCompatActivity, color: String, typeFace: Typeface): MenuControllers {
            return MenuControllers(context, color, typeFace)
        }
    }

    /**
     * Backs the "user_pin", "isLogin" and "menuAndConfigurations" entries that this class reads
     * and writes; the preference file name comes from a string resource.
     */
    private val sharedPref = SharedPref(context, context.getString(R.string.sharedPref))
    /**
     * Evaluates to "menucontrollers". It serves as the log tag and as the prefix of form keys, so
     * dynamicList, deposit and umroh read mParameter's "menucontrollers_form" entry.
     */
    private val className = javaClass.simpleName.toLowerCase()
    /**
     * Holds the menu entry from the latest execute call. request reads its mParameter "timeout"
     * and fallback popup from it, and onRequest forwards it as the "data" extra; touching it
     * before execute throws UninitializedPropertyAccessException.
     */
    lateinit var dataExecute: JSONObject
    lateinit var menuListener: MenuListener
    /**
     * A null mListener throws NullPointerException at the !! before anything is dispatched. A
     * missing "mSystemMenu" key throws JSONException.
     */
    fun execute(data: JSONObject, mListener: MenuListener?) {
        dataExecute = data
        menuListener = mListener!!

        // These handlers do all the work themselves, and each one returns so the generic activity
        // launch below never runs. "ganti_pin" and "ganti_kata_sandi" share one dialog, which
        // picks its form from mParameter.
        when (data.getString("mSystemMenu")) {
            "ganti_pin" -> return changePinAndPassword(data)
            "home" -> return home(data)
            "simpan_pin" -> return simpanPin(data)
            "keluar" -> return keluar(data)
            "cek_update" -> return cekUpdate(data)
            "pesawat" -> return pesawat(data)
            "printer" -> return printer(data)
            "dynamicList" -> return dynamicList(data)
            "printer_properties" -> return printerProperties(data)
            "refresh_menu" -> return refreshMenu()
            "link" -> {
                // mParameter holds a JSON string rather than a nested object, so it is parsed
                // again before "link" is read and opened with ACTION_VIEW.
                val parameter = JSONObject(data.getString("mParameter"))
                val intentLink = Intent(Intent.ACTION_VIEW, Uri.parse(parameter.getString("link")))
                context.startActivity(intentLink)
                return
            }
            "load" -> return menuListener.continueExec(data)
            "umroh" -> return umroh(data)
            "under_process" -> return underProcess(data)
            "deposit" -> return deposit(data)
            "ganti_kata_sandi" -> return changePinAndPassword(data)
        }
        // Only values missing from the first when reach this point. Any value the second when does
        // not list opens the v1 ActivitiesFinish screen.
        val activity = Intent()
        when (data.getString("mSystemMenu")) {
            "referral" -> activity.setClass(context, ActivitiesReferral::class.java)
            "profile" -> activity.setClass(context, ActivitiesProfile::class.java)
            "dynamicform" -> activity.setClass(context, ActivitiesDynamicForm::class.java)
            "tema" -> activity.setClass(context, ActivitiesTema::class.java)
            "donation" -> activity.setClass(context, ActivitiesDonation::class.java)
            "digipos" -> activity.setClass(context, ActivitiesDigipos::class.java)
            "digipos_pulsa" -> activity.setClass(context, ActivitiesDigiposPulsa::class.java)
            "dynamicformX" -> activity.setClass(context, ActivitiesDigiposPulsa::class.java)
            "v3.ActDynamicForm" -> activity.setClass(context, com.garranex.manis.mobile.payment.v3.ActivitiesDynamicForm::class.java)
            "sap" -> activity.setClass(context, ActivitiesSapShipperDetails::class.java)
            else -> activity.setClass(context, com.garranex.manis.mobile.payment.v1.ActivitiesFinish::class.java)
        }
        // The target activity receives the whole menu entry as a JSON string under "data" and must
        // parse it itself.
        activity.putExtra("data", data.toString())
        context.startActivity(activity)
        // The transition override applies to the startActivity call just before it, so the two
        // calls must stay in this order.
        context.overridePendingTransition(R.anim.all_in, R.anim.all_out)


        // Direct launches have no server reply to wait for, so the progress indicator stops here.
        // Request-based handlers stop it in request() once the reply arrives.
        menuListener.cancelExec("stopProgressBar")

    }

    private fun home(data: JSONObject) {
        // Finishes the existing home screen through its static reference before starting a new
        // one, so only one home instance stays on the stack. The call assumes
        // ActivitiesHome.activity has already been set.
        ActivitiesHome.activity.finish()
        val activity = Intent(context, ActivitiesHome::class.java)
        activity.putExtra("data", data.toString())
        context.startActivity(activity)
    }

    /**
     * Builds a request from the signed-in user's uid plus the form's service, type and action. The
     * action value is what onRequest later matches, for example "ActivitiesDynamicList".
     */
    private fun dynamicList(data: JSONObject) {
        val parameter = JSONObject(data.getString("mParameter"))
        // This form is stored as a JSON string and parsed with the JSONObject constructor. deposit
        // and umroh use getJSONObject instead, which needs a nested object.
        val form = JSONObject(parameter.getString("${className}_form"))
        val requestJSONObject = JSONObject()
        val auth = FirebaseAuth.getInstance()
        requestJSONObject.put("uid", auth.uid)
        requestJSONObject.put("service", form.getString("service"))
        requestJSONObject.put("type", form.getString("type"))
        requestJSONObject.put("action", form.getString("action"))
        // Both calls write into requestJSONObject. refreshMenu relies on AppVersion adding an
        // "application" object.
        Device.set(context, requestJSONObject)
        AppVersion(context, requestJSONObject)
        request(requestJSONObject)
    }

    private fun deposit(data: JSONObject) {
        // Works like dynamicList, except that the "menucontrollers_form" value must be a nested
        // JSON object, not a string.
        val form = JSONObject(data.getString("mParameter")).getJSONObject("${className}_form")
        val requestJSONObject = JSONObject()
        val auth = FirebaseAuth.getInstance()
        requestJSONObject.put("uid", auth.uid)
        requestJSONObject.put("service", form.getString("service"))
        requestJSONObject.put("type", form.getString("type"))
        requestJSONObject.put("action", form.getString("action"))
        Device.set(context, requestJSONObject)
        AppVersion(context, requestJSONObject)
        request(requestJSONObject)

    }

    private fun umroh(data: JSONObject) {
        // Logs the whole menu entry before building the same kind of request as deposit.
        Log.d(className, "data $data")
        val parameter = JSONObject(data.getString("mParameter"))
        val form = parameter.getJSONObject("${className}_form")
        val requestJSONObject = JSONObject()
        val auth = FirebaseAuth.getInstance()
        requestJSONObject.put("uid", auth.uid)
        requestJSONObject.put("service", form.getString("service"))
        requestJSONObject.put("type", form.getString("type"))
        requestJSONObject.put("action", form.getString("action"))
        Device.set(context, requestJSONObject)
        AppVersion(context, requestJSONObject)
        request(requestJSONObject)
    }

    /**
     * Opens the printer screen only when Bluetooth is on and ActivitiesPrinter holds no live
     * connection. If a connection is still active, only a toast appears. If Bluetooth is off, the
     * method turns it on and returns without opening anything, so the user has to tap again.
     */
    private fun printer(data: JSONObject) {
        val bluetooth = BluetoothSerial(context)
        val activity = Intent(context, ActivitiesPrinter::class.java)
        if (bluetooth.isEnabled) {
            // ActivitiesPrinter.bluetoothSerial is static, so a connection made in an earlier
            // printer screen is still seen here.
            if (ActivitiesPrinter.bluetoothSerial == null) {
                activity.putExtra("data", data.toString())
                startPrinter(activity)
            } else if (ActivitiesPrinter.bluetoothSerial!!.isConnected) {
                Toast.makeText(context, "Masih terhubung ke printer", Toast.LENGTH_SHORT).show()
            } else {
                activity.putExtra("data", data.toString())
                startPrinter(activity)
            }
        } else {
            bluetooth.enable()
        }

    }

    /**
     * The form key comes from the menu name: mSystemMenu "printer_properties" reads
     * "act_printer_properties_form". The form's action then picks the onRequest branch, for
     * example "ActivitiesPrinterProperties".
     */
    private fun printerProperties(data: JSONObject) {
        val parameter = JSONObject(data.getString("mParameter"))
        val form = parameter.getJSONObject("act_${data.getString("mSystemMenu")}_form")
        val mRequestJSONObject = JSONObject()
        val mAuthFirebase = FirebaseAuth.getInstance()
        mRequestJSONObject.put("uid", mAuthFirebase.uid)
        mRequestJSONObject.put("service", form.getString("service"))
        mRequestJSONObject.put("action", form.getString("action"))
        mRequestJSONObject.put("type", form.getString("type"))
        Device.set(context, mRequestJSONObject)
        AppVersion(context, mRequestJSONObject)
        request(mRequestJSONObject)
    }

    /**
     * Shows a dialog that edits the locally stored PIN. Nothing is sent to the server; the value
     * lives only in SharedPref.
     */
    private fun simpanPin(data: JSONObject) {
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.helpers_service_save_pin, null)

        val frameHeader = view.findViewById<FrameLayout>(R.id.frameHeader)
        val tvTitle = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvTitle)
        val ivClose = view.findViewById<ImageView>(com.garranex.manis.mobile.payment.arba.R.id.ivClose)
        val ivCheck = view.findViewById<ImageView>(R.id.ivCheck)
        val etPin = view.findViewById<EditText>(com.garranex.manis.mobile.payment.arba.R.id.etPin)
        val btnSave = view.findViewById<Button>(com.garranex.manis.mobile.payment.arba.R.id.btnSimpan)

        val parameter = JSONObject(data.getString("mParameter"))
        tvTitle.text = data.getString("mTitle")

        // An empty stored value means no PIN has been saved, so the field stays blank.
        if (sharedPref["user_pin"] != "") {
            etPin.setText(sharedPref["user_pin"])
        }
        btnSave.text = parameter.getString("act_simpan_pin_button_action_text")

        // "textPassword" gives masked text, "numberPassword" gives masked digits, and any other
        // value gives plain visible digits. The same mapping is repeated for the three change-PIN
        // fields.
        when (parameter.getString("act_simpan_pin_input_type")) {
            "textPassword" -> etPin.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            "numberPassword" -> etPin.inputType =
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> etPin.inputType = InputType.TYPE_CLASS_NUMBER
        }
        frameHeader.setBackgroundColor(Color.parseColor(color))
        btnSave.setBackgroundColor(Color.parseColor(color))
        // fontContinuum comes from ActivitiesMaster. Index 0 is used for titles and buttons
        // throughout this class, and index 2 for this input.
        tvTitle.typeface = fontContinuum[0]
        etPin.typeface = fontContinuum[2]
        btnSave.typeface = fontContinuum[0]

        builder.setView(view)
        val alertDialog = builder.create()
        // The transparent window background lets the inflated layout's own shape show. window is
        // non-null only after create(), so this line must follow it.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Taps outside the dialog do not close it; only ivClose and the save button do.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
        ivClose.setOnClickListener { alertDialog.dismiss() }
        btnSave.setOnClickListener {
            alertDialog.dismiss()
            // Stores the text exactly as typed, even when it is empty, which clears the saved PIN
            // on the next open.
            sharedPref["user_pin"] = etPin.text.toString()
        }
    }

    /**
     * One dialog serves both PIN and password changes. Hints, input types, button text and the
     * mismatch message all come from mParameter's shared "act_ganti_pin_sandi_*" keys.
     */
    private fun changePinAndPassword(data: JSONObject) {
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.helpers_service_change_pin_password, null)
        val frameHeader = view.findViewById<FrameLayout>(R.id.frameHeader)
        val tvInformation = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvInformation)
        val tvTitle = view.findViewById<TextView>(com.garranex.manis.mobile.payment.arba.R.id.tvTitle)
        val ivClose = view.findViewById<ImageView>(com.garranex.manis.mobile.payment.arba.R.id.ivClose)
        val ivCheck = view.findViewById<ImageView>(R.id.ivCheck)
        val etOld = view.findViewById<EditText>(R.id.etOld)
        val etNew = view.findViewById<EditText>(R.id.etNew)
        val etConfirm = view.findViewById<EditText>(R.id.etConfirm)
        val btnSave = view.findViewById<Button>(com.garranex.manis.mobile.payment.arba.R.id.btnSimpan)

        val parameter = JSONObject(data.getString("mParameter"))
        // isNull is true for a missing key and for JSON null. With only "act_ganti_pin_form"
        // present, the PIN form is used; if both keys are present, the password form wins.
        val form = if (parameter.isNull("act_ganti_kata_sandi_form"))
            JSONObject(data.getString("mParameter")).getJSONObject("act_ganti_pin_form")
        else
            JSONObject(data.getString("mParameter")).getJSONObject("act_ganti_kata_sandi_form")

        tvTitle.text = data.getString("mTitle")

        when (parameter.getString("act_ganti_pin_sandi_input_type_old")) {
            "textPassword" -> etOld.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            "numberPassword" -> etOld.inputType =
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> etOld.inputType = InputType.TYPE_CLASS_NUMBER
        }

        when (parameter.getString("act_ganti_pin_sandi_input_type_new")) {
            "textPassword" -> etNew.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            "numberPassword" -> etNew.inputType =
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> etNew.inputType = InputType.TYPE_CLASS_NUMBER
        }


        when (parameter.getString("act_ganti_pin_sandi_input_type_confirm")) {
            "textPassword" -> etConfirm.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            "numberPassword" -> etConfirm.inputType =
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> etConfirm.inputType = InputType.TYPE_CLASS_NUMBER
        }

        frameHeader.setBackgroundColor(Color.parseColor(color))
        btnSave.setBackgroundColor(Color.parseColor(color))

        etOld.hint = parameter.getString("act_ganti_pin_sandi_hint_old")
        etNew.hint = parameter.getString("act_ganti_pin_sandi_hint_new")
        etConfirm.hint = parameter.getString("act_ganti_pin_sandi_hint_confirm")

        btnSave.text = parameter.getString("act_ganti_pin_sandi_button_action_text")


        tvTitle.typeface = fontContinuum[0]
        etOld.typeface = typeFace
        etNew.typeface = typeFace
        etConfirm.typeface = typeFace
        btnSave.typeface = fontContinuum[0]

        // The service is compared after lowercasing, so "Change_PIN" also keeps tvInformation
        // visible. Every other service hides it.
        when (form.getString("service").toLowerCase()) {
            "change_pin" -> {
            }
            else -> {
                tvInformation.visibility = View.GONE
            }
        }

        builder.setView(view)
        val alertDialog = builder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
        ivClose.setOnClickListener { alertDialog.dismiss() }
        btnSave.setOnClickListener {
            // Checks run in order and stop at the first failure, leaving the dialog open. For
            // example, old "1234", new "5678" and an empty confirm field fail the equality check
            // and show the configured mismatch message.
            if (etOld.text.toString().isEmpty()) {
                Toast.makeText(context, "Isi ${parameter.getString("act_ganti_pin_sandi_hint_old")}", Toast.LENGTH_SHORT).show()
            } else if (etNew.text.toString().isEmpty()) {
                Toast.makeText(context, "Isi ${parameter.getString("act_ganti_pin_sandi_hint_new")}", Toast.LENGTH_SHORT).show()
            } else if (etNew.text.toString() != etConfirm.text.toString()) {
                Toast.makeText(context, parameter.getString("act_ganti_pin_sandi_confirm_failed"), Toast.LENGTH_SHORT).show()
            } else {
                alertDialog.dismiss()
                val mRequestJSONObject = JSONObject()
                Device.set(context, mRequestJSONObject)
                AppVersion(context, mRequestJSONObject)
                // The action is also filled from the service value, so onRequest's "change_pin" or
                // "change_password" branch runs only when the service equals one of those names.
                mRequestJSONObject.put("service", form.getString("service"))
                mRequestJSONObject.put("action", form.getString("service"))
                mRequestJSONObject.put("input_old", etOld.text.toString())
                mRequestJSONObject.put("input_new", etNew.text.toString())
                request(mRequestJSONObject)
            }
        }
    }

    /**
     * Reads "act_cek_update_form" from the menu "cek_update". Since action repeats service, the
     * browser link is opened only when that service is "cek_update".
     */
    private fun cekUpdate(data: JSONObject) {
        val parameter = JSONObject(data.getString("mParameter"))
        val form = parameter.getJSONObject("act_${data.getString("mSystemMenu")}_form")
        val mRequestJSONObject = JSONObject()
        Device.set(context, mRequestJSONObject)
        AppVersion(context, mRequestJSONObject)
        mRequestJSONObject.put("service", form.getString("service"))
        mRequestJSONObject.put("action", form.getString("service"))
        request(mRequestJSONObject)

    }

    /**
     * Reloads the home menu with no form of its own. The fixed service "menuAndConfigurations"
     * sends the call to urlMenu. request() still reads the timeout from dataExecute, so the menu
     * entry that triggers this must carry mParameter with a "timeout".
     */
    private fun refreshMenu() {
        val requestJSONObject = JSONObject()
        AppVersion(context, requestJSONObject)
        requestJSONObject.put("service", "menuAndConfigurations")
        requestJSONObject.put("encrypt", true)
        requestJSONObject.put("decrypt", false)
        requestJSONObject.put("action", "ActivitiesHome")
        requestJSONObject.put("appPackage", context.packageName)
        // Copies VersionCode from the "application" object that AppVersion just added. If that
        // object or key is absent, getJSONObject or getString throws JSONException.
        requestJSONObject.put("appVersionCode", requestJSONObject.getJSONObject("application").getString("VersionCode"))
        request(requestJSONObject)
    }

    private fun digipos(data: JSONObject) {
    }

    /**
     * Shows the "under_process" text from mParameter as a short toast and makes no request.
     */
    private fun underProcess(data: JSONObject) {
        val parameter = JSONObject(data.getString("mParameter"))
        Toast.makeText(context, parameter.getString("under_process"), Toast.LENGTH_SHORT).show()
    }

    /**
     * Stops the progress indicator first, because logout makes no server call. PopupMessage hands
     * the dialog back to the listener, and the cast throws ClassCastException if anything else is
     * passed.
     */
    private fun keluar(data: JSONObject) {
        menuListener.cancelExec("stopProgressBar")
        PopupMessage.init(context, typeFace)
            .show(data,
                  object : MenuListener {
                      override fun continueExec(parameter: Any?) {
                          parameter as AlertDialog
                          parameter.hide()
                          val firebaseAuth = FirebaseAuth.getInstance()
                          firebaseAuth.signOut()
                          // Stores the string "false", not a boolean, so readers of "isLogin" must
                          // compare strings.
                          sharedPref["isLogin"] = "false"
                          val intentUserChecking = Intent(context, ActivitiesUserChecking::class.java)
                          // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with NEW_TASK.
                          // Together they empty the back stack, so Back cannot return to a
                          // signed-in screen.
                          intentUserChecking.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                          intentUserChecking.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                          context.startActivity(intentUserChecking)
                      }

                      override fun cancelExec(parameter: Any?) {
                          parameter as AlertDialog
                          parameter.hide()
                      }
                  }
                 )


    }

    /**
     * Opens the flight screen directly with the menu entry as the "data" extra.
     */
    private fun pesawat(data: JSONObject) {
        val activity = Intent(context, ActivitiesPesawat::class.java)
        activity.putExtra("data", data.toString())
        context.startActivity(activity)
    }

    /**
     * Sends one request and handles the reply. The callback stops the progress indicator first, so
     * any outcome, even a parse failure, ends the spinner.
     */
    private fun request(request: JSONObject) {
        // Only refreshMenu's "menuAndConfigurations" service goes to urlMenu; every other service
        // uses url.
        val mUrl = if (request.getString("service") == "menuAndConfigurations")
            Configurations(context).urlMenu
        else
            Configurations(context).url
        // The timeout argument is evaluated before send runs. A menu entry without an
        // integer-compatible "timeout" therefore throws before any network call, and "30" parses
        // the same as 30.
        Request.init(
                context,
                request,
                object : RequestListener {
                    override fun result(result: String) {
                        menuListener.cancelExec("stopProgressBar")
                        // PIN/password inputs are kept out of the log
                        val loggedRequest = JSONObject(request.toString())
                        // The copy is made through toString so that removing keys leaves the
                        // request object passed to onRequest unchanged.
                        loggedRequest.remove("input_old")
                        loggedRequest.remove("input_new")
                        Log.d(className, "request $loggedRequest")
                        Log.d(className, "result $result")
                        try {
                            val responseMessage = JSONObject(result)
                            // Any status other than "success" shows a popup built from the reply's
                            // icon, title and subtitle. A missing key among these throws
                            // JSONException, which the catch below handles.
                            when (responseMessage.getString("status")) {
                                "success" -> onRequest(request, responseMessage)
                                else -> PopupMessage.init(context, typeFace)
                                        .show(buildPopupMessage(null, responseMessage.getString("icon"), responseMessage.getString("title"), responseMessage.getString("subtitle")), null)
                            }
                        } catch (e : JSONException) {
                            // Reached when the body is not JSON or a required key is missing. The
                            // error is logged to Crashlytics, and a popup built from the menu
                            // entry's mParameter is shown instead.
                            Crashlytics.log (Log.ERROR, className, e.message)
                            if (context != null) {

                                PopupMessage.init(context, typeFace)
                                        .show(buildPopupMessage(JSONObject(dataExecute.getString("mParameter"))), null)
                            } else if (activitiesMaster != null) {
                                PopupMessage.init(activitiesMaster, typeFace)
                                        .show(buildPopupMessage(JSONObject(dataExecute.getString("mParameter"))), null)
                            }
                        }

                    }
                }).send(mUrl, JSONObject(dataExecute.getString("mParameter")).getInt("timeout"))

    }


    /**
     * Every launched screen gets the original menu entry, the request and the response as string
     * extras. An action with no matching branch does nothing once the progress indicator has
     * stopped.
     */
    private fun onRequest(request: JSONObject, responseMessage: JSONObject) {
        val mActivities = Intent()
        mActivities.putExtra("data", dataExecute.toString())
        mActivities.putExtra("request", request.toString())
        mActivities.putExtra("response", responseMessage.toString())
        when (request.getString("action")) {
            "ActivitiesUmroh" -> {
                mActivities.setClass(context, ActivitiesUmroh::class.java)
                context.startActivity(mActivities)
                context.overridePendingTransition(R.anim.all_in, R.anim.all_out)
            }
            "ActivitiesDynamicList" -> {
                mActivities.setClass(context, ActivitiesDynamicList::class.java)
                context.startActivity(mActivities)
                context.overridePendingTransition(R.anim.all_in, R.anim.all_out)
            }
            "ActivitiesDeposit" -> {
                mActivities.setClass(context, ActivitiesDeposit::class.java)
                context.startActivity(mActivities)
                context.overridePendingTransition(R.anim.all_in, R.anim.all_out)
            }
            "ActivitiesPrinterProperties" -> {
                mActivities.setClass(context, ActivitiesPrinterProperties::class.java)
                context.startActivity(mActivities)
                context.overridePendingTransition(R.anim.all_in, R.anim.all_out)
            }
            "change_pin" -> {
                // Shows the server's "message" as a long, centred toast; the password branch below
                // does the same.
                val popup =
                        Toast.makeText(context, responseMessage.getString("message"), Toast.LENGTH_LONG)
                popup.setGravity(Gravity.CENTER, 0, 0)
                popup.show()
            }
            "change_password" -> {
                val popup =
                        Toast.makeText(context, responseMessage.getString("message"), Toast.LENGTH_LONG)
                popup.setGravity(Gravity.CENTER, 0, 0)
                popup.show()
            }
            "cek_update" -> {
                // Opens the "link" URL from the update reply in whatever app handles ACTION_VIEW.
                val intentLink = Intent(Intent.ACTION_VIEW, Uri.parse(responseMessage.getString("link")))
                context.startActivity(intentLink)
            }
            "ActivitiesHome" -> {
                // Caches the full reply under "menuAndConfigurations" for the home screen to read.
                val menuAndConfiguration = responseMessage.toString()
                sharedPref["menuAndConfigurations"] = menuAndConfiguration
                mActivities.setClass(context, ActivitiesHome::class.java)
                // putExtra replaces the values set earlier under the same keys, so home starts
                // with three empty strings and relies on the cached menu.
                mActivities.putExtra("data", "")
                mActivities.putExtra("request", "")
                mActivities.putExtra("response", "")
                context.startActivity(mActivities)
                context.overridePendingTransition(R.anim.all_in, R.anim.all_out)
                // Finishes the current host so the new home screen takes its place.
                context.finish()
            }
        }
    }


    /**
     * Both printer branches start the screen through this method, so they share the same
     * transition.
     */
    private fun startPrinter(activity: Intent) {
        context.startActivity(activity)
        context.overridePendingTransition(R.anim.all_in, R.anim.all_out)
    }


}
