/*
 * Serializable enum of the four delivery states a message can be in, encoded by constant name.
 */
package com.tornerix.notifyme.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class MessageDeliveryState {
    LOCAL_ONLY,
    PENDING_SYNC,
    SYNCED,
    FAILED,
}
