/*
 * Drives the account info screen after a real login against the test account API: its five rows,
 * editing the two contact phones with their validation dialogs, the saved value on the server and
 * in the list, and a replaced server token sending the user back. Helpers such as drawer, rows,
 * texts, view and dialogText come from the base class.
 */
package com.jalvevan.amplia

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 10-11: account info and editing a contact phone; the "loggedoff" reply. */
class AccountInfoTest : MainTest() {
    /**
     * Returns only once exactly five rows exist, so callers can index rows 3 and 4.
     */
    private fun openAccountInfo(main: MainActivity): List<View> {
        drawer(main, R.id.account_info)
        assertEquals(R.id.AccountInfo, destination(main))
        waitFor("account rows") { rows(main, R.id.account_info_list).size == 5 }
        return rows(main, R.id.account_info_list)
    }

    /**
     * Row 3 is the primary and row 4 the secondary contact; only those two show the Edit command.
     */
    private fun edit(main: MainActivity, row: Int) {
        click(rows(main, R.id.account_info_list)[row], R.id.ai_command)
        settle()
        assertEquals(R.id.AccountInfoEdit, destination(main))
    }

    /** Types [value] into AccountInfoEdit, taps Done and waits for its dialog. */
    private fun done(main: MainActivity, value: String, expected: String) {
        type(view(main), R.id.account_info_edit_editText, value)
        click(view(main), R.id.account_info_edit_done)
        // Polls until the dialog shows the expected message, so a dialog from an earlier step with
        // other text does not pass.
        waitFor(expected) { dialogText() == expected }
    }

    /**
     * Assumes the latest dialog is an androidx AlertDialog and presses its positive button.
     */
    private fun ok() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    @Test
    fun accountInfoShowsFiveRowsWithEditOnlyOnContacts() {
        val main = login()
        val rows = openAccountInfo(main)
        assertEquals(listOf("Name", "Account", "Email", "Primary contact", "Secondary contact"), texts(rows, R.id.ai_fieldName))
        assertEquals(listOf("Jane Doe", "CRM-10001", "jane.doe@example.com", "7875550101", "7875550199"), texts(rows, R.id.ai_fieldData))
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.ai_command).visibility })
        assertEquals("Edit", texts(rows, R.id.ai_command)[3])
        // Leaving the screen must leave no ad rotation queued on it.
        val info = shown(main)
        main.onBackPressedDispatcher.onBackPressed()
        settle()
        assertFalse(adsQueued(info))
    }

    @Test
    fun primaryPhoneIsCheckedStoredAndShown() {
        val main = login()
        openAccountInfo(main)
        edit(main, 3)
        assertEquals("7875550101", view(main).findViewById<EditText>(R.id.account_info_edit_editText).text.toString())
        // Six digits are refused; the dashed ten-digit number is accepted and saved as typed,
        // dashes included.
        done(main, "555123", "A phone number cannot be less than 7 digits.")
        done(main, "", "Primary contact number cannot be empty.")
        done(main, "787-555-7777", "Your primary contact number has been updated.")
        ok()
        assertEquals("787-555-7777", api.users["jdoe"]!!.data["mainPhone"].asText())
        waitFor("new number listed") { texts(rows(main, R.id.account_info_list), R.id.ai_fieldData).getOrNull(3) == "787-555-7777" }
    }

    @Test
    fun secondaryPhoneMayBeEmptyButNotShort() {
        val main = login()
        openAccountInfo(main)
        edit(main, 4)
        done(main, "12", "A phone number cannot be less than 7 digits.")
        // Unlike the primary, an empty secondary number is accepted.
        done(main, "", "Your secondary contact number has been updated.")
        ok()
        assertEquals("", api.users["jdoe"]!!.data["mobilePhone"].asText())
        waitFor("emptied number listed") { texts(rows(main, R.id.account_info_list), R.id.ai_fieldData).getOrNull(4) == "" }
        edit(main, 4)
        assertEquals("Enter your secondary phone number", view(main).findViewById<EditText>(R.id.account_info_edit_editText).hint.toString())
    }

    @Test
    fun loggedOffReplyGoesBackToMainScreenThenLogin() {
        val main = login()
        // The server's token no longer matches the app's, so the next account call is rejected as
        // logged off.
        api.users["jdoe"]!!.token = "signed-in-elsewhere"
        drawer(main, R.id.account_info)
        waitFor("back on MainScreen") { destination(main) == R.id.MainScreen }
        // peek leaves the started intent in place for later checks.
        waitFor("Login") { shadowOf(main).peekNextStartedActivity()?.component?.className == Login::class.java.name }
    }
}
