/*
 * Lets a signed-in user pick a contact reason and type a query, then sends it as a CreateIncident
 * request and reports the outcome. The reason list arrives as a JSON array string in the fragment
 * arguments, and each element's description fills the spinner after a placeholder entry at
 * position 0. Text and selection listeners call checkIfCanSubmit, which sets the submitOk flag
 * that the submit click reads. SubmitQuery builds the request on a single background thread and
 * posts the reply back to the main thread, where a dialog or navigation follows.
 */
package com.jalvevan.amplia

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ContactUsCreate : Fragment() {

    /**
     * One mapper parses the argument array, builds the request objects and makes the fallback
     * error node.
     */
    private val om = ObjectMapper()
    private lateinit var spinner: Spinner
    private lateinit var ctusQuery: EditText
    private lateinit var btnSubmit: TextView
    /**
     * Set only by checkIfCanSubmit, and the submit click does nothing while it is false.
     */
    private var submitOk = false
    private var username: String? = null
    private var token: String? = null
    private val logTag = "CTUS"
    private val utils = Utils()
    private val myPrefsName = "ampliaPrefs"
    /**
     * With one worker thread, requests from this fragment run one after another off the main
     * thread, and myHandler carries each result back to the main looper.
     */
    private val myExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val myHandler = Handler(Looper.getMainLooper())
    lateinit var pbar: ProgressBar


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.contact_us_create, container, false)
        // If the fragment has no context the prefs are null, and username and token stay null.
        val prefs = this.context?.getSharedPreferences(myPrefsName, Context.MODE_PRIVATE)
        username = prefs?.getString("username", null)
        token = prefs?.getString("token", null)
        // Each element is expected to be an object with description, code, title and owner fields,
        // which are read here and in SubmitQuery.
        val cleanTypes = om.readTree(arguments?.getString("cleanTypes"))
        spinner = view.findViewById(R.id.ctus_create_spinner)
        ctusQuery = view.findViewById(R.id.ctus_create_query)
        pbar = view.findViewById(R.id.ctus_create_pbar)
        // Populate spinner
        val spinnerElements = mutableListOf<String>("Select a contact reason")
        for (i in cleanTypes) {
            spinnerElements.add(i.get("description").asText())
        }
        val spinnerAdapter =
            ArrayAdapter(
                requireContext(),
                R.layout.my_spinner,
                spinnerElements
            )
        spinner.adapter = spinnerAdapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                checkIfCanSubmit()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                checkIfCanSubmit()
            }

        }

        // beforeTextChanged still sees the old text, so the later callbacks are what leave the
        // flag matching the new content.
        ctusQuery.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                checkIfCanSubmit()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                checkIfCanSubmit()
            }

            override fun afterTextChanged(s: Editable?) {
                checkIfCanSubmit()
            }

        })

        val btnCancel = view.findViewById<TextView>(R.id.ctus_create_cancel)
        btnCancel.setOnClickListener{
            Navigation.findNavController(this@ContactUsCreate.view!!).navigate(R.id.action_ContactUsCreate_to_ContactUs)
        }

        btnSubmit = view.findViewById(R.id.ctus_create_submit)
        btnSubmit.setOnClickListener {
            if (submitOk) {
                val imm =
                    requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(ctusQuery.windowToken, 0) //hide keyboard
                // Disabled to block a second submit while the request runs; only the error branch
                // turns it back on, since success navigates away.
                btnSubmit.isEnabled = false
                // Shifts past the placeholder, so spinner position 3 maps to cleanTypes element 2.
                // checkIfCanSubmit only allows positions above 0, so the result is at least 0.
                val selectedType = spinner.selectedItemPosition -1
                val qry = ctusQuery.text.toString()
                SubmitQuery(cleanTypes, selectedType, qry)
            }
        }

        return view
    }

    fun checkIfCanSubmit() {
        // A submit needs both a non-empty query and a real reason; for example, the text "help"
        // with position 0 still leaves the button grey and submitOk false.
        if (ctusQuery.text.toString().length > 0 && spinner.selectedItemPosition > 0) {
            btnSubmit.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.ampliaGreen
                )
            )
            submitOk = true
        } else {
            btnSubmit.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.semiDark
                )
            )
            submitOk = false
        }
    }

    /**
     * Shows the progress bar, then sends the request in the background. The user and token come
     * from the prefs read in onCreateView, and the case fields come from the chosen cleanTypes
     * element.
     */
    private fun SubmitQuery(cleanTypes: JsonNode, selectedType: Int, qry: String) {
        pbar.visibility = View.VISIBLE
        myExecutor.execute {
            // Starts as an empty object; a request that throws or gets no reply is read as an error
            // below, so the error dialog shows.
            var retVal: JsonNode = om.createObjectNode()
            try {
                val request = om.createObjectNode()
                request.put("username", username)
                request.put("token", token)
                request.put("id", "CreateIncident")
                request.put("crmNumber", username)
                request.put("caseTypeCode", cleanTypes.get(selectedType).get("code").asText())
                request.put("title", cleanTypes.get(selectedType).get("title").asText())
                request.put("description", qry)
                request.put("ownerDomainname", cleanTypes.get(selectedType).get("owner").asText())
                retVal = utils.doPost(request, "MSDSS")
            } catch (ex: Exception) {
                Log.e(logTag, "", ex)
            }
            // A reply without a result field is treated the same as a failure.
            if (retVal.get("result") == null) retVal = om.createObjectNode().put("result", "error")
            myHandler.post {
                // The view may have been destroyed while the request ran, and the UI steps are
                // then skipped.
                if (view == null) return@post
                // Views may only be touched on the main thread
                pbar.visibility = View.GONE
                if (retVal.get("result") != null) {
                    val builder = AlertDialog.Builder(requireContext(), R.style.MyDialogTheme)
                    // The result is lowercased first, so "OK" or "LoggedOff" match too. A
                    // loggedoff reply returns to the main screen, ok thanks the user and goes back
                    // to the list, and anything else offers a retry.
                    when (retVal.get("result").asText().lowercase()) {
                        "loggedoff" -> {
                            Navigation.findNavController(view!!).navigate(R.id.action_ContactUsCreate_to_MainScreen)
                        }
                        "ok" -> {
                            builder.setMessage("Thank you for submitting your query. We will resolve and contact you within 24 hours. Thank you for choosing Amplia.")
                            builder.setPositiveButton("Ok") { dialog, id ->
                                Navigation.findNavController(view!!).navigate(R.id.action_ContactUsCreate_to_ContactUs)
                            }
                        }
                        else -> {
                            builder.setMessage("There was an error submitting your query. Please, try again")
                            btnSubmit.isEnabled = true
                            builder.setPositiveButton("Continue") { dialog, id ->
                                // Only dismisses the dialog
                            }
                        }
                    }
                    val dialog: AlertDialog = builder.create()
                    dialog.show()
                }
            }
        }
    }
}
