/*
 * Drives the app's main screen by merging the persisted settings from SettingsRepository with
 * screen-local state into one StateFlow, and by sending one-shot UI effects such as snackbars,
 * browser opens and installer launches. Each public action launches a coroutine in viewModelScope.
 * It calls the messaging, device registration, notification sync or update repositories and writes
 * the results back into SettingsRepository, and the settings flow then recomputes the combined
 * state. Local state holds the destination, selections, history paging, the transfer code and
 * update progress. Incoming intents are routed either by a notification payload or by intent data.
 * The file-level uiState function drops selections and an active conversation that no longer exist
 * in settings.
 */
package com.tornerix.notifyme.ui.main

import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.tornerix.notifyme.NotifyMeApplication
import com.tornerix.notifyme.core.util.appJson
import com.tornerix.notifyme.data.device.DeviceRegistrationRepository
import com.tornerix.notifyme.data.messaging.MessagingRepository
import com.tornerix.notifyme.data.model.AppSettings
import com.tornerix.notifyme.data.model.DeviceApiKeyEntry
import com.tornerix.notifyme.data.model.MessageDeliveryState
import com.tornerix.notifyme.data.model.MessagingProfile
import com.tornerix.notifyme.data.model.MessagingTransferSession
import com.tornerix.notifyme.data.model.NotificationActionType
import com.tornerix.notifyme.data.model.NotificationHistoryItem
import com.tornerix.notifyme.data.model.NotificationPayload
import com.tornerix.notifyme.data.model.ThemeMode
import com.tornerix.notifyme.data.model.WebhookEventType
import com.tornerix.notifyme.data.model.resolvedActionButtons
import com.tornerix.notifyme.data.notification.NotificationDestination
import com.tornerix.notifyme.data.notification.NotificationHelper
import com.tornerix.notifyme.data.notification.NotificationPayloadParser
import com.tornerix.notifyme.data.notification.NotificationRoutes
import com.tornerix.notifyme.data.preferences.SettingsRepository
import com.tornerix.notifyme.data.sync.NotificationSyncRepository
import com.tornerix.notifyme.data.update.ApkInstaller
import com.tornerix.notifyme.data.update.UpdateRepository
import com.tornerix.notifyme.data.webhook.WebhookDispatcher
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The Application must be a NotifyMeApplication, because every repository below comes from its
 * container.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Ensures the APP_OPENED webhook event is queued at most once per ViewModel instance.
     */
    private var appOpenedTracked = false
    /**
     * Handle of the coroutine that redraws the transfer code. At most one runs at a time, because
     * startTransferOtpTicker cancels the previous one before it launches, and
     * dismissTransferSession cancels it.
     */
    private var transferOtpJob: Job? = null
    /**
     * The repository fields below must be initialised before localUiState, because
     * loadInitialDestination reads settingsRepository during that field's initialisation. Moving
     * localUiState above them would make it read an uninitialised field.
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
     * Holds only the state this ViewModel owns. The starting destination is read synchronously
     * from stored settings, so construction blocks until the settings flow first emits.
     */
    private val localUiState = MutableStateFlow(
        MainUiState(
            currentDestination = loadInitialDestination()
        )
    )
    /**
     * Has no replay and no buffer, so an effect emitted while no screen collects is dropped rather
     * than queued.
     */
    private val effects = MutableSharedFlow<MainUiEffect>()

    /**
     * Re-runs uiState(settings, localState) whenever either source emits. WhileSubscribed(5_000)
     * keeps the upstream alive for five seconds after the last collector leaves. Until the first
     * combination runs, the value is the raw local state with default settings. Methods that read
     * uiState.value see this pruned, combined view, which can lag a write to localUiState until
     * the combine runs again.
     */
    private val uiState: StateFlow<MainUiState> = combine(
        settingsRepository.settings,
        localUiState
    ) { settings, localState ->
        uiState(settings, localState)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = localUiState.value
    )

    private val uiEffects: SharedFlow<MainUiEffect> = effects.asSharedFlow()

    /**
     * The first three calls only start asynchronous work and return at once, so the token fetch,
     * the history sync and the messaging refresh run concurrently rather than one after another.
     */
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

    /**
     * The preference is saved first. Turning notifications off then cancels every posted
     * notification, while turning them on re-posts nothing.
     */
    fun setNotificationsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setNotificationsEnabled(enabled)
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

    /**
     * The scroll request is a counter rather than a flag, so each open produces a new value even
     * when the destination is already HISTORY. The sync reuses the current requested limit, so
     * pages that were already loaded are fetched again rather than shrunk.
     */
    fun openHistoryScreen() {
        localUiState.value = localUiState.value.copy(
            historyScrollRequest = localUiState.value.historyScrollRequest + 1
        )
        setDestination(MainDestination.HISTORY)
        syncRemoteNotifications(limit = localUiState.value.historyRequestedLimit)
    }

    /**
     * Despite its name, this lands on MESSAGES. No shown caller passes HOME to setDestination.
     */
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

    /**
     * The active id is stored before the fetch, so refreshConversation can later check whether
     * this conversation is still the open one when the backend reports it missing.
     */
    fun openConversation(conversationId: String) {
        setDestination(MainDestination.MESSAGE_THREAD, activeConversationId = conversationId)
        refreshConversation(conversationId)
    }

    /**
     * Back first clears a selection on the list or thread screen and stays put. Otherwise the
     * thread, compose and messaging settings screens return to the list, HOME and MESSAGES act as
     * roots and do nothing, and every other screen goes to MESSAGES. For example, from API_KEYS
     * with nothing selected, back leads to MESSAGES.
     */
    fun navigateBack() {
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
            MainDestination.HOME,
            MainDestination.MESSAGES -> Unit
            else -> openHomeScreen()
        }
    }

    /**
     * The key is created locally, then registered with the backend when an FCM token is stored.
     * The success snackbar is emitted whether or not that registration returned true. Only an
     * exception from addDeviceApiKey reaches onFailure, because the sync helpers catch their own
     * errors.
     */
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

    /**
     * The name is trimmed before validation, so "  " is rejected and " Laptop " is saved as
     * "Laptop". A null entry means the id no longer exists locally. The key is then re-registered
     * with its new label and the messaging profile label is synced; a failure in either is only
     * logged.
     */
    fun renameApiKey(id: String, name: String) {
        viewModelScope.launch {
            val trimmedName = name.trim()
            if (trimmedName.isEmpty()) {
                effects.emit(MainUiEffect.Snackbar("API key name cannot be empty"))
                return@launch
            }
            runCatching { settingsRepository.renameDeviceApiKey(id, trimmedName) }
                .onSuccess { entry ->
                    if (entry == null) {
                        effects.emit(MainUiEffect.Snackbar("API key was already removed"))
                        return@onSuccess
                    }
                    syncApiKeyEntryIfPossible(entry)
                    // Sync runs only after a successful local rename.
                    syncApiKeyLabelIfPossible(entry)
                    refreshMessagingState()
                    effects.emit(MainUiEffect.Snackbar("API key renamed"))
                }
                .onFailure { error ->
                    Log.e(TAG, "Unable to rename API key", error)
                    effects.emit(MainUiEffect.Snackbar("Could not rename API key"))
                }
        }
    }

    /**
     * Returns the previous and the new entry. The old key is revoked only after the new one
     * registered successfully, so a failed sync leaves the old key valid on the backend. A revoke
     * failure is only logged and does not change the snackbar.
     */
    fun refreshApiKey(id: String) {
        viewModelScope.launch {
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
     * The key is removed locally before it is revoked. If revocation throws, the local removal
     * stands and only a warning is logged.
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

    fun onApiKeyCopied() {
        viewModelScope.launch {
            effects.emit(MainUiEffect.Snackbar("API key copied"))
        }
    }

    /**
     * Set.add returns false when the id is already present, which turns the add into a remove. For
     * example, {a} toggled with a gives {}, and toggled with b gives {a, b}.
     */
    fun toggleHistorySelection(id: String) {
        val nextSelection = localUiState.value.selectedHistoryIds.toMutableSet().apply {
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
        // The selection comes from the pruned uiState, while current pins are read inside the
        // coroutine. With pins {x, y} and selection {y, z, w}, shouldPin is {z, w} and the new set
        // would hold 4 > 3, so only the limit snackbar is emitted. A selection of {x, y} has
        // nothing new to pin, so both are unpinned.
        val selected = uiState.value.selectedConversationIds
        if (selected.isEmpty()) return
        viewModelScope.launch {
            val currentPins = uiState.value.settings.pinnedMessagingConversationIds.toSet()
            val shouldPin = selected - currentPins
            if (shouldPin.isNotEmpty()) {
                val nextPins = currentPins + shouldPin
                if (nextPins.size > MAX_PINNED_CONVERSATIONS) {
                    effects.emit(MainUiEffect.Snackbar("You can pin up to $MAX_PINNED_CONVERSATIONS chats"))
                    return@launch
                }
                settingsRepository.savePinnedMessagingConversationIds(nextPins)
            } else {
                settingsRepository.savePinnedMessagingConversationIds(
                    currentPins - selected,
                )
            }
            // This is reached only after a save. The over-limit path returns earlier, which keeps
            // the selection so the user can adjust it.
            localUiState.value = localUiState.value.copy(selectedConversationIds = emptySet())
            if (shouldPin.isNotEmpty()) {
                effects.emit(MainUiEffect.Snackbar("Pinned ${shouldPin.size} chat${if (shouldPin.size == 1) "" else "s"}"))
            } else {
                effects.emit(MainUiEffect.Snackbar("Unpinned ${selected.size} chat${if (selected.size == 1) "" else "s"}"))
            }
        }
    }

    /**
     * Reads the selection from localUiState rather than the pruned uiState. The snackbar count is
     * the size of that set.
     */
    fun deleteSelectedHistory() {
        val selectedIds = localUiState.value.selectedHistoryIds
        if (selectedIds.isEmpty()) return
        viewModelScope.launch {
            settingsRepository.deleteNotifications(selectedIds)
            localUiState.value = localUiState.value.copy(selectedHistoryIds = emptySet())
            effects.emit(MainUiEffect.Snackbar("Deleted ${selectedIds.size} notification${if (selectedIds.size == 1) "" else "s"}"))
        }
    }

    /**
     * The count is taken before clearing, to choose the message. Paging is reset to the initial
     * limit, and canLoadMoreHistory is set to false, so loadMoreHistory does nothing until a later
     * sync enables it again.
     */
    fun deleteAllHistory() {
        viewModelScope.launch {
            val count = uiState.value.settings.notificationHistory.size
            settingsRepository.clearNotificationHistory()
            localUiState.value = localUiState.value.copy(
                selectedHistoryIds = emptySet(),
                historyRequestedLimit = INITIAL_HISTORY_SYNC_LIMIT,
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

    /**
     * Runs only on HISTORY, when no load is in flight and more items are known to exist. The
     * loading flag is set before the sync starts, so a second call returns early. The limit grows
     * by one page, for example 40 to 80 to 120, and the sync requests that whole window, not only
     * the new page.
     */
    fun loadMoreHistory() {
        val current = localUiState.value
        if (current.currentDestination != MainDestination.HISTORY || current.isHistoryLoadingMore || !current.canLoadMoreHistory) {
            return
        }
        val nextLimit = current.historyRequestedLimit + HISTORY_SYNC_PAGE_SIZE
        localUiState.value = current.copy(
            historyRequestedLimit = nextLimit,
            isHistoryLoadingMore = true,
        )
        syncRemoteNotifications(limit = nextLimit, fromLoadMore = true)
    }

    fun submitHistoryAction(item: NotificationHistoryItem, action: String) {
        respondToHistoryItem(item = item, action = action, replyText = null)
    }

    /**
     * A blank reply is rejected after trimming. A valid one is recorded with the fixed action
     * "reply".
     */
    fun submitHistoryReply(item: NotificationHistoryItem, replyText: String) {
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

    fun markBatteryTempBatteryOptimizationPrompted() {
        viewModelScope.launch {
            settingsRepository.markBatteryTempBatteryOptimizationPrompted()
        }
    }

    fun markBatteryTempExactAlarmPrompted() {
        viewModelScope.launch {
            settingsRepository.markBatteryTempExactAlarmPrompted()
        }
    }

    fun markBatteryTempOemGuidancePrompted() {
        viewModelScope.launch {
            settingsRepository.markBatteryTempOemGuidancePrompted()
        }
    }

    /**
     * The payload is built before the check, but when notifications are disabled nothing is
     * recorded or shown. Otherwise it is written to history first and then posted.
     */
    fun sendTestNotification() {
        val payload: NotificationPayload = NotificationPayloadParser.createLocalTestPayload()
        viewModelScope.launch {
            if (!uiState.value.settings.notificationsEnabled) {
                effects.emit(MainUiEffect.Snackbar("Enable notifications to send a local test alert"))
                return@launch
            }

            settingsRepository.recordNotification(payload)
            notificationHelper.showNotification(payload)
            effects.emit(MainUiEffect.Snackbar("Local test notification sent"))
        }
    }

    /**
     * USERNAME_PATTERN accepts 3 to 24 characters from letters, digits, '.', '_' and '-'. For
     * example, " alice " is trimmed to "alice" and accepted, while "ab" is rejected. On failure
     * the exception message, if any, is shown as is.
     */
    fun saveMessagingUsername(username: String) {
        val normalizedUsername = username.trim()
        if (!isValidMessagingUsername(normalizedUsername)) {
            viewModelScope.launch {
                effects.emit(
                    MainUiEffect.Snackbar(
                        "Username must be 3-24 chars using letters, numbers, ., _, or -"
                    )
                )
            }
            return
        }

        viewModelScope.launch {
            val result = runCatching {
                messagingRepository.saveUsername(normalizedUsername)
            }

            result.onSuccess { localProfile ->
                settingsRepository.saveMessagingProfile(localProfile)
                refreshMessagingState()
                effects.emit(MainUiEffect.Snackbar("Saved ${localProfile.username}"))
            }.onFailure { error ->
                effects.emit(
                    MainUiEffect.Snackbar(
                        error.message ?: "Unable to save username"
                    )
                )
            }
        }
    }

    /**
     * Starts a chat request to a username and opens that conversation on success.
     */
    fun startConversation(username: String) {
        // A conversation needs this device's own username. The check reads the combined state's
        // snapshot of the stored profile.
        if (uiState.value.settings.messagingProfile.username.isBlank()) {
            viewModelScope.launch {
                effects.emit(MainUiEffect.Snackbar("Create a username before starting a conversation"))
            }
            return
        }

        val normalizedUsername = username.trim()
        if (!isValidMessagingUsername(normalizedUsername)) {
            viewModelScope.launch {
                effects.emit(MainUiEffect.Snackbar("Enter a valid username to start a conversation"))
            }
            return
        }

        // The snapshot is merged before the conversation is opened. uiState clears an
        // activeConversationId that is absent from the stored conversations, so opening first
        // could leave no active conversation.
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

        // The conversation object sent to the backend must come from stored settings. An id that
        // is not stored stops here, before any local pending message is created.
        val conversation = uiState.value.settings.messagingConversations.firstOrNull { it.id == conversationId }
        if (conversation == null) {
            viewModelScope.launch {
                effects.emit(MainUiEffect.Snackbar("Conversation unavailable"))
            }
            return
        }

        // The message is stored locally as pending before the network call. On success the
        // returned snapshot replaces it and the thread is reopened, which fetches it again. A
        // missing-conversation error returns to the list only if that chat is still open. Any
        // other error marks the pending message FAILED when one was created.
        viewModelScope.launch {
            val pendingMessage = settingsRepository.sendMessagingMessage(
                conversationId = conversationId,
                body = trimmedBody,
            )
            runCatching { messagingRepository.sendMessage(conversation, trimmedBody) }
                .onSuccess { result ->
                    settingsRepository.mergeMessagingConversationSnapshot(
                        profile = result.profile,
                        conversation = result.conversation,
                        messages = result.messages,
                    )
                    openConversation(result.conversation.id)
                }
                .onFailure { error ->
                    if (isMissingConversationError(error)) {
                        refreshMessagingState()
                        if (localUiState.value.activeConversationId == conversationId) {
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

    /**
     * Requires an open conversation and a non-empty message selection. All selected ids go in one
     * backend call, and the selection is cleared only on success.
     */
    fun deleteSelectedMessages() {
        val conversationId = uiState.value.activeConversationId ?: return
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

    /**
     * Deletes run one after another. Only the last call's profile and conversation list are saved
     * locally. If a call throws, later ids are not tried and nothing is written locally. The list
     * is opened only when the active chat was among those deleted; otherwise the messaging state
     * is just refreshed.
     */
    fun deleteSelectedConversations() {
        val conversationIds = uiState.value.selectedConversationIds.toList()
        if (conversationIds.isEmpty()) return

        viewModelScope.launch {
            runCatching {
                conversationIds.map { conversationId ->
                    messagingRepository.deleteConversation(conversationId)
                }.last()
            }.onSuccess { result ->
                settingsRepository.saveMessagingProfile(result.profile)
                settingsRepository.replaceMessagingConversations(result.conversations)
                localUiState.value = localUiState.value.copy(selectedConversationIds = emptySet())
                if (localUiState.value.activeConversationId in conversationIds) {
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

    /**
     * Both selection sets are cleared, because the removed chat may have held selected messages.
     */
    fun deleteConversation(conversationId: String) {
        viewModelScope.launch {
            runCatching {
                messagingRepository.deleteConversation(conversationId)
            }.onSuccess { result ->
                settingsRepository.saveMessagingProfile(result.profile)
                settingsRepository.replaceMessagingConversations(result.conversations)
                localUiState.value = localUiState.value.copy(
                    selectedConversationIds = emptySet(),
                    selectedMessageIds = emptySet()
                )
                if (localUiState.value.activeConversationId == conversationId) {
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

    /**
     * The creating flag is set before the call and cleared on both outcomes. A new session
     * restarts the ticker.
     */
    fun createTransferSession() {
        viewModelScope.launch {
            localUiState.value = localUiState.value.copy(isCreatingTransferSession = true)
            runCatching {
                messagingRepository.createTransferSession()
            }.onSuccess { session ->
                localUiState.value = localUiState.value.copy(
                    activeTransferSession = session,
                    isCreatingTransferSession = false
                )
                startTransferOtpTicker(session)
            }.onFailure { error ->
                localUiState.value = localUiState.value.copy(isCreatingTransferSession = false)
                effects.emit(
                    MainUiEffect.Snackbar(error.message ?: "Unable to create a transfer code")
                )
            }
        }
    }

    /**
     * Resets every transfer field to its empty value. With no ticker running, the cancel is
     * skipped through the null check.
     */
    fun dismissTransferSession() {
        transferOtpJob?.cancel()
        transferOtpJob = null
        localUiState.value = localUiState.value.copy(
            activeTransferSession = null,
            activeTransferOtp = "",
            activeTransferOtpProgress = 0f,
            isCreatingTransferSession = false
        )
    }

    // Claims a transfer code to move a messaging account onto this device.
    fun claimTransfer(username: String, otp: String) {
        val normalizedUsername = username.trim()
        val normalizedOtp = otp.trim()
        if (!isValidMessagingUsername(normalizedUsername)) {
            viewModelScope.launch { effects.emit(MainUiEffect.Snackbar("Enter a valid username")) }
            return
        }
        // The code must have exactly six characters, each accepted by Char.isDigit, so "042917"
        // passes while "42917" and "04291a" fail.
        if (normalizedOtp.length != 6 || normalizedOtp.any { !it.isDigit() }) {
            viewModelScope.launch { effects.emit(MainUiEffect.Snackbar("Enter the 6-digit transfer code")) }
            return
        }
        viewModelScope.launch {
            localUiState.value = localUiState.value.copy(isClaimingTransfer = true)
            // On success the claimed profile and conversation list replace the local ones, and the
            // list is opened, which also refreshes from the backend. The claiming flag is cleared
            // on both paths.
            val result = runCatching { messagingRepository.claimTransfer(normalizedUsername, normalizedOtp) }
            if (result.isSuccess) {
                val claimed = result.getOrThrow()
                settingsRepository.saveMessagingProfile(claimed.profile)
                settingsRepository.replaceMessagingConversations(claimed.conversations)
                openMessagesScreen()
                localUiState.value = localUiState.value.copy(isClaimingTransfer = false)
                effects.emit(MainUiEffect.Snackbar("Moved ${claimed.profile.username} to this device"))
            } else {
                localUiState.value = localUiState.value.copy(isClaimingTransfer = false)
                effects.emit(MainUiEffect.Snackbar(result.exceptionOrNull()?.message ?: "Unable to move the account"))
            }
        }
    }

    /**
     * An update counts as available only when the manifest's versionCode is strictly greater than
     * the installed one. For example, 12 over 11 sets availableManifest, while 11 over 11 records
     * "Already on the latest version". The up-to-date snackbar can be suppressed, but the failure
     * snackbar is always emitted.
     */
    fun checkForUpdates(showUpToDateMessage: Boolean = true) {
        viewModelScope.launch {
            localUiState.value = localUiState.value.copy(update = localUiState.value.update.copy(isChecking = true))
            val result = runCatching { updateRepository.fetchManifest() }
            if (result.isSuccess) {
                val manifest = result.getOrThrow()
                val updateAvailable = manifest.versionCode > updateRepository.currentVersionCode()
                settingsRepository.recordUpdateCheck(
                    if (updateAvailable) "Update ${manifest.versionName} available" else "Already on the latest version",
                )
                localUiState.value = localUiState.value.copy(
                    update = localUiState.value.update.copy(
                        isChecking = false,
                        availableManifest = manifest.takeIf { updateAvailable },
                    ),
                )
                if (!updateAvailable && showUpToDateMessage) {
                    effects.emit(MainUiEffect.Snackbar("NotifyMe is up to date"))
                }
            } else {
                settingsRepository.recordUpdateCheck("Update check failed")
                localUiState.value = localUiState.value.copy(
                    update = localUiState.value.update.copy(isChecking = false),
                )
                effects.emit(MainUiEffect.Snackbar(result.exceptionOrNull()?.message ?: "Update check failed"))
            }
        }
    }

    fun dismissUpdateDialog() {
        localUiState.value = localUiState.value.copy(update = localUiState.value.update.copy(availableManifest = null))
    }

    /**
     * Requires a manifest from a successful check. localUiState.update applies each change
     * atomically, so progress callbacks do not overwrite the download flags or the path written by
     * another update. The saved APK path lets retryInstallFromPath start the installer again
     * later.
     */
    fun downloadUpdate() {
        val manifest = uiState.value.update.availableManifest ?: return
        viewModelScope.launch {
            webhookDispatcher.enqueueEvent(
                WebhookEventType.UPDATE_STARTED,
                versionName = manifest.versionName
            )
            localUiState.update {
                it.copy(update = it.update.copy(isDownloading = true, downloadProgress = 0))
            }
            runCatching {
                updateRepository.downloadApk(manifest) { progress ->
                    localUiState.update {
                        it.copy(update = it.update.copy(downloadProgress = progress))
                    }
                }
            }.onSuccess { apkFile ->
                webhookDispatcher.enqueueEvent(
                    WebhookEventType.UPDATE_COMPLETED,
                    versionName = manifest.versionName
                )
                localUiState.update {
                    it.copy(
                        update = it.update.copy(
                            isDownloading = false,
                            downloadedApkPath = apkFile.absolutePath
                        )
                    )
                }
                triggerInstall(apkFile)
            }.onFailure { throwable ->
                localUiState.update {
                    it.copy(update = it.update.copy(isDownloading = false))
                }
                effects.emit(MainUiEffect.Snackbar(throwable.message ?: "APK download failed"))
            }
        }
    }

    fun retryInstallFromPath(apkPath: String) {
        triggerInstall(File(apkPath))
    }

    fun handleIntent(intent: Intent?) {
        intent ?: return
        // Any intent data counts here, not only the notifyme scheme, so data with another scheme
        // suppresses payload routing and is then routed by its host alone.
        val hasSchemeRoute = intent.data != null
        // hasPayload is captured before the extra is removed. Removing it means that handling the
        // same Intent again finds no payload extra.
        val hasPayload = intent.hasExtra(NotificationRoutes.extraPayload)
        val payload = NotificationPayloadParser.fromIntent(intent, appJson())
        intent.removeExtra(NotificationRoutes.extraPayload)
        payload?.let { parsedPayload ->
            viewModelScope.launch {
                // The webhook dispatcher is called here only when the intent had no payload extra,
                // that is, when the payload was parsed without it.
                if (!hasPayload) {
                    webhookDispatcher.handleNotificationPayload(parsedPayload)
                }
            }
        }

        // A deep link in the intent data takes precedence over the payload's own route
        when {
            payload != null && !hasSchemeRoute -> {
                routeFromPayload(payload)
            }

            hasSchemeRoute -> {
                routeFromIntentData(intent)
            }

            else -> Unit
        }
    }

    /**
     * Maps the payload's action type to a screen. OPEN_URL with no target URL falls back to the
     * list. For custom routes, "messages/abc/" is trimmed to "abc" and opens that conversation,
     * and "messages/" opens the list. Unknown routes go to openHomeScreen, unlike intent-data
     * routing, which shows a snackbar.
     */
    private fun routeFromPayload(payload: NotificationPayload) {
        when (payload.actionType) {
            NotificationActionType.OPEN_HOME -> openHomeScreen()
            NotificationActionType.OPEN_HISTORY -> openHistoryScreen()
            NotificationActionType.OPEN_UPDATES -> {
                openHomeScreen()
                checkForUpdates(true)
            }

            NotificationActionType.OPEN_TOKEN -> openApiKeysScreen()
            NotificationActionType.OPEN_URL -> {
                payload.targetUrl?.let { url ->
                    viewModelScope.launch {
                        effects.emit(MainUiEffect.OpenBrowser(url))
                    }
                } ?: openHomeScreen()
            }

            NotificationActionType.OPEN_CUSTOM -> {
                val route = payload.customRoute
                if (route?.startsWith("messages/") == true) {
                    val conversationId = route.substringAfter("messages/").trim('/')
                    if (conversationId.isNotBlank()) {
                        openConversation(conversationId)
                    } else {
                        openMessagesScreen()
                    }
                } else {
                    when (route) {
                        "updates" -> {
                            openHomeScreen()
                            checkForUpdates(true)
                        }

                        "token", "api-keys" -> openApiKeysScreen()
                        "history" -> openHistoryScreen()
                        "docs", "api-docs" -> openApiDocsScreen()
                        "messages", "messaging" -> openMessagesScreen()
                        "messaging-settings", "profile" -> openMessagingSettingsScreen()
                        "new-conversation" -> openNewConversationScreen()
                        else -> openHomeScreen()
                    }
                }
            }
        }
    }

    /**
     * The Firebase token task completes asynchronously. A coroutine is launched from its success
     * listener because saving and registering the token are suspend calls.
     */
    private fun refreshToken() {
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                viewModelScope.launch {
                    updateFcmToken(token)
                }
            }
            .addOnFailureListener { throwable ->
                Log.w(TAG, "Unable to fetch FCM token", throwable)
            }
    }

    /**
     * The token is saved before the keys are registered, so a failed registration keeps it.
     */
    private suspend fun updateFcmToken(token: String) {
        settingsRepository.saveFcmToken(token)
        syncAllApiKeys(token)
    }

    /**
     * Registers every stored device key with the given token. A failure is only logged, so it does
     * not stop the caller.
     */
    private suspend fun syncAllApiKeys(fcmToken: String) {
        runCatching {
            deviceRegistrationRepository.registerAllDeviceKeys(fcmToken)
        }.onFailure { throwable ->
            Log.w(TAG, "Unable to sync API keys with backend", throwable)
        }
    }

    /**
     * Returns false without contacting the backend when no FCM token is stored yet. The token is
     * read from the combined state, so it reflects the last settings emission. True means
     * registerApiKey completed without throwing.
     */
    private suspend fun syncApiKeyEntryIfPossible(entry: DeviceApiKeyEntry): Boolean {
        val fcmToken = uiState.value.settings.fcmToken
        if (fcmToken.isBlank()) return false
        return runCatching {
            deviceRegistrationRepository.registerApiKey(
                apiKey = entry.value,
                fcmToken = fcmToken,
                profileLabel = entry.name
            )
        }.onFailure { throwable ->
            Log.w(TAG, "Unable to sync API key with backend", throwable)
        }.isSuccess
    }

    /**
     * Unlike key registration, this needs no FCM token. It returns true only when syncProfileLabel
     * did not throw.
     */
    private suspend fun syncApiKeyLabelIfPossible(entry: DeviceApiKeyEntry): Boolean {
        return runCatching {
            messagingRepository.syncProfileLabel(entry.value, entry.name)
        }.onFailure { throwable ->
            Log.w(TAG, "Unable to sync API key label with backend", throwable)
        }.isSuccess
    }

    /**
     * Checks the install permission on every attempt and emits either the installer launch or a
     * permission request, both carrying the APK's absolute path.
     */
    private fun triggerInstall(apkFile: File) {
        viewModelScope.launch {
            if (ApkInstaller.canInstallPackages(getApplication())) {
                effects.emit(MainUiEffect.LaunchInstaller(apkFile.absolutePath))
            } else {
                effects.emit(MainUiEffect.RequestInstallPermission(apkFile.absolutePath))
            }
        }
    }

    private fun trackAppOpenedOnce() {
        if (appOpenedTracked) return
        appOpenedTracked = true
        webhookDispatcher.enqueueEvent(WebhookEventType.APP_OPENED)
    }

    /**
     * The default limit is read from local state at call time. A page counts as having more when
     * it came back full and did not hit a clear boundary; for example, 80 requested with 80
     * fetched allows more, while 57 fetched does not. A scroll is requested only for new items on
     * HISTORY outside paging, so loading more does not move the list.
     */
    private fun syncRemoteNotifications(
        limit: Int = localUiState.value.historyRequestedLimit,
        fromLoadMore: Boolean = false,
    ) {
        viewModelScope.launch {
            runCatching {
                notificationSyncRepository.syncRecentNotifications(limit)
            }.onSuccess { result ->
                val current = localUiState.value
                val canLoadMore = result.fetchedCount >= result.requestedLimit &&
                    !result.reachedClearBoundary
                val requestScroll = result.addedCount > 0 &&
                    current.currentDestination == MainDestination.HISTORY &&
                    !fromLoadMore
                localUiState.value = current.copy(
                    historyRequestedLimit = result.requestedLimit,
                    isHistoryLoadingMore = false,
                    canLoadMoreHistory = canLoadMore,
                    historyScrollRequest = if (requestScroll) {
                        current.historyScrollRequest + 1
                    } else {
                        current.historyScrollRequest
                    },
                )
            }.onFailure { error ->
                if (fromLoadMore) {
                    localUiState.value = localUiState.value.copy(
                        isHistoryLoadingMore = false,
                    )
                }
                Log.w(TAG, "Unable to sync remote notifications", error)
            }
        }
    }

    /**
     * A null result clears the stored profile and conversations to empty values. A failure keeps
     * whatever is stored and only logs.
     */
    private fun refreshMessagingState() {
        viewModelScope.launch {
            runCatching { messagingRepository.refreshState() }
                .onSuccess { sync ->
                    if (sync == null) {
                        settingsRepository.saveMessagingProfile(MessagingProfile())
                        settingsRepository.replaceMessagingConversations(emptyList())
                    } else {
                        settingsRepository.saveMessagingProfile(sync.profile)
                        settingsRepository.replaceMessagingConversations(sync.conversations)
                    }
                }
                .onFailure { error ->
                    Log.w(TAG, "Unable to sync messaging state", error)
                }
        }
    }

    private fun startTransferOtpTicker(session: MessagingTransferSession) {
        transferOtpJob?.cancel()
        transferOtpJob = viewModelScope.launch {
            while (isActive) {
                // An unparsable expiry timestamp is treated as never expiring
                val expiresAtMillis = runCatching { Instant.parse(session.expiresAt).toEpochMilli() }
                    .getOrDefault(Long.MAX_VALUE)
                val nowMillis = System.currentTimeMillis()
                // Expiry is checked before the state is written, so an expired code is never
                // shown. The snackbar goes out before dismissTransferSession cancels this very
                // ticker, and the ticker then ends itself.
                if (nowMillis >= expiresAtMillis) {
                    effects.emit(MainUiEffect.Snackbar("Transfer code expired"))
                    dismissTransferSession()
                    break
                }

                // The code and the progress are recomputed every tick from the session secret and
                // the current time.
                localUiState.value = localUiState.value.copy(
                    activeTransferSession = session,
                    activeTransferOtp = messagingRepository.currentTransferOtp(session.transferSecret, nowMillis),
                    activeTransferOtpProgress = messagingRepository.transferOtpProgress(nowMillis),
                )
                // A 250 ms tick keeps the displayed code and progress close to the clock without a
                // tighter loop.
                delay(250)
            }
        }
    }

    /**
     * Merges the fetched snapshot into settings. A missing-conversation error refreshes the list
     * and leaves the thread only if it is still the open one.
     */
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
                        if (localUiState.value.activeConversationId == conversationId) {
                            openMessagesScreen()
                        }
                        effects.emit(MainUiEffect.Snackbar("This chat no longer exists"))
                    } else {
                        Log.w(TAG, "Unable to load conversation", error)
                    }
                }
        }
    }

    /**
     * Detection relies on the exception message alone, case-insensitively, so "conversation was
     * NOT found" matches and a null message never does.
     */
    private fun isMissingConversationError(throwable: Throwable): Boolean {
        return throwable.message?.contains("Conversation was not found", ignoreCase = true) == true
    }

    /**
     * By default the current active conversation is kept. The mapped destination is saved in the
     * background, after the local state has already changed.
     */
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

    /**
     * runBlocking on Dispatchers.IO blocks the constructing thread until the settings flow emits
     * its first value.
     */
    private fun loadInitialDestination(): MainDestination {
        return runBlocking(Dispatchers.IO) {
            settingsRepository.settings.first().lastMainDestination
        }.toMainDestination()
    }

    /**
     * A null or blank name, HOME and any messaging sub-screen all restore as MESSAGES. An unknown
     * name makes valueOf throw, which getOrDefault turns into MESSAGES. For example, "HISTORY"
     * restores as HISTORY and "FOO" as MESSAGES.
     */
    private fun String?.toMainDestination(): MainDestination {
        return runCatching {
            if (isNullOrBlank()) {
                MainDestination.MESSAGES
            } else {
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

    /**
     * Maps the parsed intent destination to a screen. Exact custom routes are matched before the
     * "messages/" prefix, so "messages" opens the list. Any other custom route only shows a
     * snackbar naming it.
     */
    private fun routeFromIntentData(intent: Intent) {
        val destination = NotificationRoutes.parseIntent(intent)
        when (destination) {
            NotificationDestination.Home -> openHomeScreen()
            NotificationDestination.History -> openHistoryScreen()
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
                            val conversationId = route.substringAfter("messages/").trim('/')
                            if (conversationId.isNotBlank()) {
                                openConversation(conversationId)
                            } else {
                                openMessagesScreen()
                            }
                        } else {
                            viewModelScope.launch {
                                effects.emit(MainUiEffect.Snackbar("Custom route: $route"))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The response time is stored as an ISO-8601 instant string. The snackbar wording depends only
     * on whether the reply text is non-blank.
     */
    private fun respondToHistoryItem(item: NotificationHistoryItem, action: String, replyText: String?) {
        viewModelScope.launch {
            val notification = item.toNotificationPayload()
            settingsRepository.recordNotificationResponse(
                notificationId = notification.id,
                action = action,
                responseText = replyText,
                respondedAt = Instant.now().toString()
            )
            webhookDispatcher.enqueueEvent(
                eventType = WebhookEventType.NOTIFICATION_ACTIONED,
                payload = notification,
                actionOverride = action,
                replyText = replyText
            )
            effects.emit(MainUiEffect.Snackbar(if (!replyText.isNullOrBlank()) "Reply sent" else "Response sent"))
        }
    }

    private fun NotificationHistoryItem.toNotificationPayload(): NotificationPayload {
        // The first resolved button also fills the single-button label and action fields.
        val buttons = resolvedActionButtons()
        val primaryButton = buttons.firstOrNull()
        return NotificationPayload(
            // Fall back to the history item's own id when no notification id was stored
            id = notificationId?.takeIf { it.isNotBlank() } ?: this.id,
            title = title,
            body = body,
            actionType = actionType,
            actionButtons = buttons,
            actionButtonLabel = primaryButton?.label,
            actionButtonAction = primaryButton?.action,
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
        /**
         * At most three conversations can be pinned. This limit is enforced only in
         * toggleSelectedConversationPins.
         */
        private const val MAX_PINNED_CONVERSATIONS = 3
        private const val TAG = "MainViewModel"
        private val USERNAME_PATTERN = Regex("^[A-Za-z0-9._-]{3,24}$")

        /**
         * Ignores modelClass and always builds a MainViewModel, so the unchecked cast holds only
         * when a MainViewModel is requested.
         */
        fun factory(application: Application): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(application) as T
        }
    }

}

/**
 * The history limit deleteAllHistory resets to. Each loadMoreHistory adds HISTORY_SYNC_PAGE_SIZE
 * to the current limit.
 */
private const val INITIAL_HISTORY_SYNC_LIMIT = 40

private const val HISTORY_SYNC_PAGE_SIZE = 40

/**
 * Builds the exposed state by attaching settings and keeping only the selected ids that still
 * exist there. For example, a history selection of {a, b} with only a stored becomes {a}. An
 * active conversation id that is no longer stored becomes null.
 */
private suspend fun MainViewModel.uiState(
    settings: AppSettings,
    state: MainUiState
): MainUiState {
    val selectedHistoryIds = state.selectedHistoryIds.intersect(settings.notificationHistory.mapTo(mutableSetOf()) { it.id })
    val selectedConversationIds = state.selectedConversationIds.intersect(settings.messagingConversations.mapTo(mutableSetOf()) { it.id })
    // Only messages of the currently open conversation can stay selected
    val selectedMessageIds = state.selectedMessageIds.intersect(
        settings.messagingMessages
            .filter { message -> state.activeConversationId?.let { conversationId -> message.conversationId == conversationId } == true }
            .mapTo(mutableSetOf()) { it.id }
    )
    val activeConversationId = state.activeConversationId.takeIf { activeId ->
        activeId != null && settings.messagingConversations.any { conversation -> conversation.id == activeId }
    }
    return state.copy(
        settings = settings,
        selectedHistoryIds = selectedHistoryIds,
        selectedConversationIds = selectedConversationIds,
        selectedMessageIds = selectedMessageIds,
        activeConversationId = activeConversationId
    )
}
