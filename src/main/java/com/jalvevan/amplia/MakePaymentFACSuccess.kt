/*
 * Shows the outcome of a card payment. It polls the server on a background thread until the
 * order's transaction has a reason code, then switches to the main thread. There it either shows
 * the approval details, moves to the fail screen with a JSON bundle, or returns to the main
 * screen. While this runs, a repeating callback on a shared main-thread handler rotates random
 * images from BaseActivity.ads. The JSON mapper, ad handler and ad delay sit in the companion
 * object, so every instance shares them.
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
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import info.androidhive.fontawesome.FontTextView
import java.util.Locale
import java.util.Random
import java.util.concurrent.Executors

class MakePaymentFACSuccess : Fragment() {

    private var check: FontTextView? = null
    private var token: String? = null
    private var username: String? = null
    /**
     * Holds the polling loop, which sleeps between requests and so must stay off the main thread.
     * It runs one task at a time and is shut down in onDestroy.
     */
    private val myExecutor = Executors.newSingleThreadExecutor()
    /**
     * Result handling is posted here, because views may only be touched on the main thread.
     */
    private val myHandler = Handler(Looper.getMainLooper())
    private var pbar: ProgressBar? = null
    private var statusText: TextView? = null
    private var approvedText: TextView? = null
    private var thanksText: TextView? = null
    private var keepReferenceText: TextView? = null
    private var referenceText: TextView? = null
    private var doneButton: Button? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_make_payment_fac_success, container, false)
        // The incoming "paymentParams" argument is a JSON string, and only its orderId is read.
        // With no arguments, the !! throws and the screen is never built.
        val orderId = om.readTree(arguments!!.get("paymentParams").toString()).get("orderId").asText()
        val sharedPref: SharedPreferences? = context?.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // Both reads default to "", so username and token are null only when context is null. Only
        // then does the poll get skipped.
        username = sharedPref?.getString("username","")
        token = sharedPref?.getString("token","")
        statusText = view.findViewById(R.id.fac_success_text1)
        referenceText = view.findViewById(R.id.fac_success_text5)
        approvedText = view.findViewById(R.id.fac_success_text2)
        thanksText = view.findViewById(R.id.fac_success_text3)
        keepReferenceText = view.findViewById(R.id.fac_success_text4)
        check = view.findViewById(R.id.fac_success_check)
        pbar = view.findViewById(R.id.fac_success_pbar)
        doneButton = view.findViewById(R.id.fac_success_done)
        // The screen starts in a waiting state. The detail texts stay hidden until a reason code
        // of "1" comes back.
        statusText?.text = getString(R.string.waiting_approval)
        referenceText?.visibility = View.GONE
        approvedText?.visibility = View.GONE
        thanksText?.visibility = View.GONE
        keepReferenceText?.visibility = View.GONE
        getPaymentDetail(orderId)
        val advertising: ImageView = view.findViewById(R.id.fac_success_advertising)
        // While no ads are loaded, the callback reschedules itself at the current delay, which
        // starts at 1000 ms, to check again. After the first image it sets the delay to 10000 ms.
        // Because adDelay is shared, later instances start at 10 s.
        val runnable = object : Runnable {
            override fun run() {
                if (BaseActivity.ads.size > 0) {
                    val randomAdd = random.nextInt(BaseActivity.ads.size)
                    val image = BaseActivity.ads[randomAdd]
                    advertising.setImageBitmap(image)
                    adDelay[0] = 10_000
                }
                adHandler.postDelayed(this, adDelay[0].toLong())
            }
        }
        handlerRunnable = runnable

        adHandler.post(runnable)
        view.findViewById<Button>(R.id.fac_success_done).setOnClickListener {
            Navigation.findNavController(this@MakePaymentFACSuccess.view!!).navigate(R.id.action_MakePaymentFACSuccess_to_MainScreen)
        }

        return view
    }

    override fun onDestroyView() {
        // Clears every pending callback on the shared adHandler, which stops the ad loop.
        // Callbacks posted by any other instance are cleared as well.
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // After shutdown the executor takes no new tasks, but a poll already running goes on to
        // the end.
        myExecutor.shutdown()
        super.onDestroy()
    }

    private fun getPaymentDetail(orderId: String) {
        myExecutor.execute {
            // This starts as an empty node, so if polling is skipped or a request fails, "result" is
            // absent and the UI step reports it as an "error".
            var resp: JsonNode = om.createObjectNode()
            try {
                if (username != null && token != null) {
                    val payload = om.createObjectNode()
                    payload.put("token", token)
                    payload.put("username", username)
                    payload.put("id", "paymentLocalDetail")
                    payload.put("orderId", orderId)
                    // Poll until the transaction carries a reason code, up to 13 attempts
                    for (i in 0..12) {
                        resp = utils.doPost(payload, "ampliaSS2")
                        // If "transaction" is missing, Jackson's get returns null and this throws.
                        // resp already holds that response, so the UI step judges it by its
                        // "result".
                        if (resp.get("transaction").get("fac_reasonCode").isNull()) {
                            Thread.sleep(3000)
                            continue
                        }
                        break
                    }
                }
            }
            catch (e: Exception) {
                Log.e(logTag, "", e)
            }
            myHandler.post {
                pbar?.visibility = View.GONE
                try {
                    // Jackson's get returns null for an absent field. A response with no result is
                    // therefore turned into an explicit "error".
                    if (resp.get("result") == null) {
                        resp = om.createObjectNode().put("result", "error")
                    }
                    // Locale.ROOT keeps the matching independent of the device language, so "OK"
                    // becomes "ok". Any other value only hides the progress bar.
                    when (resp.get("result").asText().lowercase(Locale.ROOT)) {
                        "ok" -> {
                            doneButton?.visibility = View.VISIBLE
                            val bundle = Bundle()
                            val params = om.createObjectNode()
                            params.put("orderId", resp.get("transaction").get("compose_orderId").asText())
                            // A successful response whose reason code is still null falls to the
                            // else branch below and goes to the fail screen.
                            if (!resp.get("transaction").get("fac_reasonCode").isNull()) {
                                check?.visibility = View.VISIBLE
                                params.put("amount", resp.get("transaction").get("paymentAmmount").asText())
                                params.put("username", username)
                                params.put("fac_reference", resp.get("transaction").get("fac_reference").asText())
                                params.put(
                                    "transactionStatus",
                                    resp.get("transaction").get("fac_reasonCodeDescription").asText()
                                )
                                bundle.putString("paymentParams", om.writeValueAsString(params))
                                // Only reason code "1" stays on this screen and shows the amount
                                // and reference. Any other code goes to the fail screen with the
                                // code's description in transactionStatus.
                                if (resp.get("transaction").get("fac_reasonCode").asText() == "1") {
                                    statusText?.text = "You paid $ " + resp.get("transaction").get("paymentAmmount").asText() + " for " + username
                                    referenceText?.text = "FAC reference # " + resp.get("transaction").get("compose_orderId").asText()
                                    referenceText?.visibility = View.VISIBLE
                                    approvedText?.visibility = View.VISIBLE
                                    thanksText?.visibility = View.VISIBLE
                                    keepReferenceText?.visibility = View.VISIBLE
                                }
                                else {
                                    // Replaces the bundle entry set above with the same params
                                    // serialized by toString.
                                    bundle.putString("paymentParams", params.toString())
                                    Navigation.findNavController(requireView())
                                            .navigate(R.id.action_MakePaymentFACSuccess_to_MakePaymentFACFail, bundle)
                                }
                            }
                            else {
                                bundle.putString("paymentParams", params.toString())
                                Navigation.findNavController(requireView())
                                        .navigate(R.id.action_MakePaymentFACSuccess_to_MakePaymentFACFail, bundle)
                            }
                        }
                        "error", "connecttimeout" -> {
                            val bundle = Bundle()
                            val params = om.createObjectNode()
                            // A server "error" or a failed request is reported to the fail screen as
                            // a connection timeout.
                            params.put("error", "connectionTimeout")
                            bundle.putString("paymentParams", om.writeValueAsString(params))
                            // If the view was destroyed before this runs, the !! throws and the
                            // catch below logs it instead of navigating.
                            Navigation.findNavController(view!!)
                                    .navigate(R.id.action_MakePaymentFACSuccess_to_MakePaymentFACFail, bundle)
                        }
                        "loggedoff" -> {
                            // A "loggedoff" result returns straight to the main screen with no
                            // parameters.
                            Navigation.findNavController(view!!).navigate(R.id.action_MakePaymentFACSuccess_to_MainScreen)
                        }
                    }
                }
                catch (e: Exception) {
                    Log.e(logTag, "", e)
                }
            }
        }
    }

    /**
     * Shared by all instances of the fragment for the life of the process.
     */
    companion object {
        const val logTag = "MakePaymentFACSuccess"
        val om = ObjectMapper()
        val adHandler = Handler(Looper.getMainLooper())
        val random = Random()
        /**
         * Kept as a one-element array so the ad callback can change the delay in place.
         */
        val adDelay = intArrayOf(1_000)
        private var handlerRunnable: Runnable? = null
        val utils = Utils()
        const val prefsName = "ampliaPrefs"
    }
}
