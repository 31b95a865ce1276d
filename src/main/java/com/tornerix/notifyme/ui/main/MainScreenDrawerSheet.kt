/*
 * Builds the content of the main screen's navigation drawer: a clickable app heading, a version
 * label, a column of destination actions, an update-check action and a theme picker pinned to the
 * bottom. Every action item launches drawerState.close() in the supplied scope and then calls its
 * callback, so actual navigation is left to the caller's lambdas. Which item is highlighted comes
 * from comparing currentDestination with MainDestination values. uiState supplies only the
 * update-check progress flag and the current theme mode.
 */
package com.tornerix.notifyme.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.tornerix.notifyme.data.model.ThemeMode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun MainScreenDrawerSheet(
    darkChrome: Boolean,
    onOpenMessages: () -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
    drawerHeadingColor: Color,
    appVersionLabel: String,
    currentDestination: MainDestination,
    onOpenApiKeys: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenMessagingSettings: () -> Unit,
    uiState: MainUiState,
    onCheckForUpdates: () -> Unit,
    onOpenApiDocs: () -> Unit,
    onThemeSelected: (ThemeMode) -> Unit,
) {
    ModalDrawerSheet(
        modifier = Modifier.fillMaxHeight(),
        drawerContainerColor = MaterialTheme.colorScheme.surface.copy(
            alpha = if (darkChrome) 0.94f else 0.78f,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .padding(horizontal = 12.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "NotifyMe",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        onOpenMessages()
                        // close() is a suspend function, so it needs a coroutine. launch returns
                        // at once, and the callback does not wait for the close animation to
                        // finish.
                        scope.launch {
                            drawerState.close()
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                color = drawerHeadingColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = appVersionLabel,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
            // Messages stays highlighted across the whole messaging flow. For example, while
            // currentDestination is MESSAGE_THREAD, this item is still selected and no other item
            // is.
            DrawerActionItem(
                label = "Messages",
                selected = currentDestination == MainDestination.MESSAGES ||
                    currentDestination == MainDestination.NEW_CONVERSATION ||
                    currentDestination == MainDestination.MESSAGE_THREAD,
                icon = MainScreenIcons.messages,
                onClick = {
                    scope.launch {
                        drawerState.close()
                    }
                    onOpenMessages()
                },
            )
            DrawerActionItem(
                label = "API Keys",
                selected = currentDestination == MainDestination.API_KEYS,
                icon = MainScreenIcons.apiKeys,
                onClick = {
                    scope.launch {
                        drawerState.close()
                    }
                    onOpenApiKeys()
                },
            )
            DrawerActionItem(
                label = "Notification History",
                selected = currentDestination == MainDestination.HISTORY,
                icon = MainScreenIcons.history,
                onClick = {
                    scope.launch {
                        drawerState.close()
                    }
                    onOpenHistory()
                },
            )
            DrawerActionItem(
                label = "Settings",
                selected = currentDestination == MainDestination.MESSAGING_SETTINGS,
                icon = MainScreenIcons.settings,
                onClick = {
                    scope.launch {
                        drawerState.close()
                    }
                    onOpenMessagingSettings()
                },
            )
            DrawerActionItem(
                label = if (uiState.update.isChecking) {
                    "Checking for Updates..."
                } else {
                    "Check for Updates"
                },
                selected = false,
                icon = MainScreenIcons.updates,
                onClick = {
                    scope.launch {
                        drawerState.close()
                    }
                    onCheckForUpdates()
                },
                modifier = Modifier.padding(top = 12.dp),
            )
            DrawerActionItem(
                label = "Docs",
                selected = currentDestination == MainDestination.API_DOCS,
                icon = MainScreenIcons.docs,
                onClick = {
                    scope.launch {
                        drawerState.close()
                    }
                    onOpenApiDocs()
                },
            )
            // The weighted spacer takes all leftover height in the full-height Column, which
            // pushes the divider and theme section to the bottom of the drawer. If items fill the
            // height, the spacer shrinks to zero.
            Spacer(modifier = Modifier.weight(1f))
            HorizontalDivider(modifier = Modifier.padding(bottom = 16.dp))
            // The current mode is read from uiState.settings, and a selection is only reported
            // through onThemeSelected. The highlighted mode changes only after the caller updates
            // uiState.
            ThemeSection(
                currentThemeMode = uiState.settings.themeMode,
                onThemeSelected = onThemeSelected,
                headerColor = drawerHeadingColor,
            )
        }
    }
}
