/*
 * Allows a periodic refresh only when the feature is enabled and the last snapshot has a finite
 * health percent.
 */
package com.tornerix.notifyme.batteryhealth

import com.tornerix.notifyme.data.model.AppSettings

fun shouldRunPeriodicBatteryHealthRefresh(settings: AppSettings): Boolean =
    settings.batteryHealthEnabled &&
        settings.batteryHealthLastSnapshot?.healthPercent?.isFinite() == true
