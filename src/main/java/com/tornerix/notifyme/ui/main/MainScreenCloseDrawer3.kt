/*
 * Suspends the calling coroutine while the given drawer animates to its closed state.
 */
package com.tornerix.notifyme.ui.main

import androidx.compose.material3.DrawerState

suspend fun MainScreenCloseDrawer3(drawerState: DrawerState) { drawerState.close() }
