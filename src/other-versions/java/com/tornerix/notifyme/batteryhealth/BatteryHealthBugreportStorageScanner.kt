/*
 * Finds bugreport zip files on shared storage, either to pick the newest one written at or after a
 * capture start time or to list every candidate for display. Four sources are searched: a
 * user-granted document tree, a configured storage path plus well-known folders, the MediaStore
 * Downloads collection, and a fixed set of fallback folders. findLatestBugreportUri tries them in
 * that order and returns the first readable, eligible hit, even if a later source holds a newer
 * file. listVisibleBugreportCandidates gathers records from all four, drops duplicate URIs, sorts
 * them and grades each one against today and a recent window. All eligibility decisions go through
 * assessBugreportCandidateEligibility, and the object keeps no mutable state, so each call rescans
 * storage.
 */
package com.tornerix.notifyme.batteryhealth

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal object BatteryHealthBugreportStorageScanner {
    private const val TAG = "BatteryHealthStorage"
    private const val DEFAULT_BUGREPORT_RELATIVE_PATH = "MIUI/debug_log"
    /**
     * Lower values sort first in CANDIDATE_RECORD_COMPARATOR, so in a listing granted-folder
     * records come before storage-path, MediaStore and fallback records.
     */
    private const val SOURCE_PRIORITY_TREE = 0
    private const val SOURCE_PRIORITY_DIRECT = 1
    private const val SOURCE_PRIORITY_MEDIA_STORE = 2
    private const val SOURCE_PRIORITY_FALLBACK = 3

    /**
     * reason stays null when eligible and holds a short explanation when the file is rejected.
     */
    internal data class GateAssessment(
        val eligible: Boolean,
        val reason: String? = null
    )

    /**
     * One file found by any source, before grading. Tree and MediaStore records use
     * modifiedAtMillis 0 and a null candidateInstant when no time is known, while direct-file
     * records with no modification time are dropped instead of recorded.
     */
    private data class BugreportCandidateRecord(
        val uri: Uri,
        val displayName: String,
        val sourceLabel: String,
        val sourcePriority: Int,
        val modifiedAtMillis: Long,
        val candidateInstant: Instant?,
        val readable: Boolean
    ) {
        /**
         * now and zoneId come from the caller, so every record in one listing is graded against
         * the same moment.
         */
        fun toVisibleCandidate(
            now: Instant,
            zoneId: ZoneId
        ): BatteryHealthVisibleBugreportCandidate {
            return buildVisibleBugreportCandidate(
                displayName = displayName,
                sourceLabel = sourceLabel,
                readable = readable,
                candidateInstant = candidateInstant,
                now = now,
                zoneId = zoneId
            )
        }
    }

    /**
     * Grades the same file twice, once against the start of today and once against the start of
     * the recent window. eligible reflects the today gate, while recentEligible and
     * recentGateReason reflect the recent gate; the today gate's reason is dropped.
     */
    internal fun buildVisibleBugreportCandidate(
        displayName: String,
        sourceLabel: String,
        readable: Boolean,
        candidateInstant: Instant?,
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): BatteryHealthVisibleBugreportCandidate {
        // Both window starts are derived from the same now and zoneId, so the two gates cannot
        // straddle a midnight boundary.
        val todayWindowStart = startOfTodayInstant(now, zoneId)
        val recentWindowStart = startOfRecentBugreportWindowInstant(now, zoneId)
        val todayGate = assessBugreportCandidateEligibility(
            readable = readable,
            displayName = displayName,
            candidateInstant = candidateInstant,
            captureStartedAt = todayWindowStart,
            zoneId = zoneId
        )
        val recentGate = assessBugreportCandidateEligibility(
            readable = readable,
            displayName = displayName,
            candidateInstant = candidateInstant,
            captureStartedAt = recentWindowStart,
            zoneId = zoneId
        )
        return BatteryHealthVisibleBugreportCandidate(
            displayName = displayName,
            sourceLabel = sourceLabel,
            readable = readable,
            timestampIso = candidateInstant?.let(ISO_INSTANT_FORMATTER::format),
            eligible = todayGate.eligible,
            recentEligible = recentGate.eligible,
            recentGateReason = recentGate.reason
        )
    }

    internal fun defaultBugreportDirectoryDisplayPath(): String {
        return "Internal storage/$DEFAULT_BUGREPORT_RELATIVE_PATH"
    }

    /**
     * Trims the input, turns backslashes into slashes, strips trailing slashes and removes a
     * leading "Internal storage" prefix in any letter case, returning null when nothing is left.
     * Example: " Internal Storage\logs\ " becomes "Internal Storage/logs", then "logs". "Internal
     * storage/" alone becomes "Internal storage", the prefix match removes it entirely, and the
     * result is null.
     */
    internal fun normalizeBugreportDirectoryInput(input: String?): String? {
        val normalized = input
            ?.trim()
            ?.replace('\\', '/')
            ?.trimEnd('/')
            ?.replace(INTERNAL_STORAGE_PREFIX, "")
            ?.trim()
            .orEmpty()
        return normalized.takeIf { it.isNotBlank() }
    }

    /**
     * Null or blank input shows the default path, absolute paths are shown unchanged and relative
     * ones get the "Internal storage/" prefix, so "logs/bug" is shown as "Internal
     * storage/logs/bug".
     */
    internal fun formatBugreportDirectoryDisplayPath(input: String?): String {
        val normalized = normalizeBugreportDirectoryInput(input)
            ?: return defaultBugreportDirectoryDisplayPath()
        return if (normalized.startsWith('/')) normalized else "Internal storage/$normalized"
    }

    /**
     * The linked set keeps insertion order and drops equal File entries, so the primary root is
     * always searched first. When the primary root resolves to the default relative path under the
     * external root, the later entries for that same path are not added again.
     */
    internal fun buildBugreportSearchRoots(
        primaryDirectoryPath: String?,
        externalStorageRootPath: String,
        publicDownloadsPath: String
    ): List<File> {
        val orderedRoots = linkedSetOf<File>()
        orderedRoots += resolveBugreportDirectoryRoot(primaryDirectoryPath, externalStorageRootPath)
        orderedRoots += File(publicDownloadsPath, DEFAULT_BUGREPORT_RELATIVE_PATH)
        orderedRoots += File(externalStorageRootPath, DEFAULT_BUGREPORT_RELATIVE_PATH)
        orderedRoots += File(publicDownloadsPath, "bugreports")
        orderedRoots += File(publicDownloadsPath, "Bugreports")
        orderedRoots += File(externalStorageRootPath, "Download")
        orderedRoots += File(externalStorageRootPath, "Downloads")
        orderedRoots += File(externalStorageRootPath, "bugreports")
        orderedRoots += File(externalStorageRootPath, "Bugreports")
        orderedRoots += File(externalStorageRootPath, DEFAULT_BUGREPORT_RELATIVE_PATH)
        return orderedRoots.toList()
    }

    /**
     * Null or blank input falls back to the default relative path. An absolute path is used as is;
     * anything else is resolved under the external storage root.
     */
    private fun resolveBugreportDirectoryRoot(
        primaryDirectoryPath: String?,
        externalStorageRootPath: String
    ): File {
        val normalized = normalizeBugreportDirectoryInput(primaryDirectoryPath)
            ?: DEFAULT_BUGREPORT_RELATIVE_PATH
        return if (normalized.startsWith('/')) {
            File(normalized)
        } else {
            File(externalStorageRootPath, normalized)
        }
    }

    /**
     * Returns null when the timestamp does not parse as an ISO-8601 instant or when no source
     * yields a readable, eligible file. Each source is consulted only if every earlier one found
     * nothing.
     */
    fun findLatestBugreportUri(
        context: Context,
        captureStartedAtIso: String,
        primaryDirectoryPath: String? = null,
        primaryTreeUriString: String? = null
    ): Uri? {
        // The return inside getOrElse leaves findLatestBugreportUri itself, because the lambda is
        // inlined.
        val captureStartedAt = runCatching { Instant.parse(captureStartedAtIso) }
            .getOrElse { error ->
                Log.w(TAG, "Unable to parse bugreport capture start timestamp: $captureStartedAtIso", error)
                return null
            }

        // Preferred path: inspect the folder explicitly granted by the user.
        findLatestTreeCandidate(
            context = context,
            captureStartedAt = captureStartedAt,
            primaryTreeUriString = primaryTreeUriString
        )?.let { return it }

        // Otherwise fall back to the configured storage path, MediaStore Downloads
        // and a few well-known directories.
        findLatestPreferredDirectFileCandidate(
            context = context,
            captureStartedAt = captureStartedAt,
            primaryDirectoryPath = primaryDirectoryPath
        )?.let { return it }

        // Unlike the other sources, this returns the first qualifying row in the query's
        // newest-first order rather than re-sorting records.
        findLatestMediaStoreCandidate(context, captureStartedAt)?.let { return it }

        return findLatestFallbackDirectFileCandidate(captureStartedAt)
    }

    /**
     * distinctBy keeps the first record for each URI. Records are gathered in tree, direct,
     * MediaStore, fallback order, so a file found by both the storage-path and fallback scans
     * keeps the storage-path label. The same file seen through MediaStore has a content URI and
     * through a direct scan a file URI, so both entries remain.
     */
    fun listVisibleBugreportCandidates(
        context: Context,
        primaryDirectoryPath: String? = null,
        primaryTreeUriString: String? = null
    ): List<BatteryHealthVisibleBugreportCandidate> {
        val now = Instant.now()
        val zoneId = ZoneId.systemDefault()
        return buildVisibleBugreportCandidateRecords(
            context = context,
            primaryDirectoryPath = primaryDirectoryPath,
            primaryTreeUriString = primaryTreeUriString
        )
            .distinctBy { it.uri.toString() }
            .sortedWith(CANDIDATE_RECORD_COMPARATOR)
            .map { record ->
                record.toVisibleCandidate(now, zoneId)
            }
    }

    /**
     * Among readable, eligible tree files the one with the largest modifiedAtMillis wins. Files
     * with an unknown time carry 0, so they lose to any dated file but can still qualify by
     * filename date.
     */
    private fun findLatestTreeCandidate(
        context: Context,
        captureStartedAt: Instant,
        primaryTreeUriString: String?
    ): Uri? {
        return collectTreeCandidateRecords(context, primaryTreeUriString)
            .filter { it.readable && isBugreportCandidateEligible(it.displayName, it.candidateInstant, captureStartedAt) }
            .sortedByDescending { it.modifiedAtMillis }
            .firstOrNull()
            ?.uri
    }

    /**
     * Round-trips through the ISO string from startOfTodayIso so both forms of the window start
     * agree.
     */
    private fun startOfTodayInstant(
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): Instant {
        return Instant.parse(startOfTodayIso(now, zoneId))
    }

    private fun startOfRecentBugreportWindowInstant(
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): Instant {
        return Instant.parse(startOfRecentBugreportWindowIso(now, zoneId))
    }

    /**
     * Rows arrive newest first by modified and then added time. Name and MIME type are checked
     * first, then the date gate, and readability last because it opens the file. A null cursor or
     * any exception during the scan yields null.
     */
    private fun findLatestMediaStoreCandidate(context: Context, captureStartedAt: Instant): Uri? {
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Downloads._ID,
            MediaStore.Downloads.DISPLAY_NAME,
            MediaStore.Downloads.MIME_TYPE,
            MediaStore.Downloads.DATE_ADDED,
            MediaStore.Downloads.DATE_MODIFIED
        )
        return try {
            context.contentResolver.query(
                collection,
                projection,
                null,
                null,
                "${MediaStore.Downloads.DATE_MODIFIED} DESC, ${MediaStore.Downloads.DATE_ADDED} DESC"
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                val displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
                val mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.MIME_TYPE)
                val dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DATE_ADDED)
                val dateModifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DATE_MODIFIED)

                while (cursor.moveToNext()) {
                    val name = cursor.getString(displayNameColumn)
                    val mimeType = cursor.getString(mimeTypeColumn)
                    if (!looksLikeBugreportCandidate(name, mimeType)) {
                        continue
                    }

                    // Uses the later of the added and modified times; when both are zero the
                    // instant is null and the decision rests on the filename date.
                    val candidateInstant = latestInstant(
                        dateAddedSeconds = cursor.getLong(dateAddedColumn),
                        dateModifiedSeconds = cursor.getLong(dateModifiedColumn)
                    )
                    if (!isBugreportCandidateEligible(name, candidateInstant, captureStartedAt)) {
                        continue
                    }

                    val uri = ContentUris.withAppendedId(collection, cursor.getLong(idColumn))
                    if (isReadable(context, uri)) {
                        return uri
                    }
                }
                null
            }
        } catch (error: Exception) {
            Log.w(TAG, "Unable to scan MediaStore for bugreport output", error)
            null
        }
    }

    /**
     * Scans the configured path and well-known folders with a Context, so readability is tested
     * through the content resolver.
     */
    private fun findLatestPreferredDirectFileCandidate(
        context: Context,
        captureStartedAt: Instant,
        primaryDirectoryPath: String?
    ): Uri? {
        return collectDirectCandidateRecords(
            context = context,
            primaryDirectoryPath = primaryDirectoryPath
        )
            .filter { it.readable && isBugreportCandidateEligible(it.displayName, it.candidateInstant, captureStartedAt) }
            .sortedByDescending { it.modifiedAtMillis }
            .firstOrNull()
            ?.uri
    }

    /**
     * Used only after the tree, direct and MediaStore sources have all come up empty.
     */
    private fun findLatestFallbackDirectFileCandidate(captureStartedAt: Instant): Uri? {
        return collectFallbackDirectCandidateRecords()
            .filter { it.readable && isBugreportCandidateEligible(it.displayName, it.candidateInstant, captureStartedAt) }
            .sortedByDescending { it.modifiedAtMillis }
            .firstOrNull()
            ?.uri
    }

    /**
     * The order of these additions decides which duplicate survives distinctBy in
     * listVisibleBugreportCandidates.
     */
    private fun buildVisibleBugreportCandidateRecords(
        context: Context,
        primaryDirectoryPath: String?,
        primaryTreeUriString: String?
    ): List<BugreportCandidateRecord> {
        return buildList {
            addAll(collectTreeCandidateRecords(context, primaryTreeUriString))
            addAll(collectDirectCandidateRecords(context, primaryDirectoryPath))
            addAll(collectMediaStoreCandidateRecords(context))
            addAll(collectFallbackDirectCandidateRecords())
        }
    }

    /**
     * A null, blank or unparsable URI string, or a failure to open it as a document tree, gives an
     * empty list rather than an error.
     */
    private fun collectTreeCandidateRecords(
        context: Context,
        primaryTreeUriString: String?
    ): List<BugreportCandidateRecord> {
        val treeUri = primaryTreeUriString
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { raw ->
                runCatching { Uri.parse(raw) }.getOrNull()
            }
            ?: return emptyList()
        val treeRoot = runCatching { DocumentFile.fromTreeUri(context, treeUri) }.getOrNull()
            ?: return emptyList()
        // With maxDepth 6 the walk records files down to six levels below the granted folder;
        // deeper entries reach a negative depth and are skipped.
        return collectTreeCandidateRecords(
            context = context,
            root = treeRoot,
            maxDepth = 6
        )
    }

    private fun collectDirectCandidateRecords(
        context: Context,
        primaryDirectoryPath: String?
    ): List<BugreportCandidateRecord> {
        val externalStorageRootPath = Environment.getExternalStorageDirectory().absolutePath
        val publicDownloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
        // The same search roots are exposed through buildBugreportSearchRoots so they can be
        // computed without touching Environment.
        val searchRoots = buildBugreportSearchRoots(
            primaryDirectoryPath = primaryDirectoryPath,
            externalStorageRootPath = externalStorageRootPath,
            publicDownloadsPath = publicDownloadsPath
        )
        return collectDirectCandidateRecords(
            context = context,
            roots = searchRoots,
            sourceLabel = "Storage path",
            sourcePriority = SOURCE_PRIORITY_DIRECT,
            maxDepth = 6
        )
    }

    /**
     * No Context is passed, so readability here falls back to File.canRead. Unlike the preferred
     * scan, this one walks the whole public Downloads folder itself.
     */
    private fun collectFallbackDirectCandidateRecords(): List<BugreportCandidateRecord> {
        val externalStorageRootPath = Environment.getExternalStorageDirectory().absolutePath
        val publicDownloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
        val searchRoots = linkedSetOf<File>().apply {
            add(File(publicDownloadsPath))
            add(File(publicDownloadsPath, "bugreports"))
            add(File(publicDownloadsPath, "Bugreports"))
            add(File(externalStorageRootPath, "Download"))
            add(File(externalStorageRootPath, "Downloads"))
            add(File(externalStorageRootPath, "bugreports"))
            add(File(externalStorageRootPath, "Bugreports"))
            add(File(externalStorageRootPath, DEFAULT_BUGREPORT_RELATIVE_PATH))
        }
        return collectDirectCandidateRecords(
            context = null,
            roots = searchRoots,
            sourceLabel = "Fallback path",
            sourcePriority = SOURCE_PRIORITY_FALLBACK,
            maxDepth = 6
        )
    }

    /**
     * Unlike findLatestMediaStoreCandidate, this records every row whose name or MIME type
     * matches, regardless of date, and checks readability for each by opening it. modifiedAtMillis
     * is the later of the added and modified times in milliseconds, or 0 when neither is set.
     */
    private fun collectMediaStoreCandidateRecords(context: Context): List<BugreportCandidateRecord> {
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Downloads._ID,
            MediaStore.Downloads.DISPLAY_NAME,
            MediaStore.Downloads.MIME_TYPE,
            MediaStore.Downloads.DATE_ADDED,
            MediaStore.Downloads.DATE_MODIFIED
        )
        return try {
            context.contentResolver.query(
                collection,
                projection,
                null,
                null,
                "${MediaStore.Downloads.DATE_MODIFIED} DESC, ${MediaStore.Downloads.DATE_ADDED} DESC"
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                val displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
                val mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.MIME_TYPE)
                val dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DATE_ADDED)
                val dateModifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DATE_MODIFIED)
                val records = mutableListOf<BugreportCandidateRecord>()

                while (cursor.moveToNext()) {
                    val displayName = cursor.getString(displayNameColumn)
                    val mimeType = cursor.getString(mimeTypeColumn)
                    if (!looksLikeBugreportCandidate(displayName, mimeType)) {
                        continue
                    }

                    val uri = ContentUris.withAppendedId(collection, cursor.getLong(idColumn))
                    val modifiedAtMillis = latestInstant(
                        dateAddedSeconds = cursor.getLong(dateAddedColumn),
                        dateModifiedSeconds = cursor.getLong(dateModifiedColumn)
                    )?.toEpochMilli() ?: 0L

                    records += BugreportCandidateRecord(
                        uri = uri,
                        displayName = displayName?.trim().orEmpty().ifBlank { uri.lastPathSegment.orEmpty() },
                        sourceLabel = "MediaStore Downloads",
                        sourcePriority = SOURCE_PRIORITY_MEDIA_STORE,
                        modifiedAtMillis = modifiedAtMillis,
                        candidateInstant = modifiedAtMillis
                            .takeIf { it > 0L }
                            ?.let(Instant::ofEpochMilli),
                        readable = isReadable(context, uri)
                    )
                }
                records
            } ?: emptyList()
        } catch (error: Exception) {
            Log.w(TAG, "Unable to scan MediaStore for bugreport output", error)
            emptyList()
        }
    }

    /**
     * Roots can overlap, for example Downloads and a bugreports folder inside it, so the same file
     * can be recorded more than once; listings remove such repeats by URI.
     */
    private fun collectDirectCandidateRecords(
        context: Context?,
        roots: Collection<File>,
        sourceLabel: String,
        sourcePriority: Int,
        maxDepth: Int
    ): List<BugreportCandidateRecord> {
        return roots.flatMap { root ->
            collectDirectCandidateRecords(context, root, sourceLabel, sourcePriority, maxDepth)
        }
    }

    /**
     * Each recursion step lowers maxDepth by one and stops below zero, bounding the walk. A root
     * that is itself a file is turned into a record directly. A null listFiles result counts as an
     * empty folder, and any exception while walking is logged at debug level and that subtree is
     * skipped.
     */
    private fun collectDirectCandidateRecords(
        context: Context?,
        root: File,
        sourceLabel: String,
        sourcePriority: Int,
        maxDepth: Int
    ): List<BugreportCandidateRecord> {
        if (maxDepth < 0 || !root.exists()) return emptyList()
        if (root.isFile) {
            return listOfNotNull(
                toDirectCandidateRecord(
                    file = root,
                    context = context,
                    sourceLabel = sourceLabel,
                    sourcePriority = sourcePriority
                )
            )
        }

        return runCatching {
            root.listFiles().orEmpty().flatMap { child ->
                collectDirectCandidateRecords(context, child, sourceLabel, sourcePriority, maxDepth - 1)
            }
        }
            .onFailure { error ->
                Log.d(TAG, "Unable to scan directory for bugreport output: $root", error)
            }
            .getOrElse { emptyList() }
    }

    /**
     * Mirrors the direct-file walk for DocumentFile trees with the same depth rule and error
     * handling.
     */
    private fun collectTreeCandidateRecords(
        context: Context,
        root: DocumentFile,
        maxDepth: Int
    ): List<BugreportCandidateRecord> {
        if (maxDepth < 0 || !root.exists()) return emptyList()
        if (root.isFile) {
            return listOfNotNull(toTreeCandidateRecord(root, context))
        }

        return runCatching {
            root.listFiles().flatMap { child ->
                collectTreeCandidateRecords(context, child, maxDepth - 1)
            }
        }
            .onFailure { error ->
                Log.d(TAG, "Unable to scan tree for bugreport output: ${root.uri}", error)
            }
            .getOrElse { emptyList() }
    }

    /**
     * Only files whose name looks like a bugreport are kept, since there is no MIME type here. A
     * lastModified of 0, which File reports when the time cannot be read, drops the file.
     * Readability uses the content resolver when a Context is given and File.canRead otherwise.
     */
    private fun toDirectCandidateRecord(
        file: File,
        context: Context?,
        sourceLabel: String,
        sourcePriority: Int
    ): BugreportCandidateRecord? {
        if (!file.isFile || !looksLikeBugreportCandidate(file.name, mimeType = null)) {
            return null
        }
        val modifiedAtMillis = file.lastModified().takeIf { it > 0L } ?: return null

        val uri = Uri.fromFile(file)
        return BugreportCandidateRecord(
            uri = uri,
            displayName = file.name,
            sourceLabel = sourceLabel,
            sourcePriority = sourcePriority,
            modifiedAtMillis = modifiedAtMillis,
            candidateInstant = Instant.ofEpochMilli(modifiedAtMillis),
            readable = context?.let { isReadable(it, uri) } ?: file.canRead()
        )
    }

    /**
     * Unlike direct files, tree files with no modification time are kept with modifiedAtMillis 0
     * and a null candidateInstant, leaving eligibility to the filename date.
     */
    private fun toTreeCandidateRecord(root: DocumentFile, context: Context): BugreportCandidateRecord? {
        if (!root.isFile || !looksLikeBugreportCandidate(root.name, root.type)) {
            return null
        }

        val modifiedAtMillis = root.lastModified().takeIf { it > 0L } ?: 0L
        val uri = root.uri
        return BugreportCandidateRecord(
            uri = uri,
            displayName = root.name?.trim().orEmpty().ifBlank { uri.lastPathSegment.orEmpty() },
            sourceLabel = "Granted folder",
            sourcePriority = SOURCE_PRIORITY_TREE,
            modifiedAtMillis = modifiedAtMillis,
            candidateInstant = modifiedAtMillis
                .takeIf { it > 0L }
                ?.let(Instant::ofEpochMilli),
            readable = isReadable(context, uri)
        )
    }

    /**
     * A file qualifies by its name or by an exact, case-insensitive match on the bugreport MIME
     * type; a null MIME type counts only the name.
     */
    private fun looksLikeBugreportCandidate(displayName: String?, mimeType: String?): Boolean {
        val normalizedMimeType = mimeType.orEmpty().lowercase(Locale.ROOT)

        return isBugreportFileNameCandidate(displayName) ||
            normalizedMimeType in BUGREPORT_STRICT_MIME_TYPES
    }

    /**
     * The name is lowercased before matching, so "Bug_Report.TXT" qualifies through the
     * "bug_report" substring even though it is not a zip.
     */
    internal fun isBugreportFileNameCandidate(displayName: String?): Boolean {
        val normalizedName = displayName.orEmpty().lowercase(Locale.ROOT)
        return BUGREPORT_ZIP_PATTERN.matches(normalizedName) ||
            BUGREPORT_NAME_PATTERNS.any(normalizedName::contains)
    }

    /**
     * Only names of the exact form bugreport-YYYY-MM-DD-HHMMSS.zip parse. The six-digit time is
     * split into pairs, so "153012" becomes 15:30:12. Out-of-range fields such as month 13 make
     * LocalDateTime.of throw, and the result is null.
     */
    internal fun parseBugreportTimestampFromFilename(displayName: String?): LocalDateTime? {
        val normalized = displayName.orEmpty().trim()
        val match = BUGREPORT_TIMESTAMP_PATTERN.matchEntire(normalized) ?: return null
        return runCatching {
            val timePart = match.groupValues[4]
            LocalDateTime.of(
                match.groupValues[1].toInt(),
                match.groupValues[2].toInt(),
                match.groupValues[3].toInt(),
                timePart.substring(0, 2).toInt(),
                timePart.substring(2, 4).toInt(),
                timePart.substring(4, 6).toInt()
            )
        }.getOrNull()
    }

    /**
     * Tries the full timestamp form first, then a looser form that allows any text between the day
     * and ".zip", such as bugreport-YYYY-MM-DD-extra.zip.
     */
    internal fun parseBugreportDateFromFilename(displayName: String?): LocalDate? {
        parseBugreportTimestampFromFilename(displayName)?.toLocalDate()?.let { return it }

        val normalized = displayName.orEmpty().trim()
        val match = BUGREPORT_DATE_PREFIX_PATTERN.matchEntire(normalized) ?: return null
        return runCatching {
            LocalDate.of(
                match.groupValues[1].toInt(),
                match.groupValues[2].toInt(),
                match.groupValues[3].toInt()
            )
        }.getOrNull()
    }

    /**
     * Shows the URL-decoded text after the last slash of the tree URI, so ".../tree/abc%3Alogs"
     * gives "Granted: abc:logs". A malformed escape makes decoding throw, and the raw segment is
     * used instead. A trailing slash leaves an empty name and just "Granted".
     */
    internal fun formatBugreportTreeGrantSummary(treeUriString: String?): String {
        val normalized = treeUriString?.trim()?.takeIf { it.isNotBlank() } ?: return "Not granted"
        val rawName = runCatching {
            URLDecoder.decode(normalized.substringAfterLast('/'), Charsets.UTF_8.name())
        }.getOrElse {
            normalized.substringAfterLast('/')
        }
        return if (rawName.isBlank()) "Granted" else "Granted: $rawName"
    }

    /**
     * Forces readable to true so only the time and filename rules apply; callers check readability
     * separately.
     */
    internal fun isBugreportCandidateEligible(
        displayName: String?,
        candidateInstant: Instant?,
        captureStartedAt: Instant,
        zoneId: ZoneId = ZoneId.systemDefault()
    ): Boolean {
        return assessBugreportCandidateEligibility(
            readable = true,
            displayName = displayName,
            candidateInstant = candidateInstant,
            captureStartedAt = captureStartedAt,
            zoneId = zoneId
        ).eligible
    }

    /**
     * Checks run in a fixed order: readability, then whether the file time is at or after the
     * capture start, then whether the filename date falls on or after the capture day. Example:
     * capture starts at 09:00 local time and the file was modified at 08:00; the time check fails,
     * but a filename dated the same day still passes.
     */
    internal fun assessBugreportCandidateEligibility(
        readable: Boolean,
        displayName: String?,
        candidateInstant: Instant?,
        captureStartedAt: Instant,
        zoneId: ZoneId = ZoneId.systemDefault()
    ): GateAssessment {
        if (!readable) {
            return GateAssessment(eligible = false, reason = "Not readable")
        }
        // An instant equal to captureStartedAt passes; a null instant goes straight to the
        // filename check.
        if (candidateInstant != null && !candidateInstant.isBefore(captureStartedAt)) {
            return GateAssessment(eligible = true)
        }
        val filenameDate = parseBugreportDateFromFilename(displayName)
        return if (filenameDate != null) {
            // The filename date carries no zone, so the capture instant is converted to a local
            // date in zoneId before the day-level comparison.
            val captureDate = captureStartedAt.atZone(zoneId).toLocalDate()
            if (!filenameDate.isBefore(captureDate)) {
                GateAssessment(eligible = true)
            } else {
                GateAssessment(
                    eligible = false,
                    reason = "Filename date is before the capture window"
                )
            }
        } else {
            GateAssessment(
                eligible = false,
                reason = "Filename date parse failed or file modified before capture window"
            )
        }
    }

    private val BUGREPORT_NAME_PATTERNS = listOf(
        "bugreport",
        "bug_report",
        "bug-report",
        "bugreport-"
    )
    private val BUGREPORT_STRICT_MIME_TYPES = setOf(
        "application/vnd.android.bugreport"
    )
    /**
     * Anchored at the start and case-insensitive, so it removes only a leading prefix, with or
     * without its slash.
     */
    private val INTERNAL_STORAGE_PREFIX = Regex("(?i)^internal storage/?")
    private val BUGREPORT_ZIP_PATTERN = Regex("^bugreport-.*\\.zip$", RegexOption.IGNORE_CASE)
    /**
     * IGNORE_CASE matters because the parse functions trim names but do not lowercase them.
     */
    private val BUGREPORT_TIMESTAMP_PATTERN =
        Regex("^bugreport-(\\d{4})-(\\d{2})-(\\d{2})-(\\d{6})\\.zip$", RegexOption.IGNORE_CASE)
    private val BUGREPORT_DATE_PREFIX_PATTERN =
        Regex("^bugreport-(\\d{4})-(\\d{2})-(\\d{2})(?:.*)?\\.zip$", RegexOption.IGNORE_CASE)
    private val ISO_INSTANT_FORMATTER: DateTimeFormatter = DateTimeFormatter.ISO_INSTANT
    /**
     * Sorts by source priority ascending, then newest first by negating the time, then by name
     * ignoring case. Times here are never negative, so the negation cannot overflow, and undated
     * records with 0 sort last within their source.
     */
    private val CANDIDATE_RECORD_COMPARATOR = compareBy<BugreportCandidateRecord>(
        { it.sourcePriority },
        { -it.modifiedAtMillis },
        { it.displayName.lowercase(Locale.ROOT) }
    )

    /**
     * Takes the later of two epoch-second values, so added 100 and modified 250 give the instant
     * at 250 seconds; if both are zero or less, the result is null.
     */
    private fun latestInstant(
        dateAddedSeconds: Long,
        dateModifiedSeconds: Long
    ): Instant? {
        val epochSeconds = maxOf(dateAddedSeconds, dateModifiedSeconds)
        if (epochSeconds <= 0L) return null
        return Instant.ofEpochSecond(epochSeconds)
    }

    /**
     * Opens the URI and reads one byte. An empty file still counts as readable because reaching
     * the end of the stream does not throw. A null stream, a SecurityException or an IOException
     * such as FileNotFoundException gives false.
     */
    private fun isReadable(context: Context, uri: Uri): Boolean {
        return try {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                stream.read()
                true
            } ?: false
        } catch (error: SecurityException) {
            false
        } catch (error: IOException) {
            false
        }
    }
}
