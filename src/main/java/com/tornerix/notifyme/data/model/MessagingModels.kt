/*
 * Derives a preview label from a message's payload.
 */
package com.tornerix.notifyme.data.model

fun MessagingMessage.previewText(): String {
    // Whitespace-only text falls through: "  " yields "Encrypted message" if cipher text exists.
    return payload.text?.trim()?.takeIf { it.isNotEmpty() }
        ?: if (payload.encrypted?.cipherText != null) {
            "Encrypted message"
        } else {
            "Message"
        }
}
