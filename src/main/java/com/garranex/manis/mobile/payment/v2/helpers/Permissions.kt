/*
 * Interprets a runtime permission result through static companion state: init stores its arguments
 * and then dispatches on requestCode, and only the contacts-read code is handled. The outcome goes
 * to the AnyListener as success, blocked or required. Alternatively, the default handling shows a
 * toast and, when the permission is blocked, opens the app's settings screen. action[0] chooses
 * the handling for the blocked case and action[1] for the denied case. Because the fields are
 * static, each init call replaces the previous state.
 */
package com.garranex.manis.mobile.payment.v2.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AnyListener

class Permissions {

    companion object {
        var action = intArrayOf()
        var context: Context?= null
        var requestCode:Int = 0
        var permissions:Array<String>?=null
        var grantResults:IntArray?=null
        var anyListener:AnyListener?=null

        /**
         * context must be an Activity, because readContacts casts it to call
         * shouldShowRequestPermissionRationale.
         */
        fun init(context: Context,requestCode:Int,permissions:Array<String>,grantResults:IntArray,action:IntArray,anyListener: AnyListener) {
            this.context = context
            this.requestCode = requestCode
            this.permissions = permissions
            this.grantResults = grantResults
            this.anyListener = anyListener
            this.action = action

            controllers()
        }

        private fun controllers() {
            if(requestCode==Constants.RC_Read_Contacts){
                readContacts()
            }
        }

        private fun readContacts(){
            // If request is cancelled, the result arrays are empty.
            if (permissions!!.isNotEmpty() && grantResults!![0] == PackageManager.PERMISSION_GRANTED) {

                anyListener!!.result(Constants.Listener_Permission_Success)

            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions!!.isNotEmpty()) {

                    // On API 23 and above, a denial with no rationale to show means further
                    // requests will not prompt the user, so the method treats the permission as
                    // blocked and returns before the plain-denied branch.
                    if (!(context as Activity).shouldShowRequestPermissionRationale(permissions!![0])) {
                        if(action[0] == Constants.Permission_Action_Default){
                            Toast.makeText(context, context!!.getString(R.string.Permission_Message_Required), Toast.LENGTH_SHORT).show()
                            val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context!!.packageName))
                            context!!.startActivity(i)
                        }else anyListener!!.result(Constants.Listener_Permission_Blocked)
                        return
                    }
                }

                // Reached below API 23, or when a rationale should still be shown, meaning the
                // user can be asked again.
                if (permissions!!.isNotEmpty() && grantResults!![0] == PackageManager.PERMISSION_DENIED) {
                    if(action[1] == Constants.Permission_Action_Default){
                        Toast.makeText(context, context!!.getString(R.string.Permission_Message_Required), Toast.LENGTH_SHORT).show()
                    }else anyListener!!.result(Constants.Listener_Permission_Required)
                }
            }
        }

    }
}
