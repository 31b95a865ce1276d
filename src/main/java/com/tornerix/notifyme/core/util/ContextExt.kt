/*
 * Context helpers that read the installed package's version and build a readable device label.
 */
package com.tornerix.notifyme.core.util

import android.content.Context
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat

fun Context.appVersionName(): String {
    val packageInfo = packageManager.getPackageInfo(packageName, 0)
    // Uses the numeric version code as text when versionName is null.
    return packageInfo.versionName ?: PackageInfoCompat.getLongVersionCode(packageInfo).toString()
}

fun Context.deviceDescription(): String {
    return "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"
}
