/*
 * Decides whether the device's identity strings belong to one vendor family, and supplies the
 * user-facing status text for each step of a bugreport-based battery health capture. Each message
 * builder takes the boolean produced by isXiaomiFamily and returns one of two fixed strings. Some
 * of them embed the scan directory text that the caller passes in. Nothing here holds state, so
 * the caller decides which message to show and when.
 */
package com.tornerix.notifyme.batteryhealth

fun isXiaomiFamily(
    manufacturer: String?,
    brand: String?,
    display: String? = null,
): Boolean {
    // listOfNotNull drops null fields, so all-null input gives an empty fingerprint and the result
    // is false. Joining with a space and then lowercasing lets one set of checks cover every field
    // without regard to case. For example, manufacturer "Xiaomi", brand null and display "V14"
    // give "xiaomi v14", which matches.
    val fingerprint = listOfNotNull(manufacturer, brand, display)
        .joinToString(separator = " ")
        .lowercase()

    // These are plain substring tests, so a keyword anywhere inside any field is enough. A display
    // string that contains one of them returns true even when manufacturer and brand do not.
    return fingerprint.contains("xiaomi") ||
        fingerprint.contains("redmi") ||
        fingerprint.contains("poco") ||
        fingerprint.contains("miui") ||
        fingerprint.contains("hyperos")
}

/**
 * scanDirectoryDisplay is inserted verbatim. The matching-family variant adds the manual trigger
 * steps, and both variants say that storage will keep being polled.
 */
fun buildBatteryHealthCaptureRequestedMessage(
    isXiaomiFamily: Boolean,
    scanDirectoryDisplay: String,
): String {
    return if (isXiaomiFamily) {
        "Bugreport capture requested. NotifyMe checked $scanDirectoryDisplay first. On Xiaomi/MIUI/HyperOS, open Detailed info and specs (All specs) if available, then tap CPU 6 times to trigger Xiaomi bugreport generation. NotifyMe will keep checking accessible storage every 5 minutes for the generated output."
    } else {
        "Bugreport capture requested. NotifyMe checked $scanDirectoryDisplay first and will keep checking accessible storage every 5 minutes for the generated output."
    }
}

fun buildBatteryHealthWaitingMessage(
    isXiaomiFamily: Boolean,
    scanDirectoryDisplay: String,
): String {
    return if (isXiaomiFamily) {
        "Still waiting for the generated bugreport. NotifyMe is checking $scanDirectoryDisplay every 5 minutes. If you have not triggered it yet, open Detailed info and specs (All specs) on Xiaomi/MIUI/HyperOS and tap CPU 6 times."
    } else {
        "Still waiting for the generated bugreport. NotifyMe is checking $scanDirectoryDisplay every 5 minutes."
    }
}

/**
 * Takes no directory, because this text only asks for a new capture and does not report on a scan.
 */
fun buildBatteryHealthRefreshDueMessage(
    isXiaomiFamily: Boolean,
): String {
    return if (isXiaomiFamily) {
        "Battery health refresh is due. Open Detailed info and specs (All specs) on Xiaomi/MIUI/HyperOS and tap CPU 6 times to generate a fresh bugreport."
    } else {
        "Battery health refresh is due. Open the bugreport or developer settings screen and start a new capture."
    }
}

fun buildBatteryHealthRefreshAgainPromptMessage(
    isXiaomiFamily: Boolean,
): String {
    return if (isXiaomiFamily) {
        "A battery health reading was already updated today. Tap Refresh again to reopen Xiaomi settings and capture another bugreport."
    } else {
        "A battery health reading was already updated today. Tap Refresh again to run another capture."
    }
}

fun buildBatteryHealthNoBugreportFoundMessage(
    isXiaomiFamily: Boolean,
    scanDirectoryDisplay: String,
): String {
    // Both variants tell the user that settings are being opened. The caller is expected to follow
    // this message with the launcher.
    return if (isXiaomiFamily) {
        "No generated bugreport was found in accessible storage. Current scan directory: $scanDirectoryDisplay. Opening Xiaomi settings to capture one."
    } else {
        "No generated bugreport was found in accessible storage. Current scan directory: $scanDirectoryDisplay. Opening settings to capture one."
    }
}
