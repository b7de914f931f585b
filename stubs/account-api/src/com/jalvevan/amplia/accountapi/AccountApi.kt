/*
 * Stand-in for the provider's account API, which can't be had here. It is a small working
 * replacement written from the app's callers: POST /<path> with a JSON body, JSON answers,
 * state kept in memory and seeded from the JSON files in stubs/account-api/data.
 * Run it with: mvn -q test-compile exec:java@account-api
 */
package com.jalvevan.amplia.accountapi

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID

/** One request: the parsed body and, where the body names a logged-in user, that user. */
class Req(val body: JsonNode, val user: User?)

class User(val data: ObjectNode) {
    val username: String get() = data["username"].asText()
    var token: String? = null
}

/** Answers the account API's paths from the state it holds. */
class AccountApi(val dataDir: File) {
    val om = ObjectMapper()
    val users = LinkedHashMap<String, User>()

    /** Plain paths, e.g. "login", "getInbox", "SmartWiFi/getDevices". */
    val routes = HashMap<String, (Req) -> JsonNode>()
    /** Paths that carry an "id" in the body (MSDSS, ampliaSS2, QandA): path -> id -> handler. */
    val ids = HashMap<String, HashMap<String, (Req) -> JsonNode>>()
    /** GET paths the stand-in serves itself (ad images, portal pages): path -> content type and bytes. */
    val files = HashMap<String, Pair<String, ByteArray>>()
    var baseUrl = ""

    init {
        for (u in seed("users")) users[u["username"].asText()] = User(u as ObjectNode)
        registerSession()
        registerAccount()
        registerBilling()
        registerWifi()
        registerCases()
        registerQandA()
        registerNotices()
    }

    /** The array in data/<name>.json. */
    fun seed(name: String): JsonNode = om.readTree(File(dataDir, "$name.json"))

    fun obj(vararg pairs: Pair<String, Any?>): ObjectNode {
        val o = om.createObjectNode()
        for ((k, v) in pairs) o.set<JsonNode>(k, om.valueToTree(v))
        return o
    }

    fun result(r: String, vararg pairs: Pair<String, Any?>): ObjectNode = obj("result" to r, *pairs)

    fun newToken(): String = UUID.randomUUID().toString()

    /** The user with this username in any letter case (Login.kt sends it upper-cased). */
    fun userNamed(name: String): User? =
        users[name] ?: users.values.firstOrNull { it.username.equals(name.trim(), ignoreCase = true) }

    /** The user whose current token the body carries, or null. */
    fun sessionOf(body: JsonNode): User? {
        val u = userNamed(body.path("username").asText()) ?: return null
        return if (u.token != null && u.token == body.path("token").asText()) u else null
    }

    /** A route that needs a session: answers "loggedoff" without one. */
    fun authed(handler: (Req, User) -> JsonNode): (Req) -> JsonNode =
        { r -> if (r.user == null) result("loggedoff") else handler(r, r.user) }

    fun answer(path: String, body: JsonNode): JsonNode {
        val req = Req(body, sessionOf(body))
        val byId = ids[path]
        if (byId != null) {
            val h = byId[body.path("id").asText()] ?: return result("error", "message" to "unknown id")
            return h(req)
        }
        val h = routes[path] ?: return result("error", "message" to "unknown path")
        return h(req)
    }

    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        baseUrl = "http://127.0.0.1:${server.address.port}"
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        return server
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimStart('/')
            val file = files[path]
            val (type, bytes) = if (ex.requestMethod == "GET" && file != null) file else {
                val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                val body = if (text.isBlank()) om.createObjectNode() else om.readTree(text)
                val out = synchronized(this) { answer(path, body) }
                "application/json" to om.writeValueAsBytes(out)
            }
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        } catch (e: Exception) {
            e.printStackTrace()
            ex.sendResponseHeaders(500, -1)
        } finally {
            ex.close()
        }
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8480
    val dir = File(args.getOrNull(1) ?: "stubs/account-api/data")
    val api = AccountApi(dir)
    api.start(port)
    println("account API stand-in on ${api.baseUrl}")
}
