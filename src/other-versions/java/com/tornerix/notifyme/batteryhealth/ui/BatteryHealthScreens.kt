/*
 * Renders the battery-health settings and history screens in Jetpack Compose, along with the small
 * formatters they share. The settings screen keeps only one piece of state of its own, the
 * saveable open flag of the file dropdown. It reads AppSettings and the scan diagnostics, derives
 * its labels from them on each recomposition, and hands every user action to a callback from the
 * caller instead of changing settings itself. Both screens build their sections from
 * BatteryHealthSectionCard, and they show percentages and timestamps through formatPercent and
 * formatTimestamp. Each row in the file dropdown is summarised by buildVisibleCandidateSummary.
 */
package com.tornerix.notifyme.batteryhealth.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.tornerix.notifyme.batteryhealth.BatteryHealthBugreportStorageScanner
import com.tornerix.notifyme.batteryhealth.BatteryHealthHistoryItem
import com.tornerix.notifyme.batteryhealth.BatteryHealthRefreshCycle
import com.tornerix.notifyme.batteryhealth.BatteryHealthScanDiagnosticsState
import com.tornerix.notifyme.batteryhealth.BatteryHealthSnapshot
import com.tornerix.notifyme.batteryhealth.BatteryHealthStatus
import com.tornerix.notifyme.batteryhealth.BatteryHealthVisibleBugreportCandidate
import com.tornerix.notifyme.data.model.AppSettings

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Stateless apart from the dropdown flag, so a toggle, segment or button changes only when the
 * caller acts on the callback and recomposes with new settings or diagnostics. isUpdateInProgress
 * both relabels the Update Now button and disables it, so this screen cannot start a second update
 * while one is running.
 */
@Composable
fun BatteryHealthSettingsScreen(
    settings: AppSettings,
    diagnostics: BatteryHealthScanDiagnosticsState,
    isUpdateInProgress: Boolean,
    onEnabledChanged: (Boolean) -> Unit,
    onRefreshCycleChanged: (BatteryHealthRefreshCycle) -> Unit,
    onExperimentalAppIconChanged: (Boolean) -> Unit,
    onGrantBugreportFolderAccess: () -> Unit,
    onRefreshVisibleFiles: () -> Unit,
    onUpdateNow: () -> Unit,
    onSetUpWidget: () -> Unit
) {
    // The summary is computed on every recomposition, even when no folder is set, but the Storage
    // text shows it only when the tree URI is neither null nor blank. Otherwise that text shows
    // "Not set".
    val grantedFolderSummary = BatteryHealthBugreportStorageScanner.formatBugreportTreeGrantSummary(
        settings.batteryHealthBugreportTreeUri
    )
    // rememberSaveable keeps the dropdown open or closed across configuration changes such as
    // rotation, which a plain remember would reset to closed.
    var expandedDiscoveredFiles by rememberSaveable { mutableStateOf(false) }
    val discoveredBugreportCount = diagnostics.visibleBugreportCandidates.size
    // "Usable" counts candidates flagged eligibleForRecentImport, the same flag
    // buildVisibleCandidateSummary shows as "Update Now eligible". For example, three candidates
    // with one eligible give "3 visible • 1 usable".
    val discoveredBugreportUsableCount = diagnostics.visibleBugreportCandidates.count { it.eligibleForRecentImport }
    // The field label depends on the candidate count. Zero gives the fixed text, one shows that
    // file's displayName, and anything higher shows the count, so four files read "4 bugreport
    // files visible".
    val selectedVisibleFileLabel = when {
        discoveredBugreportCount == 0 -> "No bugreport files visible"
        discoveredBugreportCount == 1 -> diagnostics.visibleBugreportCandidates.first().displayName
        else -> "$discoveredBugreportCount bugreport files visible"
    }
    // The order of the branches sets priority. A running refresh hides an earlier error, and an
    // error wins over the last scan time, so a failed scan never reads as "Updated". The full
    // error text is still shown under the dropdown.
    val scanStateLabel = when {
        diagnostics.isRefreshing -> "Refreshing..."
        diagnostics.error != null -> "Scan error"
        diagnostics.lastScannedAt != null -> "Updated ${formatTimestamp(diagnostics.lastScannedAt)}"
        else -> "Not refreshed"
    }

    // The column scrolls because its five section cards together can be taller than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        BatteryHealthSectionCard(
            title = "Storage",
            subtitle = "Point NotifyMe at MIUI/debug_log.",
            trailing = { BatteryHealthStateBadge("Preselected", false) }
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = "Folder: ${if (settings.batteryHealthBugreportTreeUri.isNullOrBlank()) "Not set" else grantedFolderSummary}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The same callback runs whether or not a folder is already granted. Only the
                // label changes, to show that picking again replaces the current folder.
                Button(
                    onClick = onGrantBugreportFolderAccess,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        if (settings.batteryHealthBugreportTreeUri.isNullOrBlank()) {
                            "Choose Folder"
                        } else {
                            "Choose Different Folder"
                        }
                    )
                }
            }
        }

        BatteryHealthSectionCard(
            title = "Visible Files",
            subtitle = "Files visible through the granted folder.",
            trailing = { BatteryHealthStateBadge("Files", false) }
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = "$discoveredBugreportCount visible • $discoveredBugreportUsableCount usable",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = scanStateLabel,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The Refresh button is the only child of this row, and weight(1f) stretches it
                // across the full width.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = onRefreshVisibleFiles,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Refresh")
                    }
                }
                // This Box stacks the field, a tap overlay and the menu. The DropdownMenu
                // positions itself relative to this Box, so the list opens at the field.
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The field is display-only. Its value comes from selectedVisibleFileLabel,
                    // and clicking it only toggles the file list. The field takes taps itself, so
                    // a box laid over it receives them.
                    OutlinedTextField(
                        value = selectedVisibleFileLabel,
                        onValueChange = {},
                        modifier = Modifier.fillMaxWidth(),
                        readOnly = true,
                        label = { Text("Path") },
                        trailingIcon = { Text("v") }
                    )
                    // matchParentSize gives the overlay the field's size without changing how the
                    // Box is measured. Because the overlay is declared after the field, it is
                    // drawn above it and receives taps first.
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .clickable { expandedDiscoveredFiles = !expandedDiscoveredFiles }
                    )
                    // The overlay opens the menu, and tapping outside it or pressing back closes
                    // it. With no candidates the menu can still open, but it shows no items.
                    DropdownMenu(
                        expanded = expandedDiscoveredFiles,
                        onDismissRequest = { expandedDiscoveredFiles = false }
                    ) {
                        // A divider goes before every item except the first, so dividers appear
                        // only between items.
                        diagnostics.visibleBugreportCandidates.forEachIndexed { index, candidate ->
                            if (index > 0) {
                                HorizontalDivider()
                            }
                            // Choosing an item only closes the menu. No selection is stored, and
                            // the field keeps its aggregate label.
                            DropdownMenuItem(
                                text = {
                                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                        Text(
                                            text = candidate.displayName,
                                            fontWeight = FontWeight.SemiBold,
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                        Text(
                                            text = buildVisibleCandidateSummary(candidate),
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                },
                                onClick = { expandedDiscoveredFiles = false }
                            )
                        }
                    }
                }
                // The raw error message appears in the error colour below the file picker, and
                // only while diagnostics.error is non-null.
                diagnostics.error?.let { error ->
                    Text(
                        text = error,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }

        BatteryHealthSectionCard(
            title = "Battery Health",
            subtitle = "Readings come from bugreports in storage.",
            trailing = { BatteryHealthStateBadge("Auto", false) }
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The switch position comes from settings.batteryHealthEnabled. Flipping it only
                // calls onEnabledChanged, and it moves only once the caller saves the change and
                // passes the new settings back.
                ToggleRow(
                    title = "Enable battery health",
                    subtitle = "Keeps battery health on.",
                    checked = settings.batteryHealthEnabled,
                    onCheckedChange = onEnabledChanged
                )

                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = "Refresh cycle",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                        // One segment is built per enum entry, in declaration order.
                        // itemShape(index, size) rounds only the outer corners of the first and
                        // last segments, which makes them look like one joined control.
                        BatteryHealthRefreshCycle.entries.forEachIndexed { index, option ->
                            SegmentedButton(
                                selected = settings.batteryHealthRefreshCycle == option,
                                onClick = { onRefreshCycleChanged(option) },
                                shape = SegmentedButtonDefaults.itemShape(index, BatteryHealthRefreshCycle.entries.size)
                            ) {
                                // Only TWO_HOURS is labelled "2h", and every other entry of the
                                // enum is labelled "24h".
                                Text(if (option == BatteryHealthRefreshCycle.TWO_HOURS) "2h" else "24h")
                            }
                        }
                    }
                }

                // The experimental icon preference only goes to the callback here. This screen
                // does not act on its value beyond showing the switch.
                ToggleRow(
                    title = "Experimental app icon percentage",
                    subtitle = "Launcher support is limited. Preference is saved.",
                    checked = settings.batteryHealthExperimentalAppIconEnabled,
                    onCheckedChange = onExperimentalAppIconChanged
                )
            }
        }

        BatteryHealthSectionCard(
            title = "Latest Reading",
            subtitle = "Most recent imported reading.",
            trailing = { BatteryHealthStateBadge("Latest", false) }
        ) {
            // The snapshot may be null before the first import, and BatteryHealthSnapshotCard
            // falls back to placeholder text in that case.
            BatteryHealthSnapshotCard(snapshot = settings.batteryHealthLastSnapshot)
        }

        BatteryHealthSectionCard(
            title = "Actions",
            subtitle = "Update now or set up the widget.",
            trailing = { BatteryHealthStateBadge("Ready", false) }
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The button is disabled while an update runs, and its label switches to
                // "Updating..." at the same time.
                Button(
                    onClick = onUpdateNow,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isUpdateInProgress
                ) {
                    Text(if (isUpdateInProgress) "Updating..." else "Update Now")
                }
                OutlinedButton(
                    onClick = onSetUpWidget,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Set Up Widget")
                }
            }
        }
    }
}

/**
 * Shows imported readings in the order the list gives, without sorting it, so any chronological
 * order comes from the caller. An empty list shows one explanatory card instead of the lazy list.
 */
@Composable
fun BatteryHealthHistoryScreen(
    history: List<BatteryHealthHistoryItem>
) {
    if (history.isEmpty()) {
        BatteryHealthSectionCard(
            title = "No history yet",
            subtitle = "Readings appear here after a successful update."
        ) {
            Text(
                text = "Import a bugreport or update the reading manually to start tracking trends.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The early return skips the LazyColumn, so the empty state and the list never appear
        // together.
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            BatteryHealthSectionCard(
                title = "History",
                subtitle = "Chronological updates from imported bugreports."
            ) {
                // The header card requires content, so a 2dp Spacer serves as its only body and
                // adds a little space under the subtitle.
                Spacer(modifier = Modifier.height(2.dp))
            }
        }
        // Items are passed without a key, so Compose tracks each card by its position in the list.
        items(history) { item ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(2.dp)
                ),
                shape = RoundedCornerShape(18.dp)
            ) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = formatTimestamp(item.timestamp),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Both values are converted to Double for formatPercent and show one decimal
                    // each, so readings of 91.96 and 90.5 appear as "92.0% -> 90.5%".
                    Text(
                        text = "${formatPercent(item.previousPercent.toDouble())} -> ${formatPercent(item.newPercent.toDouble())}",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // A "+" is added only for deltas of zero or more, because formatting already
                    // puts "-" before negatives. So -1.5 reads "Delta -1.5%" and 0 reads "Delta
                    // +0.0%".
                    Text(
                        text = "Delta ${if (item.deltaPercent >= 0) "+" else ""}${formatPercent(item.deltaPercent.toDouble())}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The elapsed-time line is left out entirely when elapsedTimeText is null.
                    item.elapsedTimeText?.let {
                        Text(
                            text = "Elapsed time $it",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}

/**
 * Each line falls back on its own when the snapshot or that field is null. A snapshot with a
 * message but no healthPercent therefore shows "Unavailable" above the real message, and the
 * status line is left out when the status is null.
 */
@Composable
private fun BatteryHealthSnapshotCard(snapshot: BatteryHealthSnapshot?) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(2.dp)
        )
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = snapshot?.healthPercent?.let { formatPercent(it) } ?: "Unavailable",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold
            )
            // At most three lines are shown, ending in an ellipsis, so a long parser or error
            // message cannot stretch the card.
            Text(
                text = snapshot?.message ?: "No bugreport reading has been imported yet.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = snapshot?.timestamp?.let { "Updated ${formatTimestamp(it)}" } ?: "Waiting for the first bugreport",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            snapshot?.status?.let {
                Text(
                    text = "Status: ${it.displayLabel()}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Shared card frame with a header row of a title, an optional subtitle and an optional trailing
 * element, followed by the content 12dp below. The title column has weight 1, so it takes the
 * leftover width and wraps long text, which keeps the trailing badge at the right edge.
 */
@Composable
internal fun BatteryHealthSectionCard(
    title: String,
    subtitle: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(2.dp)
        )
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    subtitle?.let {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                trailing?.invoke()
            }
            content()
        }
    }
}

/**
 * A labelled switch whose state the caller controls completely. The Switch shows checked, and a
 * tap only reports the new value through onCheckedChange.
 */
@Composable
private fun ToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange
            )
        }
    }
}

/**
 * This when is an expression over the enum with no else branch, so it must cover every entry.
 * Adding a BatteryHealthStatus entry therefore fails to compile until it gets a label here.
 */
private fun BatteryHealthStatus.displayLabel(): String = when (this) {
    BatteryHealthStatus.UPDATED -> "Updated"
    BatteryHealthStatus.MISSING_VALUES -> "Missing values"
    BatteryHealthStatus.MALFORMED_VALUES -> "Malformed values"
    BatteryHealthStatus.DIVIDE_BY_ZERO -> "Divide by zero"
    BatteryHealthStatus.IMPOSSIBLE_VALUES -> "Impossible values"
    BatteryHealthStatus.BUGREPORT_CAPTURE_STARTED -> "Bugreport capture started"
    BatteryHealthStatus.MANUAL_REFRESH_REQUIRED -> "Manual refresh required"
    BatteryHealthStatus.STALE -> "Stale"
    BatteryHealthStatus.IMPORT_CANCELLED -> "Cancelled"
}

/**
 * Rounds to one decimal and uses the default locale's decimal separator, so 91.96 gives "92.0%" in
 * an English locale and "92,0%" in a German one.
 */
internal fun formatPercent(value: Double): String = "${String.format(Locale.getDefault(), "%.1f", value)}%"

/**
 * Parses the string as an ISO-8601 instant and formats it in the device's time zone in the
 * locale's medium date-time style. Any failure, such as a string in another format, is caught by
 * runCatching, and the original string is returned unchanged, so callers never see an exception.
 */
internal fun formatTimestamp(timestamp: String): String {
    return runCatching {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
            .withLocale(Locale.getDefault())
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(timestamp))
    }.getOrElse { timestamp }
}

/**
 * Builds the one-line status of a dropdown candidate from its readable and eligibility flags, an
 * optional reason and an optional modification time, joined with " • ". Unlike the "usable" count,
 * this line also shows the today-import flag.
 */
internal fun buildVisibleCandidateSummary(candidate: BatteryHealthVisibleBugreportCandidate): String {
    val readabilityLabel = if (candidate.readable) "Readable" else "Not readable"
    val todayLabel = if (candidate.eligibleForTodayImport) "Today eligible" else "Today blocked"
    val manualUpdateLabel = if (candidate.eligibleForRecentImport) {
        "Update Now eligible"
    } else {
        "Update Now blocked"
    }
    // The reason is shown only when the candidate is not eligible for recent import, so a reason
    // on an eligible candidate is dropped.
    val reasonLabel = candidate.ineligibilityReason
        ?.takeIf { !candidate.eligibleForRecentImport }
        ?.let { "Reason: $it" }
    val lastModifiedLabel = candidate.lastModifiedAt?.let { "Last modified ${formatTimestamp(it)}" }
    // listOfNotNull drops any null entry, so a candidate that is readable, blocked for today,
    // eligible for Update Now and has no source, reason or time reads "Readable • Today blocked •
    // Update Now eligible".
    return listOfNotNull(
        candidate.sourceLabel,
        readabilityLabel,
        todayLabel,
        manualUpdateLabel,
        reasonLabel,
        lastModifiedLabel
    ).joinToString(" • ")
}
