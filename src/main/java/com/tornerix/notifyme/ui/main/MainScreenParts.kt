package com.tornerix.notifyme.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tornerix.notifyme.data.model.ThemeMode

internal object MainScreenIcons {
    val messages: ImageVector = Icons.Filled.Email
    val apiKeys: ImageVector = Icons.Filled.Lock
    val history: ImageVector = Icons.Filled.Notifications
    val settings: ImageVector = Icons.Filled.Settings
    val updates: ImageVector = Icons.Filled.Refresh
    val docs: ImageVector = Icons.Filled.Info
}

@Composable
internal fun DrawerActionItem(
    label: String,
    selected: Boolean,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    NavigationDrawerItem(
        label = { Text(label) },
        selected = selected,
        onClick = onClick,
        modifier = modifier,
        icon = { Icon(icon, contentDescription = null) },
    )
}

@Composable
internal fun ThemeSection(
    currentThemeMode: ThemeMode,
    onThemeSelected: (ThemeMode) -> Unit,
    headerColor: Color,
) {
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        Text("Theme", color = headerColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ThemeMode.entries.forEach { mode ->
                FilterChip(
                    selected = mode == currentThemeMode,
                    onClick = { onThemeSelected(mode) },
                    label = { Text(mode.name.lowercase().replaceFirstChar { it.uppercase() }) },
                )
            }
        }
    }
}

@Composable
internal fun MessagesSearchField(value: String, onValueChange: (String) -> Unit) {
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Search messages") },
        singleLine = true,
    )
}

/**
 * A chat with one's own username is titled as such.
 */
internal fun conversationTitle(participantUsername: String, myUsername: String): String =
    if (participantUsername.equals(myUsername, ignoreCase = true)) "$participantUsername (you)" else participantUsername

internal fun titleForDestination(destination: MainDestination): String = when (destination) {
    MainDestination.HOME,
    MainDestination.MESSAGES -> "Messages"
    MainDestination.HISTORY -> "Notification History"
    MainDestination.API_KEYS -> "API Keys"
    MainDestination.API_DOCS -> "Docs"
    MainDestination.NEW_CONVERSATION -> "New conversation"
    MainDestination.MESSAGE_THREAD -> "Chat"
    MainDestination.MESSAGING_SETTINGS -> "Settings"
}
