/*
 * Fetches recent notification history from a remote sync endpoint using the first stored device
 * API key. Each returned item becomes a NotificationPayload and the list is handed to the settings
 * repository for merging. The blocking network call runs on the IO dispatcher. The JSON is decoded
 * into private serializable types whose duplicate fields accept preview, route and source data
 * under several names. Each payload passes through an injectable transform before the merge, and
 * the merge's counts are combined with the requested limit and fetched count into the returned
 * result.
 */
package com.tornerix.notifyme.data.sync

import com.tornerix.notifyme.data.model.NotificationActionButton
import com.tornerix.notifyme.data.model.NotificationActionType
import com.tornerix.notifyme.data.model.NotificationPayload
import com.tornerix.notifyme.data.model.resolveActionButtons
import com.tornerix.notifyme.data.notification.NotificationPayloadParser
import com.tornerix.notifyme.data.notification.NotificationRoutes
import com.tornerix.notifyme.data.preferences.NotificationHistoryMergeResult
import com.tornerix.notifyme.data.preferences.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * resolveMessagingPayload defaults to the identity function, so payloads reach the merge unchanged
 * unless a caller supplies a transform; it is applied to each payload in order.
 */
class NotificationSyncRepository(
    private val json: Json,
    private val okHttpClient: OkHttpClient,
    private val settingsRepository: SettingsRepository,
    private val resolveMessagingPayload: suspend (NotificationPayload) -> NotificationPayload = { it },
) {
    suspend fun syncRecentNotifications(limit: Int = 40): NotificationHistorySyncResult = withContext(Dispatchers.IO) {
        // Only the first stored key is used; with no keys or a blank first value, no request is
        // made and the result carries just the requested limit.
        val activeKey = settingsRepository.getDeviceApiKeys().firstOrNull()?.value.orEmpty()
        if (activeKey.isBlank()) {
            return@withContext NotificationHistorySyncResult(
                requestedLimit = limit,
            )
        }

        // The limit goes into the query string as given, so the default call requests limit=40.
        val request = Request.Builder()
            .url("https://www.sync-host.example/api/notifyme/history-sync?limit=$limit")
            .addHeader("Authorization", "Bearer $activeKey")
            .get()
            .build()

        // execute() blocks the thread, which is why the body runs on Dispatchers.IO; use closes
        // the response even when the status check throws.
        val payloads = okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // A non-success status throws IllegalStateException out of
                // syncRecentNotifications, so nothing is merged for that call.
                error("History sync failed with HTTP ${response.code}")
            }
            val body = response.body?.string().orEmpty()
            // A missing or blank body yields an empty list, which is still passed to the merge.
            if (body.isBlank()) {
                emptyList()
            } else {
                json.decodeFromString<HistorySyncResponse>(body).items.map { item ->
                    val actionButtons = resolveActionButtons(
                        item.actionButtons,
                        item.actionButtonLabel,
                        item.actionButtonAction,
                    )
                    // The first resolved button overrides the legacy single-button label and
                    // action; when no button resolves, the item's own label and action are kept.
                    val primaryAction = actionButtons.firstOrNull()
                    NotificationPayload(
                        id = item.notificationId,
                        title = item.title,
                        // The server may send any of the preview fields, camelCase or snake_case.
                        body = NotificationPayloadParser.resolveNotificationBody(
                            item.body,
                            item.messagePreview ?: item.messagePreviewSnake ?: item.bodyPreview
                                ?: item.bodyPreviewSnake ?: item.previewText ?: item.previewTextSnake,
                            null,
                        ),
                        actionType = NotificationActionType.fromValue(item.actionType),
                        customRoute = NotificationRoutes.sanitizeCustomRoute(item.customRoute ?: item.customRouteSnake),
                        actionButtons = actionButtons,
                        actionButtonLabel = primaryAction?.label ?: item.actionButtonLabel,
                        actionButtonAction = primaryAction?.action ?: item.actionButtonAction,
                        textReplyEnabled = item.textReplyEnabled,
                        textReplyLabel = item.textReplyLabel,
                        receivedAt = item.receivedAt,
                        source = item.apiKeyPreview ?: item.source,
                        sourceLabel = item.sourceLabel ?: item.apiKeyLabel ?: item.apiKeyName,
                    )
                }
            }
        }.map { payload ->
            resolveMessagingPayload(payload)
        }

        // fetchedCount is the number of decoded items, and it can differ from the addedCount the
        // merge reports.
        settingsRepository.mergeSyncedNotifications(payloads).toSyncResult(limit, payloads.size)
    }

    private fun NotificationHistoryMergeResult.toSyncResult(
        requestedLimit: Int,
        fetchedCount: Int,
    ): NotificationHistorySyncResult = NotificationHistorySyncResult(
        requestedLimit = requestedLimit,
        fetchedCount = fetchedCount,
        addedCount = addedCount,
        reachedClearBoundary = reachedClearBoundary,
    )

    // items defaults to empty, so a body of {} decodes to zero payloads instead of failing.
    @Serializable
    private data class HistorySyncResponse(
        val items: List<HistorySyncItem> = emptyList(),
    )

    // notificationId, title, body and receivedAt have no defaults, so an item missing any of them
    // makes decoding of the whole response throw. source falls back to server-sync, and it is used
    // only when apiKeyPreview is absent.
    @Serializable
    private data class HistorySyncItem(
        val notificationId: String,
        val title: String,
        val body: String,
        val actionType: String = "open_history",
        val actionButtons: List<NotificationActionButton> = emptyList(),
        val actionButtonLabel: String? = null,
        val actionButtonAction: String? = null,
        val textReplyEnabled: Boolean = false,
        val textReplyLabel: String? = null,
        val receivedAt: String,
        val customRoute: String? = null,
        @SerialName("custom_route")
        val customRouteSnake: String? = null,
        val messagePreview: String? = null,
        @SerialName("message_preview")
        val messagePreviewSnake: String? = null,
        val bodyPreview: String? = null,
        @SerialName("body_preview")
        val bodyPreviewSnake: String? = null,
        val previewText: String? = null,
        @SerialName("preview_text")
        val previewTextSnake: String? = null,
        val source: String = "server-sync",
        val apiKeyPreview: String? = null,
        val sourceLabel: String? = null,
        val apiKeyLabel: String? = null,
        val apiKeyName: String? = null,
    )
}
