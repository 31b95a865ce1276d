/*
 * Draws one conversation row of a lazy list. For the item at index it works out the preview text,
 * the pinned and selected flags and the current profile username, then passes them to
 * ConversationListRow. The tap and long-press handlers are kept in composer memory and rebuilt
 * only when their captured inputs change, so the row gets the same handler objects across
 * recompositions. A tap toggles selection while any conversation is selected and opens the chat
 * otherwise; a long press always toggles.
 */
package com.tornerix.notifyme.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.tornerix.notifyme.data.model.MessagingConversation
import com.tornerix.notifyme.data.model.MessagingMessage
import com.tornerix.notifyme.data.model.MessagingProfile

class ConversationItemContent(
    private val items: List<MessagingConversation>,
    private val latestMessagesByConversation: Map<String, MessagingMessage>,
    private val profile: MessagingProfile,
    private val pinnedConversationIdSet: Set<String>,
    private val selectedConversationIds: Set<String>,
    private val onToggleConversationSelection: (String) -> Unit,
    private val onOpenConversation: (String) -> Unit
) : Function4<LazyItemScope?, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope?,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // dirty starts from the caller's flags; where the caller left the scope or index bits at
        // zero, the composer is asked, and the changed bit (0b0100 or 0b0010_0000) or the
        // unchanged bit (0b0010 or 0b0001_0000) is added.
        var dirty: Int = changed
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        if (changed and 0b0011_0000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b0010_0000 else 0b0001_0000
        }
        // The body may be skipped only when the masked bits equal 0b1001_0010, a pattern that
        // includes both unchanged bits set above; otherwise the row is rebuilt, and a skipped row
        // keeps its last output through skipToGroupEnd.
        if (composer.shouldExecute(dirty and 0b1001_0011 != 0b1001_0010, dirty and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // index comes from the lazy list and must lie within items.
            val conversation = items[index]

            composer.startReplaceGroup(1928654582)
            val preview: String = resolveConversationPreview(
                conversation,
                latestMessagesByConversation[conversation.id]
            )
            val currentProfileUsername = profile.username
            val isPinned = conversation.id in pinnedConversationIdSet
            val isSelected = conversation.id in selectedConversationIds

            composer.startReplaceGroup(-1224400529)
            // selectedConversationIds is compared by instance because the handler captures the
            // set: a new set must rebuild the handler, or a tap would still see an old empty set
            // and open the chat instead of toggling.
            val clickInputsChanged = composer.changedInstance(selectedConversationIds) or
                composer.changed(onToggleConversationSelection) or
                composer.changed(conversation) or
                composer.changed(onOpenConversation)
            var effectiveOnClick: Any? = composer.rememberedValue()
            if (clickInputsChanged || effectiveOnClick === Composer.Empty) {
                effectiveOnClick = ConversationSelectionClick(
                    selectedConversationIds,
                    onToggleConversationSelection,
                    conversation,
                    onOpenConversation
                )
                composer.updateRememberedValue(effectiveOnClick)
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1633490746)
            val longPressInputsChanged = composer.changed(onToggleConversationSelection) or
                composer.changed(conversation)
            var onLongPress: Any? = composer.rememberedValue()
            if (longPressInputsChanged || onLongPress === Composer.Empty) {
                onLongPress = ConversationToggleClick(onToggleConversationSelection, conversation)
                composer.updateRememberedValue(onLongPress)
            }
            composer.endReplaceGroup()

            ConversationListRow(
                conversation,
                currentProfileUsername,
                preview,
                isPinned,
                isSelected,
                effectiveOnClick as () -> Unit,
                onLongPress as () -> Unit,
                composer,
                0,
                0
            )
            // Closes the group opened before the preview; every start must be matched before
            // traceEventEnd.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
