package com.tornerix.notifyme

import android.app.Application
import com.tornerix.notifyme.batterytemp.BatteryTempWidgetProvider
import com.tornerix.notifyme.batterytemp.BatteryTempWidgetScheduler
import com.tornerix.notifyme.core.AppContainer

class NotifyMeApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Must come first: reading the lateinit container earlier throws, and the next line uses
        // it.
        container = AppContainer(this)
        container.notificationHelper.ensureDefaultChannel()
        val appContext = applicationContext
        BatteryTempWidgetScheduler(appContext).ensureScheduled()
        BatteryTempWidgetProvider.updateAllWidgets(appContext)
    }
}
