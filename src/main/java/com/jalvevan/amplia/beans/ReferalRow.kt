/*
 * Holds one referral's business, contact, interest, type and status details as non-null values.
 */
package com.jalvevan.amplia.beans

import java.util.Date

/**
 * Reading any of these nine lateinit properties before assignment throws, so set every one first.
 */
class ReferalRow {
    lateinit var businessName: String
    lateinit var incidentDate: Date
    lateinit var name: String
    lateinit var address: String
    lateinit var email: String
    lateinit var contact: String
    lateinit var interestedIn: String
    lateinit var refType: String
    lateinit var status: String
}
