/*
 * Handles Firebase Cloud Messaging callbacks for token refreshes and incoming push messages,
 * running each one's work on a background coroutine scope owned by the service. A new token is
 * stored and then used to register device keys. A message is parsed, its preview is resolved
 * through the messaging repository, and it is recorded and sent to webhooks before it is shown.
 * Cancelling the scope in onDestroy ends any work still pending.
 */
package com.tornerix.notifyme

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.tornerix.notifyme.batterytemp.BatteryTempWidgetProvider
import com.tornerix.notifyme.data.model.WebhookEventType
import com.tornerix.notifyme.data.notification.NotificationPayloadParser
import com.tornerix.notifyme.data.notification.resolveMessagingNotificationPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class NotifyMeMessagingService : FirebaseMessagingService() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or the other callbacks'
     * coroutines.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        val container = (application as NotifyMeApplication).container
        serviceScope.launch {
            container.settingsRepository.saveFcmToken(token)
            // Registration errors are caught and logged, so they end only this step and the saved
            // token stays stored.
            runCatching {
                container.deviceRegistrationRepository.registerAllDeviceKeys(token)
            }.onFailure { throwable ->
                Log.w(TAG, "Device registration failed after token refresh", throwable)
            }
        }
        Log.i(TAG, "Received new FCM token")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val container = (application as NotifyMeApplication).container
        // Parsing runs synchronously, before the coroutine is launched.
        val incomingPayload = NotificationPayloadParser.fromRemoteMessage(remoteMessage)
        serviceScope.launch {
            val payload = resolveMessagingNotificationPayload(
                payload = incomingPayload,
                fetchConversation = container.messagingRepository::fetchConversation,
                onFailure = { throwable ->
                    Log.w(TAG, "Unable to resolve messaging notification preview", throwable)
                },
            )
            // Recording and webhook dispatch happen even when notifications are disabled.
            container.settingsRepository.recordNotification(payload)
            container.webhookDispatcher.enqueueEvent(WebhookEventType.NOTIFICATION_RECEIVED, payload)

            // first() reads a single snapshot of the current settings instead of collecting the
            // flow.
            val settings = container.settingsRepository.settings.first()
            if (settings.notificationsEnabled) {
                container.notificationHelper.showNotification(payload)
            }

            // Refresh battery widgets
            BatteryTempWidgetProvider.updateAllWidgets(applicationContext)
        }
        // Logged right after launching, so it doesn't mean processing has finished.
        Log.i(TAG, "Message received: ${remoteMessage.messageId}")
    }

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "NotifyMeFCM"
    }
}
