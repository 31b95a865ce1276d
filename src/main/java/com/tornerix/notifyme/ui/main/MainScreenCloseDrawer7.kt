/*
 * Closes the drawer by awaiting its animated close inside a coroutine.
 */
package com.tornerix.notifyme.ui.main

import androidx.compose.material3.DrawerState

suspend fun MainScreenCloseDrawer7(drawerState: DrawerState) { drawerState.close() }
