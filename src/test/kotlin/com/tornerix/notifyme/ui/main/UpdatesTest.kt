package com.tornerix.notifyme.ui.main

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.tornerix.notifyme.BuildConfig
import com.tornerix.notifyme.MainActivity
import com.tornerix.notifyme.TestHost
import com.tornerix.notifyme.stubs.StubBackend
import java.io.File
import java.util.UUID
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Check for updates, download, and install or first ask for the install permission. The
 * stand-in's releases are shared by the JVM, so the test withdraws them first.
 */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost.rule()).around(compose)

    private val steps = MainScreenSteps(compose)
    private val suffix = UUID.randomUUID().toString().take(8)

    @Test
    fun availableUpdateIsDownloadedAndInstalledOnceInstallsAreAllowed() {
        TestHost.newToken("updates-token-$suffix")
        // Only the installed version is published: up to date.
        StubBackend.withdrawReleases()
        StubBackend.publishRelease(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, "", ByteArray(1))
        steps.drawer("Check for Updates")
        steps.waitForText("NotifyMe is up to date")

        val versionName = "4.0-$suffix"
        val apk = Random.nextBytes(50_000)
        StubBackend.publishRelease(BuildConfig.VERSION_CODE + 1, versionName, "Faster sync $suffix", apk)
        val packageManager = shadowOf(TestHost.app.packageManager)
        packageManager.setCanRequestPackageInstalls(false)

        steps.drawer("Check for Updates")
        steps.waitForText("Update $versionName available")
        steps.waitForText("Faster sync $suffix")
        steps.tap("Download")
        steps.waitForText("Install")
        val apkFile = File(TestHost.app.cacheDir, "updates/NotifyMe-$versionName.apk")
        assertArrayEquals(apk, apkFile.readBytes())
        val viewModel = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        assertEquals(100, viewModel.getUiState().value.update.downloadProgress)

        // Installs are not allowed yet: the unknown-sources setting opens for this package.
        val activity = shadowOf(compose.activity)
        val permissionRequest = activity.nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permissionRequest.action)
        assertEquals("package:com.tornerix.notifyme", permissionRequest.dataString)
        activity.clearNextStartedActivities()

        // Allowed there, and back in the app: the install is retried.
        packageManager.setCanRequestPackageInstalls(true)
        activity.receiveResult(permissionRequest, Activity.RESULT_CANCELED, null)
        steps.waitUntil { activity.peekNextStartedActivity() != null }
        val installer = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://com.tornerix.notifyme.fileprovider/updates/NotifyMe-$versionName.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        TestHost.runPendingWork()
        val events = StubBackend.feedbackEvents().filter { it["updateVersion"] == versionName }
        // Each event is its own work request, so the two may arrive in either order.
        assertEquals(listOf("update_completed", "update_started"), events.mapNotNull { it["event"] }.sorted())
        assertTrue(events.all { it["token"] == "updates-token-$suffix" })
    }
}
