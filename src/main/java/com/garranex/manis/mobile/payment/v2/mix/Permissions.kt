/*
 * Asks for the phone-state, accounts and external-storage runtime permissions through the
 * inherited activitiesMaster, or reports success straight to the listener when no request is
 * needed. init stores the listener in the shared static ActivitiesMaster.permissionsListener
 * before building the instance, so the same listener is reachable through ActivitiesMaster once
 * the system permission dialog has been shown.
 */
package com.garranex.manis.mobile.payment.v2.mix

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import com.garranex.manis.mobile.payment.listener.PermissionsListener
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster

@SuppressLint("StaticFieldLeak")
class Permissions(private val listener: PermissionsListener) : ActivitiesMaster() {

    companion object {
        /**
         * Passed unchanged with every permission request and never modified in this class.
         */
        private var requestCode: Int = 35
        fun init(listener: PermissionsListener): Permissions {
            ActivitiesMaster.permissionsListener = listener
            return Permissions(listener)
        }
    }

    fun requestPermissionsForRequest() {
        // Below API 23, permissions are granted at install time, so only newer devices are
        // checked. If any one of the three is missing, all three are requested again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (
                        activitiesMaster.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                                activitiesMaster.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED ||
                                activitiesMaster.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        )) {
            activitiesMaster.requestPermissions(arrayOf(
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
        } else {
            // Reached only when nothing has to be asked. When the dialog is shown, this method
            // does not call the listener.
            listener.state(true)
        }
    }
}
