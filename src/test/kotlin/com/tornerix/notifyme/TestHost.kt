package com.tornerix.notifyme

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Bundle
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import com.tornerix.notifyme.stubs.AndroidKeyStoreStandIn
import com.tornerix.notifyme.stubs.StubBackend
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * What the host gives the app in tests and in the host runner: the stand-ins, clean settings, a
 * WorkManager whose work runs when asked, the push service's calls and the posted notifications.
 */
object TestHost {
    val app: NotifyMeApplication get() = ApplicationProvider.getApplicationContext()

    /** Runs before the activity starts: stand-ins up, settings cleared, work runs on request. */
    fun rule() = object : ExternalResource() {
        override fun before() = start()
    }

    fun start() {
        StubBackend.start()
        AndroidKeyStoreStandIn.install()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The DataStore is one per process and outlives each test's Application.
        @Suppress("UNCHECKED_CAST")
        val dataStore = Class.forName("com.tornerix.notifyme.data.preferences.SettingsRepositoryKt")
            .getDeclaredMethod("getDataStore", Context::class.java)
            .apply { isAccessible = true }
            .invoke(null, app) as DataStore<Preferences>
        runBlocking { dataStore.edit { it.clear() } }
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    /** The push service hands the app a new token. */
    fun newToken(token: String) = Robolectric.setupService(NotifyMeMessagingService::class.java).onNewToken(token)

    /** The push service delivers a data message. */
    fun deliverPush(data: Map<String, String>) {
        val bundle = Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }
        Robolectric.setupService(NotifyMeMessagingService::class.java).onMessageReceived(RemoteMessage(bundle))
    }

    /** Lets queued background work run (its network constraint counts as met), until none is left. */
    fun runPendingWork() {
        val workManager = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        waitUntil {
            val open = workManager.getWorkInfos(
                WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)
            ).get().filter { it.periodicityInfo == null }
            open.filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
            open.isEmpty()
        }
    }

    /** The running activity gets [intent], as Android hands it a link or a notification tap. */
    fun <A : Activity> open(scenario: ActivityScenario<A>, intent: Intent) = scenario.onActivity {
        val started = it.intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
        // ActivityScenario knows its activity by the starting intent (else closing it hangs).
        it.intent = started
    }

    /** The device's battery readings: the sticky broadcast and the current the battery reports. */
    fun battery(tenthsCelsius: Int, status: Int, microAmps: Long = 1_500_000) {
        shadowOf(app.getSystemService(BatteryManager::class.java))
            .setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, microAmps)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).apply {
            putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsCelsius)
            putExtra(BatteryManager.EXTRA_STATUS, status)
            putExtra(BatteryManager.EXTRA_VOLTAGE, 4_000)
            putExtra(BatteryManager.EXTRA_LEVEL, 80)
            putExtra(BatteryManager.EXTRA_SCALE, 100)
        })
    }

    fun postedNotifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Runs app code on another thread while the main looper keeps running: DataStore runs each
     * edit in its caller's context, so blocking the main thread would stall the app's own edits.
     */
    fun <T> offMain(block: suspend () -> T): T {
        val result = AtomicReference<Result<T>>()
        thread { result.set(runCatching { runBlocking { block() } }) }
        waitUntil(20_000) { result.get() != null }
        return result.get().getOrThrow()
    }

    /** Polls [condition], letting the main looper run in between, for up to [timeoutMillis]. */
    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting" }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
