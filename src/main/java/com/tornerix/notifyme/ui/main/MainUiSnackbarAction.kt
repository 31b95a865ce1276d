/*
 * Defines the actions a main-screen snackbar can trigger.
 */
package com.tornerix.notifyme.ui.main

sealed interface MainUiSnackbarAction {
    data object RefreshBatteryHealthNow : MainUiSnackbarAction
}
