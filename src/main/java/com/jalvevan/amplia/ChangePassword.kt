/*
 * Lets a signed-in user change their password. The username and token come from the launching
 * intent. On submit, the entered fields are checked in a fixed order; any failure shows a dialog
 * and stops. Only when every check passes does RecoverProcess build a JSON request and post it on
 * a background executor. The response is then handed back to the main looper, which hides the
 * progress bar and reports the outcome. The EditText fields and the username and token are read
 * again on the background thread when the request body is built.
 */
package com.jalvevan.amplia

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@Suppress("PrivatePropertyName")
class ChangePassword : AppCompatActivity() {

    private val TAG = "ampliass-Forgot"

    /**
     * Holds this activity so the main-thread callback in RecoverProcess can call onBackPressed
     * after a successful update.
     */
    private var activity: Activity? = null
    private var username: String? = null
    private var token: String? = null
    private var newPassword: EditText? = null
    private var confirmPassword: EditText? = null
    private var currentPassword: EditText? = null
    private var submit: Button? = null
    private var pbarChangePassword: ProgressBar? = null

    private val om = ObjectMapper()
    private val utils = Utils()

    /**
     * A single worker thread, so requests run one at a time in the order submitted; repeated taps
     * queue separate requests rather than running in parallel.
     */
    private val myExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper so the result dialogs and progress-bar changes run on the UI thread
     * after the background request finishes.
     */
    private val myHandler = Handler(Looper.getMainLooper())


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        activity = this
        // When an extra is absent the field stays null; a null or empty username makes every
        // submit stop at the first check with the unable-to-recover dialog.
        if (intent.getStringExtra("username") != null) {
            username = intent.getStringExtra("username")
        }
        if (intent.getStringExtra("token") != null) {
            token = intent.getStringExtra("token")
        }
        newPassword = findViewById(R.id.forgotPassword1)
        confirmPassword = findViewById(R.id.forgotPassword2)
        currentPassword = findViewById(R.id.currentPassword)
        submit = findViewById(R.id.signInButton)
        pbarChangePassword = findViewById(R.id.pbarChangePassword)

        // The checks run in this order: username present, new and confirm fields equal, current
        // password non-empty, new password format. So two unequal entries report a mismatch even
        // if neither would pass the format check.
        submit!!.setOnClickListener { v ->
            if (v != null) {
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(v.windowToken, 0)
            }

            val builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            if (username == null || username!!.isEmpty()) {
                builder.setTitle("Login")
                    .setMessage(R.string.unable_recover_password)
                    .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                    .setIcon(R.drawable.notif_icon)
                    .show()
                return@setOnClickListener
            }

            if (newPassword!!.text.toString() != confirmPassword!!.text.toString()) {
                builder.setTitle("Login")
                    .setMessage(R.string.password_dont_match)
                    .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                    .setIcon(R.drawable.notif_icon)
                    .show()
                return@setOnClickListener
            }

            if (currentPassword == null || currentPassword!!.text.toString().isEmpty()) {
                builder.setTitle("Login")
                    .setMessage(R.string.enter_current_password)
                    .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                    .setIcon(R.drawable.notif_icon)
                    .show()
                return@setOnClickListener
            }

            if (!checkPasswordFormat(newPassword!!.text.toString())) {
                builder.setTitle("Login")
                    .setMessage(R.string.new_password_format_invalid)
                    .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                    .setIcon(R.drawable.notif_icon)
                    .show()
                return@setOnClickListener
            }
            RecoverProcess()
        }
    }

    /**
     * Accepts only passwords of at least 8 characters that change under both lowercase and
     * uppercase conversion and contain a digit and one of the listed symbols. For example,
     * "Abcdef1!" passes, while "ABCDEF1!" fails because uppercasing leaves it unchanged.
     */
    private fun checkPasswordFormat(password: String): Boolean {
        val minusCase: Boolean = password == password.lowercase()
        val capsCase: Boolean = password != password.uppercase()
        val digitCase: Boolean = password.matches(".*\\d.*".toRegex())
        // Only the characters inside the brackets count as special, so a password whose only
        // symbol is "%" is rejected.
        val specialCase: Boolean = password.matches(".*[!@#$&*.].*".toRegex())
        return password.length >= 8 &&
                !minusCase &&
                capsCase &&
                digitCase &&
                specialCase
    }

    private fun RecoverProcess() {
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        pbarChangePassword!!.visibility = View.VISIBLE
        myExecutor.execute {
            // Starts as an empty object, so if building or posting the request throws, the result
            // check below finds no "result" and shows the error dialog.
            var logResp: JsonNode = om.createObjectNode()
            try {
                val reqBody: ObjectNode = om.createObjectNode()
                reqBody.put("username", username)
                reqBody.put("token", token)
                // Both passwords are sent through utils.md5 rather than as typed text, and they
                // are read from the views on the executor thread.
                reqBody.put("currentPassword", utils.md5(currentPassword!!.text.toString()))
                reqBody.put("newPassword", utils.md5(newPassword!!.text.toString()))
                logResp = utils.doPost(reqBody, "updatePassword")
            } catch (e: Exception) {
                Log.e(TAG, "", e)
            }

            myHandler.post {
                pbarChangePassword!!.visibility = View.GONE

                // Success requires the response to contain a "result" field whose text is exactly
                // "ok"; any other value or a missing field is treated as an error.
                if (logResp["result"] != null && logResp["result"].asText() == "ok") {
                    builder.setTitle("Login")
                        .setMessage(R.string.password_updated)
                        .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                        .setIcon(R.drawable.notif_icon)
                        .show()
                    // After showing the confirmation dialog, leaves this screen through the back
                    // action.
                    activity!!.onBackPressed()
                } else {
                    builder.setTitle("Login")
                        .setMessage(R.string.error_processing)
                        .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                        .setIcon(R.drawable.notif_icon)
                        .show()
                }
            }
        }
    }
}
