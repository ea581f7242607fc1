/*
 * Receives Firebase push messages and routes each by the payload's "type" entry. A "message"
 * payload saves any user or member keys to shared preferences, creates or updates its group row,
 * stores the message as unread, reissues a notification for each group with unread messages, and
 * broadcasts the payload locally; any other type is stored as a chat line. Each received message
 * first runs objectsDeclaration, which sets className, the preferences and the writable database
 * that every later helper uses, so no helper may run before it. The new-token callback only stores
 * the token.
 */
package com.garranex.manis.mobile.payment.v1.firebase

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleObserver
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.v1.ActivitiesHome
import com.garranex.manis.mobile.payment.v1.database.DatabaseHandler
import com.garranex.manis.mobile.payment.v1.helpers.MySharedPreferences

import java.util.Date

class MessageService : FirebaseMessagingService(), LifecycleObserver {

    /**
     * Opened anew by objectsDeclaration for each received message; every database helper
     * dereferences it with !!.
     */
    private var db : SQLiteDatabase ?= null
    lateinit var sharedPreferences : MySharedPreferences

    lateinit var className: String
    companion object {
        /**
         * Action of the local broadcast sent after each "message" payload; receivers must register
         * for this exact string.
         */
        const val NOTIFICATIONS_UPDATE = "notifications.update"
    }

    override fun onNewToken(token: String?) {
        // The preferences are created here because objectsDeclaration does not run for token
        // callbacks.
        sharedPreferences = MySharedPreferences(applicationContext, "application")
        sharedPreferences.setPreferences("token", token!!)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        objectsDeclaration()
        updateUserInformation(remoteMessage)
        // Only a "type" of exactly "message" counts as a group message; a missing or different
        // type goes to chatInsert.
        if (remoteMessage!!.data["type"] == "message") {
            val groupUpdate = remoteMessage.data["group_update"]
            // The group row must exist before messagesInsert, because messagesGetGroupId finds the
            // group by name to get its id.
            if (groupUpdate.isNullOrBlank()) messagesAddGroups(remoteMessage) else messagesEditGroups(remoteMessage)
            messagesInsert(remoteMessage)
            messagesSendBroadcast(remoteMessage)
        } else chatInsert(remoteMessage)
    }

    private fun objectsDeclaration() {
        className = this::class.java.simpleName
        sharedPreferences = MySharedPreferences(applicationContext, "application")
        db = DatabaseHandler(this).writableDatabase
        Log.d(className, "Message receive")
    }

    private fun updateUserInformation(remoteMessage: RemoteMessage?) {
        // Copies every data entry whose key contains "user" or "member", such as "user_id", into
        // the "application" preferences. Because this runs first, messagesInsert reads a user_id
        // taken from this same payload.
        for (key in remoteMessage!!.data.keys) {
            if (key.contains("user") || key.contains("member")) sharedPreferences.setPreferences(key, remoteMessage.data[key]!!)
        }
    }

    private fun messagesAddGroups(remoteMessage: RemoteMessage) {
        val values = ContentValues()
        values.put("type", remoteMessage.data["group_type"])
        values.put("name", remoteMessage.data["group_name"])
        values.put("description", remoteMessage.data["group_description"])
        try {
            // Any SQLiteException from the insert is only logged, so handling continues with
            // messagesInsert.
            db!!.insertOrThrow("groups", null, values)
        } catch (e: SQLiteException) {
            Log.d(className, "addGroups SQLiteException ${e.message}")
        }
    }

    private fun messagesEditGroups(remoteMessage: RemoteMessage) {
        val columns = arrayOf("group_id")
        val selection = "name=?"
        val selectionArgs = arrayOf(remoteMessage.data["group_name"])
        val cursor = db!!.query("groups", columns, selection, selectionArgs, null, null, null)
        val values = ContentValues()
        // Only when exactly one row has this name is its description updated. Zero rows, or
        // several, fall back to inserting a new group.
        if (cursor.count == 1) {
            values.put("description", remoteMessage.data["group_description"])
            db!!.update("groups", values, selection, selectionArgs)
        } else messagesAddGroups(remoteMessage)
    }

    private fun messagesGetGroupId(name: String): String {
        var groupId = ""
        val id = "group_id"
        val columns = arrayOf(id)
        val selection = "name=?"
        val selectionArgs = arrayOf(name)
        val cursor = db!!.query("groups", columns, selection, selectionArgs, null, null, null)
        cursor.moveToFirst()
        // Takes the group_id of the first row with that name, as a string, for the messages row.
        groupId = cursor.getString(cursor.getColumnIndexOrThrow(id))
        return groupId
    }

    private fun messagesInsert(remoteMessage: RemoteMessage) {
        val groupId = messagesGetGroupId(remoteMessage.data["group_name"]!!)
        val values = ContentValues()
        // The stored "user_id" preference of the signed-in user; with nobody signed in (no
        // integer stored) the message is kept without a user.
        values.put("user_id", sharedPreferences.getPreferences("user_id").toIntOrNull())
        values.put("group_id", groupId)
        values.put("image", remoteMessage.data["message_image"])
        values.put("title", remoteMessage.data["message_title"])
        values.put("message", remoteMessage.data["message_body"])
        values.put("link", remoteMessage.data["message_link"])
        values.put("read", "0")
        // Stored as epoch milliseconds.
        values.put("time", Date().time)
        try {
            db!!.insertOrThrow("messages", null, values)
            // Notifications are rebuilt only after a successful insert, so the new message is
            // counted among the unread ones.
            messagesRead(remoteMessage)
        } catch (e: SQLiteException) {
            Log.d(className, "addMessages SQLiteException ${e.message}")
        }
    }

    private fun messagesRead(remoteMessage: RemoteMessage) {
        val tblGroup = DatabaseHandler.TABLE.GROUP
        val tblMessage = DatabaseHandler.TABLE.MESSAGE
        val columns = arrayOf("group_id", "name", "description")
        val gCursor = db!!.query("groups", columns, null, null, null, null, null)
        // Walks every group, not only the one just written, so each group with unread messages
        // gets its notification reissued with current counts.
        while (gCursor.moveToNext()) {
            val groupId = gCursor.getString(gCursor.getColumnIndexOrThrow("group_id"))
            val groupName = gCursor.getString(gCursor.getColumnIndexOrThrow("name"))
            val projections = "image,title,message,messages.time"
            // Newest first by message_id, so the first rows supply the inbox lines.
            val query = "SELECT $projections FROM messages INNER JOIN groups ON groups.group_id=messages.group_id WHERE groups.name=? AND read=? ORDER BY message_id DESC"
            val mCursor = db!!.rawQuery(query, arrayOf(groupName, "0"))
            // A group with no unread messages gets no notification.
            if (mCursor.count > 0) {
                mCursor.moveToFirst()
                messagesBuildNotifications(gCursor, mCursor, remoteMessage)
            }
        }
    }

    private fun messagesBuildNotifications(gCursor: Cursor, mCursor: Cursor, remoteMessage: RemoteMessage) {
        val channel = NotificationsChannel.init(this)
        val groupId = gCursor.getString(gCursor.getColumnIndexOrThrow("group_id"))
        val groupName = gCursor.getString(gCursor.getColumnIndexOrThrow("name"))
        val channelDescription = gCursor.getString(gCursor.getColumnIndexOrThrow("description"))
        // The channel id equals the group id, and so does the builder's channel below, which gives
        // each group its own channel on Android O and newer.
        channel.createChannel(groupId, groupName, channelDescription)
        // An android.resource URI that points at the bundled raw sound.
        val defaultSound = Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${applicationContext.packageName}/${R.raw.sound}")
        val notifications = NotificationCompat.Builder(this, gCursor.getString(gCursor.getColumnIndexOrThrow("group_id")))
        val style = NotificationCompat.InboxStyle()
        // The title is the group name plus the unread count; for example, five unread messages add
        // " (5 Pesan)".
        style.setBigContentTitle(gCursor.getString(gCursor.getColumnIndexOrThrow("name")) + " (${mCursor.count} Pesan)")
        // The inbox style lists at most the three newest unread messages
        for (i in 0 until mCursor.count) {
            if (i <= 2) {
                style.addLine(mCursor.getString(mCursor.getColumnIndexOrThrow("message")))
                mCursor.moveToNext()
            }
        }
        notifications.setSmallIcon(R.mipmap.icon_message)
        notifications.setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
        notifications.setContentTitle(gCursor.getString(gCursor.getColumnIndexOrThrow("name")) + " (${mCursor.count} Pesan)")
        notifications.setContentText(gCursor.getString(gCursor.getColumnIndexOrThrow("description")))
        notifications.setStyle(style)
        notifications.setDefaults(Notification.DEFAULT_VIBRATE)
        notifications.setSound(defaultSound)
        notifications.setAutoCancel(true)
        val intent = Intent(this, ActivitiesHome::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        // Request code 0 and flags 0 for every group, so every notification opens the home screen
        // through the same intent.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
        notifications.setContentIntent(pendingIntent)
        // The notification id is the numeric group id, so a later notify for the same group
        // replaces its earlier notification instead of adding another.
        val gId = gCursor.getInt(gCursor.getColumnIndexOrThrow("group_id"))
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(gId, notifications.build())
    }

    private fun messagesSendBroadcast(remoteMessage: RemoteMessage) {
        val intent = Intent(NOTIFICATIONS_UPDATE)
        intent.putExtra("listener", 99)
        // Missing payload keys become null extras.
        intent.putExtra("trx_id", remoteMessage.data["trx_id"])
        intent.putExtra("status", remoteMessage.data["status"])
        intent.putExtra("referensi", remoteMessage.data["referensi"])
        intent.putExtra("print_order", remoteMessage.data["print_order"])
        intent.putExtra("message_icon", remoteMessage.data["message_image"])
        intent.putExtra("message_title", remoteMessage.data["message_title"])
        intent.putExtra("message_subtitle", remoteMessage.data["message_body"])
        // LocalBroadcastManager delivers this only inside this app's process.
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    private fun chatInsert(remoteMessage: RemoteMessage) {
        val values = ContentValues()
        // Every incoming chat line is stored with type "others"; its text comes from the payload's
        // "message" entry.
        values.put("type", "others")
        values.put("message", remoteMessage.data["message"])
        values.put("time", Date().time)
        try {
            Log.d(className, "chatInsert abcde")
            db!!.insertOrThrow("chat", null, values)
        } catch (e: SQLiteException) {
            Log.d(className, "chatInsert SQLiteException ${e.message}")
        }
    }
}
