/*
 * Shows the user's WiFi radios in a list and rotates advertising images above it. onCreateView
 * binds the rows list to WiFiRowAdapter, reads username and token from ampliaPrefs, starts the ad
 * loop on adHandler and calls getWifi. getWifi posts the credentials under the name getDLOWiFi
 * through Utils.doPost on a single background thread. Back on the main thread it then navigates to
 * the main screen, rebuilds rows, or shows a dialog. Tapping a row navigates to the update screen
 * with that row's ssid and radio index, and onDestroyView stops the ad loop.
 */
package com.jalvevan.amplia

import android.app.AlertDialog
import android.content.DialogInterface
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

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.jalvevan.amplia.adapters.WiFiRowAdapter
import com.jalvevan.amplia.beans.WiFiRow
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

import java.util.Random
import java.util.concurrent.Executors

class WiFi : Fragment() {
    private lateinit var pbarWifi: ProgressBar
    lateinit var advertising: ImageView
    private lateinit var wifis: ListView
    private lateinit var wrAd: WiFiRowAdapter
    private val myPrefsName = "ampliaPrefs"
    private var username: String? = null
    private var token: String? = null
    private val logTag = "amplia-WIFI"
    private var utils = Utils()
    private val om = ObjectMapper()
    /**
     * Handed to WiFiRowAdapter in onCreateView and refilled in place by getWifi, which then calls
     * notifyDataSetChanged to redraw the list.
     */
    private val rows = ArrayList<WiFiRow>()
    private val adHandler = Handler(Looper.getMainLooper())

    internal fun getAdHandler(): Handler { return adHandler }

    private val myExecutor = Executors.newSingleThreadExecutor()
    private val myHandler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.wi_fi, container, false)
        val rand = Random()
        // A one-element array lets the runnable change its own delay. It stays 1000 ms while
        // BaseActivity.ads is empty, so the loop retries every second, and becomes 10000 ms once
        // an image has been shown.
        val delay = intArrayOf(1000)
        pbarWifi = rootView.findViewById(R.id.pbarWifi)
        advertising = rootView.findViewById(R.id.advertising_wifi)
        wifis = rootView.findViewById(R.id.wifi_list)
        wrAd = WiFiRowAdapter(requireContext(),rows)
        wifis.adapter = wrAd
        val pref = requireContext().getSharedPreferences(myPrefsName, AppCompatActivity.MODE_PRIVATE)
        username = pref.getString("username",null)
        token = pref.getString("token",null)
        wifis.setOnItemClickListener { parent, view, position, id ->
            val row = parent.adapter.getItem(position) as WiFiRow
            val bundle = Bundle()
            bundle.putString("ssid",row.ssid)
            bundle.putInt("radio",row.radio)
            val navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment)
            navController.navigate(R.id.action_Wifi_to_UpdateWifi, bundle)
        }
        // Rotates a random ad image, first after 1s, then every 10s
        val handlerRunnable = object : Runnable {
            override fun run() {
                if(BaseActivity.ads.size > 0) {
                    // nextInt(size) yields 0 to size-1, so with three ads the index is 0, 1 or 2.
                    val index = rand.nextInt(BaseActivity.ads.size)
                    advertising.setImageBitmap(BaseActivity.ads[index])
                    delay[0] = 10000
                }
                // Reposts itself on every run, so the loop continues until onDestroyView clears
                // adHandler.
                getAdHandler().postDelayed(this, delay[0].toLong())
            }
        }
        // Uses post rather than postDelayed, so the first attempt runs as soon as the main thread
        // is free.
        adHandler.post(handlerRunnable)
        getWifi()
        return rootView
    }

    override fun onDestroyView() {
        // Passing null removes every pending callback on adHandler, which ends the ad loop before
        // its ImageView is released.
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    private fun getWifi() {
        // The builder is created here on the main thread and is only shown later from the posted
        // block.
        val builder = AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
        pbarWifi.visibility = View.VISIBLE
        // Starts empty, so if no credentials are stored or doPost throws, get("result") is null
        // and the error dialog is shown.
        var wifiResp: JsonNode = om.createObjectNode()
        myExecutor.execute(Runnable {
            try {
                if (username != null && token != null) {
                    val wifiRequest = om.createObjectNode()
                    wifiRequest.put("username", username)
                    wifiRequest.put("token", token)
                    wifiResp = utils.doPost(wifiRequest, "getDLOWiFi")
                }
            } catch (e: Exception) {
                Log.e(tag, "", e)
            }
            Log.i(logTag,wifiResp.toPrettyString())
            myHandler.post {
                pbarWifi.visibility = View.GONE
                try {
                    if (wifiResp.get("result") != null) {
                        val wifiResult = wifiResp.get("result").asText()
                        // Compared in lower case, so LoggedOff or LOGGEDOFF also leads back to the
                        // main screen. Results other than loggedoff and ok do nothing here.
                        if (wifiResult.lowercase() == "loggedoff") {
                            val navController = Navigation.findNavController(
                                requireActivity(),
                                R.id.nav_host_fragment
                            )
                            navController.navigate(R.id.action_Wifi_to_MainScreen)
                        } else if (wifiResult.lowercase() == "ok") {
                            // If the result is ok but there is no wifi array, the list is left
                            // unchanged and no dialog appears.
                            if (wifiResp.get("wifi") != null && wifiResp.get("wifi").isArray) {
                                if(wifiResp.get("wifi").size() > 0) {
                                    // Old rows are cleared only when the reply has entries. An
                                    // empty array keeps the previous rows and shows the no-info
                                    // dialog instead.
                                    rows.clear()
                                    for(w in wifiResp.get("wifi")) {
                                        val row = WiFiRow()
                                        row.ssid = w.get("ssid").asText()
                                        row.band = "Band 2.4Ghz"
                                        // Indexes above 4 are labelled 5Ghz, so index 5 gives Band
                                        // 5Ghz and index 4 gives Band 2.4Ghz.
                                        if(w.get("index").asInt() > 4) {
                                            row.band = "Band 5Ghz"
                                        }
                                        row.radio = w.get("index").asInt()
                                        row.image = R.drawable.connection
                                        // Only the exact text Up selects the connected icon, and
                                        // any other status keeps the plain one.
                                        if(w.get("status").asText() == "Up") {
                                            row.image = R.drawable.connection_on
                                        }
                                        rows.add(row)
                                    }
                                    wrAd.notifyDataSetChanged()
                                }
                                else {
                                    builder.setTitle("WiFi").setMessage(R.string.no_info)
                                        .setPositiveButton(
                                            android.R.string.ok,
                                            DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int ->
                                                dialogInterface.dismiss()
                                            }).setIcon(R.drawable.notif_icon).show()
                                }
                            }
                        }
                    } else {
                        builder.setTitle("WiFi").setMessage(R.string.error_processing)
                            .setPositiveButton(
                                android.R.string.ok,
                                DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int ->
                                    dialogInterface.dismiss()
                                }).setIcon(R.drawable.error_icon).show()
                    }
                }
                catch(e: Exception) {
                    // Any exception while reading the reply or building rows is logged here, and
                    // no dialog is shown.
                    Log.e(logTag,"",e)
                }
            }
        })
    }
}
