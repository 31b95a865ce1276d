/*
 * Lists the webhook event kinds, each paired with a lowercase snake_case string form of its
 * constant name.
 */
package com.tornerix.notifyme.data.model

enum class WebhookEventType(val wireValue: String) {
    NOTIFICATION_RECEIVED("notification_received"),
    NOTIFICATION_OPENED("notification_opened"),
    NOTIFICATION_ACTIONED("notification_actioned"),
    APP_OPENED("app_opened"),
    UPDATE_STARTED("update_started"),
    UPDATE_COMPLETED("update_completed")
}
