/*
 * Lets the user type a new WiFi password twice, checks that both entries are filled and equal,
 * then sends it as an "updateWifi" request with the stored username and token. The request runs on
 * a single background thread. Its reply comes back to the main thread through a Handler, which
 * hides the progress bar and then shows a dialog or navigates away. onCreateView must run first,
 * because saveWifiPassword uses the widgets and credentials set up there.
 */
package com.jalvevan.amplia

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.Locale
import java.util.concurrent.Executors

class UpdateWiFiPassword : Fragment() {

    private var ssid: String? = null
    private var radio: Int = 0

    /**
     * Read from shared preferences in onCreateView; when either is null, no request is sent and
     * the screen only hides the progress bar again.
     */
    private var username: String? = null
    private var token: String? = null
    private val MY_PREFS_NAME = "ampliaPrefs"

    private val TAG = "amplia-UpdateWIFI"
    private val om = ObjectMapper()
    private val utils = Utils()

    // to make gui thread free from busy state
    private val myExecutor = Executors.newSingleThreadExecutor()
    /**
     * Result handling is posted back to the main thread through this handler, because the widgets
     * may only be touched there.
     */
    private val myHandler = Handler(Looper.getMainLooper())

    private lateinit var chwifi_pass_1: EditText
    private lateinit var chwifi_pass_2: EditText

    private lateinit var chwifi_save: Button

    private lateinit var ch_title: TextView

    private lateinit var pbarChWifi : ProgressBar


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity as Context, android.R.style.Theme_Material_Dialog_Alert)

        val rootView = inflater.inflate(R.layout.update_wi_fi_password, container, false)

        // !! throws when the fragment has no arguments; a missing "radio" becomes -1.
        arguments!!.let {
            ssid = it.getString("ssid")
            radio = it.getInt("radio", -1)

            val prefs = requireContext().getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE)
            username = prefs.getString("username", null)
            token = prefs.getString("token", null)
        }

        val shpassword = rootView.findViewById<Switch>(R.id.chwifi_showPassword)
        chwifi_pass_1 = rootView.findViewById<EditText>(R.id.chwifi_pass_1)
        chwifi_pass_2 = rootView.findViewById<EditText>(R.id.chwifi_pass_2)

        chwifi_save = rootView.findViewById<Button>(R.id.chwifi_save)

        ch_title = rootView.findViewById<TextView>(R.id.ch_title)

        pbarChWifi = rootView.findViewById(R.id.pbarChWifi)

        // Switches both fields between visible and masked text together.
        shpassword.setOnCheckedChangeListener{ _, isChecked ->
            if (isChecked) {
                chwifi_pass_1.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                chwifi_pass_2.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                chwifi_pass_1.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                chwifi_pass_2.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Changing the input type resets the selection, so the cursor is put back at the end
            // of each field.
            chwifi_pass_1.setSelection(chwifi_pass_1.length());
            chwifi_pass_2.setSelection(chwifi_pass_2.length());
        }

        chwifi_save.setOnClickListener {
            if (it != null) {
                val imm : InputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(it.windowToken, 0)
            }

            // Checks run in order: first field empty, second field empty, then mismatch, and both
            // empty cases show the same message. Only identical non-empty texts, such as "abc" and
            // "abc", reach saveWifiPassword, while "abc" and "abd" show the mismatch dialog.
            if (chwifi_pass_1.text.toString().length > 0) {
                if (chwifi_pass_2.text.toString().length > 0) {
                    if (chwifi_pass_1.text.toString() == chwifi_pass_2.text.toString()) {
                        if (it != null) {
                            val imm : InputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(it.windowToken, 0)
                        }
                        saveWifiPassword()
                    } else {
                        builder.setTitle("WiFi")
                            .setMessage(R.string.wifi_passwords_dont_match)
                            .setPositiveButton(android.R.string.ok) { dialog, which ->
                                dialog.dismiss()
                            }
                            .setIcon(R.drawable.error_icon)
                            .show()
                    }
                } else {
                    builder.setTitle("WiFi")
                        .setMessage(R.string.wifi_password_is_empty)
                        .setPositiveButton(android.R.string.ok) { dialog, which ->
                            dialog.dismiss()
                        }
                        .setIcon(R.drawable.error_icon)
                        .show()
                }
            } else {
                builder.setTitle("WiFi")
                    .setMessage(R.string.wifi_password_is_empty)
                    .setPositiveButton(android.R.string.ok) { dialog, which ->
                        dialog.dismiss()
                    }
                    .setIcon(R.drawable.error_icon)
                    .show()
            }
        }

        return rootView
    }

    /**
     * Shows the progress bar, builds and posts the request on the background thread, and reacts to
     * the reply's "result" field on the main thread.
     */
    private fun saveWifiPassword() {

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity as Context, android.R.style.Theme_Material_Dialog_Alert)

        pbarChWifi.visibility = View.VISIBLE

        // Run a task in a background thread
        myExecutor.execute {

            val postreq = om.createObjectNode()
            // Starts as an empty object, so if credentials are missing or the post throws, the
            // result lookup below returns null and no dialog is shown.
            var logResp : JsonNode = om.createObjectNode()

            try {
                if (username != null && token != null) {

                    // The body holds the credentials, the radio number, the fixed parameter name
                    // "password" and the first field's text as the value.
                    postreq.put("username", username)
                    postreq.put("token", token)
                    postreq.put("radio", radio)
                    postreq.put("parameter", "password")
                    postreq.put("value", chwifi_pass_1.text.toString())

                    logResp = utils.doPost(postreq, "updateWifi")

                }
            } catch (e: Exception) {
                // Exceptions are only logged, and logResp keeps its empty default.
                Log.e(TAG, "", e)
            }

            myHandler.post {
                // Skips the UI work when the fragment's view was destroyed while the request was
                // running, since the widgets and dialogs would belong to a screen that is gone.
                if (view == null) return@post
                pbarChWifi.visibility = View.GONE
                if (logResp.get("result") != null) {
                    val resultCode = logResp.get("result").asText()

                    // Lowercasing with Locale.ROOT makes "OK" and "ok" match alike whatever the
                    // device language; any value other than the three listed leaves only the
                    // progress bar hidden.
                    when (resultCode.lowercase(Locale.ROOT)) {

                        "loggedoff" -> {
                            Log.e(TAG, "logged off")
                            // An expired session sends the user back to the main screen through
                            // the activity's navigation host.
                            val navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment)
                            navController.navigate(R.id.action_UpdateWifiPassword_to_MainScreen)
                        }

                        "ok" -> {
                            builder.setTitle("WiFi password")
                                .setMessage(R.string.password_updated)
                                .setPositiveButton(android.R.string.ok) { dialog, which ->
                                    dialog.dismiss()
                                }
                                .setIcon(R.drawable.notif_icon)
                                .show()
                        }

                        "error" -> {
                            builder.setTitle("WiFi password")
                                .setMessage(R.string.error_wifi_password)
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
