package com.tornerix.notifyme.ui.main

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tornerix.notifyme.data.messaging.MessagingRepository
import com.tornerix.notifyme.data.model.MessagingProfile
import com.tornerix.notifyme.data.model.MessagingTransferSession
import com.tornerix.notifyme.data.model.WebhookEventType
import com.tornerix.notifyme.data.preferences.SettingsRepository
import com.tornerix.notifyme.data.sync.NotificationSyncRepository
import com.tornerix.notifyme.data.update.ApkInstaller
import com.tornerix.notifyme.data.webhook.WebhookDispatcher
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsRepository = SettingsRepository.getInstance(application)
    private val messagingRepository = MessagingRepository(application)
    private val webhookDispatcher = WebhookDispatcher(application)
    private val notificationSyncRepository = NotificationSyncRepository(application)
    private val localUiState = MutableStateFlow(MainUiState())
    private val effects = MutableSharedFlow<MainUiEffect>()
    private var appOpenedTracked = false
    private var transferOtpJob: Job? = null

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
        // The flag is set per ViewModel instance, so a new instance sends the event again.
        appOpenedTracked = true
        webhookDispatcher.enqueueEvent(WebhookEventType.APP_OPENED)
    }

    /**
     * By default, the sync re-requests the limit already shown, so a refresh keeps the same amount
     * of history.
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
                // More history can be loaded only when the sync returned a full page and did not
                // reach the clear boundary. For example, a limit of 50 with 50 fetched allows
                // more, but 30 fetched does not.
                val canLoadMore = result.fetchedCount >= result.requestedLimit &&
                    !result.reachedClearBoundary
                // A scroll is requested only when new items arrived while History is shown and the
                // sync did not come from load-more.
                val requestScroll = result.addedCount > 0 &&
                    current.currentDestination == MainDestination.HISTORY &&
                    !fromLoadMore
                localUiState.value = current.copy(
                    historyRequestedLimit = result.requestedLimit,
                    historyLoadingMore = false,
                    historyCanLoadMore = canLoadMore,
                    historyScrollRequest = if (requestScroll) {
                        // The counter only grows, so every request is a new value that differs
                        // from the last one.
                        current.historyScrollRequest + 1
                    } else {
                        current.historyScrollRequest
                    },
                )
            }.onFailure { error ->
                if (fromLoadMore) {
                    localUiState.value = localUiState.value.copy(
                        historyLoadingMore = false,
                    )
                }
                Log.w(TAG, "Unable to sync remote notifications", error)
            }
        }
    }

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
        // Any running ticker is cancelled first, so only one job writes the transfer fields.
        transferOtpJob?.cancel()
        transferOtpJob = viewModelScope.launch {
            while (isActive) {
                // An unparsable expiry timestamp is treated as never expiring
                val expiresAtMillis = runCatching { Instant.parse(session.expiresAt).toEpochMilli() }
                    .getOrDefault(Long.MAX_VALUE)
                val nowMillis = System.currentTimeMillis()
                // Expiry is checked before the state is written, so an expired code is never
                // shown. The ticker then ends itself.
                if (nowMillis >= expiresAtMillis) {
                    dismissTransferSession()
                    effects.emit(MainUiEffect.Snackbar("Transfer code expired"))
                    break
                }

                localUiState.value = localUiState.value.copy(
                    transferSession = session,
                    transferOtp = messagingRepository.currentTransferOtp(session.transferSecret, nowMillis),
                    transferOtpProgress = messagingRepository.transferOtpProgress(nowMillis),
                )
                // The code and its progress refresh four times per second.
                delay(250)
            }
        }
    }

    companion object {
        private const val TAG = "MainViewModel"

        fun factory(application: Application): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(application) as T
        }
    }

}
