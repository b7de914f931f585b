/*
 * Holds a payment amount, zero by default, with nullable date and account strings.
 */
package com.jalvevan.amplia.beans

class PaymentRow {
    var tDate: String? = null
    var payment = .0
    var account: String? = null
}
