/*
 * Loads the user's Smart WiFi devices from a backend, logs into one of them and shows the URL the
 * login returns in a WebView, then calls logout when the user leaves. getWifi runs when the view
 * is created. A single device goes straight to doLogin, while several fill the list, and tapping a
 * row also calls doLogin. Each request runs on a single-thread executor, and its result is posted
 * to the main thread, where it is dropped if the fragment's view is gone. A successful login
 * clears safeToExit, so back and home call logoutAndExit instead of leaving. multipleEp decides
 * whether logout returns to the device list or leaves the screen.
 */
package com.jalvevan.amplia

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.navigation.Navigation

import com.jalvevan.amplia.adapters.SmartWiFiRowAdapter
import com.jalvevan.amplia.beans.SmartWiFiRow
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode

import java.util.Locale
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SmartWiFi : Fragment() {
    private lateinit var smartWifiWebView: WebView
    private lateinit var smartWifis: ListView
    lateinit var advertising: ImageView
    private lateinit var pbarWifi: ProgressBar
    private var title: TextView? = null
    /**
     * False only from a successful doLogin until logoutAndExit starts. While it is false, the back
     * callback and the toolbar home item both route to logout.
     */
    private var safeToExit = true
    private val myPrefsName = "ampliaPrefs"
    private val logTag = "amplia-WIFI"
    private var utils = Utils()
    private var om: ObjectMapper = ObjectMapper()
    private lateinit var wrAd: SmartWiFiRowAdapter
    private val rows = ArrayList<SmartWiFiRow>()
    private var username: String? = null
    private var token: String? = null
    private var firstName: String? = null
    /**
     * Set when getDevices lists more than one device and reset on every "ok" getDevices reply.
     * After logout it sends the user back to the selection list instead of the main screen.
     */
    private var multipleEp = false
    /**
     * Both session fields come from the login response and are sent back to the logout endpoint.
     * They stay null until a login succeeds.
     */
    private var sessionMobileId: String? = null
    private var sessionMac: String? = null
    /**
     * A separate main-thread handler used only for ad rotation, so onDestroyView can clear all its
     * callbacks without dropping pending network results on myHandler.
     */
    internal val adHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * One worker thread runs the login, device and logout requests strictly in the order they were
     * submitted.
     */
    private val myExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val myHandler = Handler(Looper.getMainLooper())

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.smart_wifi, container, false)
        val handlerRunnable: Runnable
        val random = Random()
        // A one-element array so the Runnable can change its own repost delay. While
        // BaseActivity.ads is empty it keeps checking every 1000 ms.
        val adDelay = intArrayOf(1000)
        pbarWifi = view.findViewById(R.id.pbarWifi)
        advertising = view.findViewById(R.id.advertising_wifi)
        smartWifis = view.findViewById(R.id.smart_wifi_list)
        title = view.findViewById(R.id.smart_wifi_title)
        smartWifiWebView = view.findViewById(R.id.smart_wifi_web_view)
        smartWifiWebView.settings?.javaScriptEnabled = true
        smartWifiWebView.setBackgroundColor(Color.WHITE)
        // The adapter is bound to the same rows list that getWifi clears and refills, so
        // notifyDataSetChanged is enough to refresh it.
        wrAd = SmartWiFiRowAdapter(requireContext(), rows)
        smartWifis.adapter = wrAd
        val sp: SharedPreferences = requireContext().getSharedPreferences(myPrefsName, Context.MODE_PRIVATE)
        username = sp.getString("username", null)
        token = sp.getString("token", null)
        firstName = sp.getString("firstName", "")

        smartWifis.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val smartWiFiRow = parent.adapter.getItem(position) as SmartWiFiRow
                // Rows built by getWifi always set serial from the response's serialNumber before
                // they reach the list.
                doLogin(smartWiFiRow.serial!!)
            }

        // Rotates a random ad image, first after 1s and then every 10s once ads are loaded
        handlerRunnable = object : Runnable {
            override fun run() {
                if (BaseActivity.ads.size > 0) {
                    val ramdomPosition = random.nextInt(BaseActivity.ads.size)
                    advertising.setImageBitmap(BaseActivity.ads[ramdomPosition])
                    adDelay[0] = 10000
                }
                adHandler.postDelayed(this, adDelay[0].toLong())
            }
        }
        // The first run happens right away, and each run reposts itself.
        adHandler.post(handlerRunnable)
        getWifi()
        // The callback is tied to this fragment's lifecycle. When exiting is allowed, it disables
        // itself before re-dispatching back, so the press reaches the next handler instead of
        // returning here.
        activity?.onBackPressedDispatcher?.addCallback (this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!safeToExit) {
                    logoutAndExit()
                } else {
                    isEnabled = false
                    activity?.onBackPressed()
                }
            }
        })
        val menuHost: MenuHost = requireActivity()
        // The provider is active only while the view is RESUMED. Returning false lets other
        // handlers process the home item when no session is open.
        menuHost.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
            }
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                if (menuItem.itemId == android.R.id.home) {
                    if (!safeToExit) {
                        logoutAndExit()
                        return true
                    }
                }
                return false
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
        val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.setNavigationIcon(R.drawable.close_24px)
        return view
    }

    override fun onDestroyView() {
        // Without this, the ad Runnable would keep reposting and writing into the ImageView of a
        // destroyed view.
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The executor lives as long as the fragment, not its view. shutdown stops new tasks but
        // lets any queued request finish.
        myExecutor.shutdown()
        super.onDestroy()
    }

    private fun logoutAndExit() {
        // Cleared before the request, so a second back press during logout takes the normal exit
        // path instead of starting another logout.
        safeToExit = true
        pbarWifi.visibility = View.VISIBLE
        // Starts as an empty object, so the log line still prints when credentials are missing or
        // the request throws.
        var resp: JsonNode = om.createObjectNode()
        myExecutor.execute {
            try {
                if (username != null && token != null) {
                    val parms: ObjectNode = om.createObjectNode()
                    parms.put("username", username)
                    parms.put("token", token)
                    parms.put("mobileId", sessionMobileId)
                    parms.put("mac", sessionMac)
                    resp = utils.doPost(parms, "SmartWiFi/logout")
                }
            } catch (e: Exception) {
                Log.e(tag, "", e)
            }
            Log.i(logTag, resp.toPrettyString())
            myHandler.post {
                // The response can arrive after the view is destroyed. In that case the UI updates
                // are skipped.
                if (view == null) return@post
                pbarWifi.visibility = View.GONE
                // With several devices, the user returns to the list to pick another one.
                // Otherwise the screen closes.
                if (multipleEp) showWebView(false)
                else exitThisView()
            }
        }
    }

    private fun getWifi() {
        pbarWifi.visibility = View.VISIBLE
        var resp: JsonNode = om.createObjectNode()
        myExecutor.execute {
            try {
                if (username != null && token != null) {
                    val parms: ObjectNode = om.createObjectNode()
                    parms.put("username", username)
                    parms.put("token", token)
                    resp = utils.doPost(parms, "SmartWiFi/getDevices")
                }
            } catch (e: Exception) {
                Log.e(tag, "", e)
            }
            Log.i(logTag, resp.toPrettyString())
            myHandler.post {
                // Example: the fragment closes while getDevices is in flight; view is null here,
                // so no dialog or navigation happens.
                if (view == null) return@post
                pbarWifi.visibility = View.GONE
                // Anything not handled below ends in the subscription info dialog
                var isProcessed = false
                try {
                    if (resp.get("result") != null) {
                        val result = resp.get("result").asText()
                        when (result.lowercase(Locale.ROOT)) {
                            "ok" -> {
                                multipleEp = false
                                if (resp.get("devices") != null && resp.get("devices").isArray
                                    ) {
                                    // Examples: one device logs in immediately. Three devices fill
                                    // three rows. An empty array matches neither branch, so the
                                    // subscription dialog appears. Any result other than "ok" or
                                    // "loggedoff" also ends there.
                                    if (resp.get("devices").size() == 1) {
                                        isProcessed = true
                                        val serialNumber = resp.get("devices").get(0).get("serialNumber").asText()
                                        doLogin(serialNumber)
                                    } else if (resp.get("devices").size() > 0) {
                                        isProcessed = true
                                        multipleEp = true
                                        rows.clear()
                                        for (smartDevice in resp.get("devices")) {
                                            val row = SmartWiFiRow()
                                            row.serial = smartDevice.get("serialNumber").asText()
                                            // Jackson's get returns null for a missing field, so a
                                            // device without type or serialNumber throws here. The
                                            // catch below logs it, and since isProcessed was
                                            // already set, no dialog appears.
                                            row.type = smartDevice.get("type").asText()
                                            rows.add(row)
                                        }
                                        wrAd.notifyDataSetChanged()
                                    }
                                }
                            }
                            "loggedoff" -> {
                                exitThisView()
                                isProcessed = true
                            }
                        }
                    } else {
                        // A reply with no result field counts as handled here and shows the
                        // generic error dialog, which then leaves the screen.
                        isProcessed = true
                        showMessageAndExit(R.string.error_processing)
                    }
                } catch (e: Exception) {
                    Log.e(logTag, "", e)
                }
                if (!isProcessed) showMessageWithLinkAndExit()
            }
        }
    }

    private fun showMessageWithLinkAndExit() {
        // setCancelable(false) makes OK the only way out, and OK always navigates to the main
        // screen.
        val alertDialog: AlertDialog = AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Smart WiFi")
            .setMessage(
                Html.fromHtml(
                    "Hi $firstName,<br>You are currently not subscribed to our Smart Wi-Fi Service. To learn more about " +
                            "seamless connectivity, enhanced performance and extended range click the link below<br>" +
                            "<a href=\"https://isp-portal.example/smart-wifi/\">Learn about My Smart Wi-Fi</a>"
                )
            )
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { di, which ->
                di.dismiss()
                this.exitThisView()
            }
            .setIcon(R.drawable.notif_icon)
            .create()
        alertDialog.show();
        // Make the textview clickable. Must be called after show()
        alertDialog.findViewById<TextView>(android.R.id.message)?.movementMethod =
            LinkMovementMethod.getInstance()

    }
    private fun exitThisView() {
        // Uses the activity's nav host, so this needs the fragment to still be attached;
        // requireActivity throws if it is not.
        val navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment)
        navController.navigate(R.id.action_SmartWifi_to_MainScreen)
    }
    /**
     * Same dialog as showMessage, but OK also leaves the screen.
     */
    private fun showMessageAndExit(idMsg: Int) {
        AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Smart WiFi")
            .setMessage(idMsg)
            .setPositiveButton(android.R.string.ok) { di, which ->
                di.dismiss()
                this.exitThisView()
            }
            .setIcon(R.drawable.notif_icon)
            .show()
    }

    private fun doLogin(serialNumber: String) {
        pbarWifi.visibility = View.VISIBLE
        // The same pattern as getWifi: an empty default, a background post, and a main-thread
        // handler that checks the view first.
        var resp: JsonNode = om.createObjectNode()
        myExecutor.execute {
            try {
                if (username != null && token != null) {
                    val parms: ObjectNode = om.createObjectNode()
                    parms.put("username", username)
                    parms.put("token", token)
                    parms.put("serialNumber", serialNumber)
                    resp = utils.doPost(parms, "SmartWiFi/login")
                }
            } catch (e: Exception) {
                Log.e(tag, "", e)
            }
            Log.i(logTag, resp.toPrettyString())
            myHandler.post {
                if (view == null) return@post
                pbarWifi.visibility = View.GONE
                try {
                    if (resp.get("result") != null) {
                        val result = resp.get("result").asText()
                        // "error" only shows a dialog and stays on the screen, so the user can try
                        // another device. Any other result is ignored after the progress bar
                        // hides.
                        when (result.lowercase(Locale.ROOT)) {
                            "ok" -> {
                                // From here on, back and home must log out first.
                                safeToExit = false
                                val url = resp.get("url").asText()
                                // Saved for logoutAndExit, which sends them back with the same
                                // username and token.
                                sessionMobileId = resp.get("mobileId").asText()
                                sessionMac = resp.get("mac").asText()
                                smartWifiWebView.loadUrl(url)
                                showWebView(true)
                            }
                            "error" -> showMessage(R.string.error_smart_wifi_login_error)
                            "loggedoff" -> exitThisView()
                        }
                    } else {
                        showMessage(R.string.error_processing)
                    }
                } catch (e: Exception) {
                    Log.e(logTag, "", e)
                }
            }
        }
    }
    /**
     * The title is made visible on either path. Only the list/WebView swap and the title text
     * depend on show.
     */
    private fun showWebView(show: Boolean) {
        title?.visibility = View.VISIBLE
        if (show) {
            smartWifis.visibility = View.GONE
            smartWifiWebView.visibility = View.VISIBLE
            title?.setText(R.string.my_smart_wifi)
        } else {
            smartWifis.visibility = View.VISIBLE
            smartWifiWebView.visibility = View.GONE
            title?.setText(R.string.my_smart_wifi_select)
        }
    }
    /**
     * Unlike showMessageAndExit, dismissing this keeps the user on the current screen.
     */
    private fun showMessage(idMsg: Int) {
        AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Smart Wifi")
            .setMessage(idMsg)
            .setPositiveButton(android.R.string.ok) { di, which ->
                di.dismiss()
            }
            .setIcon(R.drawable.notif_icon)
            .show()
    }

}
