/*
 * Shows the current user's stored messages from the local SQLite database as a searchable list,
 * and lets the user mark them read or delete them. onCreateView finds the views and the "home"
 * page parameters, then loads the list, styles it and wires up the search field. Every change to
 * the messages table is followed by activitiesHome.countUnReadMessage so the host can update its
 * unread count, and most changes also reload the list. The host can trigger a reload through the
 * listener registered here with code 99. The toolbar items this page shows are handled in
 * onMenuItemClick.
 */
package com.garranex.manis.mobile.payment.v1.fragments

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.garranex.manis.mobile.payment.R
import com.garranex.manis.mobile.payment.listener.AdapterListener
import com.garranex.manis.mobile.payment.listener.FragmentsListener
import com.garranex.manis.mobile.payment.v1.ActivitiesHome
import com.garranex.manis.mobile.payment.v1.ActivitiesMaster
import com.garranex.manis.mobile.payment.v1.adapter.AdapterFragmentsNotifications
import com.garranex.manis.mobile.payment.v1.database.DatabaseHandler

import org.json.JSONArray
import org.json.JSONObject

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class FragmentsNotifications : Fragment(), Toolbar.OnMenuItemClickListener {
    lateinit var viewFrag: View
    /**
     * Parameters of the first sidebar entry whose mSystemMenu is "home". They hold the search
     * colours and hint, plus the texts shown in toasts and the snackbar.
     */
    lateinit var mParameterPage: JSONObject
    lateinit var activitiesHome: ActivitiesHome
    lateinit var className: String
    /**
     * A single database handle, opened in objectsDeclaration and used for reads, updates and
     * deletes for the fragment's lifetime.
     */
    lateinit var db: SQLiteDatabase
    lateinit var background: FrameLayout
    lateinit var frameSearch: FrameLayout
    lateinit var etSearch: EditText
    lateinit var ivClose: ImageView
    lateinit var rvListItem: RecyclerView
    lateinit var linearMessage: LinearLayout
    lateinit var ivMessage: ImageView
    lateinit var tvMessage: TextView
    override  fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewFrag = inflater.inflate(R.layout.fragments_notifications, container, false)
        objectsDeclaration()
        objectsDefault()
        objectsStylish()
        objectsAction()
        return viewFrag
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean)
    {
        super.setUserVisibleHint(isVisibleToUser)
        // The guard skips early calls that can arrive before onCreateView. This page shows toolbar
        // items 2, 3, 6 and 7 by position and hides the rest.
        if(this::activitiesHome.isInitialized && isVisibleToUser)
        {
            activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).isVisible = false
            activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(1).isVisible = false
            activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(2).isVisible = true
            activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(3).isVisible = true
            activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(4).isVisible = false
            activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(5).isVisible = false
            activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(6).isVisible = true
            activitiesHome.findViewById<Toolbar>(R.id.toolbar).menu.getItem(7).isVisible = true
            activitiesHome.findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener(this)
        }
    }

    private fun objectsDeclaration()
    {
        activitiesHome = activity as ActivitiesHome
        // Prefix of the page parameter keys, e.g. "fragments_notifications"
        className = javaClass.simpleName.lowercase().replace("fragments", "fragments_")
        db = DatabaseHandler(context!!).readableDatabase
        background = viewFrag.findViewById(R.id.background)
        frameSearch = viewFrag.findViewById(R.id.frameSearch)
        etSearch = viewFrag.findViewById(R.id.etSearch)
        ivClose = viewFrag.findViewById(R.id.ivClose)
        linearMessage = viewFrag.findViewById(R.id.linearMessage)
        ivMessage = viewFrag.findViewById(R.id.ivMessage)
        tvMessage = viewFrag.findViewById(R.id.tvMessage)
        rvListItem = viewFrag.findViewById(R.id.rvListItem)
        objectsDeclarationMParameterPage()
        objectsDeclarationFragmentsListener()
    }

    private fun objectsDeclarationMParameterPage()
    {
        // Stops at the first "home" entry. If there is none, mParameterPage stays unset and the
        // first read in objectsDefaultSearch throws UninitializedPropertyAccessException.
        for(i in 0 until ActivitiesMaster.jsonSidebar.length())
        {
            if(ActivitiesMaster.jsonSidebar.getJSONObject(i).getString("mSystemMenu") == "home")
            {
                mParameterPage = JSONObject(ActivitiesMaster.jsonSidebar.getJSONObject(i).getString("mParameter"))
                break
            }
        }
    }

    private fun objectsDeclarationFragmentsListener()
    {
        activitiesHome.setFragmentsListenerNotifications(object : FragmentsListener {
            override fun execute(result: Int) {
                // Only code 99 reloads the list; other codes are ignored.
                if(result == 99)
                {
                    objectsDefaultListItem()
                }
            }
        })
    }

    private fun objectsDefault()
    {
        // objectsDeclaration must run first, because these methods read mParameterPage and db.
        objectsDefaultSearch()
        objectsDefaultListItem()
        objectsDefaultInformation()
    }

    private fun objectsDefaultSearch()
    {
        // The value "default" means the primary colour color[0]; any other value is parsed as a
        // colour string.
        if(mParameterPage.getString("${className}_search_background_color") == "default") etSearch.setBackgroundColor(Color.parseColor(ActivitiesMaster.color[0]))
        else etSearch.setBackgroundColor(Color.parseColor(mParameterPage.getString("${className}_search_background_color")))
        etSearch.setHintTextColor(Color.parseColor(mParameterPage.getString("${className}_search_hint_color")))
        etSearch.setTextColor(Color.parseColor(mParameterPage.getString("${className}_search_text_color")))
        etSearch.hint = mParameterPage.getString("${className}_search_hint")
    }

    @SuppressLint("Recycle")
    private fun objectsDefaultListItem()
    {
        // Joins each message to its group to get the type and description, keeps only rows for the
        // stored user_id, and sorts newest first. The user_id is bound as a query argument.
        val cursor = db.rawQuery("SELECT type, description, message_id, image, title, message, link, color, read, messages.time FROM messages INNER JOIN groups on groups.group_id=messages.group_id WHERE user_id=? ORDER BY messages.time DESC", arrayOf(ActivitiesMaster.sharedPreferences.getPreferences("user_id")))
        val jsonListItem = JSONArray()
        while (cursor.moveToNext())
        {
            val jsonItem = JSONObject()
            // Every column, including read and time, is copied as a string under its own name, so
            // the adapter gets ten string fields per message.
            val stringColumn = arrayOf("type", "description", "message_id", "image", "title", "message", "link", "color", "read", "time")
            for(stringColumnByPosition in stringColumn)
            {
                jsonItem.put(stringColumnByPosition, cursor.getString(cursor.getColumnIndexOrThrow(stringColumnByPosition)))
            }
            jsonListItem.put(jsonItem)
        }
        val layoutManager = LinearLayoutManager(context)
        rvListItem.layoutManager = layoutManager
        // The adapter reports an "action". "message" shows a toast, "read" marks that message_id
        // as read, and any other action deletes that message_id. Read and delete both refresh the
        // unread count but do not reload the list.
        val adapterCallback = object : AdapterListener {
            override fun result(result: JSONObject) {
                if(result.getString("action") == "message")
                {
                    Toast.makeText(context, mParameterPage.getString("${className}_delete_message"), Toast.LENGTH_SHORT).show()
                }
                else if(result.getString("action") == "read")
                {
                    val values = ContentValues()
                    values.put("read", "1")
                    db.update("messages", values, "message_id=?", arrayOf(result.getString("message_id")))
                    activitiesHome.countUnReadMessage()
                }
                else
                {
                    db.delete("messages", "message_id=?", arrayOf(result.getString("message_id")))
                    activitiesHome.countUnReadMessage()
                    // After a delete, the empty state appears only when the messages table has no
                    // rows at all, counting every user's rows.
                    if(db.rawQuery("SELECT user_id FROM messages", null).count == 0)
                    {
                        linearMessage.visibility = View.VISIBLE
                    }
                }
            }
        }
        rvListItem.adapter = AdapterFragmentsNotifications(activitiesHome, jsonListItem, adapterCallback)
        // An empty result shows the message panel and its text; otherwise both are hidden.
        if(cursor.count == 0)
        {
            linearMessage.visibility = View.VISIBLE
            tvMessage.visibility = View.VISIBLE
        }
        else
        {
            linearMessage.visibility = View.GONE
            tvMessage.visibility = View.GONE
        }
    }

    private fun objectsDefaultInformation()
    {
        // Read from the global jsonMParameter rather than from mParameterPage.
        tvMessage.text = ActivitiesMaster.jsonMParameter.getString("${className}_information")
    }

    private fun objectsStylish()
    {
        etSearch.typeface = activitiesHome.font[2]
        tvMessage.typeface = activitiesHome.font[2]
        ivMessage.setColorFilter(Color.parseColor(ActivitiesMaster.color[0]), PorterDuff.Mode.SRC_ATOP)
    }

    private fun objectsAction()
    {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            @SuppressLint("NotifyDataSetChanged")
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each keystroke filters the adapter's list by the text typed so far.
                val adapter = rvListItem.adapter as AdapterFragmentsNotifications
                adapter.filter.filter(s)
                adapter.notifyDataSetChanged()
            }
        })
        // Close clears the filter and then empties the field. setText("") also fires
        // onTextChanged, which filters by the empty text once more.
        ivClose.setOnClickListener {
            val adapter = rvListItem.adapter as AdapterFragmentsNotifications
            adapter.filter.filter("")
            adapter.notifyDataSetChanged()
            etSearch.setText("")
        }
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item!!.itemId)
        {
            R.id.menuReadAllMessage ->
            {
                val values = ContentValues()
                values.put("read", "1")
                // A null where clause marks every row in messages as read, whatever the user. The
                // list is then reloaded so the read states redraw.
                db.update("messages", values, null, null)
                activitiesHome.countUnReadMessage()
                objectsDefaultListItem()
            }
            R.id.menuDeleteMessage ->
            {
                // Deleting everything waits for the snackbar's action button. If the snackbar
                // times out or is dismissed, nothing is deleted.
                Snackbar.make(background, mParameterPage.getString("${className}_delete_all_message"), Snackbar.LENGTH_LONG).setAction(mParameterPage.getString("${className}_delete_all_message_action")) {
                    // This clears messages for the current user only.
                    db.delete("messages", "user_id=?", arrayOf(ActivitiesMaster.sharedPreferences.getPreferences("user_id")))
                    activitiesHome.countUnReadMessage()
                    objectsDefaultListItem()
                }.show()
            }
            R.id.menuSearch ->
            {
                // Toggles the search bar between shown and hidden.
                if(frameSearch.visibility == View.GONE) frameSearch.visibility = View.VISIBLE
                else frameSearch.visibility = View.GONE
            }
            R.id.menuInformation ->
            {
                // Opens the configured link in whichever app handles ACTION_VIEW. If no app can
                // open it, startActivity throws ActivityNotFoundException.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mParameterPage.getString("${className}_link_information"))))
            }
        }
        return true
    }
}
