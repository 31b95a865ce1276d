/*
 * Packs an event type and optional notification details into WorkManager input data, then enqueues
 * a one-time WebhookWorker job that waits for a connected network and retries with exponential
 * backoff. Callers can use enqueueEvent directly for any event, or use handleNotificationPayload
 * to report that a push was opened. The worker reads the same keys back to build its request.
 */
package com.tornerix.notifyme.data.webhook

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.tornerix.notifyme.data.model.NotificationPayload
import com.tornerix.notifyme.data.model.WebhookEventType
import kotlinx.serialization.json.Json
import java.util.concurrent.TimeUnit

class WebhookDispatcher(
    private val context: Context,
    private val json: Json,
) {
    fun enqueueEvent(
        eventType: WebhookEventType,
        payload: NotificationPayload? = null,
        versionName: String? = null,
        actionOverride: String? = null,
        replyText: String? = null,
    ) {
        // Missing payload fields are stored as null, and the worker reads them back as null. An
        // explicit actionOverride takes precedence over the payload's own action type.
        val workData = Data.Builder()
            .putString(WebhookWorker.KEY_EVENT_TYPE, eventType.wireValue)
            .putString(WebhookWorker.KEY_NOTIFICATION_ID, payload?.id)
            .putString(WebhookWorker.KEY_NOTIFICATION_TITLE, payload?.title)
            .putString(
                WebhookWorker.KEY_NOTIFICATION_ACTION,
                actionOverride ?: payload?.actionType?.wireValue,
            )
            .putString(WebhookWorker.KEY_NOTIFICATION_REPLY_TEXT, replyText)
            .putString(WebhookWorker.KEY_UPDATE_VERSION, versionName)
            .build()

        // Because of the CONNECTED constraint, an attempt starts only when a network is available.
        // Each Result.retry() from the worker then waits about 30 s, then 60 s, then 120 s,
        // doubling each time.
        val request = OneTimeWorkRequest.Builder(WebhookWorker::class.java)
            .setInputData(workData)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()

        // The request has no unique name, so calling this twice for the same event enqueues two
        // separate jobs and sends two requests.
        WorkManager.getInstance(context).enqueue(request)
    }

    /**
     * For a push the app did not receive itself, opening the app from it is reported as opened.
     */
    fun handleNotificationPayload(payload: NotificationPayload) {
        enqueueEvent(WebhookEventType.NOTIFICATION_OPENED, payload)
    }
}
