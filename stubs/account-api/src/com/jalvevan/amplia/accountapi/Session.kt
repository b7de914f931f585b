// Part of the account API stand-in: login and session, password recovery, inbox, ads and the push token.
package com.jalvevan.amplia.accountapi

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import javax.imageio.ImageIO

private const val PAGE_SIZE = 10

/** The user fields login hands back (never the password or stored push token). */
private val userFields = listOf("username", "firstName", "lastName", "email", "mainPhone", "mobilePhone",
    "crmNumber", "account", "active", "forceUpdate")

private fun md5Hex(s: String): String =
    MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

/** A plain solid-colour PNG. */
private fun solidPng(rgb: Int, w: Int, h: Int): ByteArray {
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    img.setRGB(0, 0, w, h, IntArray(w * h) { rgb }, 0, w)
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

private fun AccountApi.userView(u: User): ObjectNode {
    val o = om.createObjectNode()
    for (f in userFields) u.data.get(f)?.let { o.set<JsonNode>(f, it.deepCopy()) }
    return o
}

fun AccountApi.registerSession() {
    // Inbox per username, seeded from data/inbox.json; "hoursAgo" becomes scheduled_millis.
    val inbox = HashMap<String, MutableList<ObjectNode>>()
    val now = System.currentTimeMillis()
    seed("inbox").properties().forEach { (name, msgs) ->
        inbox[name] = msgs.map { m ->
            (m as ObjectNode).deepCopy().apply {
                put("scheduled_millis", now - (remove("hoursAgo")?.asLong() ?: 0L) * 3_600_000L)
            }
        }.toMutableList()
    }

    // Ad images the stand-in serves itself, from data/ads.json.
    val ads = seed("ads")
    for (a in ads) {
        val rgb = a.path("color").asText("#808080").removePrefix("#").toInt(16)
        files[a.path("file").asText()] = "image/png" to solidPng(rgb, a.path("width").asInt(640), a.path("height").asInt(200))
    }

    routes["login"] = { r ->
        val u = userNamed(r.body.path("username").asText())
        val passwordOk = u != null && u.data.path("password").asText().equals(r.body.path("password").asText(), ignoreCase = true)
        when {
            u == null || !passwordOk ->
                result("error", "loggedIn" to false, "message" to "invalid username or password").apply { putNull("user") }
            !u.data.path("active").asBoolean(true) ->
                result("disabled", "loggedIn" to false, "user" to userView(u), "message" to "account disabled")
            else -> {
                u.token = newToken()
                result("ok", "loggedIn" to true, "token" to u.token, "user" to userView(u))
            }
        }
    }

    routes["logout"] = authed { _, u ->
        u.token = null
        result("ok")
    }

    routes["checkToken"] = { r -> if (r.user != null) result("ok") else result("loggedoff") }

    routes["forgotPassword"] = { r -> forgotPassword(r.body) }

    routes["updatePassword"] = authed { r, u ->
        val current = r.body.path("currentPassword").asText()
        val next = r.body.path("newPassword").asText()
        when {
            next.isBlank() -> result("error", "message" to "newPassword missing")
            !u.data.path("password").asText().equals(current, ignoreCase = true) ->
                result("error", "message" to "current password is incorrect")
            else -> {
                u.data.put("password", next.lowercase())
                u.data.put("forceUpdate", false)
                result("ok")
            }
        }
    }

    routes["getInbox"] = authed { r, u ->
        val status = r.body.path("messageStatus").asText()
        val page = r.body.path("page").asInt(0)
        val matching = inbox[u.username].orEmpty()
            .filter { status.isBlank() || it.path("status").asText().equals(status, ignoreCase = true) }
            .sortedByDescending { it.path("scheduled_millis").asLong() }
        val messages = if (page < 0) emptyList() else matching.drop(page * PAGE_SIZE).take(PAGE_SIZE)
        result("ok", "page" to page, "pageSize" to PAGE_SIZE, "total" to matching.size,
            "messages" to om.createArrayNode().addAll(messages))
    }

    routes["updateInbox"] = authed { r, u ->
        val all = r.body.path("markAllAsRead").asBoolean(false)
        val id = r.body.path("messageId").asText()
        val mine = inbox[u.username].orEmpty()
        if (!all && id.isBlank()) result("error", "message" to "send markAllAsRead or messageId") else {
            val changed = mine.filter { (all || it.path("messageId").asText() == id) && it.path("status").asText() != "read" }
            changed.forEach { it.put("status", "read") }
            result("ok", "updated" to changed.size, "unread" to mine.count { it.path("status").asText() != "read" })
        }
    }

    routes["getAd"] = authed { _, _ ->
        result("ok", "images" to ads.map {
            obj("imageHref" to "$baseUrl/${it.path("file").asText()}", "title" to it.path("title").asText())
        })
    }

    ids.getOrPut("ampliaSS2") { HashMap() }["updateUserMobileToken"] = authed { r, u ->
        val mobileToken = r.body.path("mobileToken").asText()
        if (mobileToken.isBlank()) result("error", "message" to "mobileToken missing") else {
            u.data.put("mobileToken", mobileToken)
            u.data.put("tokenType", r.body.path("tokenType").asText("Android"))
            result("ok")
        }
    }
}

/**
 * By email (just "username") or by SMS ("recoveryMode":"SMS" and "last4" of the account's phone):
 * sets a temporary password the user must change at next login. The stand-in sends nothing;
 * it prints the temporary password on its console.
 */
private fun AccountApi.forgotPassword(body: JsonNode): ObjectNode {
    val u = userNamed(body.path("username").asText()) ?: return result("error", "message" to "unknown username")
    if (!u.data.path("active").asBoolean(true)) return result("error", "message" to "account disabled")
    val sms = body.path("recoveryMode").asText().equals("SMS", ignoreCase = true)
    val sentTo: String
    if (sms) {
        val phone = u.data.path("mobilePhone").asText().ifBlank { u.data.path("mainPhone").asText() }.filter { it.isDigit() }
        if (phone.length < 4) return result("error", "message" to "no phone number on file")
        if (body.path("last4").asText().trim() != phone.takeLast(4))
            return result("error", "message" to "last four digits do not match the phone on file")
        sentTo = "*".repeat(phone.length - 4) + phone.takeLast(4)
    } else {
        val email = u.data.path("email").asText()
        if (!email.contains("@")) return result("error", "message" to "no email address on file")
        sentTo = email.take(1) + "***" + email.substring(email.indexOf('@'))
    }
    val temporary = "Tmp${(100000..999999).random()}!"
    u.data.put("password", md5Hex(temporary))
    u.data.put("forceUpdate", true)
    println("forgotPassword: temporary password for ${u.username} sent by ${if (sms) "SMS" else "email"} to $sentTo: $temporary")
    return result("ok", "recoveryMode" to (if (sms) "SMS" else "email"), "sentTo" to sentTo,
        "message" to "temporary password sent")
}
