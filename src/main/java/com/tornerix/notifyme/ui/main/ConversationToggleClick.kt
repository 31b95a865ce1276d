/*
 * Click handler that always toggles the selection of the captured conversation, passing its id to
 * the toggle callback.
 */
package com.tornerix.notifyme.ui.main

import com.tornerix.notifyme.data.model.MessagingConversation

internal class ConversationToggleClick(
    private val onToggleConversationSelection: (String) -> Unit,
    private val conversation: MessagingConversation
) : Function0<Unit> {
    override fun invoke() {
        onToggleConversationSelection(conversation.id)
    }
}
