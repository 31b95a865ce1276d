package com.tornerix.notifyme.ui.main

import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.tornerix.notifyme.core.util.appJson
import com.tornerix.notifyme.data.device.DeviceRegistrationRepository
import com.tornerix.notifyme.data.messaging.MessagingRepository
import com.tornerix.notifyme.data.model.DeviceApiKeyEntry
import com.tornerix.notifyme.data.model.NotificationActionType
import com.tornerix.notifyme.data.model.NotificationPayload
import com.tornerix.notifyme.data.model.WebhookEventType
import com.tornerix.notifyme.data.notification.NotificationPayloadParser
import com.tornerix.notifyme.data.update.UpdateRepository
import com.tornerix.notifyme.data.webhook.WebhookDispatcher
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val application = application

    private val localUiState = MutableStateFlow(MainUiState())
    /**
     * A shared flow with no replay drops emissions while nothing collects; the one-slot buffer
     * lets a single effect be emitted without suspending on a slow collector.
     */
    internal val effects = MutableSharedFlow<MainUiEffect>(extraBufferCapacity = 1)
    val uiState: StateFlow<MainUiState>
    internal val messagingRepository: MessagingRepository
    internal val webhookDispatcher: WebhookDispatcher
    private val deviceRegistrationRepository: DeviceRegistrationRepository
    private val updateRepository: UpdateRepository

    init {
        // The container must be initialized before any repository below is read.
        AppContainer.initialize(application)
        messagingRepository = AppContainer.messagingRepository
        webhookDispatcher = AppContainer.webhookDispatcher
        deviceRegistrationRepository = AppContainer.deviceRegistrationRepository
        updateRepository = AppContainer.updateRepository

        // combine emits only after all three flows have emitted once, so readers see MainUiState()
        // until then; settings and tracking from localUiState are always overwritten.
        uiState = combine(
            localUiState,
            AppContainer.settingsRepository.settings,
            AppContainer.trackingRepository.state
        ) { local, settings, tracking ->
            local.copy(
                settings = settings,
                tracking = tracking
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = MainUiState()
        )

        viewModelScope.launch {
            AppContainer.settingsRepository.localApiKeys.collect { keys ->
                localUiState.update { it.copy(localApiKeys = keys) }
            }
        }

        if (BuildConfig.AUTO_CHECK_UPDATES_DEFAULT) {
            viewModelScope.launch {
                // Startup checks stay silent when already up to date.
                checkForUpdatesInternal(showToastIfUpToDate = false)
            }
        }

        // Runs last so the token callback finds every field already assigned.
        refreshToken()
    }

    fun downloadUpdate() {
        // The manifest is captured once, so a change during the download does not alter the
        // version reported or installed.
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
                            lastDownloadedPath = apkFile.absolutePath
                        )
                    )
                }
                triggerInstall(apkFile)
            }.onFailure { throwable ->
                localUiState.update {
                    it.copy(update = it.update.copy(isDownloading = false))
                }
                // Exceptions without a message fall back to a fixed text.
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
        // suppresses payload routing and then routes nowhere.
        val hasSchemeRoute = intent.data != null
        val hasPayload = intent.hasExtra("extra_payload")
        val payload = NotificationPayloadParser.fromIntent(intent, appJson())
        // Removing the extra after parsing means a later call with the same Intent object no
        // longer sees this payload extra.
        intent.removeExtra("extra_payload")
        payload?.let { parsedPayload ->
            viewModelScope.launch {
                // The webhook handler runs only when the parsed payload did not come from the
                // "extra_payload" extra; hasPayload is read before that extra is removed.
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

    private fun routeFromIntentData(intent: Intent) {
        val data = intent.data ?: return
        if (data.scheme != "notifyme") return
        if (data.host == "conversation") {
            val conversationId = data.getQueryParameter("id")?.trim().orEmpty().ifBlank {
                data.pathSegments.firstOrNull()?.trim().orEmpty()
            }
            if (conversationId.isNotBlank()) {
                openConversation(conversationId)
            } else {
                openMessagesScreen()
            }
            return
        }
        // Hosts not listed here route nowhere.
        when (data.host) {
            "home" -> openHomeScreen()
            "updates" -> {
                openHomeScreen()
                checkForUpdates(showUpToDateMessage = true)
            }

            "token", "api-keys" -> openApiKeysScreen()
            "history" -> openHistoryScreen()
            "docs", "api-docs" -> openApiDocsScreen()
            "messages", "messaging" -> openMessagesScreen()
            "messaging-settings", "profile" -> openMessagingSettingsScreen()
            "new-conversation" -> openNewConversationScreen()
        }
    }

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
                    // "messages/abc/" yields "abc"; "messages/" leaves it blank and opens the
                    // message list.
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

    private fun refreshToken() {
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                viewModelScope.launch {
                    updateFcmToken(token)
                }
            }
            .addOnFailureListener { throwable ->
                Log.w("MainViewModel", "Unable to fetch FCM token", throwable)
            }
    }

    /**
     * Failures are only logged; the caller is not told.
     */
    private suspend fun syncAllApiKeys(fcmToken: String) {
        runCatching {
            deviceRegistrationRepository.registerAllDeviceKeys(fcmToken)
        }.onFailure { throwable ->
            Log.w("MainViewModel", "Unable to sync API keys with backend", throwable)
        }
    }

    private suspend fun syncApiKeyEntryIfPossible(entry: DeviceApiKeyEntry): Boolean {
        val fcmToken = uiState.value.settings.fcmToken
        // Without a token nothing is sent and the call reports false.
        if (fcmToken.isBlank()) return false
        // Backend failures are logged and returned as false, never thrown.
        return runCatching {
            deviceRegistrationRepository.registerApiKey(
                apiKey = entry.value,
                fcmToken = fcmToken,
                apiKeyLabel = entry.name
            )
        }.onFailure { throwable ->
            Log.w("MainViewModel", "Unable to sync API key with backend", throwable)
        }.isSuccess
    }

    private suspend fun syncApiKeyLabelIfPossible(entry: DeviceApiKeyEntry): Boolean {
        return runCatching {
            messagingRepository.syncProfileLabel(entry.value, entry.name)
        }.onFailure { throwable ->
            Log.w("MainViewModel", "Unable to sync API key label with backend", throwable)
        }.isSuccess
    }

    companion object {
        fun factory(application: Application): ViewModelProvider.Factory {
            // modelClass is not checked, so this factory must only be asked for MainViewModel.
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return MainViewModel(application) as T
                }
            }
        }
    }
}
