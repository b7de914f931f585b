/*
 * Tests of the forgot-password flow started from Login and of the ChangePassword activity.
 * recovery opens the RecoveryMethod fragment from Login. send picks email, or SMS with the four
 * digits typed into last4, and returns the banner once the OK button shows. submit fills
 * ChangePassword's three fields and waits for a dialog that differs from the one shown before, so
 * an earlier dialog is never read by mistake. The tests cover both delivery channels, refusals, a
 * forced change after logging in as newuser, and the rules for the new password's format.
 */
package com.jalvevan.amplia

import android.app.Activity
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 3 and 4: forgot password (RecoveryMethod) and ChangePassword. */
class PasswordTest : AppTest() {
    /**
     * Message of the latest AlertDialog, or null when none has been shown.
     */
    private fun dialogText(): String? =
        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() }

    /** Opens RecoveryMethod from Login's "forgot password" and returns its view. */
    private fun recovery(login: Login): View {
        click(login, R.id.forgotPassword)
        // The short settle lets the fragment transaction commit so the lookup by tag finds
        // RecoveryMethod.
        settle(100)
        return (login.supportFragmentManager.findFragmentByTag("RecoveryMethod") as RecoveryMethod).requireView()
    }

    private fun send(v: View, sms: String? = null): String {
        if (sms != null) {
            click(v, R.id.send_by_sms)
            type(v, R.id.last4, sms)
        }
        click(v, R.id.buttonSend)
        // The OK button turns visible once the answer has arrived and the banner holds its result
        // text.
        waitFor("OK button") { v.findViewById<View>(R.id.buttonOk).visibility == View.VISIBLE }
        return v.findViewById<TextView>(R.id.forgot_banner).text.toString()
    }

    private fun loginAs(user: String, password: String): Login {
        // Only starts Login and signs in; callers wait for the outcome themselves.
        val login = start(Login::class.java).get()
        type(login, R.id.loginUsername, user)
        type(login, R.id.loginPassword, password)
        click(login, R.id.signInButton)
        return login
    }

    /** Fills ChangePassword's fields, submits and returns the dialog's message. */
    private fun submit(a: Activity, current: String, new1: String, new2: String = new1): String? {
        // A repeated message would match the old dialog's text, so the test compares dialog
        // objects, not messages.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        type(a, R.id.currentPassword, current)
        type(a, R.id.forgotPassword1, new1)
        type(a, R.id.forgotPassword2, new2)
        click(a, R.id.signInButton)
        waitFor("dialog") { ShadowAlertDialog.getLatestAlertDialog() != before }
        return dialogText()
    }

    @Test
    fun forgotPasswordByEmailAndBySms() {
        val login = start(Login::class.java).get()
        // With an empty username, the forgot link shows a toast instead of opening RecoveryMethod.
        click(login, R.id.forgotPassword)
        assertEquals(context.getString(R.string.must_enter_username), ShadowToast.getTextOfLatestToast())
        type(login, R.id.loginUsername, "jdoe")
        val email = recovery(login)
        assertEquals("We sent an email with a temporary password", send(email))
        // OK closes the fragment, and the settle lets that finish before recovery opens it again.
        click(email, R.id.buttonOk)
        settle(100)
        // Last four digits 0199 are accepted for jdoe; 0101 in the next test is refused.
        assertEquals("We sent an SMS with a temporary password, check your phone", send(recovery(login), "0199"))
    }

    @Test
    fun forgotPasswordRefusalsShowUnable() {
        val login = start(Login::class.java).get()
        type(login, R.id.loginUsername, "nobody")
        val email = recovery(login)
        // An unknown username is refused for email.
        assertEquals("Unable to send email message", send(email))
        click(email, R.id.buttonOk)
        settle(100)
        type(login, R.id.loginUsername, "jdoe")
        assertEquals("Unable to send SMS message", send(recovery(login), "0101"))
    }

    @Test
    fun forcedChangeStoresTheNewPassword() {
        val login = loginAs("newuser", "Secret123!")
        // newuser logs in with a password that must be changed, so Login starts ChangePassword
        // instead of MainActivity.
        waitFor("ChangePassword") { shadowOf(login).peekNextStartedActivity() != null }
        val change = follow(login)
        assertTrue(change is ChangePassword)
        // The two new passwords differ only in the last character, so only the match check fails.
        assertEquals(context.getString(R.string.password_dont_match), submit(change, "Secret123!", "Better456#", "Better456$"))
        // An empty current password is caught before anything is sent.
        assertEquals(context.getString(R.string.enter_current_password), submit(change, "", "Better456#"))
        assertEquals(context.getString(R.string.password_updated), submit(change, "Secret123!", "Better456#"))
        assertTrue(change.isFinishing)
        loginAs("newuser", "Secret123!")
        // After the change the old password is refused.
        waitFor("login_incorrect") { dialogText() == context.getString(R.string.login_incorrect) }
        // The new password logs in and reaches MainActivity.
        assertTrue(login("newuser", "Better456#") is MainActivity)
    }

    @Test
    fun changePasswordRules() {
        val none = start(ChangePassword::class.java).get()
        // Started without a login, ChangePassword has no session to use, and answers with
        // unable_recover_password.
        assertEquals(context.getString(R.string.unable_recover_password), submit(none, "Secret123!", "Better456#"))
        val login = loginAs("newuser", "Secret123!")
        waitFor("ChangePassword") { shadowOf(login).peekNextStartedActivity() != null }
        val change = follow(login)
        val weak = context.getString(R.string.new_password_format_invalid)
        // too short, no upper case, no lower case, no digit, no special character
        for (p in listOf("Bet456#", "better456#", "BETTER456#", "Betterrr#", "Better4567"))
            // The password is the assertion's label, so a failure names the format that got
            // through.
            assertEquals(p, weak, submit(change, "Secret123!", p))
        // a good format reaches the stand-in, which checks the current password
        assertEquals(context.getString(R.string.error_processing), submit(change, "Wrong123!", "Better456#"))
        // A refused change leaves the activity open for another try.
        assertTrue(!change.isFinishing)
    }
}
