/*
 * Shows the signed-in user's service requests as a list with a rotating ad banner, and opens the
 * create or detail screens through navigation actions. Each time the fragment resumes, a single
 * background thread posts the stored username and token, then hands the JSON reply back to the
 * main thread. The main thread rebuilds the shared rows list and tells the adapter to redraw. The
 * adapter calls back into displayDetail with a row index. The ad loop and the result handler both
 * run on the main looper and both need the view, so onDestroyView stops the ad loop and the result
 * callback checks for a missing view.
 */
package com.jalvevan.amplia

import android.annotation.SuppressLint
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
import com.jalvevan.amplia.adapters.RequestRowAdapter
import com.jalvevan.amplia.beans.RequestRow
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import info.androidhive.fontawesome.FontTextView
import java.util.Calendar
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves as the RequestRowAdapter.RequestServiceInt callback, so row taps in the list reach
 * displayDetail.
 */
class RequestService : Fragment(), RequestRowAdapter.RequestServiceInt {
    /**
     * The position indexes rows, the same list the adapter draws, so it is valid only while rows
     * matches what is on screen; the chosen row reaches the detail screen as a JSON string under
     * the "selected" key.
     */
    override fun displayDetail(position: Int) {
        val bundle: Bundle = Bundle()
        bundle.putString("selected", om.writeValueAsString(rows[position]))
        Navigation.findNavController(this.view!!).navigate(R.id.action_RequestService_to_RequestServiceDetail, bundle)
    }

    lateinit var advertising: ImageView
    private lateinit var rowAdapter: RequestRowAdapter
    private lateinit var pbar: ProgressBar
    /**
     * Lets the ad runnable reschedule itself on the same handler whose callbacks onDestroyView
     * clears.
     */
    internal fun getAdHandler(): Handler {
        return adHandler
    }

    private var handlerRunnable: Runnable? = null
    private var username: String? = null
    private var token: String? = null
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.request_service, container, false)

        val addbtn = view.findViewById<TextView>(R.id.request_services_add)
        addbtn.setOnClickListener {
            Navigation.findNavController(this.view!!).navigate(R.id.action_RequestService_to_RequestServiceCreate)
        }

        val addIcon = view.findViewById<FontTextView>(R.id.request_services_addIcon)
        addIcon.setOnClickListener {
            Navigation.findNavController(this.view!!).navigate(R.id.action_RequestService_to_RequestServiceCreate)
        }

        pbar = view.findViewById(R.id.request_services_pbar)
        advertising = view.findViewById(R.id.request_services_advertising)

        incList = view.findViewById(R.id.request_services_list)
        rowAdapter = RequestRowAdapter(requireContext(), rows, this)
        incList.adapter = rowAdapter

        // Both values stay null when nothing is stored or the fragment has no context, and are
        // then sent as they are in the request.
        val sp: SharedPreferences? = context?.getSharedPreferences(myPrefsName, Context.MODE_PRIVATE)
        username = sp?.getString("username", null)
        token = sp?.getString("token", null)
        val rand = Random()
        // Held in a one-element array so the runnable can raise the delay from 1000 ms to 10000 ms
        // once the first ad is shown; while BaseActivity.ads is empty it retries every second.
        val time = intArrayOf(1000)
        // Rotates a random ad image; first after 1s, then every 10s once ads are loaded
        val handlerRunnable: Runnable = object : Runnable {
            override fun run() {
                if (BaseActivity.ads.size > 0) {
                    val index = rand.nextInt(BaseActivity.ads.size)
                    advertising.setImageBitmap(BaseActivity.ads[index])
                    time[0] = 10000
                }

                getAdHandler().postDelayed(this, time[0].toLong())
            }
        }
        this.handlerRunnable = handlerRunnable
        adHandler.post(handlerRunnable)

        return view
    }

    override fun onDestroyView() {
        // Clears every pending ad tick so the runnable stops touching advertising once the view is
        // gone; results posted to myHandler are not removed here.
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    private val myPrefsName: String = "ampliaPrefs"
    private val logTag: String = "amplia-ContactUs"
    private val adHandler: Handler = Handler(Looper.getMainLooper())
    private lateinit var incList: ListView
    /**
     * This is the same list instance given to RequestRowAdapter, so it is cleared and refilled in
     * place rather than replaced.
     */
    private val rows: ArrayList<RequestRow> = ArrayList<RequestRow>()
    private val om: ObjectMapper = ObjectMapper()
    private val utils: Utils = Utils()
    /**
     * There is one worker thread, so requests started by repeated onResume calls run one after
     * another.
     */
    private val myExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val myHandler: Handler = Handler(Looper.getMainLooper())
    override fun onResume() {
        super.onResume()
        getRequests()
    }
    @SuppressLint("NotifyDataSetChanged")
    private fun getRequests(){
        pbar.visibility = View.VISIBLE
        myExecutor.execute {
            // Starts as an empty object so that, if the post throws, the main-thread block finds
            // no "result" and only hides the progress bar.
            var result: JsonNode = om.createObjectNode()
            val params: ObjectNode = om.createObjectNode()
            try{
                params.put("username", username)
                // crmNumber carries the same value as username.
                params.put("crmNumber", username)
                params.put("token", token)
                params.put("id", "GetRequestsByAccount")
                result = utils.doPost(params, "MSDSS")

            }catch(e: Exception){
                Log.e(logTag, "", e)
            }
            myHandler.post {
                // The fragment may have lost its view while the request ran; without this return,
                // pbar and the list would be touched after onDestroyView.
                if (view == null) return@post
                pbar.visibility = View.GONE
                if(result.get("result") != null) {
                    // Any reply other than "ok" or "loggedoff", compared case-insensitively,
                    // leaves the list as it was.
                    when (result.get("result").asText().lowercase()) {
                        "ok" -> {
                            // Keyed by createdon, so two incidents with the same timestamp
                            // collapse into one, and the later one in the array wins. For example,
                            // timestamps 1000, 2000 and 2000 give two entries, drawn in the order
                            // 2000 then 1000.
                            val cleanRequests: MutableMap<Long, JsonNode> = HashMap()
                            for (jn in result.get("incidentDTO")){
                                cleanRequests[jn.get("createdon").asLong()] = jn
                            }
                            // Newest first
                            val sorted = cleanRequests.toSortedMap(compareByDescending { it })
                            // Cleared only on an "ok" reply, so any other outcome keeps the
                            // previous rows on screen.
                            rows.clear()

                            for (jn in sorted.values){

                                // Only incidents whose caseTitle starts with "SELF." become rows;
                                // the rest are dropped after sorting.
                                if ("""^SELF\..*""".toRegex().matches(jn.get("caseTitle").asText())) {
                                    val row = RequestRow()

                                    val cal = Calendar.getInstance()
                                    cal.timeInMillis = jn.get("createdon").asLong()
                                    row.incidentDate = cal.time
                                    row.createdon = jn.get("createdon").asLong()

                                    // Only caseStatusId 5 or 100000006 shows as Contacted; every
                                    // other value shows In progress.
                                    if (jn.get("caseStatusId").asInt() == 5 || jn.get("caseStatusId").asInt() == 100000006) {
                                        row.requestStatus = "Contacted"
                                    } else {
                                        row.requestStatus = "In progress"
                                    }
                                    row.ownerDomainname = jn.get("ownerDomainname").asText()
                                    // Description may hold a JSON object with the request details
                                    if ("""^\{.*""".toRegex().containsMatchIn(jn.get("description").asText())) {
                                        // Parsed only when the text begins with "{"; otherwise
                                        // caseType, serviceName, contactTime and contactMethod are
                                        // not set here.
                                        val desc = om.readTree(jn.get("description").asText())
                                        row.caseType = jn.get("caseType").asText()
                                        // A key missing from the description becomes an empty
                                        // string instead of staying unset.
                                        if (desc.get("serviceName") != null)
                                            row.serviceName = desc.get("serviceName").asText()
                                        else
                                            row.serviceName = ""
                                        if (desc.get("time") != null)
                                            row.contactTime = desc.get("time").asText()
                                        else
                                            row.contactTime = ""
                                        if (desc.get("contact") != null)
                                            row.contactMethod = desc.get("contact").asText()
                                        else
                                            row.contactMethod = ""
                                    }
                                    rows.add(row)
                                }
                            }
                            // The whole list is rebuilt, so a full data-set change notice is sent.
                            rowAdapter.notifyDataSetChanged()


                        }
                        "loggedoff" -> {
                            Log.e(logTag, "logged off")


                            // A "loggedoff" reply sends the user back to the main screen; the
                            // earlier check ensures the view is still present.
                            Navigation.findNavController(this.view!!).navigate(R.id.action_RequestService_to_MainScreen)

                        }
                    }
                }

            }
        }
    }

}
