/*
 * Runs a form where a signed-in user picks a service, a contact time window and a contact method,
 * then posts a service request to the backend. Each time the fragment resumes, it fetches the
 * enabled services for the first spinner and the case type that the request is filed under. The
 * other two spinners use fixed lists whose first entry is a prompt. Network calls run one at a
 * time on a single background thread, in the order they were queued, and a main-thread Handler
 * applies their results, dropping them if the view is gone. Every spinner change re-runs validate,
 * and submitting shows a dialog that either leaves the screen or returns to the form.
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RequestServiceCreate : Fragment() {
    private val om = ObjectMapper()
    private var username: String? = null
    private var token: String? = null
    private val myPrefsName = "ampliaPrefs"
    private val logTag: String = "amplia-ContactUs"
    private val utils = Utils()
    /**
     * Holds only the enabled services, in server order, so entry i matches spinner position i + 1.
     * It is cleared and refilled on each successful getCT.
     */
    private val filteredCT:ArrayNode = om.createArrayNode()
    private lateinit var serviceAdapter: ArrayAdapter<String>
    /**
     * Assigned only from getIT's result; submitQuery reads its code, title and owner fields to
     * file the request.
     */
    private lateinit var selectedIT: JsonNode


    private lateinit var cancel: TextView
    private lateinit var submit: TextView
    private lateinit var pbar: ProgressBar

    private lateinit var interestedIn: Spinner
    private lateinit var bestTime: Spinner
    private lateinit var methodOfContact: Spinner

    /**
     * A single thread means getCT, getIT and submitQuery requests never overlap and finish in the
     * order they were queued.
     */
    private val myExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val myHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Runs on every resume, so both lists are fetched again whenever the user returns. Because
     * getCT is queued first, the service list arrives before the case type.
     */
    override fun onResume() {
        super.onResume()
        getCT()
        getIT()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.request_service_create, container, false)

        // Credentials are read once per view creation. With no context or no stored value they
        // stay null and are sent as JSON nulls.
        val sharedPref: SharedPreferences? = context?.getSharedPreferences(myPrefsName, Context.MODE_PRIVATE)
        username = sharedPref?.getString("username", null)
        token = sharedPref?.getString("token", null)

        pbar = v.findViewById(R.id.rsc_pbar)

        interestedIn = v.findViewById(R.id.rsc_interested_in)
        bestTime = v.findViewById(R.id.rsc_best_time)
        // Only positions 1 to 4 count as a choice in validate, and the chosen text itself is sent
        // as the time.
        val timeArr = arrayOf("Select a time to contact", "8:00 AM - 12:00 PM", "12:00 PM - 1:00 PM", "1:00 PM - 4:00 PM", "After 4:00 PM")
        val timeAdapter = ArrayAdapter(
            requireContext(),
            R.layout.my_spinner,
            timeArr
        )
        bestTime.adapter = timeAdapter

        methodOfContact = v.findViewById(R.id.rsc_method)
        val contactArr = arrayOf("Select method of contact", "Phone", "Email")
        val contactAdapter = ArrayAdapter(
            requireContext(),
            R.layout.my_spinner,
            contactArr
        )
        methodOfContact.adapter = contactAdapter

        cancel = v.findViewById(R.id.rsc_cancel)
        cancel.setOnClickListener {
            Navigation.findNavController(requireView())
                .navigate(R.id.action_RequestServiceCreate_to_RequestService)

        }

        submit = v.findViewById(R.id.rsc_submit)


        // All three listeners only re-run validate. Android also reports the starting selection
        // when an adapter is set, so validate runs before any user choice.
        interestedIn.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                validate()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                validate()
            }
        }

        bestTime.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                validate()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                validate()
            }
        }

        methodOfContact.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                validate()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                validate()
            }
        }


        return v
    }

    // Submit is only active once every spinner has a real choice (index 0 is the prompt)
    private fun validate(){
        // Clearing the listener and greying the text first makes the button inert by default; only
        // the nested checks below re-arm it.
        submit.setOnClickListener(null)
        submit.setTextColor(resources.getColor(R.color.semiDark, requireContext().theme))
        if(interestedIn.selectedItemPosition > 0){
            if(bestTime.selectedItemPosition > 0){
                if(methodOfContact.selectedItemPosition > 0){
                    submit.setTextColor(resources.getColor(R.color.ampliaGreen, requireContext().theme))
                    submit.setOnClickListener {
                        // Disabling the view stops a second tap from queuing a duplicate request
                        // while the first is in flight. Only the error branch of submitQuery
                        // enables it again.
                        it.isEnabled=false
                        submitQuery()
                    }
                }
            }
        }
    }

    /**
     * Posts the credentials to getIT in the background and, on ok, keeps the case type to file
     * under. If the call throws, jResult stays an empty object with no result, so nothing happens.
     */
    private fun getIT() {
        myExecutor.execute {
            var jParam = om.createObjectNode()
            var jResult: JsonNode = om.createObjectNode()
            try {

                jParam.put("username", username)
                jParam.put("token", token)
                jResult = utils.doPost(jParam, "getIT")

            } catch (e: Exception) {
                Log.e(logTag, "", e)
            }
            myHandler.post {
                // The fragment may have lost its view while the request ran, and requireView would
                // then throw, so the result is dropped.
                if (view == null) return@post
                if (jResult.get("result") != null) {

                    when(jResult.get("result").asText().lowercase()){
                        "loggedoff" -> {
                            Log.e(logTag, "logged off")
                            Navigation.findNavController(requireView())
                                .navigate(R.id.action_MyBills_to_MainScreen)
                        }

                        "ok" -> {
                            // Use the first enabled service-request case type
                            val caseTypes = jResult.get("types")
                            // The loop stops at the first match, so later enabled entries of the
                            // same category are ignored.
                            for(c in caseTypes){
                                if(c.get("category").asText() == "SERVICEREQUEST"){
                                    if(c.get("enable").asBoolean()){
                                        selectedIT = c
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the progress bar, fetches the service list through the ampliaSS2 endpoint with id
     * getCT, and rebuilds the interestedIn spinner from it.
     */
    private fun getCT() {
        pbar.visibility = View.VISIBLE
        myExecutor.execute {
            var jResult: JsonNode = om.createObjectNode()
            val jParam = om.createObjectNode()
            try {
                jParam.put("username", username)
                jParam.put("token", token)
                jParam.put("id", "getCT")
                jResult = utils.doPost(jParam, "ampliaSS2")

            } catch (e: Exception) {
                Log.e(logTag, "", e)
            }
            myHandler.post {
                if (view == null) return@post
                // The bar is hidden whatever the outcome, including a failed call whose empty
                // result skips every branch below.
                pbar.visibility = View.GONE
                if (jResult.get("result") != null) {

                    when(jResult.get("result").asText().lowercase()){
                        "loggedoff" -> {
                            Log.e(logTag, "logged off")
                            Navigation.findNavController(requireView())
                                .navigate(R.id.action_MyBills_to_MainScreen)
                        }

                        "ok" -> {
                            // A missing or JSON-null types field leaves the old list and adapter
                            // untouched.
                            if(jResult.get("types") != null){
                                if(!jResult.get("types").isNull){
                                    filteredCT.removeAll()
                                    for(ct in jResult.get("types")){
                                        // For types A enabled, B disabled, C enabled, filteredCT
                                        // becomes [A, C] and the spinner shows the prompt, then
                                        // A's and C's serviceDescription. Picking position 2 later
                                        // maps to filteredCT index 1, which is C.
                                        if(ct.get("enable").asBoolean()){
                                            filteredCT.add(ct)
                                        }
                                    }

                                    val serviceArray: MutableList<String> = ArrayList()
                                    serviceArray.add("Select service")
                                    for(ct in filteredCT){
                                        serviceArray.add(ct.get("serviceDescription").asText())
                                    }

                                    // Setting a new adapter moves the selection back to the prompt
                                    // at index 0, so a previous choice must be made again after
                                    // each refresh.
                                    serviceAdapter = ArrayAdapter<String>(
                                        requireContext(),
                                        R.layout.my_spinner,
                                        serviceArray.toTypedArray()
                                    )
                                    interestedIn.adapter = serviceAdapter
                                    serviceAdapter.notifyDataSetChanged()

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the CreateIncident request and posts it to the MSDSS endpoint. crmNumber reuses the
     * username, the case type fields come from selectedIT, and the user's choices go in
     * description.
     */
    private fun submitQuery(){
        pbar.visibility = View.VISIBLE
        myExecutor.execute {
            val jParam = om.createObjectNode()
            var jResult: JsonNode = om.createObjectNode()
            try {
                jParam.put("username", username)
                jParam.put("token", token)
                jParam.put("id", "CreateIncident")
                jParam.put("crmNumber", username)
                jParam.put("caseTypeCode", selectedIT.get("code").asText())
                jParam.put("title", selectedIT.get("title").asText())
                jParam.put("ownerDomainname", selectedIT.get("owner").asText())

                // The service spinner has a prompt at index 0, so positions are offset by one
                val description = om.createObjectNode()
                // Sends the visible spinner text, such as Phone or 8:00 AM - 12:00 PM, rather than
                // an index.
                description.put("time", bestTime.selectedItem.toString())
                description.put("contact", methodOfContact.selectedItem.toString())
                description.put("serviceName", filteredCT.get(interestedIn.selectedItemPosition - 1).get("serviceDescription").asText())
                description.put("serviceId", filteredCT.get(interestedIn.selectedItemPosition - 1).get("serviceId").asText())
                // The description object is serialized into a string field, so the server receives
                // text holding the JSON, not a nested object.
                jParam.put("description", description.toString())

                jResult = utils.doPost(jParam, "MSDSS")

            } catch (e: Exception) {
                Log.e(logTag, "", e)
            }
            // Runs on the background thread before posting, so any exception above, or a reply
            // without result, reaches the UI as error.
            if (jResult.get("result") == null) jResult = om.createObjectNode().put("result", "error")
            myHandler.post {
                if (view == null) return@post
                pbar.visibility = View.GONE
                if (jResult.get("result") != null) {
                    // A failed call (it threw or got no reply) reads as "error" above, so a dialog
                    // always shows.
                    val builder = AlertDialog.Builder(requireContext(), R.style.MyDialogTheme)

                    when(jResult.get("result").asText().lowercase()){
                        "loggedoff" -> {
                            Navigation.findNavController(requireView())
                                .navigate(R.id.action_RequestServiceCreate_to_MainScreen)
                        }

                        "ok" -> {
                            builder.setMessage("Thank you for requesting an additional service. We will contact you within 24 hours. Thank you for choosing Amplia.")
                            // On success, the dialog's Ok button is the only path back to the
                            // request list.
                            builder.setPositiveButton("Ok"){ dialogInterface, i ->
                                navigateAway()
                            }
                        }

                        else -> {
                            // Any result other than ok or loggedoff lands here. Continue only
                            // dismisses the dialog and leaves the user on the form, with submit
                            // enabled again for a retry.
                            builder.setMessage("There was an error adding referral. Please, try again")
                            // Re-enables the button that the click disabled, so the same choices
                            // can be sent again.
                            submit.isEnabled = true
                            builder.setPositiveButton("Continue"){ dialogInterface, i ->

                            }
                        }
                    }
                    val dialog: AlertDialog = builder.create()
                    dialog.show()
                }
            }
        }
    }

    /**
     * Navigation failures are logged instead of thrown, for example when the view is already gone
     * or the current destination has no such action by the time Ok is pressed.
     */
    fun navigateAway(){
        try{
            Navigation.findNavController(requireView())
                .navigate(R.id.action_RequestServiceCreate_to_RequestService)
        } catch(e: Exception){
            Log.e(logTag, "", e)
        }
    }
}
