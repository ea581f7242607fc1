/*
 * Checks three runtime permissions and either requests them or reports true at once through a
 * PermissionsListener; init also stores that listener on ActivitiesMaster's shared field.
 */
package com.garranex.manis.mobile.payment.mix

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import com.garranex.manis.mobile.payment.listener.PermissionsListener
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster

class Permissions(private val listener: PermissionsListener) : ActivitiesMaster() {

    companion object {

        private var requestCode = 35

        /**
         * The shared field is overwritten on each call, so it holds the most recent listener.
         */
        fun init(listener: PermissionsListener): Permissions {
            ActivitiesMaster.permissionsListener = listener
            return Permissions(listener)
        }
    }

    fun requestPermissionsForRequest() {
        // On API 23 and above, one missing permission is enough to request all three; below API
        // 23, or when all are granted, the listener gets true immediately. The outcome of a
        // request is not delivered from this method.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (activitiesMaster.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || activitiesMaster.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED || activitiesMaster.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            activitiesMaster.requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
        } else {
            listener.state(true)
        }
    }
}
