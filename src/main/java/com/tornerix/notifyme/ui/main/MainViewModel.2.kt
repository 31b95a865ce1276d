package com.tornerix.notifyme.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tornerix.notifyme.data.model.NotificationHistoryItem
import com.tornerix.notifyme.data.preferences.SettingsRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsRepository = SettingsRepository(application)

    private val localUiState = MutableStateFlow(MainUiState())
    /**
     * With no replay or buffer, an effect emitted while nothing is collecting is dropped rather
     * than queued.
     */
    private val effects = MutableSharedFlow<MainUiEffect>()
    val uiState: StateFlow<MainUiState> = localUiState.asStateFlow()

    fun onApiKeyCopied() {
        viewModelScope.launch {
            effects.emit(MainUiEffect.Snackbar("API key copied"))
        }
    }

    fun toggleHistorySelection(id: String) {
        val nextSelection = localUiState.value.selectedHistoryIds.toMutableSet().apply {
            // add returns false when the id is already present, so a second tap on the same id
            // removes it.
            if (!add(id)) remove(id)
        }
        localUiState.value = localUiState.value.copy(selectedHistoryIds = nextSelection)
    }

    fun clearHistorySelection() {
        localUiState.value = localUiState.value.copy(selectedHistoryIds = emptySet())
    }

    fun toggleConversationSelection(conversationId: String) {
        val nextSelection = localUiState.value.selectedConversationIds.toMutableSet().apply {
            if (!add(conversationId)) remove(conversationId)
        }
        localUiState.value = localUiState.value.copy(selectedConversationIds = nextSelection)
    }

    fun clearConversationSelection() {
        localUiState.value = localUiState.value.copy(selectedConversationIds = emptySet())
    }

    fun toggleMessageSelection(messageId: String) {
        val next = localUiState.value.selectedMessageIds.toMutableSet().apply {
            if (!add(messageId)) remove(messageId)
        }
        localUiState.value = localUiState.value.copy(selectedMessageIds = next)
    }

    fun clearMessageSelection() {
        localUiState.value = localUiState.value.copy(selectedMessageIds = emptySet())
    }

    // Pins the selected chats that are not pinned yet; if all of them are already pinned, unpins them.
    fun toggleSelectedConversationPins() {
        val selected = uiState.value.selectedConversationIds
        if (selected.isEmpty()) return
        viewModelScope.launch {
            val currentPins = uiState.value.settings.pinnedMessagingConversationIds.toSet()
            // These are the selected chats not yet pinned; if this is empty, every selected chat
            // is already pinned and the branch below unpins them.
            val shouldPin = selected - currentPins
            if (shouldPin.isNotEmpty()) {
                val maxPinned = 3
                val nextPins = currentPins + shouldPin
                // The limit applies to the combined set. For example, 2 existing pins plus 2 new
                // ones makes 4, which exceeds 3, so nothing is saved and the selection is kept.
                if (nextPins.size > maxPinned) {
                    effects.emit(MainUiEffect.Snackbar("You can pin up to $maxPinned chats"))
                    return@launch
                }
                settingsRepository.savePinnedMessagingConversationIds(nextPins)
            } else {
                settingsRepository.savePinnedMessagingConversationIds(
                    currentPins - selected,
                )
            }
            // Selection is cleared only after a save, so a rejected pin leaves the chats selected.
            localUiState.value = localUiState.value.copy(selectedConversationIds = emptySet())
            if (shouldPin.isNotEmpty()) {
                effects.emit(MainUiEffect.Snackbar("Pinned ${shouldPin.size} chat${if (shouldPin.size == 1) "" else "s"}"))
            } else {
                effects.emit(MainUiEffect.Snackbar("Unpinned ${selected.size} chat${if (selected.size == 1) "" else "s"}"))
            }
        }
    }

    fun deleteSelectedHistory() {
        // The ids are captured before launching, so the snackbar count matches what was passed to
        // the delete.
        val selectedIds = localUiState.value.selectedHistoryIds
        if (selectedIds.isEmpty()) return
        viewModelScope.launch {
            settingsRepository.deleteNotifications(selectedIds)
            localUiState.value = localUiState.value.copy(selectedHistoryIds = emptySet())
            effects.emit(MainUiEffect.Snackbar("Deleted ${selectedIds.size} notification${if (selectedIds.size == 1) "" else "s"}"))
        }
    }

    fun deleteAllHistory() {
        viewModelScope.launch {
            // The size is read before clearing so the message can tell an already-empty history
            // apart.
            val count = uiState.value.settings.notificationHistory.size
            settingsRepository.clearNotificationHistory()
            // Paging goes back to the first 40 items, and further load-more requests are refused.
            localUiState.value = localUiState.value.copy(
                selectedHistoryIds = emptySet(),
                historyRequestedLimit = 40,
                isHistoryLoadingMore = false,
                canLoadMoreHistory = false,
            )
            effects.emit(
                MainUiEffect.Snackbar(
                    if (count == 0) "Notification history is already empty"
                    else "Deleted all notifications",
                ),
            )
        }
    }

    fun loadMoreHistory() {
        val current = localUiState.value
        // The guard allows one load at a time and only on the history screen while more items
        // remain.
        if (current.currentDestination != MainDestination.HISTORY || current.isHistoryLoadingMore || !current.canLoadMoreHistory) {
            return
        }
        // Each page adds 40. For example, a limit of 40 becomes 80.
        val nextLimit = current.historyRequestedLimit + 40
        localUiState.value = current.copy(
            historyRequestedLimit = nextLimit,
            isHistoryLoadingMore = true,
        )
        syncRemoteNotifications(limit = nextLimit, loadingMore = true)
    }

    fun submitHistoryAction(item: NotificationHistoryItem, action: String) {
        respondToHistoryItem(item = item, action = action, replyText = null)
    }

    fun submitHistoryReply(item: NotificationHistoryItem, replyText: String) {
        // Whitespace-only replies are treated as empty and are never sent.
        val cleaned = replyText.trim()
        if (cleaned.isEmpty()) {
            viewModelScope.launch {
                effects.emit(MainUiEffect.Snackbar("Enter a reply before sending"))
            }
            return
        }
        respondToHistoryItem(item = item, action = "reply", replyText = cleaned)
    }

    fun markNotificationPermissionRequested() {
        viewModelScope.launch {
            settingsRepository.markNotificationPermissionRequested()
        }
    }

}
