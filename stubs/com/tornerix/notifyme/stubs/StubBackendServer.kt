// Stands in for the NotifyMe backend (www.app-backend.example, api.notifyme.example,
// notify-service.example, www.sync-host.example, www.service.example, feedback.example): an HTTPS
// server inside the test JVM on 127.0.0.1:443, routed by path only. Its state is in StubBackendState.
package com.tornerix.notifyme.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import org.conscrypt.Conscrypt

/** An error answered as `{"msg": message}` with [status]. */
class StubApiError(val status: Int, message: String) : RuntimeException(message)

/**
 * Started once per JVM. Each Robolectric sandbox loads its own copy of this class, so the "started"
 * flag is a system property, checked under the lock of System.getProperties(). The state lives in
 * the server that the first caller started; every other sandbox reaches it over HTTPS only
 * (see StubBackend.kt), so no class of one sandbox is ever handed to another.
 */
object StubBackendServer {
    const val STARTED_PROPERTY = "notifyme.stub.backend.started"
    const val BASE_URL = "https://www.app-backend.example"
    private const val API = "/api/notifyme/"

    /** The loopback address the hosts file points the app's host names at. */
    private val ADDRESS = System.getProperty("notifyme.stub.address", "127.0.0.1")

    fun ensureStarted() {
        synchronized(System.getProperties()) {
            if (System.getProperty(STARTED_PROPERTY) != null) return
            start()
            System.setProperty(STARTED_PROPERTY, "$ADDRESS:443")
        }
    }

    private fun start() {
        val keystorePath = System.getProperty("notifyme.stub.keystore")
            ?: error("notifyme.stub.keystore is not set (see surefire's argLine in pom.xml)")
        val password = System.getProperty("notifyme.stub.password", "").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(keystorePath).inputStream().use { keyStore.load(it, password) }
        // SunJSSE breaks inside the Robolectric sandbox, so TLS comes from Conscrypt.
        val conscrypt = Security.getProvider("Conscrypt") ?: Conscrypt.newProvider()
        val keyManagers = KeyManagerFactory.getInstance("PKIX", conscrypt).apply { init(keyStore, password) }
        val sslContext = SSLContext.getInstance("TLS", conscrypt).apply { init(keyManagers.keyManagers, null, null) }
        val router = Router(StubBackendState())
        var failure: Throwable? = null
        // Threads inherit daemon status, so starting from a daemon thread keeps the server's
        // dispatcher from holding the JVM open.
        val starter = Thread {
            try {
                val server = HttpsServer.create(InetSocketAddress(ADDRESS, 443), 64)
                server.httpsConfigurator = HttpsConfigurator(sslContext)
                server.createContext("/", router)
                server.executor = Executors.newFixedThreadPool(4) { task ->
                    Thread(task, "notifyme-stub-backend").apply { isDaemon = true }
                }
                server.start()
            } catch (t: Throwable) {
                failure = t
            }
        }
        starter.isDaemon = true
        starter.start()
        starter.join()
        failure?.let { throw IllegalStateException("The backend stand-in could not start", it) }
    }

    private class Reply(val status: Int, val body: ByteArray, val contentType: String = "application/json; charset=utf-8")

    private class Router(private val state: StubBackendState) : HttpHandler {
        override fun handle(exchange: HttpExchange) {
            val reply = try {
                route(exchange)
            } catch (e: StubApiError) {
                json(e.status, state.error(e.message.orEmpty()))
            } catch (e: Exception) {
                json(500, state.error("Stand-in failure: $e"))
            }
            try {
                exchange.responseHeaders.add("Content-Type", reply.contentType)
                exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
                if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
            } finally {
                exchange.close()
            }
        }

        private fun route(exchange: HttpExchange): Reply {
            val method = exchange.requestMethod.uppercase()
            val path = exchange.requestURI.path.trimEnd('/')
            val query = parseQuery(exchange.requestURI.rawQuery)
            val bearer = exchange.requestHeaders.getFirst("Authorization")
                ?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
                ?.substring(7)?.trim().orEmpty()
            val body by lazy { readBody(exchange) }
            if (path.startsWith("/stub/")) {
                return when ("$method ${path.removePrefix("/stub/")}") {
                    "GET feedback-events" -> json(200, state.feedbackEvents())
                    "GET device" -> json(200, state.keyRecord(query["apiKey"].orEmpty()))
                    "POST feedback-outage" -> json(200, state.failNextFeedback(body))
                    else -> throw StubApiError(404, "Not found")
                }
            }
            if (!path.startsWith(API)) throw StubApiError(404, "Not found")
            val parts = path.removePrefix(API).split('/')
            val resource = parts.joinToString("/")
            return when {
                resource == "devices/register" -> only(method, "POST") { json(200, state.register(body)) }
                resource == "devices/revoke" -> only(method, "POST") { json(200, state.revoke(body)) }
                resource == "profile" -> only(method, "PUT") { json(200, state.updateProfile(bearer, body)) }
                resource == "history-sync" -> only(method, "GET") {
                    json(200, state.historySync(bearer, query["limit"]))
                }
                resource == "feedback" -> only(method, "POST") {
                    json(200, state.recordFeedback(exchange.requestHeaders.getFirst("Authorization"), body))
                }
                resource == "update-manifest" -> only(method, "GET") { json(200, state.updateManifest()) }
                resource == "messaging/transfer-session" -> only(method, "POST") {
                    json(200, state.createTransferSession(bearer, body))
                }
                resource == "messaging/transfer-claim" -> only(method, "POST") {
                    json(200, state.claimTransfer(bearer, body))
                }
                resource == "messaging/conversations" -> when (method) {
                    "GET" -> json(200, state.listConversations(bearer))
                    "POST" -> state.startConversation(bearer, body).let { (created, reply) -> json(if (created) 201 else 200, reply) }
                    else -> throw StubApiError(405, "Method not allowed")
                }
                parts.size == 3 && parts[0] == "messaging" && parts[1] == "conversations" -> when (method) {
                    "GET" -> json(200, state.conversation(bearer, parts[2]))
                    "DELETE" -> json(200, state.deleteConversation(bearer, parts[2]))
                    else -> throw StubApiError(405, "Method not allowed")
                }
                parts.size == 4 && parts[0] == "messaging" && parts[1] == "conversations" && parts[3] == "messages" ->
                    when (method) {
                        "POST" -> json(201, state.sendMessage(bearer, parts[2], body))
                        "DELETE" -> json(200, state.deleteMessages(bearer, parts[2], body))
                        else -> throw StubApiError(405, "Method not allowed")
                    }
                // apkUrl of a release: releases/<versionCode>/<file name>
                parts.size == 3 && parts[0] == "releases" -> only(method, "GET") {
                    Reply(200, state.releaseFile(parts[1]), "application/vnd.android.package-archive")
                }
                // The two calls of the outside world (never made by the app).
                resource == "notify" -> only(method, "POST") { json(201, state.sendNotification(bearer, body)) }
                resource == "releases" -> when (method) {
                    "POST" -> json(201, state.publishRelease(body))
                    "DELETE" -> json(200, state.withdrawReleases())
                    else -> throw StubApiError(405, "Method not allowed")
                }
                else -> throw StubApiError(404, "Not found")
            }
        }

        private fun only(method: String, allowed: String, block: () -> Reply): Reply =
            if (method == allowed) block() else throw StubApiError(405, "Method not allowed")

        private fun json(status: Int, element: JsonElement) =
            Reply(status, Json.encodeToString(JsonElement.serializer(), element).toByteArray(Charsets.UTF_8))

        private fun readBody(exchange: HttpExchange): JsonObject {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            if (text.isBlank()) return JsonObject(emptyMap())
            return runCatching { Json.parseToJsonElement(text) as JsonObject }
                .getOrElse { throw StubApiError(400, "The request body must be a JSON object") }
        }

        private fun parseQuery(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
                val name = pair.substringBefore('=')
                val value = pair.substringAfter('=', "")
                URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
    }
}
