// Part of the account API stand-in: notification types and each user's switched-off types (NotificationSettings).
package com.jalvevan.amplia.accountapi

/** ampliaSS2 ids notificationTypes and notificationPrefs, seeded from data/notices.json. */
fun AccountApi.registerNotices() {
    val seeded = seed("notices")
    // type -> enabled (types the provider offers; disabled ones are not offered to users)
    val types = LinkedHashMap<String, Boolean>()
    for (t in seeded["types"]) types[t["type"].asText()] = t["enabled"].asBoolean()
    // username -> the types the user switched off
    val off = HashMap<String, MutableSet<String>>()
    seeded.path("off").properties().forEach { (name, list) -> off[name] = list.map { it.asText() }.toMutableSet() }

    fun typeList(enabledOnly: Boolean) =
        types.filter { !enabledOnly || it.value }.map { (t, e) -> obj("type" to t, "enabled" to e) }

    val ss2 = ids.getOrPut("ampliaSS2") { HashMap() }
    ss2["notificationTypes"] = authed { _, _ -> result("ok", "types" to typeList(false)) }

    // No "action": the user's switched-off types. "add" switches "type" off, "remove" on again;
    // the reply then lists the enabled types the settings screen reloads from.
    ss2["notificationPrefs"] = authed { r, u ->
        val mine = off.getOrPut(u.username) { LinkedHashSet() }
        val action = r.body.path("action").asText()
        val type = r.body.path("type").asText()
        when {
            action.isEmpty() -> result("ok", "prefs" to mine.map { obj("type" to it) })
            types[type] != true -> result("error", "message" to "unknown notification type")
            action == "add" -> { mine.add(type); result("ok", "types" to typeList(true)) }
            action == "remove" -> { mine.remove(type); result("ok", "types" to typeList(true)) }
            else -> result("error", "message" to "unknown action")
        }
    }
}
