// Stands in for the NotifyMe backend's data: API keys with their devices, messaging accounts and
// chats, account transfers, synced notification history, webhook (feedback) events and releases,
// all held in memory. Request and response shapes follow the app's own DTOs; errors are {"msg"}.
package com.tornerix.notifyme.stubs

import java.nio.ByteBuffer
import java.time.Instant
import java.util.Base64
import java.util.TreeMap
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Usernames are kept lowercased as keys (unique, case-insensitive) with their display spelling in
 * [User]. Chats belong to usernames, so they follow a username when it moves to another API key
 * (key refresh, account transfer). Every public method runs under this object's lock.
 */
class StubBackendState {
    private class KeyRecord(val apiKey: String, val registeredAt: String) {
        var installationId = ""
        var token = ""
        var appVersion = ""
        var device = ""
        var label: String? = null
        var updatedAt = registeredAt
        var username: String? = null
        var publicKey: String? = null
        var keyFingerprint: String? = null
        val notifications = ArrayList<JsonObject>()
    }

    private class User(var name: String, var ownerKey: String?) {
        var publicKey: String? = null
        var keyFingerprint: String? = null
    }

    private class Message(val id: String, val sender: String, val sentAt: String, val encrypted: JsonObject) {
        val deletedFor = HashSet<String>()
    }

    private class Conversation(val id: String, val members: List<String>, val createdAt: Instant) {
        var updatedAt: Instant = createdAt
        val messages = ArrayList<Message>()
        val hiddenFor = HashSet<String>()
    }

    private class Transfer(val fromKey: String, val secret: String, val wrappedIdentity: JsonObject, val expiresAt: Instant)

    private class Release(val versionCode: Int, val versionName: String, val releaseNotes: String, val file: ByteArray)

    private val keys = LinkedHashMap<String, KeyRecord>()
    private val users = HashMap<String, User>()
    private val conversations = LinkedHashMap<String, Conversation>()
    private val transfers = HashMap<String, Transfer>()
    private val releases = TreeMap<Int, Release>()
    private val feedback = ArrayList<JsonObject>()

    fun error(message: String) = buildJsonObject { put("msg", message) }

    // --- devices/register, devices/revoke -------------------------------------------------------

    @Synchronized
    fun register(body: JsonObject): JsonObject {
        val apiKey = body.text("apiKey")?.trim().orEmpty()
        val token = body.text("token")?.trim().orEmpty()
        val installationId = body.text("installationId")?.trim().orEmpty()
        if (apiKey.isEmpty() || token.isEmpty() || installationId.isEmpty()) {
            throw StubApiError(400, "apiKey, installationId and token are required")
        }
        val now = Instant.now().toString()
        val key = keys.getOrPut(apiKey) { KeyRecord(apiKey, now) }
        key.installationId = installationId
        key.token = token
        key.appVersion = body.text("appVersion").orEmpty()
        key.device = body.text("device").orEmpty()
        body.text("profileLabel")?.trim()?.takeIf(String::isNotEmpty)?.let { key.label = it }
        key.updatedAt = now
        return keyJson(key)
    }

    @Synchronized
    fun revoke(body: JsonObject): JsonObject {
        val key = keys.remove(body.text("apiKey")?.trim().orEmpty()) ?: throw unknownKey()
        release(key)
        return buildJsonObject { put("revoked", true) }
    }

    // --- profile ---------------------------------------------------------------------------------

    @Synchronized
    fun updateProfile(bearer: String, body: JsonObject): JsonObject {
        val key = auth(bearer)
        val requested = body.text("username")?.trim()?.takeIf(String::isNotEmpty)
        if (requested != null) {
            if (!USERNAME.matches(requested)) {
                throw StubApiError(400, "Username must be 3-24 chars using letters, numbers, ., _, or -")
            }
            val lower = requested.lowercase()
            val holder = users[lower]?.ownerKey
            if (holder != null && holder != key.apiKey) throw StubApiError(409, "Username is already taken")
            if (key.username != lower) release(key)
            val user = users.getOrPut(lower) { User(requested, null) }
            user.name = requested
            user.ownerKey = key.apiKey
            key.username = lower
        }
        body.text("profileLabel")?.let { key.label = it.trim().ifEmpty { null } }
        body.text("publicKey")?.trim()?.takeIf(String::isNotEmpty)?.let { key.publicKey = it }
        body.text("keyFingerprint")?.trim()?.takeIf(String::isNotEmpty)?.let { key.keyFingerprint = it }
        key.username?.let(users::get)?.let { user ->
            user.publicKey = key.publicKey
            user.keyFingerprint = key.keyFingerprint
        }
        key.updatedAt = Instant.now().toString()
        return buildJsonObject {
            opt("sourceLabel", key.label)
            put("messaging", buildJsonObject { profileFields(key) })
        }
    }

    // --- messaging/conversations -------------------------------------------------------------------

    @Synchronized
    fun listConversations(bearer: String): JsonObject {
        val key = auth(bearer)
        val me = key.username
        val items = if (me == null) emptyList() else conversations.values
            .filter { me in it.members && me !in it.hiddenFor }
            .sortedByDescending { it.updatedAt }
            .map { conversationJson(it, me, withMessages = false) }
        return buildJsonObject {
            profileFields(key)
            put("items", JsonArray(items))
        }
    }

    /** Answers (created, {"conversation": ...}); an existing chat with that user is reused. */
    @Synchronized
    fun startConversation(bearer: String, body: JsonObject): Pair<Boolean, JsonObject> {
        val key = auth(bearer)
        val me = key.username ?: throw StubApiError(400, "Create a username before starting a chat.")
        val target = body.text("username")?.trim()?.lowercase()?.takeIf(String::isNotEmpty)
            ?: throw StubApiError(400, "A username is required.")
        if (users[target]?.ownerKey == null) throw StubApiError(404, "User was not found")
        // A chat with oneself has the one member.
        val members = listOf(me, target).distinct()
        val existing = conversations.values.firstOrNull { it.members == members || it.members == members.reversed() }
        val conversation = existing
            ?: Conversation(UUID.randomUUID().toString(), members, Instant.now())
                .also { conversations[it.id] = it }
        conversation.hiddenFor.remove(me)
        return (existing == null) to container(conversation, me)
    }

    @Synchronized
    fun conversation(bearer: String, id: String): JsonObject {
        val (conversation, me) = visible(bearer, id)
        return container(conversation, me)
    }

    @Synchronized
    fun sendMessage(bearer: String, id: String, body: JsonObject): JsonObject {
        val (conversation, me) = visible(bearer, id)
        val encrypted = body["encrypted"] as? JsonObject
        val cipherText = encrypted?.text("cipherText")?.trim().orEmpty()
        val iv = encrypted?.text("iv")?.trim().orEmpty()
        if (encrypted == null || cipherText.isEmpty() || iv.isEmpty()) {
            throw StubApiError(400, "An encrypted message with cipherText and iv is required.")
        }
        val stored = buildJsonObject {
            put("cipherText", cipherText)
            put("iv", iv)
            opt("algorithm", encrypted.text("algorithm"))
            opt("senderPublicKey", encrypted.text("senderPublicKey"))
            opt("senderKeyFingerprint", encrypted.text("senderKeyFingerprint"))
            (encrypted["version"] as? JsonPrimitive)?.intOrNull?.let { put("version", it) }
        }
        val now = Instant.now()
        conversation.messages += Message(UUID.randomUUID().toString(), me, now.toString(), stored)
        conversation.updatedAt = now
        // A new message brings a chat back for a participant who had deleted it.
        conversation.hiddenFor.clear()
        return container(conversation, me)
    }

    /** Deletes the messages for the caller; a message deleted by both participants is gone. */
    @Synchronized
    fun deleteMessages(bearer: String, id: String, body: JsonObject): JsonObject {
        val (conversation, me) = visible(bearer, id)
        val ids = (body["messageIds"] as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.trim() }
            .filter(String::isNotEmpty)
            .toSet()
        if (ids.isEmpty()) throw StubApiError(400, "Select at least one message to delete.")
        conversation.messages.filter { it.id in ids }.forEach { it.deletedFor += me }
        conversation.messages.removeAll { it.deletedFor.containsAll(conversation.members) }
        return container(conversation, me)
    }

    /** Deletes the chat for the caller; once both participants deleted it, it is gone. */
    @Synchronized
    fun deleteConversation(bearer: String, id: String): JsonObject {
        val (conversation, me) = visible(bearer, id)
        conversation.hiddenFor += me
        conversation.messages.forEach { it.deletedFor += me }
        conversation.messages.removeAll { it.deletedFor.containsAll(conversation.members) }
        if (conversation.hiddenFor.containsAll(conversation.members)) conversations.remove(conversation.id)
        return buildJsonObject { put("deleted", true) }
    }

    // --- messaging/transfer-session, messaging/transfer-claim --------------------------------------

    @Synchronized
    fun createTransferSession(bearer: String, body: JsonObject): JsonObject {
        val key = auth(bearer)
        val me = key.username ?: throw StubApiError(400, "Create a username before starting account transfer.")
        val secret = body.text("transferSecret")?.trim().orEmpty()
        if (secret.isEmpty() || secret.length % 2 != 0 || secret.any { Character.digit(it, 16) < 0 }) {
            throw StubApiError(400, "The transfer secret is invalid.")
        }
        val wrapped = body["wrappedIdentity"] as? JsonObject
        val cipherText = wrapped?.text("cipherText")?.trim().orEmpty()
        val iv = wrapped?.text("iv")?.trim().orEmpty()
        if (cipherText.isEmpty() || iv.isEmpty()) throw StubApiError(400, "The wrapped identity is missing.")
        val ttlSeconds = System.getProperty("notifyme.stub.transferTtlSeconds")?.toLongOrNull() ?: 300L
        val expiresAt = Instant.now().plusSeconds(ttlSeconds)
        transfers[me] = Transfer(
            fromKey = key.apiKey,
            secret = secret,
            wrappedIdentity = buildJsonObject {
                put("cipherText", cipherText)
                put("iv", iv)
                put("version", (wrapped?.get("version") as? JsonPrimitive)?.intOrNull ?: 1)
            },
            expiresAt = expiresAt,
        )
        return buildJsonObject {
            put("username", users.getValue(me).name)
            put("expiresAt", expiresAt.toString())
        }
    }

    @Synchronized
    fun claimTransfer(bearer: String, body: JsonObject): JsonObject {
        val key = auth(bearer)
        val name = body.text("username")?.trim()?.lowercase().orEmpty()
        val otp = body.text("otp")?.trim().orEmpty()
        val transfer = transfers[name] ?: throw StubApiError(410, "No account transfer is waiting for this username.")
        val user = users[name]
        if (Instant.now().isAfter(transfer.expiresAt) || user == null || user.ownerKey != transfer.fromKey) {
            transfers.remove(name)
            throw StubApiError(410, "The account transfer has expired.")
        }
        // The code of the current 15-second step, or of the one before (it may have just rolled).
        val step = System.currentTimeMillis() / OTP_WINDOW_MILLIS
        if (otp != transferOtp(transfer.secret, step) && otp != transferOtp(transfer.secret, step - 1)) {
            throw StubApiError(400, "The transfer code is not valid.")
        }
        transfers.remove(name)
        keys[transfer.fromKey]?.username = null
        if (key.username != name) release(key)
        key.username = name
        key.publicKey = user.publicKey
        key.keyFingerprint = user.keyFingerprint
        user.ownerKey = key.apiKey
        return buildJsonObject {
            put("username", user.name)
            put("transferSecret", transfer.secret)
            put("wrappedIdentity", transfer.wrappedIdentity)
        }
    }

    // --- history-sync and the outside world's notification call ------------------------------------

    @Synchronized
    fun historySync(bearer: String, limit: String?): JsonObject {
        val key = auth(bearer)
        val count = limit?.trim()?.toIntOrNull()?.coerceIn(1, 500) ?: 40
        return buildJsonObject { put("items", JsonArray(key.notifications.asReversed().take(count))) }
    }

    /**
     * A system sending a notification with an API key: stored for history-sync. Answers the stored
     * item and the push the backend would hand to the push service (the key's token and FCM data).
     */
    @Synchronized
    fun sendNotification(bearer: String, body: JsonObject): JsonObject {
        val key = auth(bearer)
        val title = body.text("title")?.trim().orEmpty()
        if (title.isEmpty()) throw StubApiError(400, "A notification needs a title.")
        val buttons = (body["actionButtons"] as? JsonArray).orEmpty().map { element ->
            val button = element as? JsonObject
            val label = button?.text("label")?.trim().orEmpty()
            val action = button?.text("action")?.trim().orEmpty()
            if (label.isEmpty() || action.isEmpty()) throw StubApiError(400, "Each action button needs a label and an action.")
            buildJsonObject { put("label", label); put("action", action) }
        }
        val id = body.text("notificationId")?.trim()?.takeIf(String::isNotEmpty) ?: UUID.randomUUID().toString()
        val text = body.text("body").orEmpty()
        val actionType = body.text("actionType")?.trim()?.lowercase()?.takeIf(String::isNotEmpty) ?: "open_home"
        val textReply = (body["textReplyEnabled"] as? JsonPrimitive)?.booleanOrNull ?: false
        val replyLabel = body.text("textReplyLabel")?.trim()?.takeIf(String::isNotEmpty)
        val customRoute = body.text("customRoute")?.trim()?.takeIf(String::isNotEmpty)
        val preview = if (key.apiKey.length > 12) key.apiKey.take(8) + "…" + key.apiKey.takeLast(4) else key.apiKey
        val item = buildJsonObject {
            put("notificationId", id)
            put("title", title)
            put("body", text)
            put("actionType", actionType)
            put("actionButtons", JsonArray(buttons))
            put("textReplyEnabled", textReply)
            opt("textReplyLabel", replyLabel)
            put("receivedAt", Instant.now().toString())
            opt("customRoute", customRoute)
            put("apiKeyPreview", preview)
            opt("sourceLabel", key.label)
        }
        key.notifications += item
        val data = buildJsonObject {
            put("id", id)
            put("title", title)
            put("body", text)
            put("actionType", actionType)
            if (buttons.isNotEmpty()) put("buttons", JsonArray(buttons).toString())
            put("textReplyEnabled", textReply.toString())
            opt("textReplyLabel", replyLabel)
            opt("customRoute", customRoute)
            opt("url", body.text("url")?.trim()?.takeIf(String::isNotEmpty))
            put("apiKeyPreview", preview)
            opt("sourceLabel", key.label)
        }
        return buildJsonObject {
            put("notification", item)
            put("push", buildJsonObject { put("token", key.token); put("data", data) })
        }
    }

    // --- feedback (the webhook) --------------------------------------------------------------------

    /** Statuses the next webhook calls answer with, as during an outage of the endpoint. */
    private val feedbackOutage = ArrayDeque<Int>()

    @Synchronized
    fun failNextFeedback(body: JsonObject): JsonObject {
        feedbackOutage += (body.getValue("status") as JsonPrimitive).int
        return buildJsonObject { put("queued", feedbackOutage.size) }
    }

    @Synchronized
    fun recordFeedback(authorization: String?, body: JsonObject): JsonObject {
        feedbackOutage.removeFirstOrNull()?.let { throw StubApiError(it, "The webhook endpoint is unavailable.") }
        if (authorization.isNullOrBlank()) throw StubApiError(401, "The webhook key is missing.")
        if (body.text("event").isNullOrBlank()) throw StubApiError(400, "An event is required.")
        feedback += buildJsonObject {
            put("receivedAt", Instant.now().toString())
            put("authorization", authorization)
            put("event", body)
        }
        return buildJsonObject { put("received", true) }
    }

    @Synchronized
    fun feedbackEvents() = buildJsonObject { put("items", JsonArray(feedback.toList())) }

    @Synchronized
    fun keyRecord(apiKey: String): JsonObject =
        keyJson(keys[apiKey] ?: throw StubApiError(404, "Unknown API key"))

    // --- update-manifest, the release file and the outside world's publishing ----------------------

    @Synchronized
    fun updateManifest(): JsonObject =
        manifestJson(releases.lastEntry()?.value ?: throw StubApiError(404, "No release has been published."))

    /** The outside world withdraws every release, as before the first one. */
    @Synchronized
    fun withdrawReleases(): JsonObject {
        releases.clear()
        return buildJsonObject { put("withdrawn", true) }
    }

    @Synchronized
    fun releaseFile(versionCode: String): ByteArray =
        releases[versionCode.toIntOrNull()]?.file ?: throw StubApiError(404, "Release was not found.")

    @Synchronized
    fun publishRelease(body: JsonObject): JsonObject {
        val versionCode = (body["versionCode"] as? JsonPrimitive)?.intOrNull
        val versionName = body.text("versionName")?.trim().orEmpty()
        val file = runCatching { Base64.getDecoder().decode(body.text("apkBase64").orEmpty()) }.getOrNull()
        if (versionCode == null || versionCode <= 0 || versionName.isEmpty() || file == null || file.isEmpty()) {
            throw StubApiError(400, "versionCode, versionName and apkBase64 are required.")
        }
        if (versionCode in releases) throw StubApiError(409, "Release $versionCode already exists.")
        val release = Release(versionCode, versionName, body.text("releaseNotes").orEmpty(), file)
        releases[versionCode] = release
        return manifestJson(release)
    }

    // --- helpers -----------------------------------------------------------------------------------

    private fun auth(bearer: String): KeyRecord = keys[bearer] ?: throw unknownKey()

    private fun unknownKey() = StubApiError(401, "Unknown API key")

    private fun visible(bearer: String, id: String): Pair<Conversation, String> {
        val me = auth(bearer).username
        val conversation = conversations[id.trim()]
        if (me == null || conversation == null || me !in conversation.members || me in conversation.hiddenFor) {
            throw StubApiError(404, "Conversation was not found")
        }
        return conversation to me
    }

    /** The key loses its username (it stays known for chats) and any transfer it started. */
    private fun release(key: KeyRecord) {
        val name = key.username ?: return
        users[name]?.takeIf { it.ownerKey == key.apiKey }?.ownerKey = null
        if (transfers[name]?.fromKey == key.apiKey) transfers.remove(name)
        key.username = null
    }

    private fun JsonObjectBuilder.profileFields(key: KeyRecord) {
        opt("username", key.username?.let { users[it]?.name })
        opt("publicKey", key.publicKey)
        opt("keyFingerprint", key.keyFingerprint)
    }

    private fun container(conversation: Conversation, me: String) =
        buildJsonObject { put("conversation", conversationJson(conversation, me, withMessages = true)) }

    private fun conversationJson(conversation: Conversation, me: String, withMessages: Boolean): JsonObject {
        val peer = conversation.members.firstOrNull { it != me } ?: me
        val messages = conversation.messages.filter { me !in it.deletedFor }
        return buildJsonObject {
            put("id", conversation.id)
            put("peerUsername", users[peer]?.name ?: peer)
            put("participants", JsonArray(conversation.members.map { participantJson(it, it == me) }))
            put("createdAt", conversation.createdAt.toString())
            put("updatedAt", conversation.updatedAt.toString())
            messages.lastOrNull()?.let {
                put("lastMessageAt", it.sentAt)
                put("lastMessagePreview", "Encrypted message")
            }
            if (withMessages) {
                put("messages", JsonArray(messages.map { message ->
                    buildJsonObject {
                        put("id", message.id)
                        put("sentAt", message.sentAt)
                        put("sender", participantJson(message.sender, message.sender == me))
                        put("encrypted", message.encrypted)
                    }
                }))
            }
            put("encryption", buildJsonObject {
                put("mode", "end_to_end")
                put("secureConversationMetadata", false)
            })
        }
    }

    private fun participantJson(name: String, self: Boolean): JsonObject {
        val user = users[name]
        return buildJsonObject {
            put("username", user?.name ?: name)
            put("self", self)
            opt("publicKey", user?.publicKey)
            opt("keyFingerprint", user?.keyFingerprint)
        }
    }

    private fun keyJson(key: KeyRecord) = buildJsonObject {
        put("apiKey", key.apiKey)
        put("installationId", key.installationId)
        put("token", key.token)
        put("appVersion", key.appVersion)
        put("device", key.device)
        opt("label", key.label)
        profileFields(key)
        put("registeredAt", key.registeredAt)
        put("updatedAt", key.updatedAt)
        put("notificationCount", key.notifications.size)
    }

    private fun manifestJson(release: Release) = buildJsonObject {
        put("versionCode", release.versionCode)
        put("versionName", release.versionName)
        val fileName = "NotifyMe-" + release.versionName.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".apk"
        put("apkUrl", "${StubBackendServer.BASE_URL}/api/notifyme/releases/${release.versionCode}/$fileName")
        put("releaseNotes", release.releaseNotes)
    }

    private fun JsonObject.text(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content

    private fun JsonObjectBuilder.opt(name: String, value: String?) {
        if (value != null) put(name, value)
    }

    companion object {
        private val USERNAME = Regex("^[A-Za-z0-9._-]{3,24}$")
        private const val OTP_WINDOW_MILLIS = 15_000L

        /** The rule of MessagingCryptoRepository.currentTransferOtp: HMAC-SHA1 TOTP, 15 s steps. */
        fun transferOtp(secretHex: String, step: Long): String {
            val secret = secretHex.trim()
            val keyBytes = ByteArray(secret.length / 2) { secret.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(keyBytes, "HmacSHA1")) }
            val digest = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
            val offset = digest.last().toInt() and 0x0F
            val binary = ((digest[offset].toInt() and 0x7f) shl 24) or
                ((digest[offset + 1].toInt() and 0xff) shl 16) or
                ((digest[offset + 2].toInt() and 0xff) shl 8) or
                (digest[offset + 3].toInt() and 0xff)
            return (binary % 1_000_000).toString().padStart(6, '0')
        }
    }
}
