/*
 * Tests three home-screen widgets. Readings set through TestHost.battery are drawn into each
 * widget's image as a bitmap, whose content description carries the text. Redraws come from manual
 * and fast-refresh broadcasts, a power-connected broadcast, taps on a widget's root view and
 * alarms. The first test follows the cadence: a 30 s alarm while discharging, and a 1 s chain
 * while charging with a wattage widget placed. In that chain the wattage redraws every tick and
 * the other widgets only every 30 s. The second test checks that a placed widget starts a unique
 * periodic work and an alarm chain, and that removing the last widget stops both.
 */
package com.tornerix.notifyme.systemwidgets

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.tornerix.notifyme.R
import com.tornerix.notifyme.TestHost
import com.tornerix.notifyme.batterytemp.BatteryTempWidgetProvider
import com.tornerix.notifyme.batterytemp.BatteryTempWidgetScheduler
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAppWidgetManager

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    @get:Rule val host = TestHost.rule()

    private val app get() = TestHost.app
    /**
     * Getters wrap the current app's system services in their Robolectric shadows on each access.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun broadcast(action: String) {
        app.sendBroadcast(Intent(action).setClass(app, BatteryTempWidgetProvider::class.java))
        // Broadcasts are handled on the main looper, so it is idled before any result is read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Milliseconds from now until the earliest scheduled alarm, using elapsed-realtime; the !!
     * throws if no alarm is set.
     */
    private fun nextAlarmInMillis() = alarms.peekNextScheduledAlarm()!!.triggerAtTime - SystemClock.elapsedRealtime()

    private fun tap(widgetId: Int, rootId: Int) {
        widgets.getViewFor(widgetId).findViewById<View>(rootId)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The widget's image: a drawn bitmap; answers its content description. */
    private fun drawn(widgetId: Int, imageId: Int): String {
        val image = widgets.getViewFor(widgetId).findViewById<ImageView>(imageId)!!
        // A positive bitmap width shows the reading was actually drawn, not only described.
        assertTrue((image.drawable as BitmapDrawable).bitmap.width > 0)
        return image.contentDescription.toString()
    }

    @Test
    fun widgetsDrawReadingsAndRedrawOnRefreshPowerAndTaps() {
        // Battery temperature is given in tenths of a degree: 312 is drawn as 31.2°C.
        TestHost.battery(312, BatteryManager.BATTERY_STATUS_DISCHARGING)
        val batteryId = widgets.createWidget(BatteryTempWidgetProvider::class.java, R.layout.widget_battery_temp)
        val cpuId = widgets.createWidget(CpuTempWidgetProvider::class.java, R.layout.widget_cpu_temp)
        val wattageId = widgets.createWidget(ChargingWattageWidgetProvider::class.java, R.layout.widget_charging_wattage)
        fun batteryText() = drawn(batteryId, R.id.widget_battery_temp_image)
        fun wattageText() = drawn(wattageId, R.id.widget_charging_wattage_image)

        assertEquals("Battery temperature 31.2°C.", batteryText())
        assertTrue(drawn(cpuId, R.id.widget_cpu_temp_image).startsWith("CPU temperature "))
        assertEquals("Charging wattage -6.0 watts. Status Discharging.", wattageText())

        TestHost.battery(355, BatteryManager.BATTERY_STATUS_DISCHARGING)
        broadcast(BatteryTempWidgetProvider.ACTION_MANUAL_WIDGET_REFRESH)
        assertEquals("Battery temperature 35.5°C.", batteryText())
        // While discharging, the next alarm is 30 s away.
        assertEquals(30_000L, nextAlarmInMillis())

        // 2,000,000 µA is drawn as 8.0 watts, and 2,500,000 µA below gives 10.0 watts. Both pairs
        // work out to 4 watts per ampere.
        TestHost.battery(360, BatteryManager.BATTERY_STATUS_CHARGING, microAmps = 2_000_000)
        // Connecting power redraws every widget, not only the wattage one.
        broadcast(Intent.ACTION_POWER_CONNECTED)
        assertEquals("Charging wattage 8.0 watts. Status Charging.", wattageText())
        assertEquals("Battery temperature 36.0°C.", batteryText())
        // Charging with a wattage widget: the alarm chain runs every second.
        assertEquals(1_000L, nextAlarmInMillis())

        TestHost.battery(371, BatteryManager.BATTERY_STATUS_CHARGING)
        // A tap on any widget's root refreshes all of them: tapping the CPU widget redraws the
        // battery reading.
        tap(cpuId, R.id.widget_cpu_temp_root)
        assertEquals("Battery temperature 37.1°C.", batteryText())

        TestHost.battery(382, BatteryManager.BATTERY_STATUS_CHARGING)
        tap(wattageId, R.id.widget_charging_wattage_root)
        assertEquals("Battery temperature 38.2°C.", batteryText())

        // The 1 s charging ticks redraw the wattage; the other widgets once 30 s have passed.
        TestHost.battery(390, BatteryManager.BATTERY_STATUS_CHARGING, microAmps = 2_500_000)
        // Each tick advances the clock one second and then sends the broadcast the alarm chain
        // would send.
        repeat(29) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            broadcast(BatteryTempWidgetProvider.ACTION_FAST_WIDGET_REFRESH)
        }
        assertEquals("Charging wattage 10.0 watts. Status Charging.", wattageText())
        // After 29 ticks the battery widget still shows 38.2 from the last tap. The 30th tick
        // below reaches 30 s and redraws it as 39.0.
        assertEquals("Battery temperature 38.2°C.", batteryText())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        broadcast(BatteryTempWidgetProvider.ACTION_FAST_WIDGET_REFRESH)
        assertEquals("Battery temperature 39.0°C.", batteryText())
    }

    @Test
    fun scheduleRunsWhileAWidgetIsPlacedAndStopsWhenNoneIs() {
        TestHost.battery(300, BatteryManager.BATTERY_STATUS_DISCHARGING)
        val widgetId = widgets.createWidget(BatteryTempWidgetProvider::class.java, R.layout.widget_battery_temp)
        val workManager = WorkManager.getInstance(app)
        fun periodicWork() = workManager.getWorkInfosForUniqueWork(BatteryTempWidgetScheduler.UNIQUE_WORK_NAME).get().single()
        fun alarm() = alarms.peekNextScheduledAlarm()
        assertEquals(WorkInfo.State.ENQUEUED, periodicWork().state)
        // Keeps the first alarm so it can be fired directly.
        val first = assertAlarm(alarm())

        // The alarm fires: the widgets are redrawn and the next alarm of the chain is set.
        TestHost.battery(333, BatteryManager.BATTERY_STATUS_DISCHARGING)
        alarms.fireAlarm(first)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Battery temperature 33.3°C.", drawn(widgetId, R.id.widget_battery_temp_image))
        assertAlarm(alarm())

        // The user removes the last widget: the system tells its provider.
        removeWidget(widgetId, BatteryTempWidgetProvider::class.java)
        assertNull(alarm())
        // The unique periodic work is cancelled, not dropped, so its record still reads CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, periodicWork().state)
    }

    private fun assertAlarm(alarm: ShadowAlarmManager.ScheduledAlarm?) = alarm!!.also {
        // Every alarm of the chain must carry the fast-refresh action.
        assertEquals(BatteryTempWidgetProvider.ACTION_FAST_WIDGET_REFRESH, shadowOf(it.operation).savedIntent.action)
    }

    private fun removeWidget(widgetId: Int, provider: Class<out AppWidgetProvider>) {
        // The provider is looked up before the widget's record is removed below.
        val provided = widgets.getAppWidgetProviderFor(widgetId)
        // Removes the widget from the shadow's private widgetInfos map by reflection, so the
        // shadow no longer lists it while the provider handles the broadcasts.
        @Suppress("UNCHECKED_CAST")
        (ShadowAppWidgetManager::class.java.getDeclaredField("widgetInfos").apply { isAccessible = true }
            .get(widgets) as MutableMap<Int, Any>).remove(widgetId)
        val component = ComponentName(app, provider)
        // DELETED is sent straight to the provider, then DISABLED, which is the order Android
        // reports the removal of a provider's last widget.
        provided.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(component)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
        provided.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(component))
    }
}
