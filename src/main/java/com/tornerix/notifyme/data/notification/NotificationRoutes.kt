/*
 * Converts a notification payload into a tap target and turns that target back into a screen
 * choice when the activity receives the intent. buildPendingIntent calls createUri to encode the
 * action as a custom-scheme URI, and also attaches the whole payload as JSON. parseIntent later
 * reads only that URI's host, path and query to pick a NotificationDestination. Custom routes pass
 * through sanitizeCustomRoute when they are encoded and again when they are parsed. External URLs
 * must pass isSafeNetworkUrl, and Home is the fallback for anything unrecognised.
 */
package com.tornerix.notifyme.data.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.net.toUri
import com.tornerix.notifyme.MainActivity
import com.tornerix.notifyme.data.model.NotificationActionType
import com.tornerix.notifyme.data.model.NotificationPayload
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.Json

object NotificationRoutes {
    const val extraPayload = "extra_payload"
    const val scheme = "notifyme"
    private const val hostHome = "home"
    private const val hostHistory = "history"
    private const val hostUpdates = "updates"
    private const val hostToken = "token"
    private const val hostCustom = "custom"
    private const val hostExternal = "external"

    fun buildPendingIntent(
        context: Context,
        payload: NotificationPayload,
        json: Json
    ): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = createUri(payload)
            putExtra(extraPayload, json.encodeToString(NotificationPayload.serializer(), payload))
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The request code comes from the payload id, so two payloads with the same id share one
        // PendingIntent slot, and FLAG_UPDATE_CURRENT replaces the older extras with the newer
        // ones.
        return PendingIntent.getActivity(
            context,
            payload.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun parseIntent(intent: Intent): NotificationDestination {
        // An intent with no data, such as a normal launcher start, opens Home.
        val uri = intent.data ?: return NotificationDestination.Home
        return when (uri.host?.lowercase()) {
            hostHistory -> NotificationDestination.History
            hostUpdates -> NotificationDestination.Updates
            hostToken -> NotificationDestination.Token
            hostExternal -> {
                val targetUrl = uri.getQueryParameter("url")
                // getQueryParameter undoes the URLEncoder encoding from createUri. A missing or
                // empty url, or a scheme such as "javascript:", falls back to Home.
                if (isSafeNetworkUrl(targetUrl)) {
                    NotificationDestination.Browser(targetUrl.orEmpty())
                } else {
                    NotificationDestination.Home
                }
            }

            hostCustom -> {
                // The route is checked again here because the URI may come from outside
                // buildPendingIntent.
                val route = sanitizeCustomRoute(uri.path?.trim('/'))
                route?.let(NotificationDestination::Custom) ?: NotificationDestination.Home
            }

            else -> NotificationDestination.Home
        }
    }

    fun createUri(payload: NotificationPayload): Uri = when (payload.actionType) {
        NotificationActionType.OPEN_HOME -> "$scheme://$hostHome".toUri()
        NotificationActionType.OPEN_HISTORY -> "$scheme://$hostHistory".toUri()
        NotificationActionType.OPEN_UPDATES -> "$scheme://$hostUpdates".toUri()
        NotificationActionType.OPEN_TOKEN -> "$scheme://$hostToken".toUri()
        // A null targetUrl encodes to "url=", which parseIntent then turns into Home.
        NotificationActionType.OPEN_URL -> "$scheme://$hostExternal?url=${
            URLEncoder.encode(
                payload.targetUrl.orEmpty(),
                StandardCharsets.UTF_8.toString()
            )
        }".toUri()

        NotificationActionType.OPEN_CUSTOM -> {
            // If the route is invalid, the fallback path "home" still routes to Custom("home"),
            // not to Home.
            val route = sanitizeCustomRoute(payload.customRoute) ?: "home"
            "$scheme://$hostCustom/$route".toUri()
        }
    }

    fun isSafeNetworkUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val uri = Uri.parse(url)
        return uri.scheme in setOf("http", "https") && !uri.host.isNullOrBlank()
    }

    fun sanitizeCustomRoute(route: String?): String? {
        val trimmed = route?.trim()?.trim('/') ?: return null
        // For example, " /a/b_c/ " becomes "a/b_c", while "a.b" or an input that trims to ""
        // returns null.
        return trimmed.takeIf { it.matches(Regex("[A-Za-z0-9/_-]+")) }
    }
}
