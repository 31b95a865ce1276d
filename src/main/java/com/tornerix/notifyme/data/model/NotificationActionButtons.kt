/*
 * Decides which action buttons a notification shows, preferring the structured list over the
 * single legacy label/action pair. Payloads and history items both go through the same rule via
 * the extension functions below.
 */
package com.tornerix.notifyme.data.model

fun resolveActionButtons(
    actionButtons: List<NotificationActionButton>,
    legacyLabel: String?,
    legacyAction: String?
): List<NotificationActionButton> {
    // Trimming happens before filtering, so whitespace-only labels or actions count as blank and
    // the button is dropped.
    val typedButtons = actionButtons
        .map {
            NotificationActionButton(
                label = it.label.trim(),
                action = it.action.trim()
            )
        }
        .filter { it.label.isNotBlank() && it.action.isNotBlank() }

    // Any surviving structured button wins, so the legacy fields are ignored even when they are
    // set.
    if (typedButtons.isNotEmpty()) {
        return typedButtons
    }

    // Fall back to the single legacy label/action pair
    val legacy = legacyLabel?.trim().orEmpty()
    val legacyActionUrl = legacyAction?.trim().orEmpty()
    // Both legacy parts must be non-blank; for example, label " Open " with a null action yields
    // an empty list.
    return if (legacy.isNotBlank() && legacyActionUrl.isNotBlank()) {
        listOf(
            NotificationActionButton(
                label = legacy,
                action = legacyActionUrl
            )
        )
    } else {
        emptyList()
    }
}

fun NotificationPayload.resolvedActionButtons(): List<NotificationActionButton> {
    return resolveActionButtons(actionButtons, actionButtonLabel, actionButtonAction)
}

fun NotificationHistoryItem.resolvedActionButtons(): List<NotificationActionButton> {
    return resolveActionButtons(actionButtons, actionButtonLabel, actionButtonAction)
}
