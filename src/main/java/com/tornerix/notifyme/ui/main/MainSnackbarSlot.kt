/*
 * Wraps a SnackbarHostState in a callable composable, so invoking the slot renders a SnackbarHost
 * that shows that state's snackbars.
 */
package com.tornerix.notifyme.ui.main

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class MainSnackbarSlot(
    private val snackbarHostState: SnackbarHostState
) {
    @Composable
    operator fun invoke() {
        SnackbarHost(hostState = snackbarHostState)
    }
}
