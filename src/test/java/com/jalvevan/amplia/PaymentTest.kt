/*
 * Tests of payments and billing: the card form and its checks, the confirm dialog, the 3DS web
 * page step, the success and fail screens, payment history, bills and the invoice PDF viewer. keys
 * types digits one at a time so the fields' input filters act as they do for a keyboard. pay
 * collects only the dialogs that its own tap opened. confirmAndFinish3DS wraps the sale3DS2 route
 * to capture the request body, confirms, then calls the WebView client by hand as the 3DS page and
 * its receiveInfo return would. Other tests replace or hold api routes to force error and
 * loggedoff answers. approvePayments is reset in finally so later tests see declines again.
 */
package com.jalvevan.amplia

import android.app.AlertDialog
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.fasterxml.jackson.databind.JsonNode
import com.jalvevan.amplia.accountapi.approvePayments
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO

/** Jobs 14-17: make a payment, payment history, bills, invoice PDF. */
class PaymentTest : AppTest() {
    /**
     * screen(main) runs first and its value is dropped; the filename is read from the shown
     * fragment's arguments.
     */
    private fun filename(main: MainActivity): String? = screen(main).let { shown(main).requireArguments().getString("filename") }

    /** Types one key at a time, as the keyboard does, so the input filters see each digit. */
    private fun keys(v: View, id: Int, s: String) {
        val e = v.findViewById<EditText>(id)
        // Clearing and then appending one character at a time passes each key through the filters;
        // a single setText is dropped whole, as the card filter test shows.
        e.text.clear()
        s.forEach { e.text.append(it) }
    }

    /** Taps Make payment and returns the messages of the dialogs that tap opened. */
    private fun pay(v: View): List<String> {
        // Counting the dialogs first lets drop keep only the new ones, which may be two when one
        // input fails two checks.
        val before = ShadowDialog.getShownDialogs().size
        click(v, R.id.fac_makepayment)
        return ShadowDialog.getShownDialogs().drop(before).map { shadowOf(it as AlertDialog).message.toString() }
    }

    /** MyBills or MyPayments once its invoices have set the pay and download buttons. */
    private fun loaded(main: MainActivity): View {
        val v = screen(main)
        // The download button gets its listener only after the invoices load, so the listener
        // marks a finished load.
        waitFor("invoices") { v.findViewById<View>(R.id.bill_downloadbutton).hasOnClickListeners() }
        return v
    }

    private fun openPayment(main: MainActivity): View {
        val v = menu(main, "Make payment")
        // The amount due also prefills fac_amount, so the form is filled only after it arrives.
        waitFor("amount due") { text(v, R.id.fac_amount_due).isNotEmpty() }
        keys(v, R.id.fac_cardnumber, "4111111111111111")
        // Typed as four digits; the expiry filter adds the slash, turning 1230 into 12/30.
        keys(v, R.id.fac_expiry, "1230")
        keys(v, R.id.fac_cvv, "123")
        type(v, R.id.fac_streetaddress, "1 Main St")
        return v
    }

    /** Confirms the payment and finishes the 3DS page on [url]; returns what sale3DS2 received. */
    private fun confirmAndFinish3DS(main: MainActivity, v: View, url: String): JsonNode {
        var sent: JsonNode? = null
        // The original sale3DS2 handler is kept and called after the body is recorded, so the
        // answer does not change.
        val sale = api.ids["ampliaSS2"]!!["sale3DS2"]!!
        api.ids["ampliaSS2"]!!["sale3DS2"] = { r -> sent = r.body; sale(r) }
        assertEquals(listOf("Kindly confirm your payment of $83.19 for acount JDOE"), pay(v))
        // The positive button confirms and sends the sale.
        ShadowDialog.getLatestDialog().let { (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        val wv = v.findViewById<WebView>(R.id.payment_fac_wv)
        waitFor("3DS page") { wv.visibility == View.VISIBLE }
        // The card form is hidden while the 3DS page is shown.
        assertEquals(View.GONE, v.findViewById<View>(R.id.fac_form).visibility)
        // The page is loaded as data and names the card's last four digits and the amount.
        assertTrue(shadowOf(wv).lastLoadData.data.contains("card ending 1111 for $83.19"))
        // The WebView loads the page and then the receiveInfo URL the page posts to.
        val client = shadowOf(wv).webViewClient
        // A page finishing on another URL must leave the payment screen in place.
        client.onPageFinished(wv, "about:blank")
        assertEquals(R.id.MakePaymentFAC, destination(main))
        // Finishing on a receiveInfo URL moves on to the result; the tests use it with two
        // different hosts.
        client.onPageFinished(wv, url)
        return sent!!
    }

    @Test
    fun declinedPaymentShowsReasonAndReferenceAndTryAgainReturnsToForm() {
        val main = login()
        val v = openPayment(main)
        val p = shown(main)
        assertEquals("Amount due: $ 83.19", text(v, R.id.fac_amount_due))
        assertEquals("83.19", text(v, R.id.fac_amount))
        val sent = confirmAndFinish3DS(main, v, "https://account-api.example/3DS2/receiveInfo")
        // Checks every field of the captured body in one string; first and last name come from the
        // form's prefill, since openPayment never types them.
        assertEquals("JDOE 123 1230 4111111111111111 83.19 Jane Doe 1 Main St 780",
            listOf("username", "cvv", "expiry", "cardNumber", "ammount", "firstName", "lastName", "streetAddress", "country")
                .joinToString(" ") { sent[it].asText() })
        waitFor("fail screen") { destination(main) == R.id.MakePaymentFACFail }
        val f = screen(main)
        // Leaving the form for the fail screen leaves no ad work queued on the form.
        assertFalse(adsQueued(p))
        val ff = shown(main)
        assertEquals("Transaction is declined.", text(f, R.id.fac_fail_text2))
        assertEquals("FAC reference #: AMP-100001-00001", text(f, R.id.fac_fail_text3))
        click(f, R.id.fac_fail_try_again)
        assertEquals(R.id.MakePaymentFAC, destination(main))
        settle()
        assertFalse(adsQueued(ff))
    }

    @Test
    fun approvedPaymentShowsYouPaidAndErrorShowsConnectionLost() {
        val main = login()
        // The imported flag makes sale answers approve; finally resets it even when a wait fails.
        approvePayments = true
        try {
            confirmAndFinish3DS(main, openPayment(main), "https://test-gateway.example:8443/3DS2/receiveInfo")
            // The destination may show before its text is set, so the wait also checks the You
            // paid text.
            waitFor("You paid") { destination(main) == R.id.MakePaymentFACSuccess && text(shown(main).requireView(), R.id.fac_success_text1).startsWith("You paid") }
        } finally {
            approvePayments = false
        }
        val s = screen(main)
        val sf = shown(main)
        assertEquals("You paid $ 83.19 for JDOE", text(s, R.id.fac_success_text1))
        assertEquals("FAC reference # AMP-100001-00001", text(s, R.id.fac_success_text5))
        click(s, R.id.fac_success_done)
        assertEquals(R.id.MainScreen, destination(main))
        settle()
        assertFalse(adsQueued(sf))

        // From here every sale answers error, which the app shows as Connection lost.
        api.ids["ampliaSS2"]!!["sale3DS2"] = { api.result("error") }
        val v = openPayment(main)
        assertEquals("Amount due: $ 0.00", text(v, R.id.fac_amount_due)) // the payment was recorded
        // With 0.00 due, a positive amount is typed so the form checks pass and the sale is sent.
        type(v, R.id.fac_amount, "10.00")
        pay(v)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("fail screen") { destination(main) == R.id.MakePaymentFACFail }
        val f = screen(main)
        assertEquals("Connection lost", text(f, R.id.fac_fail_title))
        click(f, R.id.fac_fail_done)
        assertEquals(R.id.MainScreen, destination(main))
    }

    @Test
    fun formChecksEachShowTheirAlert() {
        val main = login()
        val v = openPayment(main)
        val valid = mapOf(R.id.fac_firstname to "Jane", R.id.fac_lastname to "Doe", R.id.fac_amount to "83.19",
            R.id.fac_streetaddress to "1 Main St", R.id.fac_cardnumber to "4111111111111111",
            R.id.fac_expiry to "1230", R.id.fac_cvv to "123")
        fun check(change: Map<Int, String>, vararg expected: String) {
            // valid plus change lets change override fields, and every field is refilled on each
            // call so the previous case's edits never carry over.
            for ((id, s) in valid + change) {
                if (id == R.id.fac_cardnumber || id == R.id.fac_expiry) keys(v, id, s) else type(v, id, s)
            }
            // Expected messages are compared in the order their dialogs opened.
            assertEquals("$change", expected.toList(), pay(v))
        }
        check(mapOf(R.id.fac_firstname to "J4ne"), "Invalid name")
        // Doe is refused as a first name, not only names with digits.
        check(mapOf(R.id.fac_firstname to "Doe"), "Invalid name")
        check(mapOf(R.id.fac_amount to ""), "Amount cannot be empty")
        check(mapOf(R.id.fac_amount to "10.5"), "Please use 2 decimals in payment amount")
        // A bare point fails both the two-decimals check and the above-zero check, so two dialogs
        // open.
        check(mapOf(R.id.fac_amount to "."), "Please use 2 decimals in payment amount", "Amount must be greater than $0.00")
        check(mapOf(R.id.fac_amount to "1..50"), "Please use 2 decimals in payment amount", "Amount must be greater than $0.00")
        check(mapOf(R.id.fac_amount to "0"), "Amount must be greater than $0.00")
        check(mapOf(R.id.fac_expiry to "123"), "Invalid expiry date format, please use MM/YY ex: 08/23")
        // Month 01 of year 20 has passed, so the card counts as expired.
        check(mapOf(R.id.fac_expiry to "0120"), "Card expired")
        check(mapOf(R.id.fac_cvv to "1234"), "Check your entered cvv code")
        check(mapOf(R.id.fac_streetaddress to " "), "Street address cannot be empty")
        check(mapOf(R.id.fac_cardnumber to ""), "Card number cannot be empty")
        // Fifteen digits are refused for a card starting with 4.
        check(mapOf(R.id.fac_cardnumber to "411111111111111"), "Please check entered credit card number")
        // Amex: 15 digits and a 4-digit cvv.
        check(mapOf(R.id.fac_cardnumber to "378282246310005", R.id.fac_cvv to "1234"), "Kindly confirm your payment of $83.19 for acount JDOE")
        // Fourteen digits are refused for a card starting with 37.
        check(mapOf(R.id.fac_cardnumber to "37828224631000", R.id.fac_cvv to "1234"), "Please check entered credit card number")
    }

    @Test
    fun cardNumberAndExpiryFiltersFormatTypedDigits() {
        val v = openPayment(login())
        val card = v.findViewById<EditText>(R.id.fac_cardnumber)
        fun card(s: String): String { keys(v, R.id.fac_cardnumber, s); return card.text.toString() }
        // A 17th digit is dropped, and the digits are grouped 4-4-4-4.
        assertEquals("4111 1111 1111 1111", card("41111111111111119"))
        // Letters and dashes are dropped; only digits reach the field.
        assertEquals("5500 0000 0000 0004", card("5500x0000000000-04"))
        // A card starting with 37 is grouped 4-6-5, and its 16th digit is dropped.
        assertEquals("3782 822463 10005", card("3782822463100059"))
        // These 20 digits are kept as typed, with no grouping and no limit at 16.
        assertEquals("60110009901394241234", card("60110009901394241234"))
        // setText delivers the text as one change, which the filter refuses.
        card.setText("4111111111111111") // a paste is dropped
        assertEquals("", card.text.toString())
        // The typed slash is not kept twice and the fifth digit is dropped, giving MM/YY.
        keys(v, R.id.fac_expiry, "12/345")
        assertEquals("12/34", text(v, R.id.fac_expiry))
    }

    @Test
    fun paymentHistoryListsPaymentsAndOpensPayAndLatestInvoice() {
        val main = login()
        val v = menu(main, "Payment history")
        val h = shown(main)
        val list = v.findViewById<ListView>(R.id.payments)
        // jdoe has two payments on record.
        waitFor("payments") { list.adapter.count == 2 }
        loaded(main)
        assertEquals("$83.19", text(v, R.id.bill_ammount))
        val row = list.adapter.getView(0, null, list)
        // Row 0 shows its date and amount.
        assertEquals("2024-02-17 $83.19", text(row, R.id.payment_row_month) + " " + text(row, R.id.payment_row_ammount))
        click(v, R.id.bill_paybutton)
        assertEquals(R.id.MakePaymentFAC, destination(main))
        settle()
        assertFalse(adsQueued(h))
        main.onBackPressed()
        // Back reloads the history screen, so loaded waits again before tapping download.
        click(loaded(main), R.id.bill_downloadbutton)
        assertEquals(R.id.PDFViewer, destination(main))
        // Download on history opens the latest invoice, 202403.
        assertEquals("INV-100001-202403.pdf", filename(main))
    }

    @Test
    fun billsListInvoicesAndRowDownloadOpensThatInvoice() {
        // mrivera has nothing due, as the 0.00 below shows.
        val main = login("mrivera")
        menu(main, "View bills")
        val b = shown(main)
        click(loaded(main), R.id.bill_paybutton)
        assertEquals(R.id.MakePaymentFAC, destination(main))
        settle()
        assertFalse(adsQueued(b))
        main.onBackPressed()
        val v = loaded(main)
        assertEquals("$0.00", text(v, R.id.bill_ammount))
        val list = v.findViewById<ListView>(R.id.bills)
        val rows = (0 until 2).map { list.adapter.getView(it, null, list) }
        // Rows list the newest month first.
        assertEquals(listOf("March $55.49", "February $55.49"), rows.map { text(it, R.id.bill_row_month) + " " + text(it, R.id.bill_row_total) })
        // The link on the second row opens that row's February invoice, not the latest.
        click(rows[1], R.id.bill_row_link)
        assertEquals(R.id.PDFViewer, destination(main))
        assertEquals("INV-100002-202402.pdf", filename(main))
    }

    @Test
    fun invoiceIsFetchedCachedAndHandedToTheWebViewAsPageImages() {
        val main = login()
        menu(main, "View bills")
        click(loaded(main), R.id.bill_downloadbutton)
        assertEquals(R.id.PDFViewer, destination(main))
        val web = shadowOf(screen(main).findViewById<WebView>(R.id.pdfview))
        waitFor("page HTML in the web view") { web.lastLoadDataWithBaseURL != null }
        // The invoice is cached under cacheDir by its filename, and PDFBox counts its pages.
        val pages = Loader.loadPDF(File(context.cacheDir, "INV-100001-202403.pdf")).use { it.numberOfPages }
        // Each page is expected as one base64 PNG img tag in the HTML given to the WebView.
        val images = Regex("<img src='data:image/png;base64,([^']*)'").findAll(web.lastLoadDataWithBaseURL.data).map { it.groupValues[1] }.toList()
        assertEquals(pages, images.size)
        val page = ImageIO.read(Base64.getMimeDecoder().decode(images[0]).inputStream())
        // A pixel counts as dark when its alpha is over 128 and its low byte, the blue channel, is
        // under 96; over 200 of them shows the first page is not blank.
        val dark = (0 until page.height).sumOf { y -> (0 until page.width).count { x -> page.getRGB(x, y).let { it ushr 24 > 128 && (it and 0xff) < 96 } } }
        assertTrue("dark pixels: $dark", dark > 200)
        val pdf = shown(main)
        main.onBackPressed()
        settle()
        assertFalse(adsQueued(pdf))
    }

    @Test
    fun wholeAmountDueIsPrefilledWithTwoDecimals() {
        // A whole amount of 100 must prefill as 100.00.
        api.routes["getOustanding"] = { api.result("ok", "ous" to listOf(api.obj("amount" to 100))) }
        val v = openPayment(login())
        assertEquals("100.00", text(v, R.id.fac_amount))
        assertEquals(listOf("Kindly confirm your payment of $100.00 for acount JDOE"), pay(v))
    }

    @Test
    fun failedPaymentDetailRequestShowsConnectionLost() {
        val main = login()
        // Throwing from the route makes the payment detail request fail.
        api.ids["ampliaSS2"]!!["paymentLocalDetail"] = { throw IllegalStateException("gateway down") }
        confirmAndFinish3DS(main, openPayment(main), "https://account-api.example/3DS2/receiveInfo")
        waitFor("fail screen") { destination(main) == R.id.MakePaymentFACFail }
        assertEquals("Connection lost", text(screen(main), R.id.fac_fail_title))
    }

    @Test
    fun failedBalanceRequestHidesTheBillsSpinner() {
        val main = login()
        // getOustanding is held and answers error; once that answer is handled, the bills spinner
        // must end hidden.
        hold(api.routes, "getOustanding") { api.result("error") }
        val v = menu(main, "View bills")
        answerAfter {}
        assertEquals(View.GONE, v.findViewById<View>(R.id.pbarBills).visibility)
    }

    @Test
    fun loggedOffPaymentAnswerAfterLeavingKeepsTheScreenLeftTo() {
        val main = login()
        val v = openPayment(main)
        hold(api.ids["ampliaSS2"]!!, "sale3DS2") { api.result("loggedoff") }
        pay(v)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The loggedoff answer is handled only after back has left the payment screen, and the app
        // must stay on MainScreen.
        answerAfter { main.onBackPressed() }
        assertEquals(R.id.MainScreen, destination(main))
    }

    @Test
    fun loggedOffHistoryAnswerAfterLeavingKeepsTheScreenLeftTo() {
        val main = login()
        hold(api.routes, "getOustanding") { api.result("loggedoff") }
        menu(main, "Payment history")
        // Back leaves payment history before its loggedoff answer is handled, and MainScreen must
        // remain.
        answerAfter { main.onBackPressed() }
        assertEquals(R.id.MainScreen, destination(main))
    }

    @Test
    fun loggedOffInvoiceAnswerAfterLeavingKeepsTheScreenLeftTo() {
        val main = login()
        menu(main, "View bills")
        val v = loaded(main)
        hold(api.routes, "viewInvoice") { api.result("loggedoff") }
        // The viewer opens before viewInvoice answers, so back returns to MyBills while the answer
        // is still held.
        click(v, R.id.bill_downloadbutton)
        assertEquals(R.id.PDFViewer, destination(main))
        answerAfter { main.onBackPressed() }
        assertEquals(R.id.MyBills, destination(main))
    }
}
