/*
 * Lists the notification actions, each paired with the lowercase string it travels as, and turns
 * incoming strings back into an entry.
 */
package com.tornerix.notifyme.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class NotificationActionType(val wireValue: String) {
    OPEN_HOME("open_home"),
    OPEN_HISTORY("open_history"),
    OPEN_UPDATES("open_updates"),
    OPEN_TOKEN("open_token"),
    OPEN_URL("open_url"),
    OPEN_CUSTOM("open_custom"),
    ;

    companion object {
        fun fromValue(value: String?): NotificationActionType {
            val normalized = value?.trim()?.lowercase()
            // Null, blank or unknown values fall back to OPEN_HOME; " Open_URL " becomes
            // "open_url" and matches OPEN_URL.
            return entries.firstOrNull { it.wireValue == normalized } ?: OPEN_HOME
        }
    }
}
