/*
 * Supplies the trailing top-bar actions, which depend on the destination and the current
 * selection. Selecting conversations shows pin-toggle and delete actions, and otherwise the list
 * offers a new-chat button. A thread shows delete only while messages are selected. Buttons do not
 * act directly: they set caller-owned MutableState flags that open dialogs, except pinning, which
 * calls the given callback.
 */
package com.tornerix.notifyme.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.tornerix.notifyme.data.model.MessagingConversation

@Composable
internal fun RowScope.MainTopBarActions(
    currentDestination: MainDestination,
    selectedConversationCount: Int,
    onToggleSelectedConversationPins: () -> Unit,
    showDeleteConversationsDialog: MutableState<Boolean>,
    showNewChatDialog: MutableState<Boolean>,
    activeConversation: MessagingConversation?,
    selectedMessageCount: Int,
    showDeleteMessagesDialog: MutableState<Boolean>,
    selectedConversationsAllPinned: Boolean
) {
    // There is no else branch, so any other destination, or a thread with no active conversation,
    // shows no actions.
    when {
        // This branch is checked before the plain MESSAGES case, so selection replaces the
        // new-chat button.
        currentDestination == MainDestination.MESSAGES && selectedConversationCount > 0 -> {
            TextButton(onClick = onToggleSelectedConversationPins) {
                // The label shows the effect of a tap: if every selected conversation is pinned,
                // for example 3 of 3, it reads "Unpin", and if any is unpinned it reads "Pin".
                Text(if (selectedConversationsAllPinned) "Unpin" else "Pin")
            }
            // This only raises the dialog flag; the deletion itself depends on the dialog owned by
            // the caller.
            IconButton(
                onClick = remember(showDeleteConversationsDialog) { { showDeleteConversationsDialog.value = true } }
            ) {
                Icon(Icons.Filled.Delete, contentDescription = "Delete conversations")
            }
        }

        currentDestination == MainDestination.MESSAGES -> {
            IconButton(
                onClick = remember(showNewChatDialog) { { showNewChatDialog.value = true } }
            ) {
                Icon(Icons.Filled.Add, contentDescription = "New conversation")
            }
        }

        // Unlike the title, this thread branch ignores the selection count in its condition and
        // checks it inside, so an unselected thread still matches and renders nothing.
        currentDestination == MainDestination.MESSAGE_THREAD && activeConversation != null -> {
            if (selectedMessageCount > 0) {
                // The remember key is the state object itself, so the lambda stays stable while
                // that same flag is passed in.
                IconButton(
                    onClick = remember(showDeleteMessagesDialog) { { showDeleteMessagesDialog.value = true } }
                ) {
                    Icon(Icons.Filled.Delete, contentDescription = "Delete selected messages")
                }
            }
        }

    }
}
