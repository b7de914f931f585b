/*
 * Pairs a title with a value; as a data class, equality compares both.
 */
package com.jalvevan.amplia.beans

data class ReferalDetailRow(
    val title: String,
    val value: String
)
