/*
 * Creates one notification channel per group on Android O and newer and does nothing on older
 * versions. MessageService gets an instance through init and calls createChannel before building
 * each notification.
 */
package com.garranex.manis.mobile.payment.v1.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

class NotificationsChannel(val context: Context){

    // A group without a description (none in its payload) gives a channel without one.
    fun createChannel(id: String, name: String, description: String?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(id, name, importance)
            channel.description = description
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel with an id that already exists updates its name and description
            // instead of adding a duplicate.
            notificationManager.createNotificationChannel(channel)
        }
    }

    companion object {
        fun init(context: Context) = NotificationsChannel(context)
    }

}
