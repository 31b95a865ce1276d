/*
 * Tracks the update flow's state: whether a check or a download is running, the integer download
 * progress from 0, the manifest found, and the downloaded APK's path.
 */
package com.tornerix.notifyme.ui.main

import com.tornerix.notifyme.data.model.UpdateManifest

data class UpdateUiState(
    val isChecking: Boolean = false,
    val isDownloading: Boolean = false,
    val downloadProgress: Int = 0,
    val availableManifest: UpdateManifest? = null,
    val downloadedApkPath: String? = null
)
