/*
 * Shows the leading top-bar button, which either calls onNavigateBack or opens the navigation
 * drawer, depending on canNavigateBack; the icon and its label follow the same flag.
 */
package com.tornerix.notifyme.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun MainNavigationButton(
    canNavigateBack: Boolean,
    onNavigateBack: () -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState
) {
    // The click lambda is remembered with all four inputs as keys, so it is rebuilt only when one
    // of them changes.
    IconButton(
        onClick = remember(canNavigateBack, onNavigateBack, scope, drawerState) {
            {
                if (canNavigateBack) {
                    onNavigateBack()
                } else {
                    // DrawerState.open suspends while the drawer animates, so it is launched in
                    // the given scope instead of running in the click handler.
                    scope.launch { drawerState.open() }
                }
            }
        }
    ) {
        Icon(
            imageVector = if (canNavigateBack) Icons.AutoMirrored.Filled.ArrowBack else Icons.Filled.Menu,
            contentDescription = if (canNavigateBack) "Back" else "Open navigation"
        )
    }
}
