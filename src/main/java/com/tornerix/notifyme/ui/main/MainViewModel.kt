package com.tornerix.notifyme.ui.main

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tornerix.notifyme.NotifyMeApplication
import com.tornerix.notifyme.data.device.DeviceRegistrationRepository
import com.tornerix.notifyme.data.messaging.MessagingRepository
import com.tornerix.notifyme.data.model.ThemeMode
import com.tornerix.notifyme.data.notification.NotificationHelper
import com.tornerix.notifyme.data.preferences.SettingsRepository
import com.tornerix.notifyme.data.sync.NotificationSyncRepository
import com.tornerix.notifyme.data.update.UpdateRepository
import com.tornerix.notifyme.data.webhook.WebhookDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var appOpenedTracked = false
    private var transferOtpJob: Job? = null
    /**
     * The application must be a NotifyMeApplication, or this cast throws.
     */
    private val appContainer = (application as NotifyMeApplication).container
    internal val settingsRepository: SettingsRepository = appContainer.settingsRepository
    internal val messagingRepository: MessagingRepository = appContainer.messagingRepository
    internal val webhookDispatcher: WebhookDispatcher = appContainer.webhookDispatcher
    private val notificationHelper: NotificationHelper = appContainer.notificationHelper
    private val deviceRegistrationRepository: DeviceRegistrationRepository = appContainer.deviceRegistrationRepository
    private val notificationSyncRepository: NotificationSyncRepository = appContainer.notificationSyncRepository
    private val updateRepository: UpdateRepository = appContainer.updateRepository

    /**
     * This must be declared before uiState, because uiState reads localUiState.value for its
     * initial value and properties initialize in declaration order.
     */
    private val localUiState = MutableStateFlow(
        MainUiState(
            currentDestination = loadInitialDestination()
        )
    )
    /**
     * There is no replay or buffer, so an effect emitted while nothing collects is dropped rather
     * than queued.
     */
    private val effects = MutableSharedFlow<MainUiEffect>()

    /**
     * Settings come from the repository and navigation/selection state from localUiState, so each
     * emission is the local state with the latest settings applied. The upstream stays active for
     * 5 seconds after the last collector leaves, so a quick resubscribe does not restart it. Until
     * settings first emit, the state carries MainUiState's default settings.
     */
    private val uiState: StateFlow<MainUiState> = combine(
        settingsRepository.settings,
        localUiState
    ) { settings, localState ->
        localState.copy(settings = settings)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = localUiState.value
    )

    private val uiEffects: SharedFlow<MainUiEffect> = effects.asSharedFlow()

    init {
        refreshToken()
        syncRemoteNotifications()
        refreshMessagingState()
        trackAppOpenedOnce()
    }

    fun getUiState(): StateFlow<MainUiState> = uiState

    fun getUiEffects(): SharedFlow<MainUiEffect> = uiEffects

    fun setThemeMode(mode: ThemeMode) {
        viewModelScope.launch {
            settingsRepository.setThemeMode(mode)
        }
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setNotificationsEnabled(enabled)
            // Shown notifications are cancelled only after the disabled setting has been saved.
            if (!enabled) {
                notificationHelper.cancelAll()
            }
        }
    }

    fun openApiKeysScreen() {
        setDestination(MainDestination.API_KEYS)
    }

    fun openApiDocsScreen() {
        setDestination(MainDestination.API_DOCS)
    }

    fun openHistoryScreen() {
        // StateFlow skips values equal to the current one. Bumping this counter makes every call a
        // distinct state, so collectors can react even when HISTORY is already showing.
        localUiState.value = localUiState.value.copy(
            historyScrollRequest = localUiState.value.historyScrollRequest + 1
        )
        setDestination(MainDestination.HISTORY)
        syncRemoteNotifications(limit = localUiState.value.historyRequestedLimit)
    }

    fun openHomeScreen() {
        setDestination(MainDestination.MESSAGES)
    }

    fun openMessagesScreen() {
        setDestination(MainDestination.MESSAGES)
        refreshMessagingState()
    }

    fun openMessagingSettingsScreen() {
        setDestination(MainDestination.MESSAGING_SETTINGS)
        refreshMessagingState()
    }

    fun openNewConversationScreen() {
        setDestination(MainDestination.NEW_CONVERSATION)
    }

    fun openConversation(conversationId: String) {
        setDestination(MainDestination.MESSAGE_THREAD, activeConversationId = conversationId)
        refreshConversation(conversationId)
    }

    fun navigateBack() {
        // Back first clears an active selection on the same screen before it navigates anywhere.
        if (uiState.value.currentDestination == MainDestination.MESSAGES && uiState.value.selectedConversationIds.isNotEmpty()) {
            clearConversationSelection()
            return
        }
        if (uiState.value.currentDestination == MainDestination.MESSAGE_THREAD && uiState.value.selectedMessageIds.isNotEmpty()) {
            clearMessageSelection()
            return
        }
        when (uiState.value.currentDestination) {
            MainDestination.MESSAGE_THREAD,
            MainDestination.NEW_CONVERSATION,
            MainDestination.MESSAGING_SETTINGS -> openMessagesScreen()
            // HOME and MESSAGES are root screens, so back leaves the destination unchanged.
            MainDestination.HOME,
            MainDestination.MESSAGES -> Unit
            else -> openHomeScreen()
        }
    }

    fun addApiKey(name: String) {
        viewModelScope.launch {
            runCatching { settingsRepository.addDeviceApiKey(name) }
                .onSuccess { entry ->
                    syncApiKeyEntryIfPossible(entry)
                    refreshMessagingState()
                    effects.emit(MainUiEffect.Snackbar("API key saved for device sync"))
                }
                .onFailure { error ->
                    Log.e(TAG, "Unable to add API key", error)
                    effects.emit(MainUiEffect.Snackbar("Could not add API key"))
                }
        }
    }

    fun renameApiKey(id: String, name: String) {
        viewModelScope.launch {
            runCatching { settingsRepository.renameDeviceApiKey(id, name) }
                .onSuccess { entry ->
                    if (entry == null) {
                        effects.emit(MainUiEffect.Snackbar("API key was already removed"))
                        return@onSuccess
                    }
                    syncApiKeyEntryIfPossible(entry)
                    refreshMessagingState()
                    effects.emit(MainUiEffect.Snackbar("API key renamed"))
                }
                .onFailure { error ->
                    Log.e(TAG, "Unable to rename API key", error)
                    effects.emit(MainUiEffect.Snackbar("Could not rename API key"))
                }
        }
    }

    fun refreshApiKey(id: String) {
        viewModelScope.launch {
            // The old key is revoked only after the new one reaches the backend. If sync fails,
            // the old key stays valid there and the new one exists only locally.
            val (previousEntry, refreshedEntry) = settingsRepository.replaceDeviceApiKey(id)
            val synced = syncApiKeyEntryIfPossible(refreshedEntry)
            if (synced && previousEntry != null) {
                runCatching {
                    deviceRegistrationRepository.revokeApiKey(previousEntry.value)
                }.onFailure { error ->
                    Log.w(TAG, "Unable to revoke previous API key after refresh", error)
                }
            }
            refreshMessagingState()
            effects.emit(
                MainUiEffect.Snackbar(
                    if (synced) "API key refreshed" else "API key refreshed locally. Backend sync will retry when possible."
                )
            )
        }
    }

    /**
     * The key is removed locally first. A failed backend revoke is only logged, so the key still
     * reads as removed.
     */
    fun removeApiKey(id: String) {
        viewModelScope.launch {
            val removedEntry = settingsRepository.removeDeviceApiKey(id)
            if (removedEntry == null) {
                effects.emit(MainUiEffect.Snackbar("API key was already removed"))
                return@launch
            }
            runCatching {
                deviceRegistrationRepository.revokeApiKey(removedEntry.value)
            }.onFailure { error ->
                Log.w(TAG, "Unable to revoke API key on backend", error)
            }
            refreshMessagingState()
            effects.emit(MainUiEffect.Snackbar("API key removed"))
        }
    }

    companion object {
        private const val MAX_PINNED_CONVERSATIONS = 3
        private const val TAG = "MainViewModel"
        /**
         * Allows 3 to 24 letters, digits, dots, underscores or hyphens. "a.b" matches, while "ab"
         * and "a b" do not.
         */
        private val USERNAME_PATTERN = Regex("^[A-Za-z0-9._-]{3,24}$")

        /**
         * Always builds a MainViewModel whatever modelClass is requested, which is why the cast is
         * unchecked.
         */
        fun factory(application: Application): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(application) as T
        }
    }

}
