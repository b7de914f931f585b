/*
 * Runs a form where the user refers a potential customer, either residential or business, with a
 * name, address, phone, email and one chosen service. When the view is created it reads the
 * username and token from shared preferences and queues two background requests: getCT fills the
 * service spinner with enabled types, and getIT picks the case type that submissions use. Every
 * text edit and spinner pick calls validateFields, which enables the submit button only while the
 * required fields are filled. Pressing submit checks the phone and email through dialogs, then
 * submitQuery posts the referral and shows a result dialog. Each request hands its result back to
 * the main thread through a Handler, and the result is dropped if the view is gone by then.
 */
package com.jalvevan.amplia

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

import java.util.concurrent.Executors

class ReferralsCreate : Fragment() {
    /**
     * One Jackson mapper builds every request body and also the filteredCT array.
     */
    private val om = ObjectMapper()
    private lateinit var pbar: ProgressBar
    private lateinit var cancelButton: TextView
    private lateinit var submitButton: TextView
    private lateinit var potName: EditText
    private lateinit var potAddress: EditText
    private lateinit var potNumber: EditText
    private lateinit var potEmail: EditText
    private lateinit var businessTitle: TextView
    private lateinit var businessName: EditText
    private lateinit var refType: Spinner
    /**
     * username and token stay null if the preferences or their keys are absent, and every request
     * sends them as they are.
     */
    private var username: String? = null
    private var token: String? = null
    private lateinit var interestedIn: Spinner
    /**
     * Set only by getIT and read only by submitQuery, which puts its code, title and owner into
     * the request.
     */
    private lateinit var selectedIT: JsonNode
    /**
     * Rebuilt from scratch on each successful getCT, so the spinner always shows the latest list.
     */
    private lateinit var serviceAdapter: ArrayAdapter<String>

    private val myPrefsName = "ampliaPrefs"
    private val logTag = "amplia-ContactUs"
    private val utils = Utils()

    /**
     * Holds the enabled service types in the same order as the service spinner entries after its
     * placeholder. That makes spinner position p map to filteredCT index p-1.
     */
    private val filteredCT = om.createArrayNode()
    /**
     * With a single worker thread, getCT, getIT and submitQuery run strictly in the order they are
     * queued. So a submit pressed early waits until both lookups have finished.
     */
    private val myExecutor = Executors.newSingleThreadExecutor()
    /**
     * Results are posted to the main looper because only that thread may change the views.
     */
    private val myHandler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.referral_create, container, false)
        pbar = view.findViewById(R.id.referral_create_pbar)

        cancelButton = view.findViewById(R.id.referral_create_cancel)
        // Leaves for the referrals list without sending anything, and the input is not kept.
        cancelButton.setOnClickListener {
            Navigation.findNavController(this@ReferralsCreate.view!!).navigate(R.id.action_ReferralCreate_to_Referrals)
        }
        submitButton = view.findViewById(R.id.referral_create_submit)
        businessTitle = view.findViewById(R.id.referral_create_bsnsTitle)
        businessName = view.findViewById(R.id.referral_create_pot_bsnsName)

        // The business fields start hidden and appear only when the Business type is picked.
        businessTitle.visibility = View.GONE
        businessName.visibility = View.GONE

        // Each text watcher rechecks the form after every edit, so the submit button always
        // reflects the current input.
        businessName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validateFields()
            }
        })

        potName = view.findViewById(R.id.referral_create_pot_cusname)
        potName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validateFields()
            }
        })
        potAddress = view.findViewById(R.id.referral_create_pot_address)
        potAddress.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validateFields()
            }
        })
        potNumber = view.findViewById(R.id.referral_create_pot_number)
        potNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validateFields()
            }
        })
        potEmail = view.findViewById(R.id.referral_create_pot_email)
        potEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validateFields()
            }
        })

        refType = view.findViewById(R.id.referral_create_reftype)

        // Index 0 is a placeholder. validateFields reads position 0 as no choice, 1 as Residential
        // and 2 as Business, and submitQuery maps those same positions to the referralType it
        // sends.
        val refTypes = arrayOf("Select referral type", "Residential", "Business")

        val adapter = ArrayAdapter(requireContext(), R.layout.my_spinner, refTypes)
        adapter.setDropDownViewResource(R.layout.my_spinner)
        refType.adapter = adapter

        refType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // validateFields reads positions and text, not visibility, so calling it before
                // the visibility change gives the same outcome. Text typed into the business name
                // stays in the field when it is hidden, and submitQuery still sends it.
                validateFields()
                if (refTypes[position] == "Business") {
                    businessTitle.visibility = View.VISIBLE
                    businessName.visibility = View.VISIBLE
                }
                else {
                    businessTitle.visibility = View.GONE
                    businessName.visibility = View.GONE
                }
            }
        }

        // If the fragment has no context yet, this is null and both credentials stay null.
        val sharedPreferences = context?.getSharedPreferences(myPrefsName, Context.MODE_PRIVATE)
        username = sharedPreferences?.getString("username", null)
        token = sharedPreferences?.getString("token", null)

        interestedIn = view.findViewById(R.id.referral_create_wich_service)
        interestedIn.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                validateFields()
            }
        }

        // Both lookups go into the single-thread queue, so getIT starts only after getCT has
        // finished.
        getCT()
        getIT()

        return view
    }

    /**
     * The click listener is removed and the button greyed out first, so any failed check leaves
     * the button inert. Only the innermost branch re-attaches a listener. For example, with type
     * Business (2), name "Ana" and an empty business name, the button stays grey.
     */
    private fun validateFields() {
        submitButton.setOnClickListener(null)
        submitButton.setTextColor(resources.getColor(R.color.semiDark, requireContext().theme))
        if(refType.selectedItemPosition > 0 && potName.text.toString().isNotEmpty()) {
            // Residential (1) needs no business name. Business (2) needs one.
            if ((refType.selectedItemPosition == 2 && businessName.text.toString().isNotEmpty()) || refType.selectedItemPosition == 1) {
                // Position 0 of the service spinner is the "Select service" placeholder, so a real
                // service must be picked.
                if (interestedIn.selectedItemPosition > 0) {
                    submitButton.setTextColor(
                        resources.getColor(
                            R.color.ampliaGreen,
                            requireContext().theme
                        )
                    )
                    submitButton.setOnClickListener {

                        val builder = AlertDialog.Builder(requireContext(), R.style.MyDialogTheme)
                        var emailValid = false
                        var phoneValid = false

                        val regex = Patterns.EMAIL_ADDRESS
                        // The phone check counts characters, not digits, and needs at least 7. For
                        // example, "555-12" has 6 characters and shows the dialog, while "5551234"
                        // passes.
                        if (potNumber.text.isNotEmpty()) {
                            if (potNumber.text.length <= 6) {
                                builder.setMessage("A phone number cannot be less than 7 digits.")
                                builder.setPositiveButton("Ok") { _, _ -> }
                                val dialog = builder.create()
                                dialog.show()
                            } else phoneValid = true
                        } else {
                            builder.setMessage("Phone number cannot be empty.")
                            builder.setPositiveButton("Ok") { _, _ -> }
                            val dialog = builder.create()
                            dialog.show()
                        }
                        // The email is checked only once the phone passes, so at most one dialog
                        // appears per press. An empty email counts as valid, and a non-empty one
                        // must match the platform's EMAIL_ADDRESS pattern.
                        if (phoneValid) {
                            if (potEmail.text.isNotEmpty()) {
                                if (!regex.matcher(potEmail.text).matches()) {
                                    builder.setMessage("Please enter valid Email address.")
                                    builder.setPositiveButton("Ok") { _, _ -> }
                                    val dialog = builder.create()
                                    dialog.show()
                                } else emailValid = true
                            } else emailValid = true
                        }
                        // The request is sent only when the phone is valid and the email is either
                        // empty or valid.
                        if (emailValid)
                            submitQuery()
                    }
                }
            }
        }
    }

    /**
     * Shows the progress bar and asks the "ampliaSS2" endpoint for service types with id getCT. If
     * the call throws, resp stays an empty object with no "result", so the handler only hides the
     * bar.
     */
    private fun getCT() {
        pbar.visibility = View.VISIBLE
        myExecutor.execute {
            var resp: JsonNode = om.createObjectNode()
            try {
                val request = om.createObjectNode()
                request.put("username", username)
                request.put("token", token)
                request.put("id", "getCT")
                resp = utils.doPost(request, "ampliaSS2")
            } catch (e: Exception) {
                Log.e(logTag, "", e)
            }
            myHandler.post {
                // The view is null once the fragment's view has been destroyed. In that case the
                // result is ignored so no detached views are touched.
                if (view == null) return@post
                pbar.visibility = View.GONE
                if (resp.get("result") != null) {
                    when (resp.get("result").asText().lowercase()) {
                        "loggedoff" -> {
                            Log.e(logTag, "logged off")
                            Navigation.findNavController(view!!).navigate(R.id.action_MyBills_to_MainScreen)
                        }
                        "ok" -> {
                            if (resp.get("types") != null && !resp.get("types").isNull) {
                                try {
                                    // Emptied first, as getCT runs again when the view is made again.
                                    filteredCT.removeAll()
                                    for (type: JsonNode in resp.get("types")) {
                                        // Only types whose "enable" field reads as true are kept
                                        // for the spinner.
                                        if(type.get("enable").asBoolean()) filteredCT.add(type)
                                    }
                                    // The placeholder comes first, so list positions line up with
                                    // filteredCT shifted by one. For example, types [A enabled, B
                                    // disabled, C enabled] give ["Select service", "A", "C"] and
                                    // filteredCT [A, C], so spinner position 2 maps to
                                    // filteredCT[1], which is C.
                                    var serviceList = mutableListOf<String>().toTypedArray()
                                    serviceList += "Select service"
                                    for (service in filteredCT) {
                                        serviceList += service.get("serviceDescription").asText()
                                    }
                                    serviceAdapter = ArrayAdapter(requireContext(), R.layout.my_spinner, serviceList)
                                    // Setting a new adapter resets the selection, and the
                                    // selection listener then runs validateFields again.
                                    interestedIn.adapter = serviceAdapter
                                    serviceAdapter.notifyDataSetChanged()
                                } catch (e: Exception) {
                                    Log.e(logTag, "", e)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the case types from the "getIT" endpoint with no progress bar. It queues behind
     * getCT on the same executor.
     */
    private fun getIT() {
        myExecutor.execute {
            var resp: JsonNode = om.createObjectNode()
            try {
                val request = om.createObjectNode()
                request.put("username", username)
                request.put("token", token)
                resp = utils.doPost(request, "getIT")
            } catch (e: Exception) {
                Log.e(logTag, "", e)
            }
            myHandler.post {
                if (view == null) return@post
                if (resp.get("result") != null) {
                    when (resp.get("result").asText().lowercase()) {
                        "loggedoff" -> {
                            Log.e(logTag, "logged off")
                            Navigation.findNavController(view!!).navigate(R.id.action_MyBills_to_MainScreen)
                        }
                        "ok" -> {
                            for (type: JsonNode in resp.get("types")){
                                // Takes the first type whose category is "REFERALS" and whose
                                // enable flag is true. The break keeps any later matches from
                                // replacing it.
                                if(type.get("category").asText()=="REFERALS" && type.get("enable").asBoolean()) {
                                    selectedIT=type
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the progress bar, then builds and sends a CreateIncident request to the "MSDSS"
     * endpoint on the worker thread.
     */
    private fun submitQuery() {
        pbar.visibility = View.VISIBLE

        myExecutor.execute {
            var resp: JsonNode = om.createObjectNode()
            try {
                val request = om.createObjectNode()
                request.put("username", username)
                request.put("token", token)
                request.put("id", "CreateIncident")
                // The username is sent a second time, as the crmNumber.
                request.put("crmNumber", username)
                // selectedIT is lateinit. If getIT found no match, this read throws inside the
                // try, and the error dialog appears.
                request.put("caseTypeCode", selectedIT.get("code").asText())
                request.put("title", selectedIT.get("title").asText())
                request.put("ownerDomainname", selectedIT.get("owner").asText())
                val description = om.createObjectNode()
                // Any position other than 1 or 2 adds no referralType, but validateFields allows a
                // submit only at those two positions.
                when (refType.selectedItemPosition) {
                    1 ->
                        description.put(
                            "referralType",
                            "Residential"
                        )
                    2 -> description.put(
                        "referralType",
                        "Business"
                    )
                }
                // Every field is sent as typed, including empty optional ones such as the address
                // and email.
                description.put("name", potName.text.toString())
                description.put("businessName", businessName.text.toString())
                description.put("address", potAddress.text.toString())
                description.put("contactNumber", potNumber.text.toString())
                description.put("contactEmail", potEmail.text.toString())
                // Position minus one skips the spinner placeholder. validateFields guarantees a
                // position of at least 1, so the index is never negative.
                description.put("serviceName",
                    filteredCT.get(interestedIn.selectedItemPosition-1).get("serviceDescription").asText())
                description.put("serviceId", filteredCT.get(interestedIn.selectedItemPosition-1).get("serviceId").asText())
                // The description object is turned into JSON text and sent as a string value
                // inside the outer request, not as a nested object.
                request.put("description", description.toString())
                resp = utils.doPost(request, "MSDSS")
            } catch (e: Exception) {
                Log.e(logTag, "", e)
            }
            // A request that failed or threw has no "result"; it reads as an error, so the user
            // sees the error dialog.
            if (resp.get("result") == null) resp = om.createObjectNode().put("result", "error")
            myHandler.post {
                if (view == null) return@post
                pbar.visibility = View.GONE
                // After the step above, "result" is always present, so a dialog is built on every
                // path that reaches this point.
                if (resp.get("result") != null) {
                    val builder = AlertDialog.Builder(requireContext(), R.style.MyDialogTheme)
                    // The result is lowercased first, so "OK" and "ok" match the same branch. Any
                    // value other than loggedoff or ok falls to the error message.
                    when (resp.get("result").asText().lowercase()) {
                        "loggedoff" -> Navigation.findNavController(view!!).navigate(R.id.action_ContactUsCreate_to_MainScreen)
                        "ok" -> {
                            builder.setMessage("Thank you! Your referral has been successfully been added.")
                            // Only a successful submit leaves the screen, once the dialog is
                            // confirmed. After an error, the form stays filled so it can be sent
                            // again.
                            builder.setPositiveButton("Ok") { _, _ -> navigateAway() }
                        }
                        else -> {
                            builder.setMessage("There was an error adding referral. Please, try again")
                            builder.setPositiveButton("Continue") { _, _ -> }
                        }
                    }
                    val dialog = builder.create()
                    dialog.show()
                }
            }
        }
    }

    /**
     * Navigates back to the referrals list. If the view is already gone, view!! throws, and that
     * error is caught with every other navigation error and logged instead of crashing the app.
     */
    fun navigateAway() {
        try {
            Navigation.findNavController(view!!).navigate(R.id.action_ReferralCreate_to_Referrals)
        } catch (e: Exception) {
            Log.e(logTag, "", e)
        }
    }
}
