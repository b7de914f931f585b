/*
 * Shows the signed-in account's outstanding balance, its latest invoice actions and its payment
 * history, under a rotating ad image. onCreateView reads the username and token from shared
 * preferences, binds the list adapter to paymentList, starts the ad loop and calls getOustanding.
 * Each server call runs as a task on one single-thread executor, and its response is applied to
 * the views on the main thread through myHandler. Only an "ok" outstanding response whose "ous"
 * field is an array leads on to getPayments and getBills, while a "loggedoff" result sends the
 * user back to the main screen.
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
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.navigation.findNavController
import com.jalvevan.amplia.adapters.PaymentRowAdapter
import com.jalvevan.amplia.beans.PaymentRow
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.Locale
import java.util.Random
import java.util.concurrent.Executors

class MyPayments : Fragment() {
    /**
     * Image the ad runnable swaps; it is internal rather than private, so it can be reached from
     * outside this class.
     */
    lateinit var advertising: ImageView
    private var username: String? = null
    private var token: String? = null
    /**
     * SharedPreferences file from which the username and token are read.
     */
    private val myPrefsName = "ampliaPrefs"
    private val logTag = "amplia-MyPayments"
    private lateinit var billDownloadButton: Button
    private lateinit var billHeaderAccount: TextView
    private lateinit var billAmmount: TextView
    private lateinit var billPayButton: Button
    private lateinit var prA: PaymentRowAdapter
    private lateinit var pbarPayments: ProgressBar
    private lateinit var payments: ListView
    private val om = ObjectMapper()
    private val utils = Utils()
    /**
     * Backing list shared with prA; getPayments empties and refills it on the main thread and then
     * notifies the adapter.
     */
    private val paymentList = ArrayList<PaymentRow>()
    /**
     * One worker thread runs the queued requests one at a time, in the order they are submitted,
     * so the getPayments request is sent before the getBills request.
     */
    private val myExecutor = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper so the ad runnable can touch the ImageView; onDestroyView clears
     * it.
     */
    internal val adHandler = Handler(Looper.getMainLooper())
    /**
     * Hands each parsed server response back to the main thread before any view is changed.
     */
    private val myHandler = Handler(Looper.getMainLooper())
    private var handlerRunnable: Runnable? = null
    private lateinit var billThisMonth: TextView
    private lateinit var billHistory: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.my_payments, container, false)
        val random = Random()
        // Delay in milliseconds, read and written by the ad runnable; it starts at 1000 and
        // becomes 10000 after the first ad is shown.
        val adDelay = intArrayOf(1000)

        pbarPayments = view.findViewById(R.id.pbarPayments)
        advertising = view.findViewById(R.id.my_payments_advertising)

        billAmmount = view.findViewById(R.id.bill_ammount)
        billThisMonth = view.findViewById(R.id.bill_this_month)
        billHeaderAccount = view.findViewById(R.id.bill_header_account)
        billPayButton = view.findViewById(R.id.bill_paybutton)
        billDownloadButton = view.findViewById(R.id.bill_downloadbutton)
        billHistory = view.findViewById(R.id.bill_history)

        // With no context attached, prefs is null and both credentials stay null, so getOustanding
        // sends no request.
        val prefs: SharedPreferences? = context?.getSharedPreferences(myPrefsName, Context.MODE_PRIVATE)
        username = prefs?.getString("username", null)
        token = prefs?.getString("token", null)
        billHeaderAccount.text = username

        payments = view.findViewById(R.id.payments)
        prA = PaymentRowAdapter(requireContext(), paymentList)
        payments.adapter = prA

        // Shows a random ad, first after 1 s, then every 10 s once ads are loaded
        handlerRunnable = object : Runnable {
            override fun run() {
                // While BaseActivity.ads is empty the delay stays at 1000, so the runnable checks
                // again every second.
                if (BaseActivity.ads.size>0) {
                    // nextInt(size) gives 0 to size-1, so with 3 ads the index is 0, 1 or 2, and
                    // the same ad can be drawn twice in a row.
                    val index = random.nextInt(BaseActivity.ads.size)
                    advertising.setImageBitmap(BaseActivity.ads[index])
                    adDelay[0] = 10000
                }
                // The runnable reposts itself with no end condition; only
                // removeCallbacksAndMessages in onDestroyView stops it.
                adHandler.postDelayed(this, adDelay[0].toLong())
            }
        }

        // post has no delay, so the first check runs on the next main-loop pass rather than after
        // one second.
        adHandler.post(handlerRunnable!!)
        getOustanding()

        return view
    }

    override fun onDestroyView() {
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * Sends the username, the token and the username again as accountNumber to the "getOustanding"
     * endpoint, then sets the amount due and chains the payment and invoice requests.
     */
    private fun getOustanding() {
        try {
            pbarPayments.visibility = View.VISIBLE
            myExecutor.execute {
                // If either credential is missing, this empty node is kept, "result" reads as null
                // and the main-thread block does nothing.
                var resp: JsonNode = om.createObjectNode()
                if (username != null && token != null) {
                    val jsonParam = om.createObjectNode()
                    jsonParam.put("username", username)
                    jsonParam.put("token", token)
                    jsonParam.put("accountNumber", username)
                    resp = utils.doPost(jsonParam, "getOustanding")
                }
                myHandler.post {
                    // The fragment's view is null after onDestroyView, so a response that arrives
                    // late changes nothing.
                    if (view == null) return@post
                    val result = if (resp["result"] == null) null else resp["result"].asText()
                    if (result != null) {
                        // Locale.ROOT makes the match independent of the device language, so "OK"
                        // and "LoggedOff" are also accepted.
                        when (result.lowercase(Locale.ROOT)) {
                            "loggedoff" -> {
                                Log.e(logTag, "logged off")
                                view!!.findNavController().navigate(R.id.action_PaymentHistory_to_MainScreen)
                            }
                            "ok" -> {
                                if (resp["ous"] != null) {
                                    val node = resp["ous"]
                                    if (node.isArray){
                                        if (node.size()>0){
                                            // Only the first element's amount is shown: an amount
                                            // whose text is 125.50 is shown as $125.50.
                                            billAmmount.text = "$"+node[0]["amount"].asText()
                                        }
                                        // Reached for any "ous" array, including an empty one, in
                                        // which case the amount text is left as it is.
                                        getPayments()
                                        getBills()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(logTag, "", e)
        } finally {
            pbarPayments.visibility = View.GONE
        }
    }

    /**
     * Requests the invoice list and, when it is "ok" and not empty, wires both bill buttons; until
     * then this method sets no click listener on either button.
     */
    private fun getBills() {
        try {
            pbarPayments.visibility = View.VISIBLE
            myExecutor.execute {
                if (username != null && token != null) {
                    val jsonParam = om.createObjectNode()
                    jsonParam.put("username", username)
                    jsonParam.put("token", token)
                    // Unlike getOustanding, this request carries no accountNumber.
                    val resp = utils.doPost(jsonParam, "getInvoices")
                    myHandler.post {
                        val result = if (resp["result"] == null) null else resp["result"].asText()
                        if (result != null) {
                            when (result.lowercase(Locale.ROOT)) {
                                "ok" -> {
                                    if (resp["invoices"] != null) {
                                        val node = resp["invoices"]
                                        if (node.isArray){
                                            if (node.size()>0){
                                                billHeaderAccount.text = username
                                                billPayButton.setOnClickListener { _: View? ->
                                                    Navigation.findNavController(requireActivity(),R.id.nav_host_fragment).navigate(R.id.action_PaymentHistory_to_MakePayment)
                                                }
                                                // The first invoice's path is read once here and
                                                // captured by the download listener below.
                                                val url = resp["invoices"][0]["path"].asText()
                                                billDownloadButton.setOnClickListener { _: View? ->
                                                    val bundle = Bundle()
                                                    bundle.putString("filename", url)
                                                    // The pdfViewer destination receives the path under
                                                    // the "filename" key.
                                                    Navigation.findNavController(requireActivity(),R.id.nav_host_fragment).navigate(R.id.action_PaymentHistory_to_pdfViewer, bundle)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(logTag, "", e)
        }
        finally {
            pbarPayments.visibility = View.GONE
        }
    }

    /**
     * Requests the payment history and rebuilds the list from the "payments" array of an "ok"
     * response.
     */
    private fun getPayments() {
        try {
            pbarPayments.visibility = View.VISIBLE
            myExecutor.execute {
                if (username != null && token != null) {
                    val jsonParam = om.createObjectNode()
                    jsonParam.put("username", username)
                    jsonParam.put("token", token)
                    val resp = utils.doPost(jsonParam, "getPayments")
                    myHandler.post {
                        val result = if (resp["result"] == null) null else resp["result"].asText()
                        if (result != null) {
                            when (result.lowercase(Locale.ROOT)) {
                                "ok" -> {
                                    if (resp["payments"] != null) {
                                        // Clearing first keeps repeated calls from adding
                                        // duplicate rows.
                                        paymentList.clear()
                                        billHistory.visibility = View.VISIBLE
                                        // The loop runs once per element of the payments node.
                                        val payments = resp["payments"].size()
                                        for (i in 0 until payments) {
                                            val pr = PaymentRow()
                                            pr.account = resp["payments"][i]["accountNumber"].asText()
                                            val transDate = resp["payments"][i]["transactionDate"].asText()
                                            // Keeps only the first ten characters of the date
                                            // text, so transactionDate must be at least ten
                                            // characters long.
                                            pr.tDate = transDate.substring(0, 10)
                                            pr.payment = resp["payments"][i]["payment"].asDouble()
                                            paymentList.add(pr)
                                        }
                                        // Without this call the ListView keeps drawing the old
                                        // rows.
                                        prA.notifyDataSetChanged()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(logTag, "", e)
        } finally {
            pbarPayments.visibility = View.GONE
        }
    }
}
