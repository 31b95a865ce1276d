/*
 * Tries to open something on the device that can start a bugreport capture, or lead the user to
 * one, and returns the message for whichever target opened. launch builds an ordered list of
 * LaunchCandidate entries: vendor-specific settings targets first on matching devices, then
 * bugreport action intents, then developer options, then general settings. Each settings action is
 * expanded into one candidate per resolving activity, ranked by label. launch then starts the
 * first candidate that resolves and launches without throwing. The object holds no state, and
 * every call reads the Build fields and queries PackageManager afresh.
 */
package com.tornerix.notifyme.batteryhealth

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.provider.Settings

object BatteryHealthBugreportLauncher {
    fun launch(context: Context): String {
        // Order is the whole policy, because the first candidate that launches wins and nothing
        // after it is tried.
        val directCandidates = buildList {
            val xiaomi = isXiaomiFamily(
                manufacturer = Build.MANUFACTURER,
                brand = Build.BRAND,
                display = Build.DISPLAY,
            )
            // The vendor component intents and the device-info settings entries are added only
            // when the Build identity matches isXiaomiFamily. On matching devices they are tried
            // before any generic bugreport action.
            if (xiaomi) {
                addAll(xiaomiDetailedInfoCandidates())
                addAll(
                    resolveSettingsCandidates(
                        context = context,
                        baseIntent = Intent(Settings.ACTION_DEVICE_INFO_SETTINGS),
                        message = buildXiaomiAboutPhoneMessage(),
                    ),
                )
            }
            // The three bugreport actions are tried as activity intents. Each counts only if some
            // activity on the device resolves it.
            add(
                LaunchCandidate(
                    intent = Intent("android.intent.action.BUG_REPORT"),
                    message = "System bugreport capture started.",
                ),
            )
            add(
                LaunchCandidate(
                    intent = Intent("com.android.internal.intent.action.BUGREPORT_REQUESTED"),
                    message = "System bugreport capture started.",
                ),
            )
            add(
                LaunchCandidate(
                    intent = Intent("com.android.internal.intent.action.BUGREPORT"),
                    message = "System bugreport capture started.",
                ),
            )
            addAll(
                resolveSettingsCandidates(
                    context = context,
                    baseIntent = Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS),
                    message = "Developer options opened. Start Bug report there, then NotifyMe will keep checking accessible storage.",
                ),
            )
            // The general settings entries come last and act as the broadest fallback. Their
            // message text also depends on the vendor check.
            addAll(
                resolveSettingsCandidates(
                    context = context,
                    baseIntent = Intent(Settings.ACTION_SETTINGS),
                    message =
                        if (xiaomi) {
                            "Settings opened. On Xiaomi/MIUI/HyperOS, go to About phone > Detailed info and specs (All specs) and tap CPU 6 times to generate the bugreport."
                        } else {
                            "Settings opened. Open the bugreport or developer settings screen, start capture there, then NotifyMe will keep checking accessible storage."
                        },
                ),
            )
        }

        // Suppose no vendor or bugreport intent resolves but a developer options activity does.
        // The loop then returns the developer options message and never reaches the general
        // settings entries.
        directCandidates.forEach { candidate ->
            if (startActivity(context, candidate.intent)) {
                return candidate.message
            }
        }
        // Reached only when every candidate failed either to resolve or to start.
        return "Bugreport capture is unavailable on this device."
    }

    private fun startActivity(
        context: Context,
        intent: Intent,
    ): Boolean {
        // The resolve check comes first, so an intent with no handler is skipped instead of being
        // started.
        val resolved = intent.resolveActivity(context.packageManager) != null
        if (!resolved) return false
        // Any exception thrown by startActivity counts as failure, which lets launch move on to
        // the next candidate rather than crash.
        return runCatching {
            context.startActivity(intent)
        }.isSuccess
    }

    private fun resolveSettingsCandidates(
        context: Context,
        baseIntent: Intent,
        message: String,
    ): List<LaunchCandidate> {
        val packageManager = context.packageManager
        // Flags are 0, so every activity that matches baseIntent is returned without extra
        // filtering.
        val resolved = packageManager.queryIntentActivities(baseIntent, 0)
        if (resolved.isEmpty()) {
            // If nothing matches, the unbound base intent is kept as one candidate. startActivity
            // then decides whether it can be used.
            return listOf(LaunchCandidate(baseIntent, message))
        }

        // The highest label score comes first, and package name and then class name break ties, so
        // the order is stable across calls. For example, an activity labelled "Device info" (score
        // 120) is placed before one labelled "Settings" (score 10).
        return resolved
            .sortedWith(
                compareByDescending<ResolveInfo> { resolveInfoScore(packageManager, it) }
                    .thenBy { it.activityInfo?.packageName.orEmpty() }
                    .thenBy { it.activityInfo?.name.orEmpty() },
            )
            .map { resolveInfo ->
                val activityInfo = resolveInfo.activityInfo
                LaunchCandidate(
                    intent = Intent(baseIntent).apply {
                        // Each activity gets its own copy of baseIntent, pinned to that component,
                        // so the action and extras are kept but only that activity can receive it.
                        component = ComponentName(activityInfo.packageName, activityInfo.name)
                    },
                    message = message,
                )
            }
    }

    private fun resolveInfoScore(
        packageManager: PackageManager,
        resolveInfo: ResolveInfo,
    ): Int {
        // A null label becomes an empty string and scores 0.
        val label = resolveInfo.loadLabel(packageManager)?.toString().orEmpty().lowercase()
        // The first matching branch wins, so branch order matters. "My device specs" scores 120
        // through "specs" rather than 100 through "my device", and "Developer settings" scores 90
        // rather than 10.
        return when {
            "detailed info" in label || "all specs" in label || "device info" in label || "specs" in label -> 120
            "about phone" in label || "about device" in label || "my device" in label -> 100
            "developer" in label -> 90
            "settings" in label -> 10
            else -> 0
        }
    }

    private fun buildXiaomiAboutPhoneMessage(): String {
        return "About phone / Detailed info and specs (All specs) opened. On Xiaomi/MIUI/HyperOS, tap CPU 6 times to start bugreport generation."
    }

    /**
     * Every entry here is an explicit component in the com.android.settings package, except the
     * last one, which is an action-only intent that any handler may resolve.
     */
    private fun xiaomiDetailedInfoCandidates(): List<LaunchCandidate> {
        // The four SubSettings intents differ only in the ":settings:show_fragment" extra. They
        // are tried in this order, and only those four carry FLAG_ACTIVITY_NEW_TASK.
        val directComponentIntents = listOf(
            Intent(Intent.ACTION_MAIN).apply {
                component = ComponentName(
                    "com.android.settings",
                    "com.android.settings.SubSettings",
                )
                putExtra(
                    ":settings:show_fragment",
                    "com.android.settings.device.MiuiMyDeviceSettings",
                )
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent(Intent.ACTION_MAIN).apply {
                component = ComponentName(
                    "com.android.settings",
                    "com.android.settings.SubSettings",
                )
                putExtra(
                    ":settings:show_fragment",
                    "com.android.settings.device.MiuiMyDeviceDetailSettings",
                )
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent(Intent.ACTION_MAIN).apply {
                component = ComponentName(
                    "com.android.settings",
                    "com.android.settings.SubSettings",
                )
                putExtra(
                    ":settings:show_fragment",
                    "com.android.settings.device.MiuiAboutPhoneFragment",
                )
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent(Intent.ACTION_MAIN).apply {
                component = ComponentName(
                    "com.android.settings",
                    "com.android.settings.SubSettings",
                )
                putExtra(
                    ":settings:show_fragment",
                    "com.android.settings.device.MyDeviceSettings",
                )
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent(Intent.ACTION_MAIN).apply {
                component = ComponentName(
                    "com.android.settings",
                    "com.android.settings.Settings\$MyDeviceInfoActivity",
                )
            },
            Intent(Intent.ACTION_MAIN).apply {
                component = ComponentName(
                    "com.android.settings",
                    "com.android.settings.Settings\$DeviceInfoSettingsActivity",
                )
            },
            Intent(Intent.ACTION_MAIN).apply {
                component = ComponentName(
                    "com.android.settings",
                    "com.android.settings.device.MiuiMyDeviceActivity",
                )
            },
            Intent("miui.intent.action.MIUI_DEVICE_INFO"),
        )

        // All of these candidates share one message, because any of them opening leads to the same
        // manual step.
        return directComponentIntents.map { intent ->
            LaunchCandidate(
                intent = intent,
                message =
                    "Detailed info and specs (All specs) opened. On Xiaomi/MIUI/HyperOS, tap CPU 6 times to start bugreport generation.",
            )
        }
    }

    /**
     * Pairs an intent with the text that launch returns when that intent is started successfully.
     */
    private data class LaunchCandidate(
        val intent: Intent,
        val message: String,
    )
}
