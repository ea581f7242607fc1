/*
 * Turns a menu entry, given as a JSON object, into the app's response to that entry: it may open a
 * screen, hand the data back, ask the server for a page, show a popup or sign the user out. exec
 * reads the "mSystemMenu" key and compares it with the names held in the companion's mSystemMenu
 * map. The server path goes from mSystemMenuDynamicList through request to onRequest, and
 * onRequest picks the next screen by matching the request's "action" against the companion's
 * action map. Both maps are filled by init, so init must be called before exec. exec stores the
 * data and listener in fields that the later steps read.
 */
package com.garranex.manis.mobile.payment.v1.helpers

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.crashlytics.android.Crashlytics
import com.google.firebase.auth.FirebaseAuth
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.bluetooth.BluetoothSerial
import com.garranex.manis.mobile.payment.information.AppVersion
import com.garranex.manis.mobile.payment.listener.AnyListener
import com.garranex.manis.mobile.payment.listener.MenuListener
import com.garranex.manis.mobile.payment.listener.RequestListener
import com.garranex.manis.mobile.payment.v1.ActivitiesDynamicForm
import com.garranex.manis.mobile.payment.v1.ActivitiesDynamicList
import com.garranex.manis.mobile.payment.v1.ActivitiesFinish
import com.garranex.manis.mobile.payment.v1.ActivitiesHome
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.v1.ActivitiesPesawat
import com.garranex.manis.mobile.payment.v1.ActivitiesPrinter
import com.garranex.manis.mobile.payment.v1.ActivitiesPrinterProperties
import com.garranex.manis.mobile.payment.v1.ActivitiesReferral
import com.garranex.manis.mobile.payment.v1.ActivitiesTema
import com.garranex.manis.mobile.payment.v1.ActivitiesUserChecking
import com.garranex.manis.mobile.payment.v1.network.Request
import com.garranex.manis.mobile.payment.v3.information.Device

import org.json.JSONException
import org.json.JSONObject

class MenuController(val activity: AppCompatActivity) {

    private val classname = this.javaClass.simpleName.toLowerCase()+"s"
    /**
     * Set on every exec call and read by the branches that report back, so exec must run before
     * any of them.
     */
    private lateinit var callback: AnyListener
    private lateinit var dataObj: JSONObject

    /**
     * The menu name is lowercased before it is compared, so "DynamicList" matches entry 113,
     * "dynamiclist". A missing "mSystemMenu" key makes getString throw JSONException. If the maps
     * were never filled by init, no branch matches and the else branch runs.
     */
    fun exec(data: JSONObject, call: AnyListener) {
        dataObj = data
        callback = call

        when {
            dataObj.getString("mSystemMenu").toLowerCase() == mSystemMenu[111] -> mSystemMenuHome()
            dataObj.getString("mSystemMenu").toLowerCase() == mSystemMenu[112] -> mSystemMenuLoad()
            dataObj.getString("mSystemMenu").toLowerCase() == mSystemMenu[113] -> mSystemMenuDynamicList()
            dataObj.getString("mSystemMenu").toLowerCase() == mSystemMenu[115] -> mSystemMenuDeposit()
            dataObj.getString("mSystemMenu").toLowerCase() == mSystemMenu[116] -> mSystemMenuExit()
            dataObj.getString("mSystemMenu").toLowerCase() == mSystemMenu[117] -> mSystemMenuAirline()
            dataObj.getString("mSystemMenu").toLowerCase() == mSystemMenu[118] -> mSystemMenuUmroh()
            dataObj.getString("mSystemMenu").toLowerCase() == mSystemMenu[119] -> mSystemMenuPrinter()
            dataObj.getString("mSystemMenu").toLowerCase() == mSystemMenu[120] -> mSystemMenuPrinterProperties()
            dataObj.getString("mSystemMenu").toLowerCase() == mSystemMenu[121] -> mSystemMenuSavePin()
            dataObj.getString("mSystemMenu").toLowerCase() == mSystemMenu[122] -> mSystemMenuChangePin()
            dataObj.getString("mSystemMenu").toLowerCase() == mSystemMenu[123] -> mSystemMenuCheckUpdate()
            dataObj.getString("mSystemMenu").toLowerCase() == mSystemMenu[124] -> mSystemMenuRefreshMenu()
            else -> {
                val intent = Intent()
                when {
                    data.getString("mSystemMenu").toLowerCase() == mSystemMenu[114] -> intent.setClass(activity, ActivitiesDynamicForm::class.java)
                    data.getString("mSystemMenu").toLowerCase() == mSystemMenu[125] -> intent.setClass(activity, ActivitiesReferral::class.java)
                    data.getString("mSystemMenu").toLowerCase() == mSystemMenu[126] -> intent.setClass(activity, ActivitiesTema::class.java)
                    else -> intent.setClass(activity, ActivitiesFinish::class.java)
                }
                intent.putExtra("data", data.toString())

                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.all_in, R.anim.all_out)
                // Reports the "Stop Progressbar" value back to the caller. Only this fallback path
                // sends it; the load branch reports with a different call.
                callback.result(action[111]!!)
            }
        }
    }

    //111
    private fun mSystemMenuHome() {
        // Closes the home screen already held by ActivitiesHome before a new one is started with
        // the current data.
        ActivitiesHome.activity.finish()

        val intent = Intent(activity, ActivitiesHome::class.java)
        intent.putExtra("data", dataObj.toString())

        activity.startActivity(intent)
    }

    //112
    private fun mSystemMenuLoad() {
        // Does not navigate. It passes "load" and the whole data object back to the caller to
        // handle.
        callback.result(mSystemMenu[112]!!, dataObj)
    }


    //113
    private fun mSystemMenuDynamicList(){
        // "mParameter" holds JSON as a string, so it must be parsed before the page's "service",
        // "type" and "action" can be read. Missing keys throw JSONException.
        val parameter       = JSONObject(dataObj.getString("mParameter"))
        val page            = parameter.getJSONObject("$classname"+"_form")
        val requestObj      = JSONObject()

        // Device.set and AppVersion get the same requestObj before uid and the page fields are
        // added to it.
        Device.set(activity, requestObj)
        AppVersion(activity, requestObj)
        // If no user is signed in, the uid is null, and org.json's put with a null value leaves
        // "uid" out of the request.
        requestObj.put("uid", FirebaseAuth.getInstance().uid)
        requestObj.put("service", page.getString("service"))
        requestObj.put("type", page.getString("type"))
        requestObj.put("action", page.getString("action"))


        request(requestObj)
    }

    //115
    private fun mSystemMenuDeposit(){
        // The deposit entry uses the same request path as the dynamic list. The screen it opens
        // depends only on the "action" in its page config.
        mSystemMenuDynamicList()
    }

    //116
    private fun mSystemMenuExit() {
        // Exit asks for confirmation first. Cancel only hides the dialog.
        val popUpMsg = PopupMessage.init(activity, ActivitiesMaster.fontContinuum[2]!!)
        popUpMsg.show(dataObj, object : MenuListener {
            override fun cancelExec(parameter: Any?) {
                // The listener expects PopupMessage to pass the AlertDialog as the parameter. Any
                // other type makes this cast throw.
                val holder = parameter as AlertDialog
                holder.hide()
            }

            override fun continueExec(parameter: Any?) {
                val holder = parameter as AlertDialog
                holder.hide()

                FirebaseAuth.getInstance().signOut()
                // The login flag is stored as the string "false", not as a boolean.
                ActivitiesMaster.sharedPreferences.setPreferences("isLogin", "false")

                val intent = Intent(activity, ActivitiesUserChecking::class.java)
                // CLEAR_TASK together with NEW_TASK empties the task before the user-checking
                // screen opens, so Back cannot go back to signed-in screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                activity.startActivity(intent)
            }
        })
    }

    //117
    private fun mSystemMenuAirline(){
        val intent = Intent(activity, ActivitiesPesawat::class.java)
        intent.putExtra("data", dataObj.toString())

        activity.startActivity(intent)
    }

    //118
    private fun mSystemMenuUmroh(){
        // Umroh also goes through the shared dynamic-list request.
        mSystemMenuDynamicList()
    }

    //119
    private fun mSystemMenuPrinter() {
        // If Bluetooth is off, the code only asks to turn it on and opens nothing. The user has to
        // choose the printer entry again.
        val bluetoothSerial = BluetoothSerial(activity)
        if (bluetoothSerial.isEnabled) {
            // The printer screen opens only when no connection object exists yet or the existing
            // one is not connected. A live connection shows a toast instead.
            if (ActivitiesPrinter.bluetoothSerial == null) {
                val intent = Intent(activity, ActivitiesPrinter::class.java)
                intent.putExtra("data", dataObj.toString())
                mSystemMenuPrinterStart(intent)
            } else {
                if (ActivitiesPrinter.bluetoothSerial!!.isConnected) Toast.makeText(activity, "Masih terhubung ke printer", Toast.LENGTH_SHORT).show()
                else {
                    val intent = Intent(activity, ActivitiesPrinter::class.java)
                    intent.putExtra("data", dataObj.toString())
                    mSystemMenuPrinterStart(intent)
                }
            }
        } else bluetoothSerial.enable()
    }

    private fun mSystemMenuPrinterStart(intent: Intent) {
        activity.startActivity(intent)
        activity.overridePendingTransition(R.anim.all_in, R.anim.all_out)
    }

    //120
    private fun mSystemMenuPrinterProperties(){}

    //121
    private fun mSystemMenuSavePin(){}

    //122
    private fun mSystemMenuChangePin(){}

    //123
    private fun mSystemMenuCheckUpdate(){}

    //124
    private fun mSystemMenuRefreshMenu(){}

    private fun request(requestObj: JSONObject) {
        // Requests whose service equals the menu_service string go to the menu URL. All others go
        // to the general URL.
        val url = if(requestObj.getString("service") == activity.getString(R.string.menu_service)) Configurations(activity).urlMenu
        else Configurations(activity).url

        val request = Request.init(activity, requestObj, object : RequestListener {
            override fun result(result: String) {
                Log.d(classname, "request $requestObj")
                Log.d(classname, "result $result")

                try{
                    val responseObj = JSONObject(result)
                    // Only status "success" moves on to navigation. Any other status shows a popup
                    // built from the response's icon, title and subtitle, which uses the
                    // three-value branch of buildPopupMessage.
                    if(responseObj.getString("status") == "success") onRequest(requestObj, responseObj)
                    else {
                        val popUpMsg = PopupMessage.init(activity, ActivitiesMaster.fontContinuum[2]!!)
                        popUpMsg.show(buildPopupMessage(null, responseObj.getString("icon"), responseObj.getString("title"), responseObj.getString("subtitle")), null)
                    }
                }catch (e: JSONException){
                    // A reply that is not valid JSON, or that lacks one of the keys read above, is
                    // only logged. The user sees nothing.
                    Crashlytics.log(Log.ERROR, classname, e.message)
                }
            }
        })

        // The timeout comes from the stored dataObj, not from requestObj, so it relies on exec
        // having set that field.
        val mParameter = JSONObject(dataObj.getString("mParameter"))
        request.send(url, mParameter.getInt("timeout"))
    }

    /**
     * The new screen gets the menu data, the request and the response as three JSON strings. An
     * action that matches none of the entries below does nothing.
     */
    private fun onRequest(requestObj: JSONObject, responseObj: JSONObject) {
        val intent = Intent()
        intent.putExtra("data", dataObj.toString())
        intent.putExtra("request", requestObj.toString())
        intent.putExtra("response", responseObj.toString())

        val action = requestObj.getString("action")

        when {
            action == MenuController.action[112] -> {
                // The whole response is saved as "menuAndConfigurations" before home opens, so the
                // home screen can read the new menu.
                ActivitiesMaster.sharedPreferences.setPreferences("menuAndConfigurations", responseObj.toString())
                intent.setClass(activity, ActivitiesHome::class.java)
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.all_in, R.anim.all_out)
            }
            action == MenuController.action[113] -> {
                intent.setClass(activity, ActivitiesDynamicList::class.java)
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.all_in, R.anim.all_out)
            }
            action == MenuController.action[114] -> {
                intent.setClass(activity, ActivitiesPrinterProperties::class.java)
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.all_in, R.anim.all_out)
            }
            // change_pin and change_password only show the server's "message" as a long toast in
            // the centre of the screen.
            action == MenuController.action[115] || action == MenuController.action[116] -> {
                val toast = Toast.makeText(activity, responseObj.getString("message"), Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
            action == MenuController.action[117] -> {
                // The "link" from the response is opened with ACTION_VIEW, so another app such as
                // a browser handles it.
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(responseObj.getString("link")))
                activity.startActivity(browserIntent)
            }
        }
    }

    /**
     * With three or four strings, these are image, title and subtitle. The icon filter is on
     * unless the image contains "http": for example ("ic_ok", "T", "S") gives a filter of true,
     * while a URL image gives false. Any other count uses the page's message_error_* keys with the
     * filter on. If there is no page, or it has no message_error_icon, it uses the string
     * resources with the filter off.
     */
    fun buildPopupMessage(mParameterPage: JSONObject?, vararg params: String): JSONObject {
        val mImage: String
        val mTitle: String
        val mSubtitle: String
        val mIconFilter: Boolean

        if (params.size == 3 || params.size == 4) {
            mImage = params[0]
            mTitle = params[1]
            mSubtitle = params[2]
            mIconFilter = !mImage.contains("http")
        } else {
            if (mParameterPage != null && !mParameterPage.isNull("message_error_icon")) {
                mImage = mParameterPage.getString("message_error_icon")
                mTitle = mParameterPage.getString("message_error_title")
                mSubtitle = mParameterPage.getString("message_error_subtitle")
                mIconFilter = true
            } else {
                mImage = activity.getString(R.string.message_error_icon)
                mTitle = activity.getString(R.string.message_error_title)
                mSubtitle = activity.getString(R.string.message_error_subtitle)
                mIconFilter = false
            }
        }

        // This local dataObj hides the field of the same name. The popup object is built fresh,
        // and the data of the current menu is left unchanged.
        val dataObj = JSONObject()
        val parameterObj = JSONObject()

        dataObj.put("mImage", mImage)
        dataObj.put("mTitle", mTitle)
        // An empty menu name means the popup carries no menu action.
        dataObj.put("mSystemMenu", "")

        parameterObj.put("popup_message_icon_filter", mIconFilter)
        parameterObj.put("popup_message_subtitle", mSubtitle)
        parameterObj.put("popup_message_cancel_status", false)
        parameterObj.put("popup_message_cancel_text", "")
        parameterObj.put("popup_message_ok_text", "OK")
        parameterObj.put("popup_message_ok_auto_dismiss", true)

        // A fourth value of "true" turns the notice into a confirmation: a cancel button is shown,
        // the OK button gets new text and no longer closes the dialog by itself, and the icon
        // filter is turned off.
        if (params.size == 4 && params[3] == "true") {
            parameterObj.put("popup_message_icon_filter", false)
            parameterObj.put("popup_message_cancel_status", true)
            parameterObj.put("popup_message_cancel_text", "Tutup")
            parameterObj.put("popup_message_ok_text", "IYA")
            parameterObj.put("popup_message_ok_auto_dismiss", false)
        }

        dataObj.put( "mParameter", parameterObj)

        return dataObj
    }

    companion object {

        /**
         * Shared by every instance. init writes the same values again each time it is called, so
         * calling it more than once is harmless.
         */
        private val mSystemMenu = HashMap<Int, String>()
        var action = HashMap<Int, String>()

        /**
         * Fills both maps before it builds the controller. A controller made straight from the
         * constructor can only be used after some init call.
         */
        fun init(context: AppCompatActivity): MenuController {
            initMSystemMenu()
            initAction()
            return MenuController(context)
        }

        private fun initMSystemMenu(){
            mSystemMenu[111] = "home"
            mSystemMenu[112] = "load"
            mSystemMenu[113] = "dynamiclist"
            mSystemMenu[114] = "dynamicform"
            mSystemMenu[115] = "deposit"
            mSystemMenu[116] = "keluar"
            mSystemMenu[117] = "pesawat"
            mSystemMenu[118] = "umroh"
            mSystemMenu[119] = "printer"
            mSystemMenu[120] = "printer_properties"
            mSystemMenu[121] = "simpan_pin"
            mSystemMenu[122] = "ganti_pin"
            mSystemMenu[123] = "cek_update"
            mSystemMenu[124] = "refresh_menu"
            mSystemMenu[125] = "referral"
            mSystemMenu[126] = "tema"
        }

        /**
         * Entry 111 is only a signal sent through the callback. Entries 112–117 are compared with
         * the "action" that a page config supplies in onRequest.
         */
        private fun initAction(){
            action[111] = "Stop Progressbar"
            action[112] = "ActivitiesHome"
            action[113] = "ActivitiesDynamicList"
            action[114] = "ActivitiesPrinterProperties"

            action[115] = "change_pin"
            action[116] = "change_password"
            action[117] = "cek_update"
        }
    }
}
