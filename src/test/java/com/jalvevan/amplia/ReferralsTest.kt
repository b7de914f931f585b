/*
 * Drives the referral screens end to end through the helpers inherited from Screens: the list, its
 * detail, and the create form with its checks and submit paths. The two private helpers flatten
 * list and detail rows into plain strings, so each test can compare a whole screen in one
 * assertion. withCases appends extra cases to the account's GetReferralsByAccount answer, which
 * lets a test check which cases become rows. hold and answerAfter keep a call pending while the
 * user navigates, so tests can check where the app ends up.
 */
package com.jalvevan.amplia

import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReferralsTest : Screens() {
    /**
     * Each row becomes "name: status". min makes rows wait until at least that many rows exist, so
     * a caller expecting a newly added entry passes the larger count.
     */
    private fun listed(main: MainActivity, min: Int = 1) =
        rows(main, R.id.referrals_list, min).map { text(it, R.id.referral_row_name) + ": " + text(it, R.id.referral_row_status) }

    /**
     * Titles already end in a colon, so joining with a space gives strings such as "Status:
     * Declined".
     */
    private fun detail(main: MainActivity) =
        rows(main, R.id.referrals_detail_list).map { text(it, R.id.referral_detail_row_title) + " " + text(it, R.id.referral_detail_row_value) }

    /** Opens the create form and fills in a residential referral for Eva Ruiz. */
    private fun fillReferral(main: MainActivity) {
        // This starts from the Referrals list, where this button leads to the create form. pick
        // waits until each option is offered before selecting it, so the spinners may still be
        // loading when it is called.
        click(main, R.id.referrals_referrals)
        settle()
        pick(main, R.id.referral_create_reftype, "Residential")
        type(main, R.id.referral_create_pot_cusname, "Eva Ruiz")
        type(main, R.id.referral_create_pot_number, "7875550199")
        pick(main, R.id.referral_create_wich_service, "Fixed phone line")
    }

    @Test
    fun listsOpensAndAddsReferral() {
        val main = login()
        menu(main, "Refer a customer")
        // The default account starts with three referrals, listed in this order with their status
        // texts.
        assertEquals(listOf("Luis Ortega: In progress", "Ana Torres: Declined", "Carlos Diaz: Approved"), listed(main))
        // Row 1 is the second referral, a business one, so its detail includes the business-name
        // row.
        tap(main, R.id.referrals_list, 1)
        assertEquals(R.id.ReferralsDetail, destination(main))
        assertTrue(detail(main).containsAll(listOf("Name: Ana Torres", "Business name: Torres Bakery",
            "Referral type: Business", "Interested in which service: Internet 300 Mbps", "Status: Declined")))
        // Back returns to the list before the form is opened again.
        back(main)
        fillReferral(main)
        click(main, R.id.referral_create_submit)
        waitFor("thank-you dialog") { dialog() != null }
        assertEquals("Thank you! Your referral has been successfully been added.", dialogText())
        dialogOk()
        // After OK the app is back on the list. The new referral is listed first and starts out In
        // progress, and min 4 waits for the three earlier rows plus the new one.
        assertEquals(R.id.Referrals, destination(main))
        assertEquals("Eva Ruiz: In progress", listed(main, 4)[0])
    }

    @Test
    fun listsOnlySelfTitledJsonReferralsAndShowsBusinessNameOnlyForBusiness() {
        // Three extra cases are each dropped for a different reason: a title without the SELF
        // prefix, a SELF title whose description is not JSON, and a SELF JSON description without
        // a name. The list therefore stays at the three default rows.
        val json = """{"referralType":"Residential","name":"Other","businessName":"","address":"","contactNumber":"7875550100","contactEmail":"","serviceName":"DSL"}"""
        withCases("GetReferralsByAccount",
            case("2024-07-01T10:00:00Z", "100000011", "Outbound.Referral", json),
            case("2024-07-02T10:00:00Z", "100000011", "SELF.Referral", "Call Pedro at 7875550100"),
            case("2024-07-03T10:00:00Z", "100000011", "SELF.Referral", """{"note":"no name"}"""))
        val main = login()
        menu(main, "Refer a customer")
        assertEquals(listOf("Luis Ortega: In progress", "Ana Torres: Declined", "Carlos Diaz: Approved"), listed(main))
        // Row 2 is a residential referral, whose detail must leave out the business-name row
        // entirely rather than show it blank.
        tap(main, R.id.referrals_list, 2)
        val rows = detail(main)
        assertTrue(rows.contains("Referral type: Residential"))
        assertFalse(rows.any { it.startsWith("Business name:") })
    }

    @Test
    fun createChecksTypeNamesPhoneAndEmailAndKeepsTheFormOnError() {
        val main = login()
        menu(main, "Refer a customer")
        click(main, R.id.referrals_addIcon)
        settle()
        type(main, R.id.referral_create_pot_cusname, "Eva Ruiz")
        pick(main, R.id.referral_create_wich_service, "Internet 100 Mbps")
        // In both of these states submit raises no dialog at all, so submit returns null instead
        // of a message.
        assertNull(submit(main, R.id.referral_create_submit))           // no type chosen
        pick(main, R.id.referral_create_reftype, "Business")
        assertNull(submit(main, R.id.referral_create_submit))           // business name missing
        type(main, R.id.referral_create_pot_bsnsName, "Ruiz Cafe")
        assertEquals("Phone number cannot be empty.", submit(main, R.id.referral_create_submit))
        // Phone length is checked on the text as typed. "123456" has six characters and is
        // rejected, while "123-456" has seven and gets past the phone check to the email check.
        type(main, R.id.referral_create_pot_number, "123456")
        assertEquals("A phone number cannot be less than 7 digits.", submit(main, R.id.referral_create_submit))
        type(main, R.id.referral_create_pot_number, "123-456")
        type(main, R.id.referral_create_pot_email, "eva@")
        assertEquals("Please enter valid Email address.", submit(main, R.id.referral_create_submit))
        type(main, R.id.referral_create_pot_email, "eva@example.com")
        // CreateIncident is replaced first by an error result and later by a throwing call. Both
        // must show the same message and keep the filled form, including the business name.
        api.ids["MSDSS"]!!["CreateIncident"] = { api.result("error") }
        click(main, R.id.referral_create_submit)
        waitFor("error dialog") { dialog() != null }
        assertEquals("There was an error adding referral. Please, try again", dialogText())
        dialogOk()
        assertEquals(R.id.ReferralsCreate, destination(main))
        assertEquals("Ruiz Cafe", text(main, R.id.referral_create_pot_bsnsName))
        api.ids["MSDSS"]!!["CreateIncident"] = { throw IllegalStateException("no answer") }
        click(main, R.id.referral_create_submit)
        waitFor("error dialog") { dialog() != null }
        assertEquals("There was an error adding referral. Please, try again", dialogText())
        dialogOk()
        assertEquals(R.id.ReferralsCreate, destination(main))
    }

    @Test
    fun listAndDetailStopTheirAdsWhenLeft() = listAndDetailStopTheirAdsWhenLeft("Refer a customer", R.id.referrals_list, 1)

    @Test
    fun detailAndCreateFormShownAgainListTheirRowsOnce() {
        val main = login()
        menu(main, "Refer a customer")
        tap(main, R.id.referrals_list, 1)
        val before = detail(main)
        click(main, R.id.toolbar_bell)
        settle()
        assertEquals(R.id.Notifications, destination(main))
        back(main)
        assertEquals(before, detail(main))
        back(main)
        click(main, R.id.referrals_addIcon)
        settle()
        // Reads every item the service spinner offers once it holds more than one, so the two
        // readings can be compared item by item.
        fun services(): List<Any> {
            val s = main.findViewById<Spinner>(R.id.referral_create_wich_service)
            waitFor("services") { s.count > 1 }
            return (0 until s.count).map { s.getItemAtPosition(it) }
        }
        val offered = services()
        click(main, R.id.toolbar_bell)
        settle()
        back(main)
        assertEquals(offered, services())
    }

    @Test
    fun listsReferralsWithMissingFieldsAndSkipsOnesThatDoNotParse() {
        // The first extra case has only a name and a number, yet it is listed first with blank
        // fields such as the address. The second is cut-off JSON and is skipped, and the rest of
        // the list still shows.
        withCases("GetReferralsByAccount",
            case("2024-07-01T10:00:00Z", "100000011", "SELF.Referral", """{"name":"Pedro Rivera","contactNumber":"7875550144"}"""),
            case("2024-07-02T10:00:00Z", "100000011", "SELF.Referral", """{"name":"Rosa"""))
        val main = login()
        menu(main, "Refer a customer")
        assertEquals(listOf("Pedro Rivera: In progress", "Luis Ortega: In progress", "Ana Torres: Declined", "Carlos Diaz: Approved"), listed(main, 4))
        tap(main, R.id.referrals_list, 0)
        assertTrue(detail(main).containsAll(listOf("Name: Pedro Rivera", "Contact: 7875550144", "Address / City: ")))
    }

    @Test
    fun loggedOffListAnsweredAfterLeavingIsIgnored() {
        val main = login()
        // The list request is held and made to answer with a logged-off result. After Back, this
        // answer must not move the app off the main screen.
        hold(api.ids["MSDSS"]!!, "GetReferralsByAccount") { api.result("loggedoff") }
        menu(main, "Refer a customer")
        answerAfter { back(main) }
        assertEquals(R.id.MainScreen, destination(main))
    }

    @Test
    fun referralAnsweredAfterCancelIsIgnored() {
        val main = login()
        menu(main, "Refer a customer")
        // The list is loaded before the form opens, so only CreateIncident is held when Cancel is
        // clicked. Its late answer must leave the app on the Referrals list.
        listed(main)
        fillReferral(main)
        hold(api.ids["MSDSS"]!!, "CreateIncident")
        click(main, R.id.referral_create_submit)
        answerAfter { click(main, R.id.referral_create_cancel); settle() }
        assertEquals(R.id.Referrals, destination(main))
    }
}
