/*
 * Exercises the support-case screens against the test account API: listing an account's cases as
 * type and status, opening a case, and creating one through the reason spinner and query field.
 * The remaining tests replace or hold handlers in api.routes and api.ids to force errors,
 * logged-off replies and answers that arrive after the user has left, and check that the screen
 * stays put or recovers. Row, dialog and picking helpers come from the Screens base class.
 */
package com.jalvevan.amplia

import android.view.View
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ContactUsTest : Screens() {
    /**
     * Each row reads as case type, a colon and status; min is passed through to rows, and the
     * create test asks for 3 once the new case appears.
     */
    private fun listed(main: MainActivity, min: Int = 1) = rows(main, R.id.contact_us_list, min)
        .map { text(it, R.id.incident_row_case_type) + ": " + text(it, R.id.incident_row_status) }

    @Test
    fun listsOpensAndAddsCase() {
        val main = login()
        menu(main, "Support")
        assertEquals(listOf("Technical support: In progress", "Billing question: Contacted"), listed(main))
        // Row 1 is the billing case, so the detail must show its title, status and query.
        tap(main, R.id.contact_us_list, 1)
        assertEquals(listOf("Billing question", "Contacted", "I was charged twice for March. Please review my bill."),
            listOf(R.id.contact_us_detail_title, R.id.contact_us_detail_status, R.id.contact_us_detail_query).map { text(main, it) })
        back(main)
        click(main, R.id.contact_us_addIcon)
        settle()
        val reasons = main.findViewById<Spinner>(R.id.ctus_create_spinner)
        // Position 0 is a prompt rather than a reason, followed by the two reasons.
        assertEquals(listOf("Select a contact reason", "Billing question", "Technical support"), (0 until reasons.count).map { reasons.getItemAtPosition(it) })
        pick(main, R.id.ctus_create_spinner, "Billing question")
        type(main, R.id.ctus_create_query, "Please send my bill by email")
        click(main, R.id.ctus_create_submit)
        waitFor("thank-you dialog") { dialog() != null }
        assertEquals("Thank you for submitting your query. We will resolve and contact you within 24 hours. Thank you for choosing Amplia.", dialogText())
        dialogOk()
        assertEquals(R.id.ContactUs, destination(main))
        // The new case heads the list, now three rows long, and is still in progress.
        assertEquals("Billing question: In progress", listed(main, 3)[0])
    }

    @Test
    fun keepsCasesSharingATimestampAndSkipsDisabledTypes() {
        // The test expects both technical support cases listed, the added one first, and the
        // Change of plan case left out.
        withCases("GetIncidentsByAccount",
            case("2024-05-20T22:40:00Z", "100000002", "SELF.Technical support", "Still dropping", 100000006),
            case("2024-07-01T10:00:00Z", "100000003", "SELF.Change of plan", "Upgrade me", caseType = "Change of plan"))
        val main = login()
        menu(main, "Support")
        assertEquals(listOf("Technical support: Contacted", "Technical support: In progress", "Billing question: Contacted"), listed(main))
    }

    /** A tap on Submit sends nothing: no dialog, and the button is not disabled as a sent query leaves it. */
    private fun inert(main: MainActivity) {
        assertNull(submit(main, R.id.ctus_create_submit))
        assertTrue(main.findViewById<View>(R.id.ctus_create_submit).isEnabled)
    }

    @Test
    fun submitNeedsReasonAndQuery() {
        val main = login()
        menu(main, "Support")
        listed(main)
        click(main, R.id.contact_us_contact_us)
        settle()
        // First a query without a reason, then a reason with an emptied query; neither sends, and
        // the screen stays on create.
        type(main, R.id.ctus_create_query, "Router reboots at night")
        inert(main)
        pick(main, R.id.ctus_create_spinner, "Technical support")
        type(main, R.id.ctus_create_query, "")
        inert(main)
        assertEquals(R.id.ContactUsCreate, destination(main))
    }

    @Test
    fun listAndDetailStopTheirAdsWhenLeft() = listAndDetailStopTheirAdsWhenLeft("Support", R.id.contact_us_list, 1)

    @Test
    fun failedCaseTypeCallHidesTheSpinner() {
        val main = login()
        // The case-type call fails; the progress spinner must still hide.
        api.routes["getIT"] = { api.result("error") }
        menu(main, "Support")
        val spinner = main.findViewById<View>(R.id.contact_us_pbar)
        waitFor("spinner hidden", 5) { spinner.visibility == View.GONE }
    }

    @Test
    fun loggedOffCasesAnsweredAfterLeavingAreIgnored() {
        val main = login()
        // The case list call is held and then answers logged off; the reply lands after back, and
        // the app must stay on MainScreen instead of acting on it.
        hold(api.ids["MSDSS"]!!, "GetIncidentsByAccount") { api.result("loggedoff") }
        menu(main, "Support")
        answerAfter { back(main) }
        assertEquals(R.id.MainScreen, destination(main))
    }

    private fun openCreate(main: MainActivity) {
        menu(main, "Support")
        listed(main)
        click(main, R.id.contact_us_addIcon)
        settle()
        pick(main, R.id.ctus_create_spinner, "Billing question")
        type(main, R.id.ctus_create_query, "Please send my bill by email")
    }

    @Test
    fun queryAnsweredAfterLeavingIsIgnored() {
        val main = login()
        openCreate(main)
        // The real CreateIncident handler is held; its answer after leaving must not move the user
        // off the case list.
        hold(api.ids["MSDSS"]!!, "CreateIncident")
        click(main, R.id.ctus_create_submit)
        answerAfter { back(main) }
        assertEquals(R.id.ContactUs, destination(main))
    }

    @Test
    fun failedSubmitShowsTheErrorAndLetsTheUserRetry() {
        val main = login()
        openCreate(main)
        val error = "There was an error submitting your query. Please, try again"
        // First an error result, then a handler that throws; both must show the same error,
        // re-enable Submit and keep the create screen.
        api.ids["MSDSS"]!!["CreateIncident"] = { api.result("error") }
        click(main, R.id.ctus_create_submit)
        waitFor("error dialog") { dialog() != null }
        assertEquals(error, dialogText())
        dialogOk()
        assertTrue(main.findViewById<View>(R.id.ctus_create_submit).isEnabled)
        api.ids["MSDSS"]!!["CreateIncident"] = { throw IllegalStateException("no answer") }
        click(main, R.id.ctus_create_submit)
        waitFor("error dialog") { dialog() != null }
        assertEquals(error, dialogText())
        dialogOk()
        assertTrue(main.findViewById<View>(R.id.ctus_create_submit).isEnabled)
        assertEquals(R.id.ContactUsCreate, destination(main))
    }
}
