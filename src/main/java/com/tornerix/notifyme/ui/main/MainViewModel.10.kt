package com.tornerix.notifyme.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tornerix.notifyme.data.model.NotificationHistoryItem
import com.tornerix.notifyme.data.model.NotificationPayload
import com.tornerix.notifyme.data.model.WebhookEventType
import com.tornerix.notifyme.data.model.resolvedActionButtons
import com.tornerix.notifyme.data.preferences.SettingsRepository
import com.tornerix.notifyme.data.webhook.WebhookDispatcher
import java.time.Instant
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsRepository = SettingsRepository(application.applicationContext)
    private val webhookDispatcher = WebhookDispatcher(application.applicationContext)
    /**
     * With no replay or buffer, emit suspends until collectors take the effect, and an effect
     * emitted while nothing collects is dropped.
     */
    private val effects = MutableSharedFlow<MainUiEffect>()

    private fun respondToHistoryItem(item: NotificationHistoryItem, action: String, replyText: String?) {
        // Steps run in order: the response is stored, then the webhook event is queued, then the
        // snackbar is shown. If an earlier step throws, the later ones never run.
        viewModelScope.launch {
            val notification = item.toNotificationPayload()
            settingsRepository.recordNotificationResponse(
                notificationId = notification.id,
                action = action,
                replyText = replyText,
                respondedAt = Instant.now().toString()
            )
            webhookDispatcher.enqueueEvent(
                event = WebhookEventType.NOTIFICATION_ACTIONED,
                notification = notification,
                action = action,
                replyText = replyText
            )
            // A null or blank reply counts as a plain response, not a reply.
            effects.emit(MainUiEffect.Snackbar(if (!replyText.isNullOrBlank()) "Reply sent" else "Response sent"))
        }
    }

    private fun NotificationHistoryItem.toNotificationPayload(): NotificationPayload {
        val buttons = resolvedActionButtons()
        // The first resolved button becomes the primary action; both primary fields are null when
        // there are no buttons.
        val primaryButton = buttons.firstOrNull()
        return NotificationPayload(
            // Fall back to the history item's own id when no notification id was stored
            id = notificationId?.takeIf { it.isNotBlank() } ?: this.id,
            title = title,
            body = body,
            actionType = actionType,
            actions = buttons,
            primaryActionLabel = primaryButton?.label,
            primaryActionValue = primaryButton?.action,
            textReplyEnabled = textReplyEnabled,
            textReplyLabel = textReplyLabel,
            receivedAt = receivedAt,
            source = source,
            sourceLabel = sourceLabel
        )
    }

    private fun isValidMessagingUsername(username: String): Boolean {
        return USERNAME_PATTERN.matches(username)
    }

    companion object {
        fun factory(application: Application): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // modelClass is ignored, so asking this factory for any other class fails at
                    // the caller's cast.
                    return MainViewModel(application) as T
                }
            }
        }

    }
}
