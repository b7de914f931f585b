/*
 * Runs the sign-in screen: it fills the fields from saved "remember me" preferences, sends the
 * username and an MD5 of the password to the "login" endpoint on a background thread, then acts on
 * the JSON reply on the main thread. A reply can lead to ChangePassword when a password change is
 * forced, to MainActivity after storing the token and names, or to an error dialog. The
 * "ampliaPrefs" file is shared state: this screen reads the remembered credentials from it and
 * writes the token and names that later screens can read. The companion flag
 * automaticLogInTriggered stops saved credentials from being submitted again automatically later
 * in the same process. onCreate must bind every view before processLogin runs, because
 * processLogin reads the fields and the checkbox.
 */
package com.jalvevan.amplia

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.Locale
import java.util.concurrent.Executors

class Login : AppCompatActivity() {
    private val om: ObjectMapper = ObjectMapper()
    private val utils = Utils()

    private val logTag: String = "amplia-Login"

    private val prefsName = "ampliaPrefs"
    /**
     * True when the launching intent carries a "fromNotification" extra; after a successful login
     * it is passed on to MainActivity.
     */
    private var fromNotification = false
    private lateinit var rememberMe: CheckBox
    private lateinit var loginUsername: EditText
    private lateinit var loginPassword: EditText
    private lateinit var signInButton: Button
    private lateinit var forgotPassword: TextView
    private lateinit var loginMarquee: TextView
    private lateinit var getStarted: TextView
    private lateinit var pbar: ProgressBar

    /**
     * Login requests run one at a time on this single worker thread, and results are posted back
     * through the main-looper handler, since views may only be changed on the main thread.
     */
    private val myExecutor = Executors.newSingleThreadExecutor()
    private val myHandler = Handler(Looper.getMainLooper())

    companion object {
        // Process-wide flag, set only after a successful login with "remember me" checked; while
        // it is true, reopening this screen fills the fields but does not sign in again by itself.
        var automaticLogInTriggered = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.INTERNET
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.INTERNET),
                100
            )
        } else {
            Log.i(logTag, "INTERNET PERMISSION ALREADY GRANTED")
        }

        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        fromNotification = intent.hasExtra("fromNotification")

        rememberMe = findViewById(R.id.rememberMe)
        loginUsername = findViewById(R.id.loginUsername)
        loginPassword = findViewById(R.id.loginPassword)
        // The box is checked only when remember_me is saved and both stored strings are non-empty.
        // For example, if remember_me is true but the stored password is "", the fields are
        // filled, the box stays unchecked and no automatic login happens.
        var checkCredentials = false
        if (prefs.getBoolean("remember_me", false)) {
            val tempUsername = prefs.getString("remember_username", "")
            val tempPassword = prefs.getString("remember_password", "")
            loginUsername.setText(tempUsername)
            loginPassword.setText(tempPassword)

            if (!tempUsername.isNullOrEmpty() && !tempPassword.isNullOrEmpty()) {
                checkCredentials = true
            }
        }
        rememberMe.isChecked = checkCredentials && prefs.getBoolean("remember_me", false)

        signInButton = findViewById(R.id.signInButton)
        forgotPassword = findViewById(R.id.forgotPassword)
        loginMarquee = findViewById(R.id.login_marquee)
        getStarted = findViewById(R.id.login_get_started)
        pbar = findViewById(R.id.progressBar1)

        // Clears any earlier message and hides the keyboard so the result dialog is not covered.
        signInButton.setOnClickListener { v ->
            loginMarquee.text = ""
            val imm = applicationContext.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)

            processLogin()
        }

        getStarted.setOnClickListener{
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/self-service-app/")))
        }

        forgotPassword.setOnClickListener { v ->
            val imm = applicationContext.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)

            // A username is required; the raw text is passed on without the uppercasing and
            // trimming that getUsername applies.
            if (loginUsername.text.length > 0) {
                val resetDialog =
                    RecoveryMethod.newInstance(loginUsername.text.toString())
                resetDialog.show(supportFragmentManager, "RecoveryMethod")
            } else {
                Toast.makeText(
                    applicationContext,
                    applicationContext.getString(R.string.must_enter_username),
                    Toast.LENGTH_LONG
                )
                    .show()
            }
        }

        BaseActivity.setProd()


        // Automatic login with the remembered credentials, attempted only once per process because
        // of the companion flag.
        if (rememberMe.isChecked && !automaticLogInTriggered) {
            processLogin()
        }
    }

    private fun processLogin() {
        val ad = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)

        pbar.visibility = ProgressBar.VISIBLE
        myExecutor.execute {
            // Starts as an empty object, so if hashing or the POST throws, the main-thread block
            // finds no "loggedIn" field and only hides the progress bar, with no dialog.
            var logResp: JsonNode = om.createObjectNode()
            val username = getUsername()
            val password = loginPassword.text.toString()
            try {
                // Only the MD5 hash goes to the server; the plain text typed is what gets
                // remembered in the preferences.
                val md5Password = utils.md5(password)
                val loginReq = om.createObjectNode()
                loginReq.put("username", username)
                loginReq.put("password", md5Password)

                logResp = utils.doPost(loginReq, "login")
            } catch (e: Exception) {
                Log.e(logTag, "", e)
            }

            myHandler.post {
                pbar.visibility = ProgressBar.GONE

                // A reply without "loggedIn" ends here silently.
                if (null != logResp.get("loggedIn")) {
                    val loggedIn = logResp.get("loggedIn").asBoolean()
                    if (loggedIn) {
                        // Routing goes on only when the reply has both "user" and
                        // "user.forceUpdate"; otherwise a successful login does nothing further.
                        if (null != logResp.get("user") && null != logResp.get("user").get("forceUpdate")) {
                            val forceUpdate = logResp.get("user").get("forceUpdate").asBoolean()
                            if (forceUpdate) {
                                // Passes the username and session token to ChangePassword; this
                                // activity is not finished, so going back returns here.
                                val intent = Intent(applicationContext, ChangePassword::class.java)
                                intent.putExtra("username", username)
                                intent.putExtra("token", logResp.get("token").asText())
                                startActivity(intent)
                            } else {
                                val active = logResp.get("user").get("active").asBoolean()
                                if (active) {
                                    val tempPrefs = applicationContext.getSharedPreferences(prefsName, MODE_PRIVATE)
                                    val ed = tempPrefs.edit()
                                    // The checkbox state at the moment the reply arrives decides
                                    // whether the credentials are kept or cleared.
                                    if (rememberMe.isChecked) {
                                        val password = loginPassword.text.toString()

                                        ed.putBoolean("remember_me", true)
                                        ed.putString("remember_username", username)
                                        ed.putString("remember_password", password)

                                        automaticLogInTriggered = true
                                    } else {
                                        ed.putBoolean("remember_me", false)
                                        ed.putString("remember_username", "")
                                        ed.putString("remember_password", "")
                                    }

                                    // The token and username are always written. The names are
                                    // first reset to "" so that names from an earlier user do not
                                    // remain when the reply lacks them.
                                    ed.putString("token", logResp.get("token").asText())
                                    ed.putString("username", username)
                                    ed.putString("firstName","")
                                    ed.putString("lastName", "")
                                    if (null != logResp.get("user").get("firstName")) {
                                        ed.putString("firstName", logResp.get("user").get("firstName").asText())
                                    }
                                    if (null != logResp.get("user").get("lastName")) {
                                        ed.putString("lastName", logResp.get("user").get("lastName").asText())
                                    }

                                    // apply() updates the in-memory preferences at once and writes
                                    // to disk later, so MainActivity already sees the new token.
                                    ed.apply()

                                    val startMainActivity = MainActivity.getStartActivityIntent(this)
                                    if (fromNotification) {
                                        startMainActivity.putExtra("fromNotification", fromNotification);
                                    }

                                    startActivity(startMainActivity)

                                    // Removes Login from the back stack so that Back from
                                    // MainActivity does not return to the form.
                                    finish()
                                }
                            }
                        }
                    } else {
                        // For a failed login, the reply decides the message: an existing user
                        // whose "active" is false gets the disabled-account message, and any other
                        // case gets the incorrect-login message.
                        if (!logResp.get("user").isNull && !logResp.get("user").get("active").asBoolean()) {
                            ad.setTitle("Login")
                                .setMessage(R.string.account_disabled)
                                .setPositiveButton(
                                    android.R.string.ok
                                ) { dialog, _ -> dialog.dismiss() }
                                .setIcon(
                                    R.drawable.notif_icon
                                )
                                .show()
                        } else {
                            ad.setTitle("Login")
                                .setMessage(R.string.login_incorrect)
                                .setPositiveButton(
                                    android.R.string.ok
                                ) { dialog, _ -> dialog.dismiss() }
                                .setIcon(
                                    R.drawable.notif_icon
                                )
                                .show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Uppercases with Locale.ROOT so the result does not depend on the device language, then
     * trims; for example " jdoe " becomes "JDOE". If an exception occurs, the result stays "".
     */
    private fun getUsername(): String {
        var username = ""
        try {
            username = loginUsername.text.toString().uppercase(Locale.ROOT)

            username = username.trim()
        } catch (e: Exception) {
            Log.e(logTag, "", e)
        }

        return username
    }
}
