package com.jalvevan.amplia.beans

/**
 * Both fields stay null until assigned.
 */
class AccountInfoRow {
    var fieldName: String? = null
    var fieldData: String? = null
}
