/*
 * Shows the signed-in user's account details as a list and rotates an ad image above it. When the
 * view is created, the code reads the saved username and token, starts a main-thread ad loop on
 * adHandler, and sends a GetAccount request on a background executor. The reply comes back to the
 * main thread through myHandler. Depending on the result, it either sends the user to the main
 * screen or refills the shared rows list that the adapter displays. Tapping a phone row reaches
 * editPhone through the adapter callback, which opens the edit screen with the field's name, value
 * and hint.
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
import com.jalvevan.amplia.adapters.AccountInfoRowAdapter
import com.jalvevan.amplia.beans.AccountInfoRow
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.Random
import java.util.concurrent.Executors

class AccountInfo : Fragment(), AccountInfoRowAdapter.AcctInfoInt {
    var advertising: ImageView? = null
    private var token: String? = null
    private var username: String? = null
    /**
     * Drives the self-reposting ad loop; onDestroyView clears it.
     */
    val adHandler = Handler(Looper.getMainLooper())

    private val logTag = "amplia-AcctInfo"
    private val myPrefsName = "ampliaPrefs"
    private val om = ObjectMapper()
    private val utils = Utils()
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place rather than
     * replaced.
     */
    private val rows = ArrayList<AccountInfoRow>()
    /**
     * Having a single thread means requests queue and run one at a time; onDestroy shuts it down.
     */
    private val myExecutor = Executors.newSingleThreadExecutor()
    private val myHandler = Handler(Looper.getMainLooper())

    private lateinit var aiRA: AccountInfoRowAdapter
    private lateinit var pbar: ProgressBar
    private lateinit var infoList: ListView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.account_info, container, false)
        pbar = root.findViewById(R.id.account_info_pbar)
        infoList = root.findViewById(R.id.account_info_list)
        advertising = root.findViewById(R.id.account_info_advertising)
        aiRA = AccountInfoRowAdapter(requireContext(), rows, this)
        infoList.adapter = aiRA
        val prefs = requireContext().getSharedPreferences(myPrefsName, Context.MODE_PRIVATE)
        username = prefs.getString("username", null)
        token = prefs.getString("token", null)
        val handlerRunnable: Runnable
        run {
            val r = Random()
            // The delay is held in a one-element array that the runnable reads and reassigns. It
            // is 1000 ms until the first ad is shown, then 10000 ms.
            var adDelay = intArrayOf(1000)

            // Shows a random ad; retries after 1s until ads exist, then rotates every 10s
            handlerRunnable = object : Runnable {
                override fun run() {
                    if (BaseActivity.ads.count() > 0) {
                        val n = r.nextInt(BaseActivity.ads.count())
                        advertising?.setImageBitmap(BaseActivity.ads.get(n))
                        adDelay = intArrayOf(10000)
                    }

                    // The runnable reposts itself on every run, so the loop continues until its
                    // callbacks are removed.
                    adHandler.postDelayed(this, adDelay[0].toLong())
                }
            }
        }
        adHandler.post(handlerRunnable)
        getAccountInfo()
        return root
    }

    override fun onDestroyView() {
        // Removing every pending callback stops the ad loop once the view is gone, so the runnable
        // no longer touches advertising.
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onDestroy() {
        myExecutor.shutdown()
        super.onDestroy()
    }

    override fun editPhone(fieldName: String?, fieldValue: String?) {
        var hint = ""
        // fieldValue must be non-null, because !! throws otherwise. A hint is set only when the
        // value is empty and the row is one of the two phone rows. For example, an empty "Email"
        // or a filled "Primary contact" both get "".
        if (fieldValue!!.length == 0) {
            if (fieldName == "Primary contact") {
                hint = "Enter your primary phone number"
            } else if (fieldName == "Secondary contact") {
                hint = "Enter your secondary phone number"
            }
        }
        val args = Bundle()
        args.putString("fieldName", fieldName)
        args.putString("fieldValue", fieldValue)
        args.putString("hint", hint)
        Navigation.findNavController(requireActivity(), R.id.nav_host_fragment)
            .navigate(R.id.action_AccountInfo_to_AccountInfoEdit, args)
    }

    private fun getAccountInfo() {
        pbar.visibility = View.VISIBLE
        // This starts as an empty object. If doPost throws, get("result") then returns null, and
        // the reply step only hides the progress bar.
        var resp: JsonNode = om.createObjectNode()
        myExecutor.execute {
            try {
                val json = om.createObjectNode()
                json.put("username", username)
                // The username is sent both as username and as crmNumber.
                json.put("crmNumber", username)
                json.put("token", token)
                json.put("id", "GetAccount")
                resp = utils.doPost(json, "MSDSS")
            } catch (e: Exception) {
                Log.e(logTag, "", e)
            }

            myHandler.post {
                pbar.visibility = View.GONE
                if (resp.get("result") != null) {
                    Log.i(logTag, "resp: "+resp.toString())
                    // The result is lowercased, so "OK" and "ok" both match. Any other result
                    // leaves the list unchanged.
                    val result = resp.get("result").asText().lowercase()
                    if (result == "loggedoff") {
                        Navigation.findNavController(requireActivity(), R.id.nav_host_fragment)
                            .navigate(R.id.action_AccountInfo_to_MainScreen)
                    } else if (result == "ok") {
                        // Rebuilds the five rows in a fixed order, turning JSON null values into
                        // empty strings.
                        rows.clear()
                        var temp = AccountInfoRow()
                        temp.fieldName = "Name"
                        temp.fieldData = if (resp.get("contactName").isNull) "" else resp.get("contactName").asText()
                        rows.add(temp)

                        temp = AccountInfoRow()
                        temp.fieldData = if (resp.get("crmNumber").isNull) "" else resp.get("crmNumber").asText()
                        temp.fieldName = "Account"
                        rows.add(temp)

                        temp = AccountInfoRow()
                        temp.fieldName = "Email"
                        temp.fieldData = if (resp.get("email").isNull) "" else resp.get("email").asText()
                        rows.add(temp)

                        temp = AccountInfoRow()
                        // These names must match the strings checked in editPhone, or the hint
                        // stays empty.
                        temp.fieldName = "Primary contact"
                        temp.fieldData = if (resp.get("mainPhone").isNull) "" else resp.get("mainPhone").asText()
                        rows.add(temp)

                        temp = AccountInfoRow()
                        temp.fieldName = "Secondary contact"
                        temp.fieldData = if (resp.get("mobilePhone").isNull) "" else resp.get("mobilePhone").asText()
                        rows.add(temp)

                        // The list was changed in place, so the adapter must be told to redraw.
                        aiRA.notifyDataSetChanged()
                    }
                }
            }
        }
    }
}
