/*
 * Closed set of four one-shot UI effects, each carrying a single string, so a when over them needs
 * no else branch.
 */
package com.tornerix.notifyme.ui.main

sealed interface MainUiEffect {
    data class Snackbar(val message: String) : MainUiEffect
    data class OpenBrowser(val url: String) : MainUiEffect
    data class LaunchInstaller(val apkPath: String) : MainUiEffect
    data class RequestInstallPermission(val apkPath: String) : MainUiEffect
}
