package com.tornerix.notifyme.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tornerix.notifyme.data.messaging.MessagingRepository
import com.tornerix.notifyme.data.model.NotificationPayload
import com.tornerix.notifyme.data.notification.NotificationHelper
import com.tornerix.notifyme.data.notification.NotificationPayloadParser
import com.tornerix.notifyme.data.preferences.SettingsRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        fun factory(application: Application): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Only MainViewModel or a supertype can be built here; any other class throws
                    // IllegalStateException.
                    if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
                        @Suppress("UNCHECKED_CAST")
                        return MainViewModel(application) as T
                    }
                    error("Unknown ViewModel type: $modelClass")
                }
            }
        }
    }

    val settingsRepository = SettingsRepository(application)
    val messagingRepository = MessagingRepository(application)
    private val notificationHelper = NotificationHelper(application)

    /**
     * With no collector, an emit is dropped; one extra buffer slot lets a single snackbar wait for
     * a slow collector without suspending the sender.
     */
    private val effects = MutableSharedFlow<MainUiEffect>(extraBufferCapacity = 1)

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

    fun sendTestNotification() {
        val payload: NotificationPayload = NotificationPayloadParser.createLocalTestPayload()
        viewModelScope.launch {
            // The setting is read when the coroutine runs, so a disabled state neither records nor
            // shows the test payload.
            if (!uiState.value.settings.notificationsEnabled) {
                effects.emit(MainUiEffect.Snackbar("Enable notifications to send a local test alert"))
                return@launch
            }

            settingsRepository.recordNotification(payload)
            notificationHelper.showNotification(payload)
            effects.emit(MainUiEffect.Snackbar("Local test notification sent"))
        }
    }

    fun saveMessagingUsername(username: String) {
        // Trimming comes before validation, so " bob " is checked and saved as "bob".
        val normalizedUsername = username.trim()
        if (!isValidMessagingUsername(normalizedUsername)) {
            viewModelScope.launch {
                effects.emit(
                    MainUiEffect.Snackbar(
                        "Username must be 3-24 chars using letters, numbers, ., _, or -"
                    )
                )
            }
            // An invalid name never reaches the messaging repository.
            return
        }

        viewModelScope.launch {
            // Any exception from saveUsername becomes a failure result, shown by its message or a
            // fallback text.
            val result = runCatching {
                messagingRepository.saveUsername(normalizedUsername)
            }

            // The profile is stored locally only after the remote save succeeds, then state is
            // refreshed.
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
}
