/*
 * Holds the main screen's state as one immutable value whose defaults describe a fresh start: the
 * messages destination, empty selections, a history limit of 40, no active conversation or
 * transfer session, and every busy flag off.
 */
package com.tornerix.notifyme.ui.main

import com.tornerix.notifyme.data.model.AppSettings
import com.tornerix.notifyme.data.model.MessagingTransferSession

/**
 * As a data class, it is changed with copy, which yields a new instance and leaves this one as it
 * was.
 */
data class MainUiState(
    val settings: AppSettings = AppSettings(),
    val currentDestination: MainDestination = MainDestination.MESSAGES,
    val selectedHistoryIds: Set<String> = emptySet(),
    val selectedConversationIds: Set<String> = emptySet(),
    val selectedMessageIds: Set<String> = emptySet(),
    val update: UpdateUiState = UpdateUiState(),
    val historyScrollRequest: Int = 0,
    val historyRequestedLimit: Int = 40,
    val isHistoryLoadingMore: Boolean = false,
    val canLoadMoreHistory: Boolean = true,
    val activeConversationId: String? = null,
    val activeTransferSession: MessagingTransferSession? = null,
    val activeTransferOtp: String = "",
    val activeTransferOtpProgress: Float = 0f,
    val isCreatingTransferSession: Boolean = false,
    val isClaimingTransfer: Boolean = false
)
