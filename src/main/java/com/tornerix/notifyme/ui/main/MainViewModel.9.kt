package com.tornerix.notifyme.ui.main

import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tornerix.notifyme.data.messaging.MessagingRepository
import com.tornerix.notifyme.data.notification.NotificationDestination
import com.tornerix.notifyme.data.notification.NotificationRoutes
import com.tornerix.notifyme.data.preferences.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsRepository = SettingsRepository(application)
    private val messagingRepository = MessagingRepository(settingsRepository)
    /**
     * This must stay below settingsRepository, because the initial state reads it and property
     * initializers run in declaration order.
     */
    private val localUiState = MutableStateFlow(
        MainUiState(
            currentDestination = loadInitialDestination()
        )
    )
    /**
     * With no replay or buffer, an effect emitted while nothing is collecting is dropped.
     */
    private val effects = MutableSharedFlow<MainUiEffect>()

    private fun refreshConversation(conversationId: String) {
        viewModelScope.launch {
            runCatching { messagingRepository.fetchConversation(conversationId) }
                .onSuccess { result ->
                    settingsRepository.mergeMessagingConversationSnapshot(
                        profile = result.profile,
                        conversation = result.conversation,
                        messages = result.messages
                    )
                }
                .onFailure { error ->
                    if (isMissingConversationError(error)) {
                        refreshMessagingState()
                        // The view only moves to the list if the user is still looking at the
                        // conversation that failed to load.
                        if (uiState.value.activeConversationId == conversationId) {
                            openMessagesScreen()
                        }
                        effects.emit(MainUiEffect.Snackbar("This chat no longer exists"))
                    } else {
                        Log.w(TAG, "Unable to load conversation", error)
                    }
                }
        }
    }

    private fun isMissingConversationError(throwable: Throwable): Boolean {
        // Matching is by message text, case-insensitive. A null message never counts as a missing
        // conversation.
        return throwable.message?.contains("Conversation was not found", ignoreCase = true) == true
    }

    private fun setDestination(
        destination: MainDestination,
        activeConversationId: String? = localUiState.value.activeConversationId
    ) {
        // Switching screens clears any pending selections.
        localUiState.value = localUiState.value.copy(
            currentDestination = destination,
            selectedHistoryIds = emptySet(),
            selectedConversationIds = emptySet(),
            selectedMessageIds = emptySet(),
            activeConversationId = activeConversationId
        )
        // The save happens asynchronously, after the in-memory state has already changed.
        viewModelScope.launch {
            settingsRepository.setLastMainDestination(persistedDestination(destination).name)
        }
    }

    // Thread and compose screens are restored as the conversation list.
    private fun persistedDestination(destination: MainDestination): MainDestination {
        return when (destination) {
            MainDestination.MESSAGE_THREAD,
            MainDestination.NEW_CONVERSATION -> MainDestination.MESSAGES
            else -> destination
        }
    }

    private fun loadInitialDestination(): MainDestination {
        // This blocks the constructing thread until the settings flow emits once, so the first UI
        // state already has the restored screen.
        return runBlocking(Dispatchers.IO) {
            settingsRepository.settings.first().lastMainDestination
        }.toMainDestination()
    }

    private fun String?.toMainDestination(): MainDestination {
        return runCatching {
            if (isNullOrBlank()) {
                MainDestination.MESSAGES
            } else {
                // An unknown name makes valueOf throw, and getOrDefault then falls back to
                // MESSAGES. HOME, thread and compose screens are also reopened as MESSAGES.
                when (MainDestination.valueOf(this)) {
                    MainDestination.HOME,
                    MainDestination.MESSAGE_THREAD,
                    MainDestination.NEW_CONVERSATION,
                    MainDestination.MESSAGES -> MainDestination.MESSAGES
                    else -> MainDestination.valueOf(this)
                }
            }
        }.getOrDefault(MainDestination.MESSAGES)
    }

    private fun routeFromIntentData(intent: Intent) {
        val destination = NotificationRoutes.parseIntent(intent)
        when (destination) {
            NotificationDestination.Home -> openHomeScreen()
            NotificationDestination.History -> openHistoryScreen()
            // This passes true so the user gets a message even when the app is already up to date.
            NotificationDestination.Updates -> {
                openHomeScreen()
                checkForUpdates(showUpToDateMessage = true)
            }
            NotificationDestination.Token -> openApiKeysScreen()
            is NotificationDestination.Browser -> viewModelScope.launch {
                effects.emit(MainUiEffect.OpenBrowser(destination.url))
            }
            is NotificationDestination.Custom -> {
                when (val route = destination.route) {
                    "updates" -> {
                        openHomeScreen()
                        checkForUpdates(showUpToDateMessage = true)
                    }
                    "token", "api-keys" -> openApiKeysScreen()
                    "history" -> openHistoryScreen()
                    "api-docs", "docs" -> openApiDocsScreen()
                    "messaging", "messages" -> openMessagesScreen()
                    "messaging-settings", "profile" -> openMessagingSettingsScreen()
                    "new-conversation" -> openNewConversationScreen()
                    else -> {
                        if (route.startsWith("messages/")) {
                            // For example, "messages/abc/" gives "abc", and "messages/" gives "",
                            // which opens the list.
                            val conversationId = route.substringAfter("messages/").trim('/')
                            if (conversationId.isNotBlank()) {
                                openConversation(conversationId)
                            } else {
                                openMessagesScreen()
                            }
                        } else {
                            // Other unrecognised routes are only shown as a snackbar and do not
                            // change the screen.
                            viewModelScope.launch {
                                effects.emit(MainUiEffect.Snackbar("Custom route: $route"))
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "MainViewModel"

        fun factory(application: Application): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // This always builds a MainViewModel, whatever modelClass is requested.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    MainViewModel(application) as T
            }
    }
}
