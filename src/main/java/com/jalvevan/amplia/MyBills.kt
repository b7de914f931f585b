/*
 * Shows the signed-in account's outstanding balance and its most recent invoices, and rotates an
 * advertising image. onCreateView reads the username and token from shared preferences, binds
 * billList to a BillRowAdapter and starts a self-rescheduling ad loop on the main looper.
 * GetOustanding then calls the server off the main thread and posts the result back. Only an "ok"
 * reply whose "ous" is an array goes on to GetBills, so the invoice request always follows the
 * balance reply. GetBills refills billList and sets up the pay and download buttons. onDestroyView
 * stops the ad loop.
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
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.jalvevan.amplia.adapters.BillRowAdapter
import com.jalvevan.amplia.beans.BillRow
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

import java.util.Locale
import java.util.Random
import java.util.concurrent.Executors

/**
 * The adapter is given this fragment as its callback, so a tap on a row comes back through
 * viewBill.
 */
class MyBills : Fragment(), BillRowAdapter.ViewBillInt {

    private var username : String? = null
    private val myPrefsName = "ampliaPrefs"
    private val logTag = "amplia-MyBills"
    private var token : String? = null

    lateinit var advertising : ImageView

    private lateinit var billAmmount: TextView
    private lateinit var billThisMonth: TextView
    private lateinit var billHeaderAccount: TextView
    private lateinit var billHistory: TextView
    private lateinit var bills : ListView
    private lateinit var brA : BillRowAdapter
    private lateinit var billPayButton : Button
    private lateinit var billDownloadButton : Button
    private lateinit var pbarBills : ProgressBar

    /**
     * Kept in a field so the runnable can post itself again.
     */
    private var handlerRunnable : Runnable? = null
    /**
     * A handler apart from myHandler, so onDestroyView can clear pending ad posts without touching
     * network callbacks.
     */
    internal val adHandler = Handler(Looper.getMainLooper())

    private val om = ObjectMapper()
    private val utils = Utils()
    /**
     * Shared with the adapter. It is changed only inside blocks posted to the main looper, so the
     * list and the ListView stay in step.
     */
    private val billList = ArrayList<BillRow>()
    /**
     * A single worker thread, so requests run one at a time and never on the UI thread.
     */
    private val myExecutor = Executors.newSingleThreadExecutor()
    private val myHandler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.my_bills, container, false)

        val random = Random()
        // Starts at one second so the loop checks again soon while no ads are loaded. The lambda
        // captures it, and it becomes 10000 once an ad is shown.
        var adDelay = 1000

        pbarBills = view.findViewById<ProgressBar>(R.id.pbarBills)

        advertising = view.findViewById<ImageView>(R.id.my_bills_advertising)

        billAmmount = view.findViewById<TextView>(R.id.bill_ammount)
        billThisMonth = view.findViewById<TextView>(R.id.bill_this_month)
        billHeaderAccount = view.findViewById<TextView>(R.id.bill_header_account)
        billHistory = view.findViewById<TextView>(R.id.bill_history)
        billPayButton = view.findViewById<Button>(R.id.bill_paybutton)
        billDownloadButton = view.findViewById<Button>(R.id.bill_downloadbutton)

        val sharedPreferences = context?.getSharedPreferences(myPrefsName, Context.MODE_PRIVATE)
        this.username = sharedPreferences?.getString("username", null)
        this.token = sharedPreferences?.getString("token", null)
        billHeaderAccount.text = this.username

        bills = view.findViewById<ListView>(R.id.bills)
        brA = BillRowAdapter(requireContext(), billList, this)
        bills.adapter = brA

        // Picks a random index below the ad count. For example, with 3 ads it picks 0, 1 or 2. It
        // reschedules itself whether or not an ad was shown, so it runs until its callbacks are
        // removed.
        handlerRunnable = Runnable {
            if(BaseActivity.ads.size > 0) {
                val n: Int = random.nextInt(BaseActivity.ads.size)
                advertising.setImageBitmap(BaseActivity.ads[n])
                adDelay = 10000 //set to 10 seconds once we first put up an ad
            }
            adHandler.postDelayed(handlerRunnable!!, adDelay.toLong())
        }
        // First run happens right away rather than after a delay.
        adHandler.post(handlerRunnable!!)

        GetOustanding(billAmmount)

        return view
    }

    override fun onDestroyView() {
        // Without this, the loop would keep posting itself and setting images on the destroyed
        // view's ImageView.
        adHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * position indexes billList, which backs the adapter's rows. The "filename" key matches the
     * one the download button sends.
     */
    override fun viewBill(position: Int) {
        val bundle = Bundle()
        bundle.putString("filename", billList[position].link)
        Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigate(R.id.action_MyBills_to_pdfViewer, bundle)
    }

    //gets the outstanding balance
    private fun GetOustanding(billAmmount: TextView) {
        // Each response handler hides the progress bar; GetBills shows it again while the invoices
        // load.
        pbarBills.visibility = ProgressBar.VISIBLE

        myExecutor.execute {
            // Starts as an empty object, so a failed request leaves "result" null and the reply
            // block only hides the progress bar.
            var resp: JsonNode = om.createObjectNode()
            try {
                val params = om.createObjectNode()
                params.put("username", username)
                params.put("token", token)
                // The account number sent is the username.
                params.put("accountNumber", username)
                resp = utils.doPost(params, "getOustanding")
            } catch (e: Exception) {
                Log.e(logTag, "", e)
            }
            myHandler.post {
                pbarBills.visibility = View.GONE
                if (resp.get("result") != null) {
                    // Lowercased so that "OK" or "LoggedOff" still match.
                    val res = resp.get("result").asText().lowercase()
                    if (res == "loggedoff") {
                        // requireActivity throws if the fragment is no longer attached, so the
                        // navigation is guarded.
                        try {
                            Navigation.findNavController(requireActivity(), R.id.nav_host_fragment)
                                .navigate(R.id.action_MyBills_to_MainScreen)
                            Log.e(logTag, "logged off")
                        } catch (e: Exception) {
                            Log.e(logTag, "", e)
                        }
                    } else if (res == "ok") {
                        if (resp.get("ous") != null) {
                            if (resp.get("ous").isArray) {

                                if (resp.get("ous").size() > 0) {
                                    // Only the first entry's amount is shown. For example, "42.50"
                                    // becomes "$42.50".
                                    billAmmount.text = "$" + resp.get("ous").get(0).get("amount").asText()
                                }

                                // Runs even when "ous" is an empty array; it is skipped only when
                                // "ous" is missing or is not an array.
                                GetBills()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun GetBills() {
        pbarBills.visibility = ProgressBar.VISIBLE
        myExecutor.execute {
            var resp: JsonNode = om.createObjectNode()
            try {
                val params = om.createObjectNode()
                params.put("username", username)
                params.put("token", token)
                resp = utils.doPost(params, "getInvoices")
            } catch (e: Exception) {
                Log.e(logTag, "", e)
            }
            myHandler.post {
                pbarBills.visibility = View.GONE
                if (resp.get("result") != null) {
                    val res = resp.get("result").asText().lowercase(Locale.getDefault())
                    if (res == "ok") {
                        if (resp.get("invoices") != null && resp.get("invoices").isArray && resp.get("invoices").size() > 0) {
                            billHistory.visibility = View.VISIBLE
                            billHeaderAccount.text = username
                            billPayButton.setOnClickListener {
                                Navigation.findNavController(
                                    requireActivity(),
                                    R.id.nav_host_fragment
                                ).navigate(R.id.action_MyBills_to_MakePayment)
                            }
                            // Path of element 0, captured for the download button.
                            val latestFile = resp.get("invoices").get(0).get("path").asText()
                            billDownloadButton.setOnClickListener {
                                val bundle = Bundle()
                                bundle.putString("filename", latestFile)
                                Navigation.findNavController(
                                    requireActivity(),
                                    R.id.nav_host_fragment
                                ).navigate(R.id.action_MyBills_to_pdfViewer, bundle)
                            }
                            // Caps the list at six rows. For example, 10 invoices give 6 rows and
                            // 4 give 4.
                            var count = 6
                            if (resp.get("invoices").size() < 6)
                                count = resp.get("invoices").size()

                            // Cleared before refilling, so a repeat call does not duplicate rows.
                            billList.clear()
                            for (i in 0 until count) {
                                val br = BillRow()
                                br.invoiceId = resp.get("invoices").get(i).get("invoiceNumber").asText()
                                br.link = resp.get("invoices").get(i).get("path").asText()
                                br.total = resp.get("invoices").get(i).get("totalAmount").asText().toFloat()
                                val fullDate = resp.get("invoices").get(i).get("invoiceDate").asText()

                                // The month is the text before the first whitespace in
                                // invoiceDate. dropLastWhile only drops trailing empty pieces.
                                val d = fullDate.split("\\s".toRegex()).dropLastWhile { it.isEmpty() }
                                br.month = d[0]

                                billList.add(br)
                            }
                            // Tells the ListView that billList changed so it redraws.
                            brA.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }
}
