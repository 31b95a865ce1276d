/*
 * Serializable enum marking a message as outgoing, incoming or system, encoded by constant name.
 */
package com.tornerix.notifyme.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class MessageDirection {
    OUTGOING,
    INCOMING,
    SYSTEM,
}
