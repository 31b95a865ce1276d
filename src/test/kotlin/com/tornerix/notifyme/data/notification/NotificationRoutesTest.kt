/*
 * Checks NotificationRoutes in both directions. sanitizeCustomRoute is tested on its own. Payloads
 * are also turned into a URI by createUri, wrapped in a VIEW intent and read back by parseIntent
 * into a NotificationDestination. The second test builds every payload through one local helper,
 * so each assertion covers the whole round trip.
 */
package com.tornerix.notifyme.data.notification

import android.content.Intent
import com.tornerix.notifyme.data.model.NotificationActionType
import com.tornerix.notifyme.data.model.NotificationPayload
import com.tornerix.notifyme.data.notification.NotificationRoutes.sanitizeCustomRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationRoutesTest {
    @Test
    fun customRoutesKeepOnlyLettersDigitsSlashDashUnderscore() {
        // Leading and trailing spaces and slashes are trimmed. Inner slashes, underscores, dashes,
        // digits and letters of both cases are kept as written.
        assertEquals("ops/deploy_1-A", sanitizeCustomRoute(" //ops/deploy_1-A/ "))
        // Each of these is rejected with null: a bare slash is empty once trimmed, and the rest
        // contain a space, dots, query characters or a non-ASCII letter. The input is passed as
        // the assertion message, so a failure names the route that got through.
        listOf(null, "", "/", "a b", "../etc", "x?y=1", "héllo", "a.b").forEach { assertNull(it, sanitizeCustomRoute(it)) }
    }

    @Test
    fun eachActionTypeRoundTripsThroughItsUri() {
        fun route(type: NotificationActionType, url: String? = null, custom: String? = null) =
            NotificationRoutes.parseIntent(
                Intent(Intent.ACTION_VIEW, NotificationRoutes.createUri(
                    NotificationPayload(id = "1", title = "t", body = "b", actionType = type, targetUrl = url, customRoute = custom)
                ))
            )
        assertEquals(NotificationDestination.Home, route(NotificationActionType.OPEN_HOME))
        assertEquals(NotificationDestination.History, route(NotificationActionType.OPEN_HISTORY))
        assertEquals(NotificationDestination.Updates, route(NotificationActionType.OPEN_UPDATES))
        assertEquals(NotificationDestination.Token, route(NotificationActionType.OPEN_TOKEN))
        val url = "https://example.com/a b?x=1&y=%2F#top"
        assertEquals(NotificationDestination.Browser(url), route(NotificationActionType.OPEN_URL, url = url))
        // A non-web scheme is not turned into a Browser destination; it falls back to Home.
        assertEquals(NotificationDestination.Home, route(NotificationActionType.OPEN_URL, url = "file:///etc/passwd"))
        assertEquals(NotificationDestination.Custom("messages/abc-1"), route(NotificationActionType.OPEN_CUSTOM, custom = "/messages/abc-1/"))
        // A route the sanitizer rejects does not give Home. It gives Custom("home").
        assertEquals(NotificationDestination.Custom("home"), route(NotificationActionType.OPEN_CUSTOM, custom = "bad route"))
        // An intent with no data URI also resolves to Home.
        assertEquals(NotificationDestination.Home, NotificationRoutes.parseIntent(Intent()))
    }
}
