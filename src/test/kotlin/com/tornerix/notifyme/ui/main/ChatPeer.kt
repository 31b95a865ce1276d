/*
 * Helpers for the messaging tests. signUp gives the app's own account an API key, a backend
 * registration and optionally a username. ChatPeer builds a second user that calls StubBackend
 * directly. A peer registers a device and publishes a profile with its public key when
 * constructed, then starts chats, reads them and posts messages encrypted to the other
 * participant's published key. SecondIdentityStore prefixes preference file names so the peer's
 * MessagingCryptoRepository keeps its identity apart from the app's.
 */
package com.tornerix.notifyme.ui.main

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import com.tornerix.notifyme.TestHost
import com.tornerix.notifyme.core.util.appJson
import com.tornerix.notifyme.data.messaging.MessagingCryptoRepository
import com.tornerix.notifyme.data.model.EncryptedMessagePayload
import com.tornerix.notifyme.stubs.StubBackend
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The app's own account: an API key registered with the backend and, if given, a username. */
fun signUp(username: String?): String = TestHost.offMain {
    // Runs the body through TestHost.offMain and answers the new key's value.
    val container = TestHost.app.container
    val apiKey = container.settingsRepository.addDeviceApiKey("Phone").value
    // The push token is derived from the key, so each account gets a distinct one.
    container.deviceRegistrationRepository.registerApiKey(apiKey, "push-$apiKey")
    if (username != null) container.messagingRepository.saveUsername(username)
    apiKey
}

/**
 * Eight characters of a random UUID after the prefix, for example ann_1a2b3c4d.
 */
fun uniqueName(prefix: String) = prefix + "_" + UUID.randomUUID().toString().take(8)

/** Another messaging user at the backend, with its own API key, username and P-256 identity. */
class ChatPeer(prefix: String) {
    val username = uniqueName(prefix)
    val apiKey = "nm_peer_" + UUID.randomUUID()
    // Declared before identity, which uses it; property initializers run in declaration order.
    val crypto = MessagingCryptoRepository(SecondIdentityStore(username), appJson())
    val identity = crypto.ensureIdentity()

    // Registration comes first so the backend knows apiKey, which every call, including the
    // profile update, is sent with.
    init {
        call("POST", "/api/notifyme/devices/register", buildJsonObject {
            put("apiKey", apiKey); put("installationId", username); put("token", "push-$username")
        })
        call("PUT", "/api/notifyme/profile", buildJsonObject {
            put("username", username); put("publicKey", identity.publicKey); put("keyFingerprint", identity.keyFingerprint)
        })
    }

    /** Starts (or reopens) the chat with [other]; answers its id. */
    fun startChat(other: String): String =
        call("POST", CONVERSATIONS, buildJsonObject { put("username", other) })
            .getValue("conversation").jsonObject.getValue("id").jsonPrimitive.content

    fun conversation(id: String): JsonObject = call("GET", "$CONVERSATIONS/$id").getValue("conversation").jsonObject

    /** Encrypts [text] to the other participant's published key and posts it. */
    fun send(conversationId: String, text: String) {
        // The participant not flagged self is the other user; first() throws if there is none.
        val other = conversation(conversationId).getValue("participants").jsonArray.map { it.jsonObject }
            .first { !it.getValue("self").jsonPrimitive.boolean }
        val payload = crypto.encryptMessage(text, other.getValue("publicKey").jsonPrimitive.content)
        call("POST", "$CONVERSATIONS/$conversationId/messages", buildJsonObject {
            // Only the encrypted payload is posted; the plaintext is not part of the body.
            put("encrypted", appJson().encodeToJsonElement(EncryptedMessagePayload.serializer(), payload))
        })
    }

    fun call(method: String, path: String, body: JsonObject? = null): JsonObject {
        val reply = StubBackend.request(method, path, body, apiKey)
        // Any unsuccessful status throws with its status and body, so a failing setup call stops
        // the test at that point.
        check(reply.isSuccessful) { "HTTP ${reply.status}: ${reply.body}" }
        return reply.json
    }

    companion object {
        const val CONVERSATIONS = "/api/notifyme/messaging/conversations"
    }
}

/** The app's context with its own preferences, so a MessagingCryptoRepository keeps a second identity. */
class SecondIdentityStore(private val name: String) : ContextWrapper(TestHost.app) {
    /**
     * Returning itself keeps the preference override in force for code that asks for the
     * application context.
     */
    override fun getApplicationContext(): Context = this

    override fun getSharedPreferences(file: String, mode: Int): SharedPreferences =
        super.getSharedPreferences("$name-$file", mode)
}
