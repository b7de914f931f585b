/*
 * Holds integer image and radio values, zero by default, with a nullable SSID and band.
 */
package com.jalvevan.amplia.beans

class WiFiRow {
    var image = 0
    var radio = 0
    var ssid: String? = null
    var band: String? = null
}
