/*
 * Turns one queued event into a JSON POST. It reads the keys written by WebhookDispatcher, adds
 * the stored FCM token, app version and device description, and sends the result through OkHttp
 * with a bearer header. Each attempt writes a status line back through SettingsRepository. The
 * returned Result tells WorkManager what to do next: 2xx succeeds, 5xx responses and IOExceptions
 * retry under the dispatcher's backoff, and any other code fails for good.
 */
package com.tornerix.notifyme.data.webhook

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.tornerix.notifyme.core.util.appJson
import com.tornerix.notifyme.core.util.appVersionName
import com.tornerix.notifyme.core.util.deviceDescription
import com.tornerix.notifyme.data.model.WebhookEvent
import com.tornerix.notifyme.data.preferences.SettingsRepository
import kotlinx.coroutines.flow.first
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.time.Instant

class WebhookWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {

    /**
     * Each worker instance builds its own Json, repository and OkHttpClient, so none of them are
     * shared between runs.
     */
    private val json = appJson()
    private val settingsRepository = SettingsRepository(applicationContext, json)
    private val okHttpClient = OkHttpClient()

    override suspend fun doWork(): Result {
        // Only the current settings snapshot is read; the flow is not collected any further.
        val settings = settingsRepository.settings.first()
        val webhookUrl = "https://feedback.example/api/notifyme/feedback"
        val webhookKey = "YOUR_WEBHOOK_KEY"
        if (webhookUrl.isBlank()) {
            settingsRepository.recordWebhookStatus("Webhook skipped at ${Instant.now()}: URL missing")
            return Result.success()
        }
        // Without an event type the job fails instead of retrying, because a retry would read the
        // same input again.
        val eventType = inputData.getString(KEY_EVENT_TYPE) ?: return Result.failure()

        // The timestamp is left to the event's default value.
        val event = WebhookEvent(
            event = eventType,
            token = settings.fcmToken,
            appVersion = applicationContext.appVersionName(),
            device = applicationContext.deviceDescription(),
            notificationId = inputData.getString(KEY_NOTIFICATION_ID),
            notificationTitle = inputData.getString(KEY_NOTIFICATION_TITLE),
            notificationAction = inputData.getString(KEY_NOTIFICATION_ACTION),
            notificationReplyText = inputData.getString(KEY_NOTIFICATION_REPLY_TEXT),
            updateVersion = inputData.getString(KEY_UPDATE_VERSION),
        )

        val request = Request.Builder()
            .url(webhookUrl)
            .addHeader("Authorization", "Bearer $webhookKey")
            .addHeader("Content-Type", "application/json")
            .post(json.encodeToString(WebhookEvent.serializer(), event).toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return try {
            // The use block closes the response on every path. The status is recorded before the
            // result is chosen, so a 503 first logs "Webhook 503 at …" and then retries.
            okHttpClient.newCall(request).execute().use { response ->
                settingsRepository.recordWebhookStatus("Webhook ${response.code} at ${Instant.now()}")
                when {
                    response.isSuccessful -> Result.success()
                    // Codes outside 2xx and 5xx, such as 401 or 404, end the work as failed with
                    // no further attempts.
                    response.code in 500..599 -> Result.retry()
                    else -> Result.failure()
                }
            }
        } catch (_: IOException) {
            // IOException covers connection failures and timeouts; other exception types are not
            // caught here.
            settingsRepository.recordWebhookStatus("Webhook queued for retry at ${Instant.now()}")
            Result.retry()
        }
    }

    companion object {
        /**
         * These keys are shared with WebhookDispatcher, so changing a key on only one side makes
         * that field arrive as null.
         */
        const val KEY_EVENT_TYPE = "event_type"
        const val KEY_NOTIFICATION_ID = "notification_id"
        const val KEY_NOTIFICATION_TITLE = "notification_title"
        const val KEY_NOTIFICATION_ACTION = "notification_action"
        const val KEY_NOTIFICATION_REPLY_TEXT = "notification_reply_text"
        const val KEY_UPDATE_VERSION = "update_version"
        /**
         * The media type declares UTF-8, which matches the encoding toRequestBody uses for the
         * serialized string.
         */
        val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}
