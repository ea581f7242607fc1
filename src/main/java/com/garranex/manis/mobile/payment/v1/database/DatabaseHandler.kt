package com.garranex.manis.mobile.payment.v1.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's local database: message groups and push messages (notifications tab), the local chat,
 * and the history of values typed into forms.
 */
class DatabaseHandler(context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION) {

    object TABLE {
        const val GROUP = "groups"
        const val MESSAGE = "messages"
        const val CHAT = "chat"
        const val HISTORY = "history"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE ${TABLE.GROUP} (group_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, name TEXT UNIQUE, description TEXT, color TEXT)")
        db.execSQL("CREATE TABLE ${TABLE.MESSAGE} (message_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, group_id INTEGER, image TEXT, title TEXT, message TEXT, link TEXT, read TEXT DEFAULT '0', time INTEGER)")
        db.execSQL("CREATE TABLE ${TABLE.CHAT} (chat_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, message TEXT, time INTEGER)")
        db.execSQL("CREATE TABLE ${TABLE.HISTORY} (history_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, content TEXT, time INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        for (table in arrayOf(TABLE.GROUP, TABLE.MESSAGE, TABLE.CHAT, TABLE.HISTORY)) db.execSQL("DROP TABLE IF EXISTS $table")
        onCreate(db)
    }

    companion object {
        const val NAME = "manis.db"
        const val VERSION = 1
    }
}
