package com.tornerix.notifyme.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tornerix.notifyme.data.messaging.MessagingRepository
import com.tornerix.notifyme.data.preferences.SettingsRepository
import com.tornerix.notifyme.data.update.UpdateRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsRepository = SettingsRepository.getInstance(application)
    private val messagingRepository = MessagingRepository.getInstance(application)
    private val updateRepository = UpdateRepository.getInstance(application)

    private val _uiState = MutableStateFlow(MainUiState())

    /**
     * With no replay, effects emitted while nothing collects are dropped. The buffer of 8 lets
     * emit return without waiting for a slow collector.
     */
    private val _effects = MutableSharedFlow<MainUiEffect>(extraBufferCapacity = 8)

    // Claims a transfer code to move a messaging account onto this device.
    fun claimTransfer(username: String, otp: String) {
        val normalizedUsername = username.trim()
        val normalizedOtp = otp.trim()
        if (!isValidMessagingUsername(normalizedUsername)) {
            // Emitting suspends, so even these early rejections go through a coroutine.
            viewModelScope.launch { _effects.emit(MainUiEffect.Snackbar("Enter a valid username")) }
            return
        }
        // The code must be exactly six digits after trimming, so " 123456 " passes and "12345"
        // does not.
        if (normalizedOtp.length != 6 || normalizedOtp.any { !it.isDigit() }) {
            viewModelScope.launch { _effects.emit(MainUiEffect.Snackbar("Enter the 6-digit transfer code")) }
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isClaimingTransfer = true)
            val result = runCatching { messagingRepository.claimTransfer(normalizedUsername, normalizedOtp) }
            if (result.isSuccess) {
                val claimed = result.getOrThrow()
                // The profile and conversations are stored before the messages screen opens, so
                // that screen reads the moved account.
                settingsRepository.saveMessagingProfile(claimed.profile)
                settingsRepository.replaceMessagingConversations(claimed.conversations)
                openMessagesScreen()
                _uiState.value = _uiState.value.copy(isClaimingTransfer = false)
                _effects.emit(MainUiEffect.Snackbar("Moved ${claimed.profile.username} to this device"))
            } else {
                _uiState.value = _uiState.value.copy(isClaimingTransfer = false)
                _effects.emit(MainUiEffect.Snackbar(result.exceptionOrNull()?.message ?: "Unable to move the account"))
            }
        }
    }

    fun checkForUpdates(showUpToDateMessage: Boolean = true) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(update = _uiState.value.update.copy(isChecking = true))
            val result = runCatching { updateRepository.fetchManifest() }
            if (result.isSuccess) {
                val manifest = result.getOrThrow()
                // Only a strictly higher remote version counts. For example, 12 against an
                // installed 12 is reported as up to date.
                val updateAvailable = manifest.versionCode > updateRepository.currentVersionCode()
                settingsRepository.recordUpdateCheck(
                    if (updateAvailable) "Update ${manifest.versionName} available" else "Already on the latest version",
                )
                _uiState.value = _uiState.value.copy(
                    update = _uiState.value.update.copy(
                        isChecking = false,
                        availableUpdate = manifest.takeIf { updateAvailable },
                    ),
                )
                // The flag silences only the "up to date" message. Failures always show a
                // snackbar.
                if (!updateAvailable && showUpToDateMessage) {
                    _effects.emit(MainUiEffect.Snackbar("NotifyMe is up to date"))
                }
            } else {
                settingsRepository.recordUpdateCheck("Update check failed")
                _uiState.value = _uiState.value.copy(
                    update = _uiState.value.update.copy(isChecking = false),
                )
                _effects.emit(MainUiEffect.Snackbar(result.exceptionOrNull()?.message ?: "Update check failed"))
            }
        }
    }

    fun dismissUpdateDialog() {
        _uiState.value = _uiState.value.copy(update = _uiState.value.update.copy(availableUpdate = null))
    }

    companion object {
        /**
         * This always builds MainViewModel whatever class is asked for, so request only
         * MainViewModel from it.
         */
        fun factory(application: Application): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(application) as T
        }
    }
}
