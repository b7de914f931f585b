package com.jalvevan.amplia.accountapi

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

/** An open Smart Wi-Fi portal session: who opened it, for which device, and the page it serves. */
private class SmartWiFiPortal(val username: String, val mac: String, val path: String)

/**
 * The home gateway's radios (getDLOWiFi, updateWifi) and the Smart Wi-Fi devices with their
 * portal. Device settings are only data here: nothing is sent to any device.
 */
fun AccountApi.registerWifi() {
    // username -> {"radios": [...], "devices": [...]}
    val homes = HashMap<String, ObjectNode>()
    for (h in seed("wifi")) homes[h["username"].asText()] = h as ObjectNode
    val portals = HashMap<String, SmartWiFiPortal>()

    fun radios(u: User): List<ObjectNode> = homes[u.username]?.path("radios")?.map { it as ObjectNode } ?: emptyList()
    fun devices(u: User): List<JsonNode> = homes[u.username]?.path("devices")?.toList() ?: emptyList()

    // An empty "wifi" array is the app's "no info" case.
    routes["getDLOWiFi"] = authed { _, u ->
        result("ok", "wifi" to radios(u).sortedBy { it["index"].asInt() }.map {
            obj("index" to it["index"].asInt(), "ssid" to it["ssid"].asText(),
                "status" to it["status"].asText(), "password" to it["password"].asText())
        })
    }

    // parameter "password" (8 to 63 characters, as WPA2 asks) or "SSID" (1 to 32) of radio "radio".
    routes["updateWifi"] = authed { r, u ->
        val radio = radios(u).find { it["index"].asInt() == r.body.path("radio").asInt(-1) }
            ?: return@authed result("error", "message" to "no such radio")
        val value = r.body.path("value").asText()
        when (r.body.path("parameter").asText().lowercase()) {
            "password" -> {
                if (value.length !in 8..63) return@authed result("error", "message" to "password must have 8 to 63 characters")
                radio.put("password", value)
            }
            "ssid" -> {
                if (value.isBlank() || value.length > 32) return@authed result("error", "message" to "SSID must have 1 to 32 characters")
                radio.put("ssid", value)
            }
            else -> return@authed result("error", "message" to "unknown parameter")
        }
        result("ok")
    }

    routes["SmartWiFi/getDevices"] = authed { _, u ->
        result("ok", "devices" to devices(u).map {
            obj("serialNumber" to it["serialNumber"].asText(), "type" to it["type"].asText(), "model" to it["model"].asText())
        })
    }

    // Opens a portal session for one of the user's devices; its page is served at "url" until logout.
    routes["SmartWiFi/login"] = authed { r, u ->
        val dev = devices(u).find { it["serialNumber"].asText() == r.body.path("serialNumber").asText() }
            ?: return@authed result("error", "message" to "no such device")
        val mobileId = newToken()
        val mac = dev["mac"].asText()
        val path = "SmartWiFi/portal/$mobileId"
        files[path] = "text/html; charset=utf-8" to portalPage(u, dev).toByteArray()
        portals[mobileId] = SmartWiFiPortal(u.username, mac, path)
        result("ok", "url" to "$baseUrl/$path", "mobileId" to mobileId, "mac" to mac,
            "serialNumber" to dev["serialNumber"].asText())
    }

    // Ends the session named by mobileId and mac: its page is no longer served.
    routes["SmartWiFi/logout"] = authed { r, u ->
        val mobileId = r.body.path("mobileId").asText()
        val p = portals[mobileId]
        if (p == null || p.username != u.username || p.mac != r.body.path("mac").asText())
            return@authed result("error", "message" to "no such portal session")
        portals.remove(mobileId)
        files.remove(p.path)
        result("ok")
    }
}

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** The device and its settings, read-only. */
private fun portalPage(u: User, dev: JsonNode): String {
    val rows = dev.path("settings").fields().asSequence().joinToString("") {
        "<tr><td>${esc(it.key)}</td><td>${esc(it.value.asText())}</td></tr>"
    }
    return """<!DOCTYPE html><html><head><meta name="viewport" content="width=device-width"><title>My Smart Wi-Fi</title></head>
        |<body><h2>My Smart Wi-Fi</h2><p>${esc(u.data.path("firstName").asText())}'s ${esc(dev["type"].asText())}
        |${esc(dev["model"].asText())}, serial ${esc(dev["serialNumber"].asText())}, MAC ${esc(dev["mac"].asText())}</p>
        |<table>$rows</table></body></html>""".trimMargin()
}
