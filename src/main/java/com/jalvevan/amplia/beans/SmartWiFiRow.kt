/*
 * Holds a nullable serial and type, both null until assigned.
 */
package com.jalvevan.amplia.beans

class SmartWiFiRow {
    var serial: String? = null
    var type: String? = null
}
