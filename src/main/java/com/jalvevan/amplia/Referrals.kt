/*
 * Shows the signed-in account's referrals as a list. On each resume it posts a request with the
 * stored username and token on a background thread. Back on the main thread it keeps only
 * self-submitted referrals whose description holds JSON, sorts them newest first and hands them to
 * the list adapter. Tapping a row serializes that row to JSON and passes it under the key "z" to
 * the detail screen, while the create button and icon open the creation screen. A main-thread
 * handler rotates a random banner while the view exists, and onDestroyView clears it.
 */
package com.jalvevan.amplia

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.jalvevan.amplia.BaseActivity.Companion.ads
import com.jalvevan.amplia.adapters.ReferalRowAdapter
import com.jalvevan.amplia.beans.ReferalRow
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import info.androidhive.fontawesome.FontTextView
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.Random
import java.util.concurrent.Executors

/**
 * Registers itself with the row adapter as its callback, so a tapped row reaches displayDetail
 * with its position.
 */
class Referrals : Fragment(), ReferalRowAdapter.ReferalInt {

    private val myPrefsName = "ampliaPrefs"
    private var username: String? = null
    private var token: String? = null

    /**
     * Holds the banner loop; each tick reposts itself only while this is non-null.
     */
    private var handlerRunnable: Runnable? = null
    internal val adHandler = Handler(Looper.getMainLooper())
    internal lateinit var advertising: ImageView
    private val logTag = "amplia-Referals"
    private lateinit var incidentDTO: JsonNode
    private lateinit var refList: ListView
    private var pbar: ProgressBar? = null
    private lateinit var createButton: TextView
    private lateinit var addIcon: FontTextView
    private val om = ObjectMapper()
    private val utils = Utils()
    /**
     * Keyed by createdon in milliseconds, so two referrals with the same timestamp keep only the
     * last one read; entries are never removed, so referrals from earlier loads stay in the map
     * across resumes.
     */
    private val cleanReferals = HashMap<Long, JsonNode>()
    private lateinit var rlAd: ReferalRowAdapter

    /**
     * One background thread runs each request in turn, and myHandler brings each reply back to the
     * main thread.
     */
    private val myExecutor = Executors.newSingleThreadExecutor()
    private val myHandler = Handler(Looper.getMainLooper())
    private val rows = ArrayList<ReferalRow>()

    /**
     * position indexes rows, the same list the adapter was built with, so the serialized row is
     * the one that was tapped.
     */
    override fun displayDetail(position: Int) {
        val bundle = Bundle()
        bundle.putString("z", om.writeValueAsString(rows[position]))
        Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigate(R.id.action_Referral_to_ReferralDetail, bundle)
    }

    override fun onResume() {
        super.onResume()
        try {
            val inputManager = this.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Uses the list's window token to drop a keyboard left open by the previous screen;
            // any failure is only logged.
            inputManager.hideSoftInputFromWindow(refList.windowToken, InputMethodManager.RESULT_UNCHANGED_SHOWN)
        } catch (e: Exception) {
            Log.e(logTag, "", e)
        }

        // Runs on every resume, so returning from the create or detail screen reloads the list.
        getReferals()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.referrals, container, false)

        // handler for updating the banners in the screen
        val random = Random()
        // The first tick runs at once through post; while no banners are loaded it retries every
        // second, and once one is shown the captured adDelay stays at 10 seconds for all later
        // ticks.
        var adDelay = 1000
        val myRunnable = Runnable {
            if (ads.size > 0) {
                val which = random.nextInt(ads.size)
                advertising.setImageBitmap(ads[which])
                adDelay = 10000
            }
            if (handlerRunnable != null)
                adHandler.postDelayed(handlerRunnable!!, adDelay.toLong())
        }
        handlerRunnable = myRunnable
        pbar = view.findViewById<ProgressBar>(R.id.referrals_pbar)
        advertising = view.findViewById<ImageView>(R.id.referrals_advertising)

        refList = view.findViewById<ListView>(R.id.referrals_list)

        // The adapter reads the same rows list, so fillItems changes it in place and then calls
        // notifyDataSetChanged.
        rlAd = ReferalRowAdapter(requireContext(), rows, this)
        refList.adapter = rlAd

        // If the context or a key is missing, username or token stay null and are sent as JSON
        // nulls.
        val prefs = context?.getSharedPreferences(myPrefsName, Context.MODE_PRIVATE)
        username = prefs?.getString("username", null)
        token = prefs?.getString("token", null)

        createButton = view.findViewById<TextView>(R.id.referrals_referrals)
        addIcon = view.findViewById<FontTextView>(R.id.referrals_addIcon)

        createButton.setOnClickListener {

            //display new referal
            openCreate()
        }
        addIcon.setOnClickListener {

            //display new referal
            openCreate()
        }

        // start update of banners
        adHandler.post(myRunnable)
        return view
    }

    override fun onDestroyView() {
        // Drops every pending banner tick so the loop stops touching advertising once the view is
        // gone.
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    private fun openCreate() {
        Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigate(R.id.action_Referral_to_ReferralCreate)
    }

    /**
     * Runs on the main thread after incidentDTO is set, and rebuilds rows from every referral
     * collected so far.
     */
    private fun fillItems() {

        for (n in incidentDTO) {
            cleanReferals[n["createdon"].asLong()] = n
        }

        // The reversed comparator puts the largest timestamp first, e.g. keys 200 and 100 come out
        // as 200 then 100.
        val sorted =
            cleanReferals.toSortedMap(Comparator { i1, i2 -> i2.compareTo(i1) })

        rows.clear()

        for (n in sorted.values) {
            val row = ReferalRow()
            val c = Calendar.getInstance()
            c.timeInMillis = n["createdon"].asLong()
            row.incidentDate = c.time

            // Only these two codes have a name; any other code shows "In progress".
            when (n["caseStatusId"].asInt()) {
                100000003 -> row.status = "Declined"
                100000002 -> row.status = "Approved"
                else -> row.status = "In progress"
            }

            //check if description is a json
            var desc = n["description"].asText()
            // A row is shown only when the description starts with '{', caseTitle starts with
            // "SELF." and the parsed JSON has a name. Because '.' stops at line breaks, only a
            // single-line description passes the check. A description that does not parse counts
            // as JSON with no name; a missing field reads as empty.
            if (desc.matches("^\\{.*".toRegex())) {
                desc = n["caseTitle"].asText()
                if (desc.matches("^SELF\\..*".toRegex())) {
                    val descJson = try { om.readTree(n["description"].asText()) } catch (e: Exception) { om.createObjectNode() }
                    if (descJson["name"] != null) {
                        row.name = descJson["name"].asText()
                        row.businessName = descJson.path("businessName").asText()
                        row.address = descJson.path("address").asText()
                        row.contact = descJson.path("contactNumber").asText()
                        row.email = descJson.path("contactEmail").asText()
                        row.refType = descJson.path("referralType").asText()
                        row.interestedIn = ""
                        // serviceName is optional, and without it interestedIn stays empty.
                        if (descJson["serviceName"] != null) {
                            row.interestedIn = descJson["serviceName"].asText()
                        }

                        c.timeInMillis = n["createdon"].asLong()
                        row.incidentDate = c.time

                        rows.add(row)
                    }
                }
            }
        }

        //update rows in the listview
        rlAd.notifyDataSetChanged()

        // The create controls appear only after the first successful load.
        createButton.visibility = View.VISIBLE
        addIcon.visibility = View.VISIBLE
    }

    private fun getReferals() {
        pbar?.visibility = View.VISIBLE
        myExecutor.execute {
            // Starts as an empty object, so a failed request has no result field and the
            // main-thread step only hides the progress bar.
            var resp: JsonNode = om.createObjectNode()
            try {
                //prepare json
                val json = om.createObjectNode()
                json.put("username", username)
                json.put("token", token)
                json.put("id", "GetReferralsByAccount")
                json.put("crmNumber", username)

                // The reply is read for a result field and, when that is ok, an incidentDTO array
                // of referrals.
                resp = utils.doPost(json, "MSDSS")
            } catch (e: Exception) {
                Log.e(logTag, "", e)
            }

            myHandler.post {
                // The user may have left before the reply arrives; then the reply is dropped,
                // because it would touch views that no longer exist.
                if (view == null) return@post
                pbar?.visibility = View.GONE

                if (resp["result"] != null) {
                    // Compared in lower case, so "OK" and "ok" match; any other result leaves the
                    // list unchanged.
                    val r = resp["result"].asText().lowercase(Locale.ROOT)
                    when (r) {
                        "ok" -> {
                            incidentDTO = resp["incidentDTO"]
                            fillItems()
                        }
                        "loggedoff" -> {
                            Log.e(logTag, "logged off")
                            Navigation.findNavController(view!!).navigate(R.id.action_MyBills_to_MainScreen)
                        }
                    }
                }
            }
        }
    }
}
