/*
 * Registers and revokes device API keys with a remote service over HTTP. Stored keys come from
 * SettingsRepository, which is first asked to make sure an installation id exists. Each
 * registration posts a JSON body holding the key, installation id, FCM token, app version, device
 * description and an optional label. The blocking OkHttp calls run on the IO dispatcher, and a
 * response outside the success range throws IllegalStateException instead of returning a failure
 * value.
 */
package com.tornerix.notifyme.data.device

import android.content.Context
import com.tornerix.notifyme.core.util.appVersionName
import com.tornerix.notifyme.core.util.deviceDescription
import com.tornerix.notifyme.data.model.DeviceApiKeyEntry
import com.tornerix.notifyme.data.preferences.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class DeviceRegistrationRepository(
    private val context: Context,
    private val json: Json,
    private val okHttpClient: OkHttpClient,
    private val settingsRepository: SettingsRepository
) {
    suspend fun ensureLocalApiKeys(): List<DeviceApiKeyEntry> {
        // Makes sure an installation id exists before the keys are read.
        settingsRepository.getOrCreateInstallationId()
        return settingsRepository.getDeviceApiKeys()
    }

    /**
     * The label is trimmed and a blank one becomes null. For example, " Work " is sent as "Work"
     * and "   " is sent as null. The function returns Unit.
     */
    suspend fun registerApiKey(apiKey: String, fcmToken: String, profileLabel: String? = null) =
        withContext(Dispatchers.IO) {
            val installationId = settingsRepository.getOrCreateInstallationId()
            val request = DeviceRegistrationRequest(
                apiKey = apiKey,
                installationId = installationId,
                token = fcmToken,
                appVersion = context.appVersionName(),
                device = context.deviceDescription(),
                profileLabel = profileLabel?.trim()?.takeIf { it.isNotEmpty() }
            )
            val httpRequest = Request.Builder()
                .url(DEVICE_REGISTER_URL)
                .addHeader("Content-Type", "application/json")
                .post(
                    json.encodeToString(request).toRequestBody(JSON_MEDIA_TYPE)
                )
                .build()

            // use closes the response body even when check throws. A 404 reply, for example,
            // raises "Device registration failed with HTTP 404".
            okHttpClient.newCall(httpRequest).execute().use { response ->
                check(response.isSuccessful) {
                    "Device registration failed with HTTP ${response.code}"
                }
            }
        }

    /**
     * Keys are registered one after another. The first failing key throws and the later keys are
     * never sent, so the count is returned only when every key succeeds. With no stored keys, no
     * request is made and 0 is returned.
     */
    suspend fun registerAllDeviceKeys(fcmToken: String): Int = withContext(Dispatchers.IO) {
        val entries = ensureLocalApiKeys()
        entries.forEach { entry ->
            registerApiKey(apiKey = entry.value, fcmToken = fcmToken, profileLabel = entry.name)
        }
        entries.size
    }

    suspend fun revokeApiKey(apiKey: String): Boolean = withContext(Dispatchers.IO) {
        val request = RevokeDeviceApiKeyRequest(apiKey = apiKey)
        val httpRequest = Request.Builder()
            .url(DEVICE_REVOKE_URL)
            .addHeader("Content-Type", "application/json")
            .post(
                json.encodeToString(request).toRequestBody(JSON_MEDIA_TYPE)
            )
            .build()

        // This never returns false: the call yields true on success and throws on any other
        // status.
        okHttpClient.newCall(httpRequest).execute().use { response ->
            check(response.isSuccessful) {
                "Device key revoke failed with HTTP ${response.code}"
            }
            true
        }
    }

    /**
     * The property names become the JSON keys of the request body.
     */
    @Serializable
    private data class DeviceRegistrationRequest(
        val apiKey: String,
        val installationId: String,
        val token: String,
        val appVersion: String,
        val device: String,
        val profileLabel: String? = null
    )

    @Serializable
    private data class RevokeDeviceApiKeyRequest(
        val apiKey: String
    )

    private companion object {
        private const val DEVICE_REGISTER_URL = "https://www.service.example/api/notifyme/devices/register"
        private const val DEVICE_REVOKE_URL = "https://www.service.example/api/notifyme/devices/revoke"

        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
