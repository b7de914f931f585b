/*
 * Decides at launch whether the user goes to the main screen or must log in. onCreate reads
 * username and token from the ampliaPrefs preferences. If either is absent, it opens Login
 * directly when started with a notified extra, and otherwise reveals the login button. When both
 * are present, checkToken posts them under the name checkToken through Utils.doPost on a
 * background thread and hands the reply back to the main thread. There a result of ok opens
 * MainActivity, and any other reply reveals the login button. The notified state is passed on as
 * the fromNotification extra.
 */
package com.jalvevan.amplia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.jalvevan.amplia.commons.Utils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

import java.util.concurrent.Executors

class Welcome : AppCompatActivity() {
    private lateinit var loginButton: Button
    private lateinit var marquee: TextView
    private lateinit var pbar: ProgressBar
    private lateinit var utils: Utils
    private val myPrefsName = "ampliaPrefs"
    private var username: String? = null
    private var token: String? = null
    private val logTag = "amplia-WELCOME"
    private val om = ObjectMapper()
    /**
     * The request runs on this single background thread, and myHandler posts the outcome back to
     * the main looper because the views may only be changed there.
     */
    private val myExecutor = Executors.newSingleThreadExecutor()
    private val myHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        // Notification channels exist only from API 26, and registering the same channel id again
        // on later launches does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupChannels()
        }
        // Only the presence of the extra counts, not its value.
        val notified = intent.hasExtra("notified")
        loginButton = findViewById(R.id.loginButton)
        marquee = findViewById(R.id.welcomeBanner)
        pbar = findViewById(R.id.welcomePbar)
        // Kept hidden until the stored credentials are known to be missing or rejected, so login
        // is not offered while the check runs.
        loginButton.visibility = View.GONE
        utils = Utils()
        marquee.setText(R.string.welcome_text)
        loginButton.setOnClickListener {
            startActivity(Intent(this, Login::class.java))
        }
        val pref = getSharedPreferences(myPrefsName, MODE_PRIVATE)
        username = pref.getString("username",null)
        token = pref.getString("token",null)
        // Both values are needed, so a stored username without a token is treated as logged out.
        if(username == null || token == null) {
            if (notified) {
                val intent = Intent(this, Login::class.java)
                if (notified) {
                    intent.putExtra("fromNotification", true)
                }
                startActivity(intent)
            } else {
                pbar.visibility = View.GONE
                loginButton.visibility = View.VISIBLE
            }
        }
        else {
            checkToken(notified)
        }
    }

    private fun setupChannels() {
        val channelId = "amplia4u"
        val name = "amplia4u"
        val descriptionText = "amplia4u notification channel"
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val mChannel = NotificationChannel(channelId, name, importance)
        mChannel.description = descriptionText
        // Register the channel with the system.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(mChannel)
    }

    private fun checkToken(notified: Boolean) {
        pbar.visibility = View.VISIBLE
        myExecutor.execute(Runnable {
            // Starts as an empty object so that, if doPost throws, get("result") is null and the
            // UI falls through to showing the login button.
            var logResp: JsonNode = om.createObjectNode()
            val logRequest = om.createObjectNode()
            try {
                logRequest.put("username",username)
                logRequest.put("token",token)
                logResp = utils.doPost(logRequest,"checkToken")
            }
            catch(e: Exception) {
                Log.e(logTag,"",e)
            }
            myHandler.post {
                pbar.visibility = View.GONE
                if (logResp.get("result") != null) {
                    val logResult = logResp.get("result").asText()
                    if (logResult == "ok") {
                        val intent = Intent(this, MainActivity::class.java)
                        if (notified) {
                            intent.putExtra("fromNotification", true)
                        }
                        startActivity(intent)
                        // Finishing removes this screen from the back stack, so Back from
                        // MainActivity does not return here.
                        finish()
                    } else if (logResult == "connectTimeout") {
                        Toast.makeText(applicationContext,"Connect timeout reached ...", Toast.LENGTH_LONG).show()
                        loginButton.visibility = View.VISIBLE
                    } else {
                        loginButton.visibility = View.VISIBLE
                    }
                } else {
                    loginButton.visibility = View.VISIBLE
                }
            }
        })
    }
}
