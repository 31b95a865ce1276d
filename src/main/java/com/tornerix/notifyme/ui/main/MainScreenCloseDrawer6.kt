/*
 * Suspends until the passed navigation drawer has finished animating closed.
 */
package com.tornerix.notifyme.ui.main

import androidx.compose.material3.DrawerState

suspend fun MainScreenCloseDrawer6(drawerState: DrawerState) { drawerState.close() }
