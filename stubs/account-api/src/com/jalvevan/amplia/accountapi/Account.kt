package com.jalvevan.amplia.accountapi

import com.fasterxml.jackson.databind.JsonNode

/** MSDSS ids for the logged-in account's contact details (AccountInfo, AccountInfoEdit). */
fun AccountApi.registerAccount() {
    val msdss = ids.getOrPut("MSDSS") { HashMap() }

    // AccountInfo reads all five fields with isNull, so each one is always present.
    msdss["GetAccount"] = authed { _, u ->
        val d = u.data
        result("ok",
            "contactName" to "${d.path("firstName").asText()} ${d.path("lastName").asText()}".trim(),
            "crmNumber" to d.path("crmNumber").asText(),
            "account" to d.path("account").asText(),
            "email" to d.path("email").asText(),
            "mainPhone" to d.path("mainPhone").asText(),
            "mobilePhone" to d.path("mobilePhone").asText())
    }
    msdss["UpdateMainPhone"] = authed { r, u -> updatePhone(r, u, "mainPhone", true) }
    msdss["UpdateMobilePhone"] = authed { r, u -> updatePhone(r, u, "mobilePhone", false) }
}

/** Stores the body's [field] on the user: 7 to 15 digits, or empty where the number is optional. */
private fun AccountApi.updatePhone(r: Req, u: User, field: String, required: Boolean): JsonNode {
    val v = r.body.path(field).asText().trim()
    val digits = v.count { it.isDigit() }
    val valid = if (v.isEmpty()) !required else v.matches(Regex("[0-9 ()+.-]+")) && digits in 7..15
    if (!valid) return result("error", "message" to "invalid phone number")
    u.data.put(field, v)
    return result("ok", field to v)
}
