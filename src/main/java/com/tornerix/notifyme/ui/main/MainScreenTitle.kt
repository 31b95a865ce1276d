/*
 * Chooses the top-bar title content from the current destination and the selection counts. On the
 * message list it shows a selection count or an editable search field, and in a thread it shows a
 * selection count or the conversation title. Other cases get a plain destination title.
 */
package com.tornerix.notifyme.ui.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.tornerix.notifyme.data.model.MessagingConversation

@Composable
internal fun MainScreenTitle(
    currentDestination: MainDestination,
    selectedConversationCount: Int,
    messageSearchQuery: MutableState<String>,
    selectedMessageCount: Int,
    activeConversation: MessagingConversation?,
    uiState: MainUiState
) {
    // Branches are checked in order, so a selection count takes over the title first; for example,
    // MESSAGES with 2 selected shows "2 selected" instead of the search field.
    when {
        currentDestination == MainDestination.MESSAGES && selectedConversationCount > 0 -> {
            Text("$selectedConversationCount selected")
        }

        currentDestination == MainDestination.MESSAGES -> {
            // The field writes straight into the caller-owned state, and the setter lambda is
            // remembered per state object.
            MessagesSearchField(
                value = messageSearchQuery.value,
                onValueChange = remember(messageSearchQuery) { { messageSearchQuery.value = it } }
            )
        }

        currentDestination == MainDestination.MESSAGE_THREAD && selectedMessageCount > 0 -> {
            Text("$selectedMessageCount selected")
        }

        // Without an active conversation, a thread falls through to the generic destination title.
        currentDestination == MainDestination.MESSAGE_THREAD && activeConversation != null -> {
            // Both usernames go to conversationTitle, with the local name read from the messaging
            // profile in settings.
            Text(
                conversationTitle(
                    participantUsername = activeConversation.participantUsername,
                    myUsername = uiState.settings.messagingProfile.username
                )
            )
        }

        else -> Text(titleForDestination(currentDestination))
    }
}
