/*
 * Shows a dialog where the user asks the server for a temporary password for a username given to
 * newInstance, choosing email or SMS with a radio group. The click listeners track the checked
 * option and send the request through processForgot or processSMS. Each of these hides input
 * controls, shows a progress bar, and posts a forgotPassword request on a single background
 * thread. The JSON reply then goes back to the main thread through a main-looper Handler, which
 * sets the banner text and shows the OK button. The username reaches both paths only through the
 * fragment arguments under the recover_username key.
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
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment

import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RecoveryMethod : DialogFragment() {

    private val utils = Utils()
    private lateinit var forgot_banner: TextView
    private val om = ObjectMapper()

    /**
     * One worker thread runs the network calls away from the main thread, so requests from
     * repeated sends run one after another in order.
     */
    private val myExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper; results from the background task are posted through it so the view
     * updates run on the main thread.
     */
    private val myHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val logTag = "recoveryMethod"
        // The username is stored in the fragment arguments, which Android keeps when it recreates
        // the fragment; both request paths read it back with the same key.
        fun newInstance(username: String): RecoveryMethod {
            val args = Bundle()
            val fragment = RecoveryMethod()
            Log.i(logTag, "Received username: $username")
            args.putString("recover_username", username)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_recovery_method, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        forgot_banner = view.findViewById(R.id.forgot_banner)
        setupClickListeners(view)
    }

    override fun onStart() {
        super.onStart()
        // Makes the dialog full width while its height follows the content; the dialog window is
        // available by onStart.
        dialog?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
    }

    private fun setupClickListeners(view: View) {
        // Starts as the email button id, so pressing send before any radio change calls
        // processForgot.
        var checked = view.findViewById<RadioButton>(R.id.send_by_mail).id
        view.findViewById<RadioGroup>(R.id.forgot_rg)
            .setOnCheckedChangeListener { _, element_id ->
                checked = element_id
                // Email hides the last4 field and its title and SMS shows them, because only the
                // SMS request sends last4; any other id changes no visibility but still updates
                // checked.
                when {
                    element_id == view.findViewById<RadioButton>(R.id.send_by_mail).id -> {
                        view.findViewById<EditText>(R.id.last4).visibility = View.GONE
                        view.findViewById<AppCompatTextView>(R.id.last4_title).visibility = View.GONE
                    }
                    element_id == view.findViewById<RadioButton>(R.id.send_by_sms).id -> {
                        view.findViewById<EditText>(R.id.last4).visibility = View.VISIBLE
                        view.findViewById<AppCompatTextView>(R.id.last4_title).visibility = View.VISIBLE
                    }
                }
            }

        view.findViewById<AppCompatButton>(R.id.buttonSend)
            .setOnClickListener {
                // Close soft input
                val inputManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(view.windowToken, 0)
                // If checked matches neither button, the click only hides the keyboard.
                when {
                    checked == view.findViewById<RadioButton>(R.id.send_by_mail).id -> {
                        processForgot()
                    }
                    checked == view.findViewById<RadioButton>(R.id.send_by_sms).id -> {
                        processSMS()
                    }
                }
            }

        // OK is made visible only after a reply has been shown; both OK and cancel just close the
        // dialog.
        view.findViewById<AppCompatButton>(R.id.buttonOk)
            .setOnClickListener {
                dismiss()
            }

        view.findViewById<AppCompatButton>(R.id.buttonCancel)
            .setOnClickListener {
                // Do nothing, just exit the dialog
                dismiss()
            }
    }

    private fun processForgot() {

        try {
            view?.findViewById<ProgressBar>(R.id.pbar_forgot)?.visibility = View.VISIBLE
            // In email mode the radio group stays visible, while processSMS hides it together with
            // the title.
            view?.findViewById<RadioGroup>(R.id.forgot_rg)?.visibility = View.VISIBLE
            forgot_banner.visibility = View.VISIBLE
            view?.findViewById<Button>(R.id.buttonSend)?.visibility = View.GONE
            view?.findViewById<Button>(R.id.buttonCancel)?.visibility = View.GONE

            myExecutor.execute {
                val forgot_request = om.createObjectNode()
                forgot_request.put("username", arguments?.getString("recover_username"))
                // doPost receives the JSON body and the endpoint name, and returns a JsonNode
                // whose result field is checked below.
                val forgot_response = utils.doPost(forgot_request, "forgotPassword")

                myHandler.post {
                    view?.findViewById<ProgressBar>(R.id.pbar_forgot)?.visibility = View.GONE
                    // Success needs a result field whose text is exactly "ok"; a missing field or
                    // any other value, such as "error", shows the failure text.
                    if (forgot_response.get("result") != null && forgot_response.get("result").asText() == "ok") {
                        forgot_banner.text = "We sent an email with a temporary password"
                    } else {
                        forgot_banner.text = "Unable to send email message"
                    }
                    view?.findViewById<Button>(R.id.buttonOk)?.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) {
            Log.e(logTag, "", e)
        }
    }

    private fun processSMS() {

        view?.findViewById<ProgressBar>(R.id.pbar_forgot)?.visibility = View.VISIBLE
        forgot_banner.visibility = View.VISIBLE
        view?.findViewById<AppCompatTextView>(R.id.last4_title)?.visibility = View.GONE
        view?.findViewById<EditText>(R.id.last4)?.visibility = View.GONE
        view?.findViewById<Button>(R.id.buttonCancel)?.visibility = View.GONE
        view?.findViewById<Button>(R.id.buttonSend)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.forgot_title)?.visibility = View.GONE
        view?.findViewById<RadioGroup>(R.id.forgot_rg)?.visibility = View.GONE

        myExecutor.execute {
            // Starts as an empty object, so if building or sending the request throws, the
            // main-thread block finds no result and shows the generic message.
            var forgot_response: JsonNode = om.createObjectNode()
            try {
                val forgot_request = om.createObjectNode()
                forgot_request.put("username", arguments?.getString("recover_username"))
                forgot_request.put("recoveryMode", "SMS")
                // If the view or field is null, the safe call yields null and toString sends the
                // text "null".
                forgot_request.put("last4", view?.findViewById<EditText>(R.id.last4)?.text.toString())

                forgot_response = utils.doPost(forgot_request, "forgotPassword")
            } catch (e: Exception) {
                Log.e(logTag, "", e)
            }

            myHandler.post {
                try {
                    view?.findViewById<ProgressBar>(R.id.pbar_forgot)?.visibility = View.GONE
                    view?.findViewById<AppCompatButton>(R.id.buttonOk)?.visibility =
                        View.VISIBLE
                    // There are three outcomes: no result field gives the generic message, "ok"
                    // reports the SMS as sent, and any other value reports failure and logs the
                    // server's message field.
                    if (forgot_response.get("result") != null) {
                        if (forgot_response.get("result").asText() == "ok") {
                            forgot_banner.text = "We sent an SMS with a temporary password, check your phone"
                        } else {
                            forgot_banner.text = "Unable to send SMS message"
                            // If message is missing, get returns null and asText throws; the catch
                            // below logs it, and the banner text set just before stays in place.
                            Log.e(logTag, forgot_response.get("message").asText())
                        }
                    } else {
                        forgot_banner.text = "Unable to send password recover message"
                    }
                } catch (e: Exception) {
                    Log.e(logTag, "", e)
                }
            }
        }
    }
}
