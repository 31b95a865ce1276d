package com.tornerix.notifyme.ui.main

import com.tornerix.notifyme.data.model.AppSettings

private suspend fun MainViewModel.uiState(
    settings: AppSettings,
    state: MainUiState
): MainUiState {
    // Selections are intersected with ids still present in settings, so removed items never stay
    // selected.
    val selectedHistoryIds = state.selectedHistoryIds.intersect(settings.notificationHistory.mapTo(mutableSetOf()) { it.id })
    val selectedConversationIds = state.selectedConversationIds.intersect(settings.messagingConversations.mapTo(mutableSetOf()) { it.id })
    // Only messages of the currently open conversation can stay selected
    val selectedMessageIds = state.selectedMessageIds.intersect(
        settings.messagingMessages
            .filter { message -> state.activeConversationId?.let { conversationId -> message.conversationId == conversationId } == true }
            .mapTo(mutableSetOf()) { it.id }
    )
    // An active conversation that no longer exists becomes null rather than pointing at a removed
    // entry.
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
