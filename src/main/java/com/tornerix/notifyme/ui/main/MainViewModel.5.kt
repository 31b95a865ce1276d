package com.tornerix.notifyme.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tornerix.notifyme.data.messaging.MessagingRepository
import com.tornerix.notifyme.data.preferences.SettingsRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var transferOtpJob: Job? = null
    private val settingsRepository: SettingsRepository = SettingsRepository(application)
    private val messagingRepository: MessagingRepository = MessagingRepository(application)
    private val localUiState = MutableStateFlow(MainUiState())
    private val effects = MutableSharedFlow<MainUiEffect>()
    val uiState: StateFlow<MainUiState> = localUiState.asStateFlow()

    fun deleteSelectedMessages() {
        val conversationId = uiState.value.activeConversationId ?: return
        // The selection is captured before launching, so the snackbar count matches what was sent.
        // For example, three ids give "Deleted 3 messages", even if the selection changes
        // meanwhile.
        val selectedMessageIds = uiState.value.selectedMessageIds
        if (selectedMessageIds.isEmpty()) return

        viewModelScope.launch {
            runCatching {
                messagingRepository.deleteMessages(conversationId, selectedMessageIds.toList())
            }.onSuccess { result ->
                settingsRepository.mergeMessagingConversationSnapshot(
                    profile = result.profile,
                    conversation = result.conversation,
                    messages = result.messages
                )
                // The selection is cleared only on success. On failure it stays, so the same
                // messages can be retried.
                localUiState.value = localUiState.value.copy(selectedMessageIds = emptySet())
                effects.emit(
                    MainUiEffect.Snackbar(
                        "Deleted ${selectedMessageIds.size} message${if (selectedMessageIds.size == 1) "" else "s"}"
                    )
                )
            }.onFailure { error ->
                effects.emit(
                    MainUiEffect.Snackbar(error.message ?: "Unable to delete the selected messages")
                )
            }
        }
    }

    fun deleteSelectedConversations() {
        val conversationIds = uiState.value.selectedConversationIds.toList()
        if (conversationIds.isEmpty()) return

        viewModelScope.launch {
            runCatching {
                // Deletions run one after another. Only the last result's profile and conversation
                // list are saved. If any call throws, the later ids are skipped and the failure
                // snackbar shows, but earlier deletions have already gone through. The isEmpty
                // check above keeps last() from throwing on an empty list.
                conversationIds.map { conversationId ->
                    messagingRepository.deleteConversation(conversationId)
                }.last()
            }.onSuccess { result ->
                settingsRepository.saveMessagingProfile(result.profile)
                settingsRepository.replaceMessagingConversations(result.conversations)
                localUiState.value = localUiState.value.copy(selectedConversationIds = emptySet())
                // This tests against the ids captured at launch. If the open chat was among them,
                // the messages screen reopens instead of refreshing in place.
                if (uiState.value.activeConversationId in conversationIds) {
                    openMessagesScreen()
                } else {
                    refreshMessagingState()
                }
            }.onFailure { error ->
                effects.emit(
                    MainUiEffect.Snackbar(error.message ?: "Unable to delete the selected chats")
                )
            }
        }
    }

    fun deleteConversation(conversationId: String) {
        viewModelScope.launch {
            runCatching {
                messagingRepository.deleteConversation(conversationId)
            }.onSuccess { result ->
                settingsRepository.saveMessagingProfile(result.profile)
                settingsRepository.replaceMessagingConversations(result.conversations)
                // A single-chat delete also clears any message selection, since those ids may
                // belong to the removed chat.
                localUiState.value = localUiState.value.copy(
                    selectedConversationIds = emptySet(),
                    selectedMessageIds = emptySet()
                )
                if (uiState.value.activeConversationId == conversationId) {
                    openMessagesScreen()
                } else {
                    refreshMessagingState()
                }
                effects.emit(MainUiEffect.Snackbar("Chat deleted"))
            }.onFailure { error ->
                effects.emit(
                    MainUiEffect.Snackbar(error.message ?: "Unable to delete the chat")
                )
            }
        }
    }

    fun deleteActiveConversation() {
        val conversationId = uiState.value.activeConversationId ?: return
        deleteConversation(conversationId)
    }

    fun createTransferSession() {
        viewModelScope.launch {
            // The flag is set inside the coroutine and cleared on both the success and failure
            // paths.
            localUiState.value = localUiState.value.copy(transferActionInProgress = true)
            runCatching {
                messagingRepository.createTransferSession()
            }.onSuccess { session ->
                localUiState.value = localUiState.value.copy(
                    transferSession = session,
                    transferActionInProgress = false
                )
                startTransferOtpTicker(session)
            }.onFailure { error ->
                localUiState.value = localUiState.value.copy(transferActionInProgress = false)
                effects.emit(
                    MainUiEffect.Snackbar(error.message ?: "Unable to create a transfer code")
                )
            }
        }
    }

    fun dismissTransferSession() {
        // The ticker is cancelled before the session is cleared, so it does not keep running for a
        // dismissed session.
        transferOtpJob?.cancel()
        transferOtpJob = null
        localUiState.value = localUiState.value.copy(
            transferSession = null,
            transferStatusMessage = "",
            transferUploadFraction = 0f,
            transferActionInProgress = false
        )
    }

    companion object {
        fun factory(application: Application): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // This accepts MainViewModel or any supertype of it. The cast cannot be
                    // checked at runtime, hence the suppression.
                    if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
                        return MainViewModel(application) as T
                    }
                    throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
                }
            }
    }
}
