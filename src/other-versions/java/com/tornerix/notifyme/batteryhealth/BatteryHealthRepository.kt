/*
 * Turns bugreports into battery-health readings and keeps the scheduler, widget and app icon in
 * step with them. Settings, the last snapshot and the history all live in SettingsRepository; each
 * method reads them fresh with `getSettings().first()`. Bugreport text comes from a Uri, from a
 * storage scan or as raw text; it is parsed, turned into a snapshot by BatteryHealthCalculator and
 * stored by `persistSnapshot`. Most writers then call `refreshStateFromStoredSettings`, which
 * syncs the periodic schedule, starts or stops the bugreport wait cycle, and redraws the widget.
 * The stored status `BUGREPORT_CAPTURE_STARTED` decides whether that wait cycle should run.
 */
package com.tornerix.notifyme.batteryhealth

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import com.tornerix.notifyme.batteryhealth.icon.BatteryHealthIconController
import com.tornerix.notifyme.data.model.AppSettings
import com.tornerix.notifyme.data.preferences.SettingsRepository
import java.io.File
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Number of whole days before today that `startOfRecentBugreportWindowIso` reaches back.
 */
internal const val BATTERY_HEALTH_RECENT_BUGREPORT_LOOKBACK_DAYS = 7L

/**
 * Finds local midnight of the current day in `zoneId` and returns it as an `Instant` string, which
 * is always in UTC. For example, at 15:30 in a UTC+2 zone, local midnight is 22:00Z on the
 * previous UTC day.
 */
internal fun startOfTodayIso(
    now: Instant = Instant.now(),
    zoneId: ZoneId = ZoneId.systemDefault(),
): String =
    now.atZone(zoneId).toLocalDate()
        .atStartOfDay(zoneId)
        .toInstant()
        .toString()

/**
 * Subtracts the days on the `LocalDate` before taking its start of day, so a DST change does not
 * move the day boundary. With the default 7, the window covers today plus the 7 full days before
 * it.
 */
internal fun startOfRecentBugreportWindowIso(
    now: Instant = Instant.now(),
    zoneId: ZoneId = ZoneId.systemDefault(),
    lookbackDays: Long = BATTERY_HEALTH_RECENT_BUGREPORT_LOOKBACK_DAYS,
): String =
    now.atZone(zoneId).toLocalDate()
        .minusDays(lookbackDays)
        .atStartOfDay(zoneId)
        .toInstant()
        .toString()

/**
 * True only for an `UPDATED` snapshot whose `timestamp` parses and falls on the same local date as
 * `now` in `zoneId`. A timestamp that fails to parse gives false instead of throwing.
 */
internal fun isBatteryHealthReadingUpdatedToday(
    snapshot: BatteryHealthSnapshot?,
    now: Instant = Instant.now(),
    zoneId: ZoneId = ZoneId.systemDefault(),
): Boolean {
    // A null snapshot gives a null status, so it returns false here; past this line `snapshot` is
    // smart-cast to non-null.
    if (snapshot?.status != BatteryHealthStatus.UPDATED) return false
    val updatedAt = runCatching { Instant.parse(snapshot.timestamp) }.getOrNull() ?: return false
    val today = now.atZone(zoneId).toLocalDate()
    val updatedDate = updatedAt.atZone(zoneId).toLocalDate()
    return updatedDate == today
}

/**
 * A success needs status `UPDATED` and a finite `healthPercent`. A null, NaN or infinite percent
 * counts as a failure even when the status is `UPDATED`.
 */
internal fun isSuccessfulBatteryHealthImport(result: BatteryHealthImportResult?): Boolean =
    result?.snapshot?.status == BatteryHealthStatus.UPDATED &&
        result.snapshot.healthPercent?.isFinite() == true

class BatteryHealthRepository(
    private val context: Context,
    private val settingsRepository: SettingsRepository,
    private val scheduler: BatteryHealthScheduler,
) {
    /**
     * Created once per repository and shared by the icon setter and `persistSnapshot`.
     */
    private val iconController = BatteryHealthIconController(context)

    /**
     * Like the other setters below, it stores the value and then re-syncs the schedule, wait cycle
     * and widget from what was stored.
     */
    suspend fun setEnabled(enabled: Boolean) {
        settingsRepository.setBatteryHealthEnabled(enabled)
        refreshStateFromStoredSettings()
    }

    suspend fun setRefreshCycle(cycle: BatteryHealthRefreshCycle) {
        settingsRepository.setBatteryHealthRefreshCycle(cycle)
        refreshStateFromStoredSettings()
    }

    /**
     * Does not call `refreshStateFromStoredSettings`. It reads settings back after the write and
     * applies the icon with the last snapshot's percent; that percent may be null when nothing has
     * been measured yet.
     */
    suspend fun setExperimentalAppIconEnabled(enabled: Boolean): String {
        settingsRepository.setBatteryHealthExperimentalAppIconEnabled(enabled)
        val settings = settingsRepository.getSettings().first()
        return iconController.apply(enabled, settings.batteryHealthLastSnapshot?.healthPercent)
    }

    suspend fun setBugreportDirectory(directory: String) {
        settingsRepository.setBatteryHealthBugreportDirectory(directory)
        refreshStateFromStoredSettings()
    }

    suspend fun setBugreportTreeUri(treeUri: String) {
        settingsRepository.setBatteryHealthBugreportTreeUri(treeUri)
        refreshStateFromStoredSettings()
    }

    /**
     * Does not read or import anything. It only moves the state to capture-started. The result
     * never reports appended history, and its message is empty when the snapshot has none.
     */
    suspend fun refreshAutomatically(): BatteryHealthImportResult {
        val snapshot = markBugreportCaptureStarted()
        return BatteryHealthImportResult(
            snapshot = snapshot,
            message = snapshot.message.orEmpty(),
            appendedHistory = false,
        )
    }

    /**
     * The scan runs on the IO dispatcher. Any exception becomes a state with no candidates and the
     * error text as `lastSkipReason`; both paths stamp `lastScanTime` at the end of the scan.
     */
    suspend fun scanVisibleBugreportCandidates(): BatteryHealthScanDiagnosticsState {
        val settings = settingsRepository.getSettings().first()
        return withContext(Dispatchers.IO) {
            runCatching {
                BatteryHealthScanDiagnosticsState(
                    candidates = BatteryHealthBugreportStorageScanner.listVisibleBugreportCandidates(
                        context = context,
                        bugreportDirectory = settings.batteryHealthBugreportDirectory,
                        rootTreeUri = settings.batteryHealthBugreportTreeUri,
                    ),
                    lastScanTime = Instant.now().toString(),
                )
            }.getOrElse { error ->
                Log.w(TAG, "Unable to scan visible bugreport candidates", error)
                BatteryHealthScanDiagnosticsState(
                    lastScanTime = Instant.now().toString(),
                    lastSkipReason = error.message
                        ?: "Unable to scan bugreport files",
                )
            }
        }
    }

    /**
     * A bugreport the user imports by hand is never deleted afterwards.
     */
    suspend fun importBugreport(uri: Uri): BatteryHealthImportResult {
        return importBugreportFromUri(uri = uri, deleteSource = false)
    }

    /**
     * All three storage-scan variants delete the imported file once the import finishes. They
     * differ only in the earliest capture time they accept.
     */
    suspend fun tryImportLatestBugreportFromStorage(captureStartedAtIso: String): BatteryHealthImportResult? {
        return tryImportLatestBugreportFromStorageInternal(
            captureStartedAtIso = captureStartedAtIso,
            deleteSource = true,
        )
    }

    suspend fun tryImportLatestBugreportFromStorageToday(): BatteryHealthImportResult? {
        return tryImportLatestBugreportFromStorageInternal(
            captureStartedAtIso = startOfTodayIso(),
            deleteSource = true,
        )
    }

    suspend fun tryImportLatestBugreportFromStorageRecentDays(): BatteryHealthImportResult? {
        return tryImportLatestBugreportFromStorageInternal(
            captureStartedAtIso = startOfRecentBugreportWindowIso(),
            deleteSource = true,
        )
    }

    /**
     * Settings are read before switching to IO, so the scan uses the directory and tree Uri stored
     * at call time. Scan errors are logged and treated as "nothing found".
     */
    private suspend fun tryImportLatestBugreportFromStorageInternal(
        captureStartedAtIso: String,
        deleteSource: Boolean,
    ): BatteryHealthImportResult? {
        val settings = settingsRepository.getSettings().first()
        val uri = withContext(Dispatchers.IO) {
            runCatching {
                BatteryHealthBugreportStorageScanner.findLatestBugreportUri(
                    context = context,
                    captureStartedAtIso = captureStartedAtIso,
                    bugreportDirectory = settings.batteryHealthBugreportDirectory,
                    rootTreeUri = settings.batteryHealthBugreportTreeUri,
                )
            }.getOrElse { error ->
                Log.w(TAG, "Unable to scan storage for bugreport output", error)
                null
            }
        } ?: return null
        return importBugreportFromUri(uri, deleteSource = deleteSource)
    }

    /**
     * Records that a bugreport capture was requested, and returns the snapshot it stored.
     */
    suspend fun markBugreportCaptureStarted(): BatteryHealthSnapshot {
        val settings = settingsRepository.getSettings().first()
        val previous = settings.batteryHealthLastSnapshot
        val isXiaomiFamily = isXiaomiFamily(
            manufacturer = Build.MANUFACTURER,
            brand = Build.BRAND,
            display = Build.DISPLAY,
        )
        val scanDirectoryDisplay = BatteryHealthBugreportStorageScanner.formatBugreportDirectoryDisplayPath(
            settings.batteryHealthBugreportDirectory
        )
        // Copying the previous snapshot keeps its last reading visible while the new capture is
        // pending. Only status, `updatedAt` and `message` change.
        val snapshot = if (previous != null) {
            previous.copy(
                status = BatteryHealthStatus.BUGREPORT_CAPTURE_STARTED,
                updatedAt = Instant.now().toString(),
                message = buildBatteryHealthCaptureRequestedMessage(
                    isXiaomiFamily = isXiaomiFamily,
                    scanDirectoryDisplay = scanDirectoryDisplay,
                ),
            )
        } else {
            BatteryHealthSnapshot(
                updatedAt = Instant.now().toString(),
                status = BatteryHealthStatus.BUGREPORT_CAPTURE_STARTED,
                message = buildBatteryHealthCaptureRequestedMessage(
                    isXiaomiFamily = isXiaomiFamily,
                    scanDirectoryDisplay = scanDirectoryDisplay,
                ),
            )
        }
        settingsRepository.updateBatteryHealthSnapshot(snapshot)
        // Cancels before refreshing. Because the stored status is now capture-started, the refresh
        // calls `ensureBugreportWaitCycle` when the feature is enabled.
        scheduler.cancelBugreportWaitCycle()
        refreshStateFromStoredSettings()
        return snapshot
    }

    /**
     * Rewrites only the waiting message, keeping status and `updatedAt`. It returns false when the
     * feature is off, no snapshot exists or no capture is pending.
     */
    suspend fun markBugreportStillWaiting(): Boolean {
        val settings = settingsRepository.getSettings().first()
        val snapshot = settings.batteryHealthLastSnapshot ?: return false
        if (!settings.batteryHealthEnabled || snapshot.status != BatteryHealthStatus.BUGREPORT_CAPTURE_STARTED) {
            return false
        }
        val isXiaomiFamily = isXiaomiFamily(
            manufacturer = Build.MANUFACTURER,
            brand = Build.BRAND,
            display = Build.DISPLAY,
        )
        val scanDirectoryDisplay = BatteryHealthBugreportStorageScanner.formatBugreportDirectoryDisplayPath(
            settings.batteryHealthBugreportDirectory
        )
        val updatedSnapshot = snapshot.copy(
            status = BatteryHealthStatus.BUGREPORT_CAPTURE_STARTED,
            message = buildBatteryHealthWaitingMessage(
                isXiaomiFamily = isXiaomiFamily,
                scanDirectoryDisplay = scanDirectoryDisplay,
            ),
        )
        // Passes the status read above as the expected one. The widget is redrawn only when this
        // reports that the snapshot was replaced.
        val replaced = settingsRepository.updateBatteryHealthSnapshotIfStatus(
            expectedStatus = BatteryHealthStatus.BUGREPORT_CAPTURE_STARTED,
            snapshot = updatedSnapshot,
        )
        if (replaced) {
            updateWidget()
        }
        return replaced
    }

    /**
     * Reads, parses and stores a bugreport on the IO dispatcher. `persistSnapshot` also runs in
     * that context.
     */
    private suspend fun importBugreportFromUri(
        uri: Uri,
        deleteSource: Boolean,
    ): BatteryHealthImportResult {
        val settings = settingsRepository.getSettings().first()
        return withContext(Dispatchers.IO) {
            try {
                // A read error becomes an empty string, so an unreadable file follows the same
                // path as an empty one.
                val text = runCatching {
                    BatteryHealthBugreportReader.readText(context = context, uri = uri)
                }.getOrDefault("")

                if (text.isBlank()) {
                    // A blank report stores a fresh `MALFORMED_VALUES` snapshot with no history
                    // change. That replaces any earlier reading.
                    val snapshot = BatteryHealthSnapshot(
                        updatedAt = Instant.now().toString(),
                        status = BatteryHealthStatus.MALFORMED_VALUES,
                        message = "The bugreport could not be read.",
                    )
                    persistSnapshot(snapshot = snapshot, settings = settings, updateHistory = false)
                } else {
                    val parsed = BatteryHealthBugreportParser.parse(text)
                    val snapshot = BatteryHealthCalculator.calculate(parsed)
                    // Only an `UPDATED` snapshot may add a history entry; any other status still
                    // replaces the stored snapshot.
                    val updateHistory = snapshot.status == BatteryHealthStatus.UPDATED
                    persistSnapshot(
                        snapshot = snapshot,
                        settings = settings,
                        updateHistory = updateHistory,
                        successMessage = if (snapshot.status == BatteryHealthStatus.UPDATED) {
                            "Battery health updated from the imported bugreport."
                        } else {
                            null
                        },
                    )
                }
            } finally {
                // The `finally` block deletes the source even when parsing or persisting throws,
                // and also after a failed read.
                if (deleteSource) {
                    deleteBugreportSource(uri)
                }
            }
        }
    }

    /**
     * Same parse-and-store path as a Uri import, but with no reading or deleting. It runs on the
     * caller's dispatcher.
     */
    suspend fun importBugreportText(text: String): BatteryHealthImportResult {
        val settings = settingsRepository.getSettings().first()
        val parsed = BatteryHealthBugreportParser.parse(text)
        val snapshot = BatteryHealthCalculator.calculate(parsed)
        val updateHistory = snapshot.status == BatteryHealthStatus.UPDATED
        return persistSnapshot(
            snapshot = snapshot,
            settings = settings,
            updateHistory = updateHistory,
            successMessage = if (snapshot.status == BatteryHealthStatus.UPDATED) {
                "Battery health updated from the imported bugreport."
            } else {
                null
            },
        )
    }

    /**
     * Order: the periodic schedule first, then the wait cycle, then the widget. All three use the
     * same settings read.
     */
    suspend fun refreshStateFromStoredSettings() {
        val settings = settingsRepository.getSettings().first()
        syncSchedule(settings)
        syncBugreportWaitCycle(settings)
        updateWidget()
    }

    /**
     * Builds a new snapshot instead of copying the previous one, so earlier reading fields are not
     * carried over. It updates the widget but does not re-sync the periodic schedule.
     */
    suspend fun markImportCancelled(): BatteryHealthSnapshot {
        val snapshot = BatteryHealthSnapshot(
            updatedAt = Instant.now().toString(),
            status = BatteryHealthStatus.IMPORT_CANCELLED,
            message = "Bugreport import cancelled.",
        )
        settingsRepository.updateBatteryHealthSnapshot(snapshot)
        scheduler.cancelBugreportWaitCycle()
        updateWidget()
        return snapshot
    }

    suspend fun markScheduledStatus() {
        refreshStateFromStoredSettings()
    }

    /**
     * Flags that a new measurement is due by setting `MANUAL_REFRESH_REQUIRED` and keeping the
     * last reading. It returns false when disabled, when a capture is pending or when there is no
     * prior snapshot.
     */
    suspend fun markBatteryHealthRefreshDue(): Boolean {
        val settings = settingsRepository.getSettings().first()
        val snapshot = settings.batteryHealthLastSnapshot ?: return false
        if (!settings.batteryHealthEnabled || snapshot.status == BatteryHealthStatus.BUGREPORT_CAPTURE_STARTED) {
            return false
        }
        // Only a finite health reading counts as a previous measurement.
        if (snapshot.healthPercent?.takeIf { it.isFinite() } == null) {
            return false
        }
        val isXiaomiFamily = isXiaomiFamily(
            manufacturer = Build.MANUFACTURER,
            brand = Build.BRAND,
            display = Build.DISPLAY,
        )
        val updatedSnapshot = snapshot.copy(
            status = BatteryHealthStatus.MANUAL_REFRESH_REQUIRED,
            message = buildBatteryHealthRefreshDueMessage(isXiaomiFamily = isXiaomiFamily),
        )
        // The expected status is the one read at the start. If another writer changes the status
        // in between, nothing is replaced and the widget is left alone.
        val replaced = settingsRepository.updateBatteryHealthSnapshotIfStatus(
            expectedStatus = snapshot.status,
            snapshot = updatedSnapshot,
        )
        if (replaced) {
            updateWidget()
        }
        return replaced
    }

    private suspend fun updateWidget() {
        BatteryHealthWidgetUpdater.update(context, settingsRepository)
    }

    /**
     * Whether periodic refresh runs is decided by `shouldRunPeriodicBatteryHealthRefresh`, not by
     * `batteryHealthEnabled` alone.
     */
    private suspend fun syncSchedule(settings: AppSettings) {
        scheduler.sync(
            enabled = settings.shouldRunPeriodicBatteryHealthRefresh(),
            cycle = settings.batteryHealthRefreshCycle,
        )
    }

    /**
     * The wait cycle is wanted only while the feature is enabled and a capture is pending. A
     * missing snapshot also cancels it.
     */
    private suspend fun syncBugreportWaitCycle(settings: AppSettings) {
        val snapshot = settings.batteryHealthLastSnapshot
        if (!settings.batteryHealthEnabled || snapshot?.status != BatteryHealthStatus.BUGREPORT_CAPTURE_STARTED) {
            scheduler.cancelBugreportWaitCycle()
            return
        }

        scheduler.ensureBugreportWaitCycle()
    }

    /**
     * Stores a computed snapshot and builds the result the user sees. `settings` is the copy read
     * before the import, so new history is built on that earlier history.
     */
    private suspend fun persistSnapshot(
        snapshot: BatteryHealthSnapshot,
        settings: AppSettings,
        updateHistory: Boolean,
        successMessage: String? = null,
    ): BatteryHealthImportResult {
        // `BatteryHealthHistoryPolicy` decides whether the reading becomes a new entry. When
        // history is not wanted, the current list is passed through unchanged with `inserted =
        // false`.
        val historyUpdate = if (updateHistory) {
            BatteryHealthHistoryPolicy.recordMeasurement(
                history = settings.batteryHealthHistory,
                snapshot = snapshot,
            )
        } else {
            BatteryHealthHistoryUpdate(
                items = settings.batteryHealthHistory,
                inserted = false,
            )
        }
        // The snapshot is always stored, but history is written only when an entry was added.
        settingsRepository.updateBatteryHealthSnapshot(snapshot)
        if (historyUpdate.inserted) {
            settingsRepository.updateBatteryHealthHistory(historyUpdate.items)
        }
        iconController.apply(
            enabled = settings.batteryHealthExperimentalAppIconEnabled,
            healthPercent = snapshot.healthPercent,
        )
        scheduler.cancelBugreportWaitCycle()
        refreshStateFromStoredSettings()
        // Message choice: an `UPDATED` snapshot with a success message gives that message when
        // history grew, and the "too close" note when it did not. Every other case uses the
        // snapshot's own message or a generic failure text.
        val message = if (!successMessage.isNullOrBlank() && snapshot.status == BatteryHealthStatus.UPDATED) {
            if (historyUpdate.inserted) {
                successMessage
            } else {
                "Battery health updated, but the new reading was too close to the previous one to add another history entry."
            }
        } else {
            snapshot.message ?: "Battery health update failed."
        }
        return BatteryHealthImportResult(
            snapshot = snapshot,
            message = message,
            appendedHistory = historyUpdate.inserted,
        )
    }

    /**
     * Deletes content Uris through the ContentResolver and file Uris through `File.delete`. Other
     * schemes are only logged. Every error is logged and swallowed, so a failed delete never
     * changes the import result.
     */
    private suspend fun deleteBugreportSource(uri: Uri) {
        runCatching {
            when (uri.scheme) {
                ContentResolver.SCHEME_CONTENT -> {
                    val deletedRows = context.contentResolver.delete(uri, null, null)
                    if (deletedRows == 0) {
                        Log.d(TAG, "Bugreport URI was not deleted: $uri")
                    }
                }
                ContentResolver.SCHEME_FILE -> {
                    val path = uri.path
                    if (path.isNullOrBlank()) {
                        Log.d(TAG, "Bugreport file URI had no path: $uri")
                    } else {
                        val deleted = File(path).delete()
                        if (!deleted) {
                            Log.d(TAG, "Bugreport file could not be deleted: $path")
                        }
                    }
                }
                else -> {
                    Log.d(TAG, "Skipping delete for unsupported bugreport URI scheme: $uri")
                }
            }
        }.onFailure { error ->
            Log.w(TAG, "Unable to delete bugreport source", error)
        }
    }

    companion object {
        private const val TAG = "BatteryHealthRepository"
    }
}
