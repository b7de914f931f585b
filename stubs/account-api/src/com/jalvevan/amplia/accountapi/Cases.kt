package com.jalvevan.amplia.accountapi

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.time.Instant

/*
 * Case types (getIT), services (ampliaSS2 getCT) and the account's cases (MSDSS): contact-us,
 * referrals and service requests, told apart by the category of their case type. The app lists
 * only cases titled "SELF.<...>", reads createdon as epoch milliseconds, and for referrals and
 * service requests parses the description as the one-line JSON its create screens send.
 */
fun AccountApi.registerCases() {
    val types = seed("casetypes")   // code, title, owner, description, category, enable
    val services = seed("services") // serviceId, serviceDescription, enable
    fun typeOf(code: String): JsonNode? = types.firstOrNull { it["code"].asText() == code }

    // account -> its cases, in the shape the list calls answer with
    val cases = HashMap<String, MutableList<ObjectNode>>()
    fun addCase(account: String, type: JsonNode, title: String, owner: String, description: String, status: Int, createdon: Long) {
        cases.getOrPut(account) { ArrayList() }.add(obj(
            "createdon" to createdon, "caseTypeId" to type["code"].asText(), "caseTitle" to title,
            "caseType" to type["description"].asText(), "caseStatusId" to status,
            "description" to description, "ownerDomainname" to owner))
    }
    for (c in seed("cases")) {
        val type = typeOf(c["caseTypeId"].asText()) ?: error("cases.json: unknown caseTypeId ${c["caseTypeId"]}")
        val d = c["description"]
        addCase(c["account"].asText(), type,
            c.path("caseTitle").asText(type["title"].asText()), c.path("ownerDomainname").asText(type["owner"].asText()),
            if (d.isObject) om.writeValueAsString(d) else d.asText(),
            c["caseStatusId"].asInt(), Instant.parse(c["createdon"].asText()).toEpochMilli())
    }

    routes["getIT"] = authed { _, _ -> result("ok", "types" to types) }
    ids.getOrPut("ampliaSS2") { HashMap() }["getCT"] = authed { _, _ -> result("ok", "types" to services) }

    // The lists send crmNumber = username; the session's user names the account.
    fun listed(category: String) = authed { _, u ->
        val mine = cases[u.data["account"].asText()].orEmpty()
            .filter { typeOf(it["caseTypeId"].asText())?.get("category")?.asText() == category }
        result("ok", "incidentDTO" to mine)
    }
    val msdss = ids.getOrPut("MSDSS") { HashMap() }
    msdss["GetIncidentsByAccount"] = listed("CONTACTUS")
    msdss["GetReferralsByAccount"] = listed("REFERALS")
    msdss["GetRequestsByAccount"] = listed("SERVICEREQUEST")

    // Lists key cases by createdon, so no two get the same millisecond.
    var lastCreated = 0L
    msdss["CreateIncident"] = authed { r, u ->
        val type = typeOf(r.body.path("caseTypeCode").asText())
        val description = r.body.path("description").asText()
        if (type == null || !type["enable"].asBoolean()) result("error", "message" to "unknown case type")
        else if (description.isBlank()) result("error", "message" to "description is required")
        else {
            lastCreated = maxOf(System.currentTimeMillis(), lastCreated + 1)
            addCase(u.data["account"].asText(), type,
                r.body.path("title").asText().ifBlank { type["title"].asText() },
                r.body.path("ownerDomainname").asText().ifBlank { type["owner"].asText() },
                description, 1, lastCreated)
            result("ok", "createdon" to lastCreated)
        }
    }
}
