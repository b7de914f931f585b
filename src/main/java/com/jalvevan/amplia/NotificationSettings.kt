/*
 * Shows a list of notification types, each with a switch, and fills it from the server in two
 * steps: first the types, then the user's preferences, which mark matching rows as off.
 * onCreateView reads the stored username and token, starts a rotating ad image, binds the adapter
 * to rows and starts the types fetch. Each request runs on a single background thread, and its
 * response is posted back to the main thread, which rebuilds rows and refreshes the adapter.
 * Toggling a switch sends an add or remove request and then reloads the list the same way. A
 * "loggedoff" result from any request navigates to the main screen.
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
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.jalvevan.amplia.adapters.NotificationSettingsRowAdapter
import com.jalvevan.amplia.beans.NotificationSettingRow
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class NotificationSettings : Fragment(), NotificationSettingsRowAdapter.NRInt {
    private val myPrefsName = "ampliaPrefs"
    private val logTag = "amplia-NOTIFPREFS"
    private lateinit var pbar: ProgressBar
    private var notifPrefs: ListView? = null
    private lateinit var _adap:NotificationSettingsRowAdapter
    var advertising: ImageView? = null
    /**
     * Main-thread handler that runs only the ad rotation; onDestroyView clears everything posted
     * to it.
     */
    internal val adHandler: Handler = Handler(Looper.getMainLooper())
    private var username: String? = null
    private var token: String? = null
    private val utils = Utils()
    private val om = ObjectMapper()
    /**
     * Backing list shared with the adapter; it is only cleared, filled or marked inside callbacks
     * posted to myHandler, so changes happen on the main thread where the adapter reads it.
     */
    private val rows = ArrayList<NotificationSettingRow>()
    /**
     * A single worker thread, so requests run one at a time in the order they were queued;
     * onDestroy shuts it down.
     */
    private val myExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val myHandler: Handler = Handler(Looper.getMainLooper())
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.notification_settings, container, false)
        val random = Random()
        // Held in an array so the anonymous Runnable can change it: it starts at 1000 ms and
        // becomes 10000 ms once an ad has been shown.
        val adDelay = intArrayOf(1000)
        // Credentials are read once per view; if either is null, no request is sent and every
        // callback sees an empty response and does nothing.
        var prefs = getContext()?.getSharedPreferences(myPrefsName, Context.MODE_PRIVATE)
        username = prefs?.getString("username", null)
        token = prefs?.getString("token", null)
        pbar = view.findViewById(R.id.pbarNotifSettings)
        notifPrefs = view.findViewById(R.id.notifications_prefs_list)
        advertising = view.findViewById(R.id.advertising_notif_prefs)
        // Shows a random ad image; retries after 1s until ads are loaded, then rotates every 10s
        adHandler.post(object : Runnable {
            override fun run() {
                if (BaseActivity.ads.size > 0) {
                    val num: Int = random.nextInt(BaseActivity.ads.size)
                    advertising!!.setImageBitmap(BaseActivity.ads.get(num))
                    adDelay[0] = 10000
                }
                // Reposts itself after every run, so the loop continues until onDestroyView
                // removes it.
                adHandler.postDelayed(this, adDelay[0].toLong())
            }
        })
        // Passing this as the adapter's callback makes switch toggles arrive in switchChanged.
        _adap = NotificationSettingsRowAdapter(requireContext(), rows, this)
        notifPrefs!!.adapter = _adap
        GetNotificationTypes()
        return view
    }

    override fun onDestroyView() {
        // A null token removes every pending callback and message on adHandler, which stops the ad
        // loop.
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // shutdown lets an already queued request finish but refuses new ones.
        myExecutor.shutdown()
        super.onDestroy()
    }

    override fun switchChanged(position: Int, isChecked: Boolean) {
        ChangeSetting(position, isChecked)
    }

    /**
     * Sends "remove" for a checked switch and "add" for an unchecked one; for example, turning on
     * the switch for type X sends action "remove" with type "X". An "ok" reply carrying a
     * non-empty types array rebuilds rows and then reloads the preferences.
     */
    private fun ChangeSetting(position: Int, isChecked: Boolean){
        try{
            pbar.visibility = View.VISIBLE
            // The type is read on the calling thread before queuing, so the request keeps the
            // value even if rows is rebuilt later.
            val type = rows.get(position).type
            myExecutor.execute {
                var resp: JsonNode = om.createObjectNode()
                if (username != null && token != null) {
                    val req = om.createObjectNode()
                    req.put("username", username)
                    req.put("token", token)
                    req.put("action", if (isChecked)"remove" else "add")
                    req.put("type", type)
                    req.put("id", "notificationPrefs")
                    resp = utils.doPost(req, "ampliaSS2")
                }
                myHandler.post {
                    // Results are compared in lowercase, so "OK" and "ok" are both treated as
                    // success.
                    if (resp.get("result") != null){
                        val result = resp.get("result").asText()
                        if (result.lowercase() == "loggedoff") {
                            Navigation.findNavController(requireActivity(), R.id.nav_host_fragment)
                                .navigate(R.id.action_NotificationSettings_to_Mainscreen)
                        } else if (result.lowercase() == "ok"){
                            if (resp.get("types") != null && resp.get("types").isArray) {
                                if (resp.get("types").size() > 0) {
                                    // rows is cleared only when the new array has entries, so an
                                    // empty types array keeps the current list.
                                    rows.clear()
                                    val nrows = resp.get("types").size()
                                    for (i in 0 until nrows) {
                                        val row = NotificationSettingRow()
                                        row.setEnabled(
                                            resp.get("types").get(i).get("enabled")
                                                .asBoolean()
                                        )
                                        row.setType(
                                            resp.get("types").get(i).get("type")
                                                .asText()
                                        )
                                        // Types flagged as not enabled are left out of the list
                                        // entirely.
                                        if (row.isEnabled) {
                                            rows.add(row)
                                        }
                                    }
                                    GetNotificationPrefs()
                                }
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception){
            Log.e(logTag, "", ex)
        } finally {
            pbar.visibility = View.GONE
        }
    }

    /**
     * Fetches the user's preference entries and marks each row whose type equals an entry's type
     * as off; for example, rows [A, B, C] with prefs [{type: B}] mark only B. It only ever sets
     * off to true and never clears it.
     */
    private fun GetNotificationPrefs(){
        try{
            pbar.visibility = View.VISIBLE
            myExecutor.execute {
                var resp: JsonNode = om.createObjectNode()
                if (username != null && token != null) {
                    val req = om.createObjectNode()
                    req.put("username", username)
                    req.put("token", token)
                    req.put("id", "notificationPrefs")
                    resp = utils.doPost(req, "ampliaSS2")
                }
                myHandler.post {
                    if (resp.get("result") != null){
                        val result = resp.get("result").asText()
                        if (result.lowercase() == "loggedoff") {
                            Navigation.findNavController(requireActivity(), R.id.nav_host_fragment)
                                .navigate(R.id.action_NotificationSettings_to_Mainscreen)
                        } else if (result.lowercase() == "ok"){
                            if (resp.get("prefs") != null && resp.get("prefs").isArray) {
                                if (resp.get("prefs").size() > 0) {
                                    // For each row, scan the prefs and stop at the first matching
                                    // type, so duplicate entries are harmless.
                                    for (i in 0 until rows.size){
                                        for (k in 0 until resp.get("prefs").size()) {
                                            if (rows.get(i).type == resp.get("prefs").get(k).get("type").asText()){
                                                rows.get(i).setOff(true)
                                                break
                                            }
                                        }
                                    }
                                }
                                // Runs whenever prefs is an array, even an empty one, so a freshly
                                // rebuilt list is still shown.
                                _adap.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception){
            Log.e(logTag, "", ex)
        } finally {
            pbar.visibility = View.GONE
        }
    }

    /**
     * The first request, made from onCreateView; it loads the preferences only after a non-empty
     * types list has replaced rows.
     */
    private fun GetNotificationTypes(){
        try{
            pbar.visibility = View.VISIBLE
            myExecutor.execute {
                var resp: JsonNode = om.createObjectNode()
                if (username != null && token != null) {
                    val req = om.createObjectNode()
                    req.put("username", username)
                    req.put("token", token)
                    req.put("id", "notificationTypes")
                    resp = utils.doPost(req, "ampliaSS2")
                }
                myHandler.post {
                    // Here the progress bar is hidden in the main-thread callback, once the
                    // response has arrived.
                    pbar.visibility = View.GONE
                    if (resp.get("result") != null) {
                        val result = resp.get("result").asText()
                        if (result.lowercase() == "loggedoff") {
                            Navigation.findNavController(requireActivity(), R.id.nav_host_fragment)
                                .navigate(R.id.action_NotificationSettings_to_Mainscreen)
                        } else if (result.lowercase() == "ok"){
                            if (resp.get("types") != null && resp.get("types").isArray) {
                                if (resp.get("types").size() > 0) {
                                    rows.clear()
                                    val nrows = resp.get("types").size()
                                    for (i in 0 until nrows) {
                                        val row = NotificationSettingRow()
                                        row.setEnabled(
                                            resp.get("types").get(i).get("enabled")
                                                .asBoolean()
                                        )
                                        row.setType(
                                            resp.get("types").get(i).get("type")
                                                .asText()
                                        )
                                        if (row.isEnabled) {
                                            rows.add(row)
                                        }
                                    }
                                    // Called from the main thread, it queues the prefs request on
                                    // the same executor, so it runs after this one has finished.
                                    GetNotificationPrefs()
                                }
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception){
            Log.e(logTag, "", ex)
        }
    }
}
