/*
 * Shows the empty state inside the messaging list, choosing its title and hint from whether
 * conversations is empty and, if it is, whether the profile has a username.
 */
package com.tornerix.notifyme.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.tornerix.notifyme.data.model.MessagingConversation
import com.tornerix.notifyme.data.model.MessagingProfile

internal class MessagingListEmptyItem(
    private val conversations: List<MessagingConversation>,
    private val profile: MessagingProfile
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Skips when the masked flags equal 0b0001_0000 and the composer is skipping, leaving the
        // previous empty state in place.
        if (changed and 0b0001_0001 == 0b0001_0000 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                651192817,
                changed,
                -1,
                "com.tornerix.notifyme.ui.main.MessagingListScreen.<anonymous>.<anonymous>.<anonymous> (MessagingScreens.kt:125)"
            )
        }
        // Example: no conversations and username "  " (isBlank is true for whitespace) give "No
        // chats yet" with the Settings hint; with any conversation present, the no-matches title
        // and the search hint are used.
        MessagingEmptyState(
            if (conversations.isEmpty()) {
                "No chats yet"
            } else {
                "No matches found"
            },
            if (conversations.isEmpty()) {
                if (profile.username.isBlank()) {
                    "Create your username in Settings, then start a chat."
                } else {
                    "Tap + to start a direct chat or chat with yourself."
                }
            } else {
                "Try a different username or message search."
            },
            null,
            composer,
            0,
            4
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
