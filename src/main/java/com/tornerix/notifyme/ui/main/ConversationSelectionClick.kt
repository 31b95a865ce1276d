package com.tornerix.notifyme.ui.main

import com.tornerix.notifyme.data.model.MessagingConversation

/**
 * Tap handler for a row. The selection set is fixed at construction, so the handler is rebuilt
 * whenever that set changes.
 */
internal class ConversationSelectionClick(
    private val selectedConversationIds: Set<String>,
    private val onToggleConversationSelection: (String) -> Unit,
    private val conversation: MessagingConversation,
    private val onOpenConversation: (String) -> Unit
) : Function0<Unit> {
    override fun invoke() {
        // While a selection is active, a tap toggles selection instead of opening the chat.
        if (selectedConversationIds.isNotEmpty()) {
            onToggleConversationSelection(conversation.id)
        } else {
            onOpenConversation(conversation.id)
        }
    }
}
