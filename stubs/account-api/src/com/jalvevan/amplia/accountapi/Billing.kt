/*
 * Keeps each user's invoices and payments in memory, seeded from billing.json, with an empty
 * record created on first use for users it lacks. The balance is the sum of all invoice line
 * amounts minus all payments, rounded to two places; getOustanding, getInvoices, getPayments and
 * viewInvoice all read this shared state. A sale3DS2 call stores an order whose approval is taken
 * from approvePayments, not from the card, and an approved order appends a payment, so the next
 * balance drops by that amount. paymentLocalDetail answers only for orders owned by the caller.
 */
package com.jalvevan.amplia.accountapi

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale

/**
 * Test-only switch for the card gateway stand-in: false (the default) declines every sale with
 * reason code "2"; true approves it with reason code "1" and records the payment.
 */
var approvePayments = false

/** A card sale as the gateway keeps it: only the card's last digits, never the number or cvv. */
private class CardOrder(val orderId: String, val username: String, val amount: BigDecimal,
                        val cardLast: String, val approved: Boolean)

private val longDate = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)

/** Invoices, payments and the balance computed from them; viewInvoice renders a PDF; ampliaSS2 card sales. */
fun AccountApi.registerBilling() {
    // username -> {"invoices": [...], "payments": [...]}; payment amounts are positive here.
    val accounts = HashMap<String, ObjectNode>()
    for (a in seed("billing")) accounts[a["username"].asText()] = a as ObjectNode
    val orders = HashMap<String, CardOrder>()
    var nextOrder = 1

    fun acct(u: User): ObjectNode = accounts.getOrPut(u.username) {
        val a = om.createObjectNode()
        a.putArray("invoices")
        a.putArray("payments")
        a
    }
    fun total(inv: JsonNode): BigDecimal =
        inv["lines"].fold(BigDecimal.ZERO) { s, l -> s + BigDecimal(l["amount"].asText()) }.setScale(2, RoundingMode.HALF_UP)
    fun invoices(u: User): List<JsonNode> = acct(u)["invoices"].sortedByDescending { it["date"].asText() }
    fun pathOf(inv: JsonNode) = inv["invoiceNumber"].asText() + ".pdf"
    fun balance(u: User): BigDecimal {
        val billed = acct(u)["invoices"].fold(BigDecimal.ZERO) { s, i -> s + total(i) }
        val paid = acct(u)["payments"].fold(BigDecimal.ZERO) { s, p -> s + BigDecimal(p["amount"].asText()) }
        return (billed - paid).setScale(2, RoundingMode.HALF_UP)
    }

    routes["getOustanding"] = authed { _, u ->
        val latest = invoices(u).firstOrNull()
        result("ok", "ous" to listOf(obj(
            "accountNumber" to u.data.path("account").asText(),
            "amount" to balance(u).toPlainString(),
            "dueDate" to latest?.let { LocalDate.parse(it["dueDate"].asText()).format(longDate) })))
    }

    // Newest first: MyBills and MyPayments open invoices[0] as the latest bill.
    routes["getInvoices"] = authed { _, u ->
        result("ok", "invoices" to invoices(u).map {
            obj("invoiceNumber" to it["invoiceNumber"].asText(),
                "invoiceDate" to LocalDate.parse(it["date"].asText()).format(longDate),
                "dueDate" to LocalDate.parse(it["dueDate"].asText()).format(longDate),
                "totalAmount" to total(it),
                "path" to pathOf(it))
        })
    }

    // The app shows payments as negative amounts flipped back to positive.
    routes["getPayments"] = authed { _, u ->
        val account = u.data.path("account").asText()
        result("ok", "payments" to acct(u)["payments"].sortedByDescending { it["transactionDate"].asText() }.map {
            obj("accountNumber" to account,
                "transactionDate" to it["transactionDate"].asText(),
                "payment" to BigDecimal(it["amount"].asText()).negate())
        })
    }

    // "filename" is an invoice's "path"; the PDF is built from that invoice's own data.
    routes["viewInvoice"] = authed { r, u ->
        val name = r.body.path("filename").asText()
        val inv = acct(u)["invoices"].find { pathOf(it) == name }
        if (inv == null) result("error", "message" to "no such invoice")
        else result("ok", "filename" to name,
            "pdf" to Base64.getEncoder().encodeToString(invoicePdf(u, inv, total(inv))))
    }

    val ss2 = ids.getOrPut("ampliaSS2") { HashMap() }

    // Records the order and answers the 3DS page; the page posts to the receiveInfo URL
    // MakePaymentFAC waits for. The outcome is fixed here, from approvePayments.
    ss2["sale3DS2"] = authed { r, u ->
        val amount = r.body.path("ammount").asText().toBigDecimalOrNull()?.setScale(2, RoundingMode.HALF_UP)
        val card = r.body.path("cardNumber").asText()
        if (amount == null || amount.signum() <= 0 || !card.matches(Regex("\\d{13,19}")))
            return@authed result("error", "message" to "invalid amount or card number")
        val orderId = "AMP-" + u.data.path("account").asText() + "-" + (nextOrder++).toString().padStart(5, '0')
        val order = CardOrder(orderId, u.username, amount, card.takeLast(4), approvePayments)
        orders[orderId] = order
        if (order.approved) {
            (acct(u)["payments"] as ArrayNode).add(obj(
                "transactionDate" to LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")),
                "amount" to amount, "orderId" to orderId))
        }
        val html = """<html><body onload="document.forms[0].submit()">
            |<h3>Secure payment</h3><p>Verifying card ending ${order.cardLast} for $${amount.toPlainString()}...</p>
            |<form method="post" action="https://account-api.example/3DS2/receiveInfo">
            |<input type="hidden" name="orderId" value="$orderId"/><noscript><button type="submit">Continue</button></noscript>
            |</form></body></html>""".trimMargin()
        result("ok", "orderId" to orderId, "html" to html)
    }

    ss2["paymentLocalDetail"] = authed { r, u ->
        val o = orders[r.body.path("orderId").asText()]
        if (o == null || o.username != u.username) return@authed result("error", "message" to "no such order")
        result("ok", "transaction" to obj(
            "compose_orderId" to o.orderId,
            "paymentAmmount" to o.amount.toPlainString(),
            "cardLastDigits" to o.cardLast,
            "fac_reasonCode" to (if (o.approved) "1" else "2"),
            "fac_reasonCodeDescription" to (if (o.approved) "Transaction is approved." else "Transaction is declined."),
            "fac_reference" to "FAC-" + o.orderId))
    }
}

/** One A4 page: header, customer, invoice number and dates, the invoice's lines and their total. */
private fun invoicePdf(u: User, inv: JsonNode, total: BigDecimal): ByteArray {
    PDDocument().use { doc ->
        val page = PDPage(PDRectangle.A4)
        doc.addPage(page)
        val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
        val bold = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
        PDPageContentStream(doc, page).use { cs ->
            var y = 780f
            // Standard 14 fonts only encode WinAnsi, so anything else becomes '?'.
            fun text(s: String, f: PDType1Font, size: Float, x: Float, right: Boolean = false) {
                val t = s.map { if (it.code in 32..126 || it.code in 160..255) it else '?' }.joinToString("")
                cs.beginText()
                cs.setFont(f, size)
                cs.newLineAtOffset(if (right) x - f.getStringWidth(t) / 1000 * size else x, y)
                cs.showText(t)
                cs.endText()
            }
            fun money(v: BigDecimal) = "$" + v.setScale(2, RoundingMode.HALF_UP).toPlainString()
            val d = u.data
            text("AMPLIA", bold, 20f, 50f); y -= 28
            text("Invoice " + inv["invoiceNumber"].asText(), bold, 14f, 50f); y -= 24
            text("Customer: " + d.path("firstName").asText() + " " + d.path("lastName").asText(), font, 11f, 50f); y -= 16
            text("Account: " + d.path("account").asText(), font, 11f, 50f); y -= 16
            text("Invoice date: " + LocalDate.parse(inv["date"].asText()).format(longDate), font, 11f, 50f); y -= 16
            text("Due date: " + LocalDate.parse(inv["dueDate"].asText()).format(longDate), font, 11f, 50f); y -= 30
            text("Description", bold, 11f, 50f); text("Amount", bold, 11f, 545f, true); y -= 18
            for (l in inv["lines"]) {
                text(l["description"].asText(), font, 11f, 50f)
                text(money(BigDecimal(l["amount"].asText())), font, 11f, 545f, true); y -= 16
            }
            y -= 10
            text("Total", bold, 12f, 50f); text(money(total), bold, 12f, 545f, true)
        }
        val out = ByteArrayOutputStream()
        doc.save(out)
        return out.toByteArray()
    }
}
