/*
 * Closed set of targets a notification can open: four fixed screens, an external URL, or a
 * free-form route.
 */
package com.tornerix.notifyme.data.notification

sealed interface NotificationDestination {
    data object Updates : NotificationDestination
    data object History : NotificationDestination
    data object Token : NotificationDestination
    data object Home : NotificationDestination
    data class Browser(val url: String) : NotificationDestination
    data class Custom(val route: String) : NotificationDestination
}
