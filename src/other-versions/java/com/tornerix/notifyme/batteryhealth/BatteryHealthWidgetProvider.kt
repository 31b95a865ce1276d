/*
 * Refreshes the battery health widgets when the system asks for an update, handing off to the
 * updater with the application context. It blocks the broadcast thread until the settings are read
 * and the widgets are redrawn.
 */
package com.tornerix.notifyme.batteryhealth

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import kotlinx.coroutines.runBlocking

class BatteryHealthWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        runBlocking {
            BatteryHealthWidgetUpdater.update(
                context = context.applicationContext,
                settingsRepository = BatteryHealthDependencies.settingsRepository(context.applicationContext)
            )
        }
    }
}
