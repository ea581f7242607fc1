/*
 * Shows a chat conversation stored in a local SQLite table and lets the user add messages to it.
 * onCreate runs four setup phases in a fixed order. Declaration opens the database, default loads
 * every chat row into a RecyclerView, stylish applies inherited colors and fonts, and action wires
 * the send button. Sending inserts a row and, if it succeeds, clears the input and rebuilds the
 * list from the table.
 */
package com.garranex.manis.mobile.payment.v1

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.v1.adapter.AdapterActivitiesChat
import com.garranex.manis.mobile.payment.v1.database.DatabaseHandler

import java.util.Calendar

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ActivitiesChat : ActivitiesMaster() {

    /**
     * Assigned in objectsDeclaration; every query and insert in this class goes through it.
     */
    lateinit var db: SQLiteDatabase
    /**
     * Assigned only when a start entry's page matches className; otherwise it stays uninitialized
     * and reading it throws.
     */
    lateinit var mParameterPage: JSONObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activities_chat)

        // Must run first, because objectsDefault queries db and reading db before it is assigned
        // throws.
        objectsDeclaration()
        objectsDefault()
        objectsStylish()
        objectsAction()
    }


    /*
    Objects Declaration
    ---------------------------
    -> Utils
    -> Database
    */
    private fun objectsDeclaration() {

        /* Utils -> Initialize */
        className = this::class.java.simpleName.lowercase().replace("activities", "act_", ignoreCase = false)
        db = DatabaseHandler(applicationContext).writableDatabase

    }


    /*
    Objects Default
    ---------------------------
    -> Default Toolbar
    -> Default List Item
    */
    private fun objectsDefault() {

        objectsDefaultToolbar()
        objectsDefaultListItem()

    }

    /* Default Data */
    private fun objectsDefaultData() {

        // Parses the stored configuration string outside any try, so a missing "application" key
        // throws JSONException here.
        val jsonApplication = JSONObject(sharedPreferences.getPreferences("menuAndConfigurations")).getJSONObject("application")
        ActivitiesMaster.jsonApplication = jsonApplication

        val jsonStart = JSONObject(sharedPreferences.getPreferences("menuAndConfigurations")).getJSONArray("start")

        val start = jsonStart.length()
        // Each entry's mParameter is itself a JSON string that is parsed again. A malformed entry
        // is logged and skipped, and if several entries match, the last one wins.
        for (i in 0 until start) {
            try {
                val page = jsonStart.getJSONObject(i)
                val mParameter = JSONObject(page.getString("mParameter"))
                // className here is "act_chat": the simple name ActivitiesChat is lowercased and
                // "activities" is replaced by "act_".
                if (mParameter.getString("page") == className) {
                    mParameterPage = mParameter
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

    }

    /* Default Toolbar */
    private fun objectsDefaultToolbar() {

        findViewById<Toolbar>(R.id.toolbar).setContentInsetStartWithNavigation(0)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.mipmap.icon_arrow_back)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

    }

    /* Default List Item */
    private fun objectsDefaultListItem() {

        // Reads every column of every row with no ORDER BY, so rows appear in the order SQLite
        // returns them.
        val cursor: Cursor = db.rawQuery("SELECT * FROM chat", null)
        val value = JSONArray()
        while (cursor.moveToNext()) {
            val data = JSONObject()
            data.put("chat_id", cursor.getString(cursor.getColumnIndexOrThrow("chat_id")))
            data.put("type", cursor.getString(cursor.getColumnIndexOrThrow("type")))
            data.put("message", cursor.getString(cursor.getColumnIndexOrThrow("message")))
            data.put("time", cursor.getString(cursor.getColumnIndexOrThrow("time")))
            value.put(data)
        }

        val layoutManager = LinearLayoutManager(applicationContext)
        layoutManager.orientation = RecyclerView.VERTICAL
        // Fills from the bottom, so when rows exceed the screen the last ones are visible first.
        layoutManager.stackFromEnd = true
        findViewById<RecyclerView>(R.id.rvListItem).layoutManager = layoutManager
        // A new adapter is built on each call, so a refresh replaces the whole list instead of
        // appending to it.
        findViewById<RecyclerView>(R.id.rvListItem).adapter = AdapterActivitiesChat(this, value, object : AdapterListener {
            override fun result(result: JSONObject) {
                Toast.makeText(applicationContext, result.toString(), Toast.LENGTH_SHORT).show()
            }
        })

    }


    /*
    Objects Stylish
    ---------------------------
    -> Stylish Status Bar
    -> Stylish Toolbar
    -> Stylish Others
    */
    private fun objectsStylish() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // color[2] comes from ActivitiesMaster. statusBarColor needs API 21, hence the guard,
            // and parseColor throws on a string it cannot parse.
            window.statusBarColor = Color.parseColor(color[2])
        }

        objectsStylishToolbar()
        objectsStylishOthers()

    }

    /* Stylish Toolbar */
    private fun objectsStylishToolbar() {

        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.parseColor(color[0]))

        // The same font, fontContinuum[2], is applied to the title, the subtitle and the message
        // input.
        findViewById<TextView>(R.id.toolbarTitle).typeface = fontContinuum[2]
        findViewById<TextView>(R.id.toolbarSubTitle).typeface = fontContinuum[2]

    }

    /* Stylish Others */
    private fun objectsStylishOthers() {

        findViewById<EditText>(R.id.etMessage).typeface = fontContinuum[2]

    }


    /*
    Objects Action
    ---------------------------
    -> Action iv_send
    */
    private fun objectsAction() {

        objectsActionIVSend()

    }

    /* Action iv_send */
    private fun objectsActionIVSend() {

        findViewById<ImageView>(R.id.ivSend).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val values = ContentValues()
                values.put("type", "me")
                // Empty input is not filtered, so an empty message is stored as well.
                values.put("message", findViewById<EditText>(R.id.etMessage).text.toString())
                // Time is stored as epoch milliseconds. chat_id is left out, so the database
                // supplies it.
                values.put("time", Calendar.getInstance().timeInMillis)
                // insertOrThrow throws on failure instead of returning -1, so the check below only
                // guards against non-positive ids.
                val chatId: Long = db.insertOrThrow("chat", null, values)

                if (chatId.toInt() > 0) {
                    findViewById<EditText>(R.id.etMessage).setText("")
                    // Re-reads the whole table, so the new row appears together with all earlier
                    // ones.
                    objectsDefaultListItem()
                }

            }
        })

    }


}
