package com.tornerix.notifyme.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tornerix.notifyme.NotifyApplication
import com.tornerix.notifyme.data.messaging.MessagingRepository
import com.tornerix.notifyme.data.model.MessageDeliveryState
import com.tornerix.notifyme.data.preferences.SettingsRepository
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(
    application: Application,
    private val settingsRepository: SettingsRepository,
) : AndroidViewModel(application) {
    private val messagingRepository = MessagingRepository()

    /**
     * With no replay, a snackbar emitted while nothing collects is dropped, and a slow collector
     * keeps only the newest pending one, so emit never suspends.
     */
    private val effects = MutableSharedFlow<MainUiEffect>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * WhileSubscribed(5_000) keeps the combined flow running for 5 s after the last collector
     * leaves. Until the first combination arrives, value is the default MainUiState().
     */
    val uiState: StateFlow<MainUiState> = combine(
        settingsRepository.settings,
        replayCache,
        refreshTrigger,
    ) { settings, replayFeed, triggerMs ->
        MainUiState(
            refreshTick = triggerMs,
            settings = settings,
            replayFeed = replayFeed,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = MainUiState(),
    )

    /**
     * Starts a chat request to a username and opens that conversation on success.
     */
    fun startConversation(username: String) {
        // Reads only the latest collected snapshot, so if no settings have been collected yet,
        // this check sees the default state.
        if (uiState.value.settings.messagingProfile.username.isBlank()) {
            viewModelScope.launch {
                effects.emit(MainUiEffect.Snackbar("Create a username before starting a conversation"))
            }
            return
        }

        // The trimmed name is both validated and sent, so surrounding spaces never reach the
        // request.
        val normalizedUsername = username.trim()
        if (!isValidMessagingUsername(normalizedUsername)) {
            viewModelScope.launch {
                effects.emit(MainUiEffect.Snackbar("Enter a valid username to start a conversation"))
            }
            return
        }

        viewModelScope.launch {
            runCatching { messagingRepository.startConversation(normalizedUsername) }
                .onSuccess { result ->
                    settingsRepository.mergeMessagingConversationSnapshot(
                        profile = result.profile,
                        conversation = result.conversation,
                        messages = result.messages,
                    )
                    openConversation(result.conversation.id)
                }
                .onFailure { error ->
                    effects.emit(MainUiEffect.Snackbar(error.message ?: "Unable to open conversation"))
                }
        }
    }

    /**
     * Sends one message in an existing conversation and reports validation or transport errors.
     */
    fun sendMessage(
        conversationId: String,
        body: String,
    ) {
        val trimmedBody = body.trim()
        if (trimmedBody.isEmpty()) {
            viewModelScope.launch {
                effects.emit(MainUiEffect.Snackbar("Enter a message"))
            }
            return
        }

        val conversation = uiState.value.settings.messagingConversations.firstOrNull { it.id == conversationId }
        if (conversation == null) {
            viewModelScope.launch {
                effects.emit(MainUiEffect.Snackbar("Conversation unavailable"))
            }
            return
        }

        // The local pending copy is stored before the network call so the message shows at once.
        // Its id is later used to mark it FAILED, and it may be null.
        viewModelScope.launch {
            val pendingMessage = settingsRepository.sendMessagingMessage(
                conversationId = conversationId,
                body = trimmedBody,
            )
            // Uses the conversation captured before launching, not a fresh lookup.
            runCatching { messagingRepository.sendMessage(conversation, trimmedBody) }
                .onSuccess { result ->
                    settingsRepository.mergeMessagingConversationSnapshot(
                        profile = result.profile,
                        conversation = result.conversation,
                        messages = result.messages,
                    )
                    // The snapshot is merged before opening, so the conversation exists in
                    // settings when it is shown.
                    openConversation(result.conversation.id)
                }
                .onFailure { error ->
                    if (isMissingConversationError(error)) {
                        refreshMessagingState()
                        if (uiState.value.activeConversationId == conversationId) {
                            openMessagesScreen()
                        }
                        effects.emit(MainUiEffect.Snackbar("This chat no longer exists"))
                    } else {
                        if (pendingMessage != null) {
                            settingsRepository.updateMessagingMessageDeliveryState(
                                messageId = pendingMessage.id,
                                deliveryState = MessageDeliveryState.FAILED,
                            )
                        }
                        effects.emit(MainUiEffect.Snackbar(error.message ?: "Unable to send the message"))
                    }
                }
        }
    }

    companion object {
        /**
         * Creates a [ViewModelProvider.Factory] wiring the shared application repositories.
         */
        fun factory(application: Application): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                /**
                 * Always builds a MainViewModel whatever modelClass is requested, hence the
                 * unchecked cast.
                 */
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return MainViewModel(
                        application = application,
                        settingsRepository = NotifyApplication.from(application).settingsRepository,
                    ) as T
                }
            }
        }
    }
}
