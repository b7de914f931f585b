/*
 * Lets the user rename a WiFi radio's SSID. The field is prefilled with the SSID passed in, and
 * saving sends the new name as an "updateWifi" request with the stored username and token. The
 * post runs on a single background thread. The reply is handled on the main thread, which hides
 * the progress bar and then shows a confirmation or returns to the main screen.
 */
package com.jalvevan.amplia

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.Locale
import java.util.concurrent.Executors

class UpdateWifiSSID : Fragment() {

    private var username: String? = null
    private var token: String? = null

    private var ssid: String? = null
    private var radio: Int = 0

    private lateinit var chssid_title: TextView

    private lateinit var chwifi_ssid: EditText
    private lateinit var chwifi_ssid_save: Button

    private lateinit var pbarChWifiSSID : ProgressBar

    private val TAG = "amplia-UpdateWIFISSID"
    private val MY_PREFS_NAME = "ampliaPrefs"
    private val om = ObjectMapper()
    private val utils = Utils()

    // to make gui thread free from busy state
    private val myExecutor = Executors.newSingleThreadExecutor()
    private val myHandler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.update_wifi_ssid, container, false)

        // Credentials come from shared preferences; when either is null, no request is made.
        val prefs = requireContext().getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE)
        username = prefs.getString("username", null)
        token = prefs.getString("token", null)

        // !! throws when arguments are missing; a missing "radio" becomes -1.
        arguments!!.let {
            ssid = it.getString("ssid")
            radio = it.getInt("radio", -1)
        }

        pbarChWifiSSID = rootView.findViewById(R.id.pbarChWifiSSID)
        chssid_title = rootView.findViewById<TextView>(R.id.chssid_title)
        chwifi_ssid = rootView.findViewById<EditText>(R.id.chwifi_ssid)
        // Prefilled with the current SSID, which is also the baseline used to detect a change.
        chwifi_ssid.setText(ssid)

        chwifi_ssid_save = rootView.findViewById<Button>(R.id.chwifi_ssid_save)

        chwifi_ssid_save.setOnClickListener {
            // Saves only a non-empty name that differs from the original. With ssid "Home",
            // pressing save on "Home" or on an empty field does nothing and shows no message.
            if (chwifi_ssid.text.toString().length > 0) {
                if (chwifi_ssid.text.toString() != ssid) {
                    if (it != null) {
                        val imm : InputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(it.windowToken, 0)
                    }
                    saveWifiSSID()
                }
            }
        }

        return rootView
    }

    /**
     * Shows the progress bar, posts the new SSID off the main thread and handles the reply back on
     * it.
     */
    private fun saveWifiSSID() {

        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext(), R.style.MyDialogTheme)

        pbarChWifiSSID.visibility = View.VISIBLE

        // Run a task in a background thread
        myExecutor.execute {

            val postreq = om.createObjectNode()
            // Empty object by default, so a skipped or failed post gives a null "result" and no
            // dialog.
            var logResp : JsonNode = om.createObjectNode()

            try {
                if (username != null && token != null) {

                    // The body carries the credentials, the radio number, the parameter "SSID" and
                    // the edited text. The log line below masks the token only in a deep copy, so
                    // the token that is sent stays intact.
                    postreq.put("username", username)
                    postreq.put("token", token)
                    postreq.put("radio", radio)
                    postreq.put("parameter", "SSID")
                    postreq.put("value", chwifi_ssid.text.toString())

                    // the session token is masked in the log
                    Log.i(TAG, "posting: " + postreq.deepCopy().put("token", "***"))
                    logResp = utils.doPost(postreq, "updateWifi")

                }
            } catch (e: Exception) {
                Log.e(TAG, "", e)
            }

            myHandler.post {
                // Stops when the view is gone, because the widgets and the dialog would belong to
                // a destroyed screen.
                if (view == null) return@post
                pbarChWifiSSID.visibility = View.GONE
                if (logResp.get("result") != null) {
                    val resultCode = logResp.get("result").asText()

                    // Matched case-insensitively. Only "loggedoff" and "ok" are handled, and any
                    // other value just hides the progress bar.
                    when (resultCode.lowercase(Locale.ROOT)) {
                        "loggedoff" -> {
                            Log.e(TAG, "logged off")
                            val navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment)
                            navController.navigate(R.id.action_UpdateWifiSSID_to_MainScreen)
                        }

                        "ok" -> {
                            builder.setTitle("Login")
                                .setMessage(R.string.wifi_ssid_updated)
                                .setPositiveButton(android.R.string.ok) { dialog, which ->
                                    dialog.dismiss()
                                }
                                .setIcon(R.drawable.notif_icon)
                                .show()
                        }

                    }
                }
            }
        }
    }
}
