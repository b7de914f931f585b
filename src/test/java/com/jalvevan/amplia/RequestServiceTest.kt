/*
 * Exercises the request-services screens: the list, the create form with its three spinners, the
 * detail screen, and failed or late answers. listed renders each row as "service: status", and
 * detail reads the detail screen's five text fields in a fixed order. That lets each expected
 * screen be written as a plain list. The MSDSS and ampliaSS2 routes on api are held or replaced to
 * cover failures and answers that arrive after leaving.
 */
package com.jalvevan.amplia

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RequestServiceTest : Screens() {
    private fun listed(main: MainActivity, min: Int = 1) = rows(main, R.id.request_services_list, min)
        .map { text(it, R.id.request_service_row_service) + ": " + text(it, R.id.request_service_row_status) }

    /**
     * The fields are read in this order: title, service, best time, contact method and status.
     */
    private fun detail(main: MainActivity) = listOf(R.id.rsd_title, R.id.rsd_which_service, R.id.rsd_best_time,
        R.id.rsd_contactMethod, R.id.rsd_status).map { text(main, it) }

    @Test
    fun listsAndAddsRequestThatOpensWithItsChoices() {
        val main = login()
        menu(main, "Request services")
        assertEquals(listOf("Fixed phone line: In progress", "Internet 300 Mbps: Contacted"), listed(main))
        click(main, R.id.request_services_add)
        settle()
        pick(main, R.id.rsc_interested_in, "Internet 100 Mbps")
        pick(main, R.id.rsc_best_time, "1:00 PM - 4:00 PM")
        pick(main, R.id.rsc_method, "Email")
        click(main, R.id.rsc_submit)
        waitFor("thank-you dialog") { dialog() != null }
        assertEquals("Thank you for requesting an additional service. We will contact you within 24 hours. Thank you for choosing Amplia.", dialogText())
        dialogOk()
        // min 3 waits for the two default requests plus the new one, which is listed first.
        assertEquals("Internet 100 Mbps: In progress", listed(main, 3)[0])
        tap(main, R.id.request_services_list, 0)
        assertEquals(R.id.RequestServiceDetail, destination(main))
        assertEquals(listOf("Additional service", "Internet 100 Mbps", "1:00 PM - 4:00 PM", "Email", "In progress"), detail(main))
    }

    @Test
    fun listsSelfTitledRequestsWithTheirStatusAndPlainDescriptions() {
        withCases("GetRequestsByAccount",
            case("2024-07-01T10:00:00Z", "100000020", "Outbound call", """{"serviceName":"DSL 10 Mbps"}"""),
            case("2024-07-02T10:00:00Z", "100000020", "SELF.Additional service", "Please call me back", 5))
        val main = login()
        menu(main, "Request services")
        assertEquals(listOf(": Contacted", "Fixed phone line: In progress", "Internet 300 Mbps: Contacted"), listed(main))
        tap(main, R.id.request_services_list, 0)
        // A plain-text description fills none of the detail fields, so only the status text is
        // set.
        assertEquals(listOf("", "", "", "", "Contacted"), detail(main))
    }

    @Test
    fun submitWorksOnlyWithServiceTimeAndMethodChosen() {
        val main = login()
        menu(main, "Request services")
        click(main, R.id.request_services_addIcon)
        settle()
        pick(main, R.id.rsc_interested_in, "Fixed phone line")
        pick(main, R.id.rsc_method, "Phone")
        // With no best time picked, submit shows no dialog and returns null. Next, the contact
        // method is reset to its placeholder, which shows that each of the three choices is
        // required.
        assertNull(submit(main, R.id.rsc_submit))
        pick(main, R.id.rsc_best_time, "After 4:00 PM")
        pick(main, R.id.rsc_method, "Select method of contact")
        assertNull(submit(main, R.id.rsc_submit))
        assertEquals(R.id.RequestServiceCreate, destination(main))
    }

    @Test
    fun listAndDetailStopTheirAdsWhenLeft() = listAndDetailStopTheirAdsWhenLeft("Request services", R.id.request_services_list, 0)

    @Test
    fun servicesAnsweredAfterLeavingTheFormAreIgnored() {
        val main = login()
        menu(main, "Request services")
        listed(main)
        // getCT on ampliaSS2 is held while the form opens. After Back, the app must still be on
        // the request list and not be pulled into the form.
        hold(api.ids["ampliaSS2"]!!, "getCT")
        click(main, R.id.request_services_add)
        answerAfter { back(main) }
        assertEquals(R.id.RequestService, destination(main))
    }

    @Test
    fun failedSubmitShowsTheErrorAndLetsTheUserRetry() {
        val main = login()
        menu(main, "Request services")
        listed(main)
        click(main, R.id.request_services_add)
        settle()
        pick(main, R.id.rsc_interested_in, "Internet 100 Mbps")
        pick(main, R.id.rsc_best_time, "1:00 PM - 4:00 PM")
        pick(main, R.id.rsc_method, "Email")
        val error = "There was an error"
        // An error result and, later, a thrown exception must each show an error dialog and leave
        // the submit button enabled for another try.
        api.ids["MSDSS"]!!["CreateIncident"] = { api.result("error") }
        click(main, R.id.rsc_submit)
        waitFor("error dialog") { dialog() != null }
        assertTrue(dialogText().startsWith(error))
        dialogOk()
        assertTrue(main.findViewById<View>(R.id.rsc_submit).isEnabled)
        api.ids["MSDSS"]!!["CreateIncident"] = { throw IllegalStateException("no answer") }
        click(main, R.id.rsc_submit)
        waitFor("error dialog") { dialog() != null }
        assertTrue(dialogText().startsWith(error))
        dialogOk()
        assertTrue(main.findViewById<View>(R.id.rsc_submit).isEnabled)
        assertEquals(R.id.RequestServiceCreate, destination(main))
    }
}
