/*
 * Animates the drawer shut, so it must be called from a coroutine scope.
 */
package com.tornerix.notifyme.ui.main

import androidx.compose.material3.DrawerState

suspend fun MainScreenCloseDrawer5(drawerState: DrawerState) { drawerState.close() }
