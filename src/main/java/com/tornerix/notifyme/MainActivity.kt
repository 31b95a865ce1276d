package com.tornerix.notifyme

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.tornerix.notifyme.batterytemp.BatteryTempBackgroundReliabilityHelper
import com.tornerix.notifyme.data.model.AppSettings
import com.tornerix.notifyme.data.update.ApkInstaller
import com.tornerix.notifyme.ui.main.MainScreen
import com.tornerix.notifyme.ui.main.MainUiEffect
import com.tornerix.notifyme.ui.main.MainViewModel
import com.tornerix.notifyme.ui.theme.NotifyMeTheme
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var viewModel: MainViewModel
    private val snackbarHostState = SnackbarHostState()
    private var pendingInstallPath: String? = null

    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Coming back from the unknown-sources setting retries the install that asked for it.
     */
    private val installPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            pendingInstallPath?.let(viewModel::retryInstallFromPath)
            pendingInstallPath = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, MainViewModel.factory(application))[MainViewModel::class.java]
        // Effects have no replay, so collecting starts before the intent can raise one.
        lifecycleScope.launch {
            viewModel.getUiEffects().collect(::handleEffect)
        }
        handleIntent(intent)
        requestNotificationPermissionOnce()
        val reliabilityHelper = BatteryTempBackgroundReliabilityHelper(this)
        setContent {
            val uiState by viewModel.getUiState().collectAsState()
            NotifyMeTheme(uiState.settings.themeMode) {
                MainScreen(viewModel, uiState, snackbarHostState)
                if (reliabilityHelper.hasTemperatureWidget()) {
                    BackgroundReliabilityPrompt(reliabilityHelper, uiState.settings)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        viewModel.handleIntent(intent)
    }

    private fun handleEffect(effect: MainUiEffect) {
        when (effect) {
            is MainUiEffect.Snackbar -> lifecycleScope.launch { snackbarHostState.showSnackbar(effect.message) }
            is MainUiEffect.OpenBrowser -> openUrl(effect.url)
            is MainUiEffect.LaunchInstaller -> startActivity(ApkInstaller.buildInstallIntent(this, File(effect.apkPath)))
            is MainUiEffect.RequestInstallPermission -> {
                pendingInstallPath = effect.apkPath
                installPermissionLauncher.launch(ApkInstaller.buildInstallPermissionIntent(this))
            }
        }
    }

    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Asked once on Android 13 and later; the saved flag is read from storage, not from the UI
     * state's defaults.
     */
    private fun requestNotificationPermissionOnce() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        lifecycleScope.launch {
            val settings = (application as NotifyMeApplication).container.settingsRepository.settings.first()
            if (!settings.notificationPermissionRequested) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                viewModel.markNotificationPermissionRequested()
            }
        }
    }

    /**
     * With a temperature widget placed, each background-reliability step that was never prompted
     * is offered once, one at a time; either answer marks it as prompted.
     */
    @Composable
    private fun BackgroundReliabilityPrompt(helper: BatteryTempBackgroundReliabilityHelper, settings: AppSettings) {
        when {
            !settings.batteryTempBatteryOptimizationPrompted && helper.needsBatteryOptimizationExemption() -> ReliabilityDialog(
                text = "Allow NotifyMe to ignore battery optimisation so the temperature widget keeps refreshing.",
                onAccept = {
                    try {
                        startActivity(helper.buildBatteryOptimizationRequestIntent())
                    } catch (error: ActivityNotFoundException) {
                        startActivity(helper.buildBatteryOptimizationSettingsIntent())
                    }
                },
                onAnswered = viewModel::markBatteryTempBatteryOptimizationPrompted,
            )
            !settings.batteryTempExactAlarmPrompted && helper.needsExactAlarmAccess() -> ReliabilityDialog(
                text = "Allow exact alarms so the temperature widget refreshes on time.",
                onAccept = { startActivity(helper.buildExactAlarmRequestIntent()) },
                onAnswered = viewModel::markBatteryTempExactAlarmPrompted,
            )
            !settings.batteryTempOemGuidancePrompted -> ReliabilityDialog(
                text = "Your phone's maker may stop background refreshes. Open the guide for your device?",
                onAccept = { openUrl(helper.oemBackgroundGuideUrl()) },
                onAnswered = viewModel::markBatteryTempOemGuidancePrompted,
            )
        }
    }

    @Composable
    private fun ReliabilityDialog(text: String, onAccept: () -> Unit, onAnswered: () -> Unit) {
        AlertDialog(
            onDismissRequest = onAnswered,
            title = { Text("Keep the widget up to date") },
            text = { Text(text) },
            confirmButton = {
                TextButton(onClick = {
                    onAnswered()
                    onAccept()
                }) { Text("Open") }
            },
            dismissButton = { TextButton(onClick = onAnswered) { Text("Not now") } },
        )
    }
}
