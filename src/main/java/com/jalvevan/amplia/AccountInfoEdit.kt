/*
 * A screen that edits one contact phone number, named by the "fieldName" argument, and sends the
 * new value to a server. onCreateView reads the stored username and token, fills the form from the
 * arguments and checks the typed length when Done is pressed. Only input that passes that check
 * reaches updateContactInfo. It posts the request on a single background thread and hands the
 * reply back to the main thread, which hides the progress bar and then shows a dialog or
 * navigates. onCreateView must run first, because it sets the views, credentials and dialog
 * builder that the update path uses.
 */
package com.jalvevan.amplia

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

import java.util.concurrent.Executors

class AccountInfoEdit : Fragment() {
    private val logTag = "amplia-AcctInfo"
    private val myPrefsName = "ampliaPrefs"
    private val om = ObjectMapper()
    private val utils = Utils()
    /**
     * A single worker thread runs the network calls one after another, so they never block the
     * main thread.
     */
    private val myExecutor = Executors.newSingleThreadExecutor()
    /**
     * The reply is posted through this main-looper handler because views may only be changed on
     * the main thread.
     */
    private val myHandler = Handler(Looper.getMainLooper())

    private lateinit var doneButton: TextView
    private lateinit var cancelButton: TextView
    private lateinit var editTitle: TextView
    private lateinit var editField: EditText
    private lateinit var pbar: ProgressBar
    private var username: String? = null
    private var token: String? = null
    /**
     * The validation dialogs and the success dialog share this one builder, and each use sets its
     * message and positive button again before create().
     */
    private lateinit var builder: AlertDialog.Builder
    private lateinit var dialog: AlertDialog

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.account_info_edit, container, false)
        doneButton = view.findViewById(R.id.account_info_edit_done)
        cancelButton = view.findViewById(R.id.account_info_edit_cancel)
        editTitle = view.findViewById(R.id.account_info_edit_editTitle)
        editField = view.findViewById(R.id.account_info_edit_editText)
        pbar = view.findViewById(R.id.account_info_edit_pbar)
        val prefs = requireContext().getSharedPreferences(myPrefsName, Context.MODE_PRIVATE)
        // username and token are null when the preferences lack them, and both are put into every
        // update request.
        username = prefs.getString("username", null)
        token = prefs.getString("token", null)

        // fieldName picks the length rule and the request id, and its lowercased form appears in
        // the success message.
        val fieldName = requireArguments().getString("fieldName")
        editTitle.text = fieldName
        builder = AlertDialog.Builder(requireContext(), R.style.MyDialogTheme)

        val fieldValue = requireArguments().getString("fieldValue")
        val hint = requireArguments().getString("hint")
        editField.hint = hint
        // The field is prefilled only with a non-empty value, so an empty value leaves the hint
        // visible.
        if (fieldValue!!.isNotEmpty()) editField.text = fieldValue.toEditable()

        cancelButton.setOnClickListener {
            Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigate(R.id.action_AccountInfoEdit_to_AccountInfo)
        }
        doneButton.setOnClickListener {
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(doneButton.windowToken, 0)
            // This counts characters. "" gets the empty-number message, "12345" (length 5) gets
            // the too-short message, and seven or more characters pass.
            if (fieldName == "Primary contact" && editField.text.toString().length in 0..6) {
                if (editField.text.toString().isEmpty()) builder.setMessage("Primary contact "+"number cannot be empty.")
                else builder.setMessage("A phone number cannot be less than 7 digits.")
                builder.setPositiveButton("Ok") { _, _ -> }
                dialog = builder.create()
                dialog.show()
            } else if (fieldName == "Secondary contact" && editField.text.toString().length in 1..6) {
                // The secondary number may be left empty
                builder.setMessage("A phone number cannot be less than 7 digits.")
                builder.setPositiveButton("Ok") { _, _ -> }
                dialog = builder.create()
                dialog.show()
            } else updateContactInfo(fieldName!!, editField.text.toString())
        }

        return view
    }

    /**
     * The request carries the username twice, as "username" and as "crmNumber", together with the
     * token, and its id and phone key depend on which contact field was edited.
     */
    private fun updateContactInfo(fieldName: String, fieldValue: String) {
        pbar.visibility = View.VISIBLE
        myExecutor.execute {
            // resp stays null if building or sending the request throws, so the main-thread block
            // then only hides the progress bar.
            var resp: JsonNode? = null
            try {
                val req = om.createObjectNode()
                req.put("username", username)
                req.put("crmNumber", username)
                req.put("token", token)
                if (fieldName == "Primary contact") {
                    req.put("id", "UpdateMainPhone")
                    req.put("mainPhone", fieldValue)
                } else if (fieldName == "Secondary contact") {
                    req.put("id", "UpdateMobilePhone")
                    req.put("mobilePhone", fieldValue)
                }
                resp = utils.doPost(req, "MSDSS")
            } catch (ex: Exception) {
                Log.e(logTag, "", ex)
            }
            myHandler.post {
                pbar.visibility = View.GONE
                if (resp?.get("result") != null) {
                    Log.i(logTag, "resp: $resp")
                    // The lowercase() call makes the match ignore case, so "LoggedOff" leads to
                    // the main screen and "OK" shows the success dialog, while any other result
                    // shows nothing.
                    val result = resp.get("result").asText().lowercase()
                    if (result == "loggedoff") Navigation.findNavController(requireActivity(), R.id.nav_host_fragment)
                        .navigate(R.id.action_AccountInfo_to_MainScreen)
                    else if (result == "ok") {
                        builder.setMessage(
                            "Your " + fieldName.lowercase() + " number has been updated."
                        )
                        // Navigation back to the account screen waits until the user taps Ok.
                        builder.setPositiveButton("Ok") { _, _ ->
                            Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigate(R.id.action_AccountInfoEdit_to_AccountInfo)
                        }
                        dialog = builder.create()
                        dialog.show()
                    }
                }
            }
        }
    }
}

/**
 * This wraps a String in an Editable so it can be assigned to an EditText's text.
 */
fun String.toEditable(): Editable =
    Editable.Factory.getInstance().newEditable(this)
