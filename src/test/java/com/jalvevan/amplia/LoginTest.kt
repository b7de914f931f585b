/*
 * Drives the launcher activity and Login against the test account API and checks what they leave
 * in the ampliaPrefs preferences. A stored token resumes the session, a token the server rejects
 * leads to a log-in button, and a remembered password signs in again.
 * Login.automaticLogInTriggered is a static flag, reset after each test and mid-test so a start
 * behaves like a fresh process.
 */
package com.jalvevan.amplia

import android.app.Activity
import android.content.Intent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 1, 2 and 5: Welcome's start, logging in with remember me, the "get started" link. */
class LoginTest : AppTest() {
    private val prefs get() = context.getSharedPreferences("ampliaPrefs", 0)
    private fun dialogText() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    /**
     * Waits for a started intent, then consumes it, so a second call sees only what starts next.
     */
    private fun started(a: Activity): Intent {
        waitFor("an activity started") { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }
    private fun signIn(user: String, password: String, remember: Boolean = false): Login {
        val login = start(Login::class.java).get()
        type(login, R.id.loginUsername, user)
        type(login, R.id.loginPassword, password)
        if (remember) click(login, R.id.rememberMe)
        click(login, R.id.signInButton)
        return login
    }
    /**
     * True only when the log-in button shows and the activity started nothing else.
     */
    private fun showsLogInButton(w: Activity): Boolean {
        waitFor("log-in button") { w.findViewById<View>(R.id.loginButton).visibility == View.VISIBLE }
        return shadowOf(w).nextStartedActivity == null
    }

    @After
    fun newProcess() {
        Login.automaticLogInTriggered = false
    }

    @Test
    fun welcomeResumesValidSessionElseOffersLogIn() {
        login().finish()
        // The notified extra must reach MainActivity as fromNotification.
        val w = launch("notified")
        val next = started(w)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(next.hasExtra("fromNotification"))
        api.users["jdoe"]!!.token = null // the session ended on the server
        assertTrue(showsLogInButton(launch()))
    }

    @Test
    fun notifiedWithoutSessionOpensLoginAndCarriesTheFlag() {
        // As logout leaves it: the username is kept, the token removed.
        prefs.edit().putString("username", "JDOE").apply()
        // With a username but no token the launcher opens Login, and the flag must still reach
        // MainActivity after signing in.
        val login = follow(launch("notified"))
        assertTrue(login is Login)
        type(login, R.id.loginUsername, "jdoe")
        type(login, R.id.loginPassword, "Secret123!")
        click(login, R.id.signInButton)
        assertTrue(started(login).hasExtra("fromNotification"))
    }

    @Test
    fun logInStoresSessionAndRememberMeLogsInOnNextStart() {
        val login = signIn("jdoe", "Secret123!", remember = true)
        assertEquals(MainActivity::class.java.name, started(login).component!!.className)
        // The username is stored upper-cased and the password kept for remember me.
        assertEquals("JDOE", prefs.getString("username", null))
        assertEquals(api.users["jdoe"]!!.token, prefs.getString("token", null))
        assertEquals("Jane Doe", prefs.getString("firstName", null) + " " + prefs.getString("lastName", null))
        assertEquals("Secret123!", prefs.getString("remember_password", null))
        // Next start: a new process, and the session has since ended.
        Login.automaticLogInTriggered = false
        api.users["jdoe"]!!.token = null
        val w = launch()
        assertTrue(showsLogInButton(w))
        // Tapping log in opens Login, which signs in by itself with the remembered password and
        // stores the new token.
        click(w, R.id.loginButton)
        val again = follow(w)
        assertEquals(MainActivity::class.java.name, started(again).component!!.className)
        assertEquals(api.users["jdoe"]!!.token, prefs.getString("token", null))
    }

    @Test
    fun wrongPasswordAndDisabledAccountShowTheirDialogs() {
        val wrong = signIn("jdoe", "Secret123")
        waitFor("login_incorrect") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(context.getString(R.string.login_incorrect), dialogText())
        assertNull(prefs.getString("token", null))
        signIn("olduser", "Secret123!")
        // The first dialog stays the latest until the second appears, so the wait is for its text
        // to change.
        waitFor("account_disabled") { dialogText() != context.getString(R.string.login_incorrect) }
        assertEquals(context.getString(R.string.account_disabled), dialogText())
        assertNull(shadowOf(wrong).nextStartedActivity)
    }

    @Test
    fun rejectedTokensOfferLogIn() {
        login()
        val current = prefs.getString("token", null)
        // A second login replaces the first token, making the saved one an older session.
        login()
        // an older session of the user, the user's session under another name, and no reply at all
        for ((user, token) in listOf("JDOE" to current, "MRIVERA" to prefs.getString("token", null), "JDOE" to "")) {
            prefs.edit().putString("username", user).putString("token", token).apply()
            // Port 1 on the loopback address has no server, so the call gets no reply.
            if (token == "") System.setProperty("amplia.api.url", "http://127.0.0.1:1")
            assertTrue("$user $token", showsLogInButton(launch()))
        }
    }

    @Test
    fun getStartedSendsViewIntent() {
        // The launcher's log-in button opens Login.
        val login = follow(launch().also { click(it, R.id.loginButton) })
        click(login, R.id.login_get_started)
        val i = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        // The link opens the sign-up page through a plain VIEW intent.
        assertEquals("https://company.example/self-service-app/", i.dataString)
    }
}
