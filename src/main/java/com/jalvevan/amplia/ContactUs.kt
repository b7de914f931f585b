/*
 * Shows the user's contact-us cases in a list and rotates advertisement images above it. When the
 * view is created, it reads the stored username and token and runs two chained requests on one
 * background thread. The first request returns case types, and only an "ok" reply starts the
 * second, which returns incidents. Both replies are handled on the main thread, where fillList
 * keeps enabled CONTACTUS types, orders incidents newest first and turns the matching ones into
 * adapter rows. A "loggedoff" reply at either step navigates to the main screen, and tapping a row
 * or a create control opens another screen with bundled data.
 */
package com.jalvevan.amplia

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.jalvevan.amplia.adapters.ContactUsRowAdapter
import com.jalvevan.amplia.beans.IncidentRow
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode

import info.androidhive.fontawesome.FontTextView

import java.util.Calendar
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.comparisons.compareByDescending

class ContactUs : Fragment(), ContactUsRowAdapter.ContactUsInt
{
    private val myPrefsName = "ampliaPrefs"
    private val logTag = "amplia-ContactUs"

    lateinit var advertising: ImageView
    // Drives the advertisement loop on the main thread; onDestroyView clears it.
    private val adHandler = Handler(Looper.getMainLooper())
    private var handlerRunnable: Runnable? = null

    private var username: String? = null //username
    private var token: String? = null //token

    private lateinit var pbar: ProgressBar
    private lateinit var caseList: ListView
    private val om = ObjectMapper()
    private lateinit var caseTypes: JsonNode
    private val utils = Utils()
    // Backs the adapter directly, so fillList clears and refills this same list and then notifies
    // the adapter instead of replacing it.
    private val rows: ArrayList<IncidentRow> = ArrayList()
    private lateinit var incidentDTO: JsonNode
    // Holds the case types that pass fillList's filter; it stays empty until the incidents reply
    // has been handled.
    private val cleanTypes: ArrayNode = om.createArrayNode()
    // Keyed by creation time in milliseconds, so each entry needs a distinct key and collisions
    // are shifted in fillList.
    private val cleanIncidents = HashMap<Long, JsonNode>()
    private lateinit var lAdap: ContactUsRowAdapter
    private lateinit var addIcon: FontTextView
    private lateinit var createButton: TextView


    // A single thread runs submitted tasks one at a time in order, so the types request finishes
    // before the incidents request starts.
    private val myExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val myHandler = Handler(Looper.getMainLooper())


    // The position indexes rows, which is the same list the adapter shows, so it picks the tapped
    // case; the date travels as epoch milliseconds.
    override fun displayDetail(position: Int)
    {
        val bundle = Bundle()
        bundle.putLong("createdon", rows[position].incidentDate.time)
        bundle.putString("status", rows[position].caseStatusId)
        bundle.putString("title", rows[position].caseType)
        bundle.putString("query", rows[position].caseQuery)

        Navigation.findNavController(requireActivity(), R.id.nav_host_fragment)
            .navigate(R.id.action_ContactUs_to_CUSDetail, bundle)
    }

    internal fun getAdHandler(): Handler {
        return adHandler
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.contact_us, container, false)

        val r = Random()
        // A one-element array lets the runnable change its own delay: 1000 ms while no ads are
        // loaded, then 10000 ms once one has been shown.
        val adDelay = intArrayOf(1000)


        pbar = view.findViewById(R.id.contact_us_pbar)
        advertising = view.findViewById(R.id.contact_us_advertising)
        caseList = view.findViewById(R.id.contact_us_list)
        lAdap = ContactUsRowAdapter(requireContext(), rows, this)
        val pref: SharedPreferences? = context?.getSharedPreferences(myPrefsName, Context.MODE_PRIVATE)
        username = pref?.getString("username", null) //username
        token = pref?.getString("token", null)  //token
        // Only starts the request; its reply arrives later on the main thread, after the adapter
        // below has been attached.
        getIT()
        caseList.adapter = lAdap
        createButton = view.findViewById(R.id.contact_us_contact_us)
        addIcon = view.findViewById(R.id.contact_us_addIcon)
        createButton.setOnClickListener { openCreate() }
        addIcon.setOnClickListener { openCreate() }
        // Rotates a random advertisement; first after 1 s, then every 10 s
        handlerRunnable = object : Runnable {
            override fun run() {
                if (BaseActivity.ads.size > 0) {
                    val imgPos = r.nextInt(BaseActivity.ads.size)
                    advertising.setImageBitmap(BaseActivity.ads[imgPos])
                    adDelay[0] = 10000
            }
            getAdHandler().postDelayed(this, adDelay[0].toLong())
             }
        }
        // Posted with no delay, so an image appears at once if ads are already loaded; the 1 s
        // wait applies only while the ad list is empty.
        adHandler.post(handlerRunnable!!)

        return view
    }

    override fun onDestroyView() {
        // Without this the runnable would keep rescheduling itself and setting bitmaps on the
        // destroyed view's ImageView.
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }


    private fun openCreate() {
        val bundle = Bundle()
        // Sent as JSON text; before fillList has run this is an empty array.
        bundle.putString("cleanTypes", cleanTypes.toString())
        Navigation.findNavController(requireView()).navigate(R.id.action_ContactUs_to_CUSCreate, bundle)
    }


    fun fillList() {
        cleanTypes.removeAll()
        cleanIncidents.clear()
        for (i: JsonNode in caseTypes) {
            if (i.get("enable").asBoolean() && i.get("category").asText() == "CONTACTUS") {
                cleanTypes.add(i)
            }
        }
        addIcon.visibility = View.VISIBLE
        createButton.visibility = View.VISIBLE
        for (i: JsonNode in incidentDTO) {
            if (!cleanIncidents.containsKey(i.get("createdon").asLong())) {
                cleanIncidents[i.get("createdon").asLong()] = i
            } else {
                // Shift duplicate timestamps to the next free key
                var key = i.get("createdon").asLong()
                // Example: three incidents created at 1000 get keys 1000, 1001 and 1002 in arrival
                // order.
                while (cleanIncidents.containsKey(key)) {
                    key++
                }
                cleanIncidents[key] = i
            }

        }
        // Sorting the keys in descending order puts the newest case first; a shifted duplicate
        // sorts just ahead of the one it collided with.
        val sorted = cleanIncidents.toSortedMap(compareByDescending<Long> { it })
        rows.clear()
        for (v: JsonNode in sorted.values) {
            // The label lets the break stop the type search, so an incident yields at most one row
            // even if several types share its code.
            searchtypes@ for (i: JsonNode in cleanTypes) {
                if (v.get("caseTypeId").asText() == i.get("code").asText()) {
                    val r = Regex("^SELF\\..*")
                    val s = v.get("caseTitle").asText()
                    // Only titles that begin with "SELF." make a row; other incidents with a valid
                    // type are skipped.
                    if (r.matches(s)) {
                        val ir = IncidentRow()
                        val c: Calendar = Calendar.getInstance()
                        c.timeInMillis = v.get("createdon").asLong()
                        ir.incidentDate = c.time
                        // Status 5 or 100000006 shows as "Contacted"; any other number shows as
                        // "In progress".
                        when (v.get("caseStatusId").asInt()) {
                            5, 100000006 -> {
                                ir.caseStatusId = "Contacted"
                            }
                            else -> {
                                ir.caseStatusId = "In progress"
                            }
                        }
                        ir.caseType = v.get("caseType").asText()
                        ir.caseQuery = v.get("description").asText()
                        rows.add(ir)
                        break@searchtypes
                    }
                }
            }
        }
        lAdap.notifyDataSetChanged()
    }


    private fun getIT() {
        pbar.visibility = View.VISIBLE
        myExecutor.execute {
            // If the request throws, this empty object has no "result" field, so the reply only
            // hides the progress bar.
            var resp: JsonNode = om.createObjectNode()
            try
            {
                val ro = om.createObjectNode()
                ro.put("username", username)
                ro.put("token", token)
                resp=utils.doPost(ro,"getIT")
            }
            catch (e: Exception)
            {
                Log.e(logTag, "", e)
            }
            myHandler.post {
                // The view is null once the fragment's view has been destroyed, so the reply is
                // dropped instead of touching released widgets.
                if (view == null) return@post
                // Hidden for any reply; GetIncidents shows it again while it fetches.
                pbar.visibility = View.GONE

                if (resp["result"] != null)
                {
                    val res = resp["result"].asText().lowercase()
                    if (res == "loggedoff")
                    {
                        Log.e(logTag, "logged off")
                        Navigation.findNavController(requireView()).navigate(R.id.action_ContactUs_to_MainScreen)
                    } else if (res == "ok")
                    {
                        // The incidents reply is posted back to this thread only after this block
                        // ends, so caseTypes below is assigned before fillList reads it.
                        GetIncidents()
                        if (resp["types"] != null) {
                            caseTypes = resp["types"]
                        }
                    }
                }
            }
        }
    }


    private fun GetIncidents() {
        pbar.visibility = View.VISIBLE
        myExecutor.execute {
            var resp: JsonNode = om.createObjectNode()
            try
            {
                val ro = om.createObjectNode()
                ro.put("username", username)
                ro.put("token", token)
                ro.put("id", "GetIncidentsByAccount")
                // The account number sent is the stored username.
                ro.put("crmNumber",username)
                resp=utils.doPost(ro,"MSDSS")

            }
            catch (e: Exception)
            {
                Log.e(logTag, "", e)
            }
            myHandler.post {
                if (view == null) return@post
                pbar.visibility = View.GONE
                if (resp["result"] != null)
                {
                    val res = resp["result"].asText().lowercase()
                    if (res == "loggedoff")
                    {
                        Log.e(logTag, "logged off")
                        Navigation.findNavController(view!!).navigate(R.id.action_ContactUs_to_MainScreen)
                    } else if (res == "ok")
                    {
                        // Each "ok" reply replaces the incidents, and fillList rebuilds every row
                        // from them.
                        incidentDTO = resp["incidentDTO"]
                        fillList()
                    }
                }

            }
        }
    }
}
