/*
 * Closes the given drawer, returning only after its close animation ends.
 */
package com.tornerix.notifyme.ui.main

import androidx.compose.material3.DrawerState

suspend fun MainScreenCloseDrawer4(drawerState: DrawerState) { drawerState.close() }
