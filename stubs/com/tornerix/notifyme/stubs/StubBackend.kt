// Stands in for the world around the NotifyMe backend, for the host runner and tests: starts the
// backend stand-in, makes the outside world's calls (a system sending a notification with an API
// key, publishing a release) and reads what the backend received. Everything goes over HTTPS to the
// one server of the JVM, so these work from any Robolectric sandbox.
package com.tornerix.notifyme.stubs

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object StubBackend {
    class Response(val status: Int, val body: String) {
        val isSuccessful get() = status in 200..299
        val json: JsonObject get() = Json.parseToJsonElement(body).jsonObject
    }

    /** A notification as the backend stored it, and the push it would hand to the push service. */
    data class SentNotification(
        val notificationId: String,
        val token: String,
        val pushData: Map<String, String>,
        val item: JsonObject,
    )

    /** A webhook event: the JSON body the app posted, with its Authorization header. */
    data class FeedbackEvent(val receivedAt: String, val authorization: String, val event: JsonObject) {
        operator fun get(name: String): String? = (event[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }

    private val client by lazy { OkHttpClient() }
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** Starts the server once per JVM (idempotent); answers the base URL of the app's calls. */
    fun start(): String {
        StubBackendServer.ensureStarted()
        return StubBackendServer.BASE_URL
    }

    /** Any call to the stand-in, e.g. `request("PUT", "/api/notifyme/profile", body, apiKey)`. */
    fun request(method: String, path: String, body: JsonObject? = null, apiKey: String? = null): Response {
        val builder = Request.Builder().url(start() + path)
        apiKey?.let { builder.addHeader("Authorization", "Bearer $it") }
        builder.method(method, body?.toString()?.toRequestBody(jsonType))
        return client.newCall(builder.build()).execute().use { Response(it.code, it.body?.string().orEmpty()) }
    }

    /** The outside world: a system sends a notification through the backend with [apiKey]. */
    fun sendNotification(
        apiKey: String,
        title: String,
        body: String = "",
        actionType: String? = null,
        actionButtons: List<Pair<String, String>> = emptyList(),
        textReplyEnabled: Boolean = false,
        textReplyLabel: String? = null,
        customRoute: String? = null,
        url: String? = null,
        notificationId: String? = null,
    ): SentNotification {
        val request = buildJsonObject {
            put("title", title)
            put("body", body)
            actionType?.let { put("actionType", it) }
            put("actionButtons", JsonArray(actionButtons.map { (label, action) ->
                buildJsonObject { put("label", label); put("action", action) }
            }))
            put("textReplyEnabled", textReplyEnabled)
            textReplyLabel?.let { put("textReplyLabel", it) }
            customRoute?.let { put("customRoute", it) }
            url?.let { put("url", it) }
            notificationId?.let { put("notificationId", it) }
        }
        val reply = expect(request("POST", "/api/notifyme/notify", request, apiKey))
        val item = reply.getValue("notification").jsonObject
        val push = reply.getValue("push").jsonObject
        return SentNotification(
            notificationId = item.getValue("notificationId").jsonPrimitive.content,
            token = push.getValue("token").jsonPrimitive.content,
            pushData = push.getValue("data").jsonObject.mapValues { it.value.jsonPrimitive.content },
            item = item,
        )
    }

    /** The outside world: publishes a release; answers its update manifest (with apkUrl). */
    fun publishRelease(versionCode: Int, versionName: String, releaseNotes: String, apk: ByteArray): JsonObject =
        expect(
            request("POST", "/api/notifyme/releases", buildJsonObject {
                put("versionCode", versionCode)
                put("versionName", versionName)
                put("releaseNotes", releaseNotes)
                put("apkBase64", Base64.getEncoder().encodeToString(apk))
            })
        )

    /** The outside world withdraws every published release. */
    fun withdrawReleases() {
        expect(request("DELETE", "/api/notifyme/releases"))
    }

    /** Every webhook event the backend received so far, oldest first. */
    fun feedbackEvents(): List<FeedbackEvent> =
        (expect(request("GET", "/stub/feedback-events"))["items"] as JsonArray).map { element ->
            val record = element.jsonObject
            FeedbackEvent(
                receivedAt = record.getValue("receivedAt").jsonPrimitive.content,
                authorization = record.getValue("authorization").jsonPrimitive.content,
                event = record.getValue("event").jsonObject,
            )
        }

    /** The next webhook call answers HTTP [status] instead of storing the event. */
    fun failNextFeedback(status: Int) {
        expect(request("POST", "/stub/feedback-outage", buildJsonObject { put("status", status) }))
    }

    /**
     * The backend's record of a registered key (apiKey, installationId, token, appVersion, device,
     * label, username, publicKey, keyFingerprint, registeredAt, updatedAt, notificationCount), or
     * null when the key is unknown (never registered, or revoked).
     */
    fun registeredKey(apiKey: String): JsonObject? {
        val reply = request("GET", "/stub/device?apiKey=" + java.net.URLEncoder.encode(apiKey, "UTF-8"))
        return if (reply.status == 404) null else expect(reply)
    }

    private fun expect(reply: Response): JsonObject {
        check(reply.isSuccessful) { "Backend stand-in answered HTTP ${reply.status}: ${reply.body}" }
        return reply.json
    }
}
