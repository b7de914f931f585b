package com.jalvevan.amplia.beans

/**
 * The strings stay null until assigned; total starts at 0.0.
 */
class BillRow {
    var invoiceId: String? = null
    var link: String? = null
    var total = 0f
    var month: String? = null
}
