/*
 * Uploads new photos and videos from user-chosen MediaStore folders to the server, and can later
 * delete the device copies once they are old enough and confirmed on the server. doWork wraps
 * doWorkInternal, which runs in phases. It reads settings and resolves a team, scans each enabled
 * folder for items newer than its cursor, and promotes itself to a foreground service with the
 * real total. It then uploads each item through uploadOne, runs cleanup and may enqueue a
 * continuation run. Per-folder cursors, counts and pending-cleanup lists live in SharedPreferences
 * and are rewritten after each successful upload. The continuationEnqueued flag links
 * doWorkInternal to the notification cancel in doWork's finally block.
 */
package app.ellelin.mobile.camera

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import app.ellelin.mobile.MainActivity
import app.ellelin.mobile.OtlpLogger

import java.io.IOException
import java.security.NoSuchAlgorithmException

import org.json.JSONException

/**
 * Tag shared by the Logcat calls and the structured OtlpLogger, so both sets of entries carry the
 * same name.
 */
private const val TAG = "CameraUploadWorker"

/** Per-run file cap. */
private const val MAX_FILES_PER_RUN = 50

/**
 * Key in the progress Data published by reportProgress; it counts failed items as well as uploaded
 * ones, so it reaches the total even when some uploads fail.
 */
internal const val PROGRESS_KEY_DONE = "done"

/**
 * Key for the run-wide item count, which is the sum of items scanned across all folders with work.
 */
internal const val PROGRESS_KEY_TOTAL = "total"

/**
 * Builds the WorkManager [Constraints] for the upload worker.
 *
 * - [NetworkType.UNMETERED] → wifi_only = true (default)
 * - [NetworkType.CONNECTED] → wifi_only = false (use any available network)
 */
internal fun buildConstraints(prefs: SharedPreferences): Constraints {
    // A missing preference counts as true, so a fresh install waits for an unmetered network.
    val wifiOnly = prefs.getBoolean(PREFS_KEY_WIFI_ONLY, true)
    return Constraints.Builder()
        .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
        .build()
}

/**
 * Channels exist only on API 26 and later, so older devices return at once; the channel is created
 * only when absent.
 */
internal fun createNotificationChannelIfNeeded(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = context.getSystemService(NotificationManager::class.java)
    if (nm.getNotificationChannel(CAMERA_UPLOAD_NOTIFICATION_CHANNEL_ID) == null) {
        nm.createNotificationChannel(
            NotificationChannel(
                CAMERA_UPLOAD_NOTIFICATION_CHANNEL_ID,
                "Camera upload",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Shows progress while a new photo or video uploads to Ellelin Files"
            },
        )
    }
}

/** Shows "Uploading X of Y" with a progress bar when total > 1, otherwise a generic syncing message. */
internal fun buildNotification(context: Context, done: Int, total: Int): Notification {
    // Tapping the notification brings MainActivity to the front, clearing any activities stacked
    // above it.
    val tapIntent = Intent(context, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    // Request code 0 with FLAG_UPDATE_CURRENT means every notification built here shares one
    // PendingIntent; FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
    val pendingIntent = PendingIntent.getActivity(
        context,
        0,
        tapIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val builder = NotificationCompat.Builder(context, CAMERA_UPLOAD_NOTIFICATION_CHANNEL_ID)
        .setContentTitle("Uploading to Ellelin")
        .setSmallIcon(android.R.drawable.stat_sys_upload)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setOngoing(true)
        .setContentIntent(pendingIntent)
    // getForegroundInfo passes total -1 and a one-item run passes 1, so both get the generic text;
    // done 3 with total 10 shows "Uploading 3 of 10..." with a bar at 3/10, and coerceIn keeps the
    // bar inside 0..total.
    if (total > 1) {
        builder.setContentText("Uploading $done of $total...")
            .setProgress(total, done.coerceIn(0, total), false)
    } else {
        builder.setContentText("Syncing new photo/video...")
    }
    return builder.build()
}

/**
 * Each instance handles one run; one-shot continuation runs are enqueued with this same class, so
 * a run that hits the per-folder cap hands off to a fresh instance.
 */
class CameraUploadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * Structured logger whose entries parallel the Logcat lines, with fields passed as a string
     * map.
     */
    private val log = OtlpLogger.forTag(TAG)

    // Set when a continuation run is enqueued; keeps doWork from cancelling
    // the progress notification.
    private var continuationEnqueued = false

    // On API 29+ the foreground service is declared as a data-sync service.
    private fun foregroundInfoFor(
        notification: Notification
    ): ForegroundInfo {
        // Older APIs get the two-argument ForegroundInfo, which carries no service type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                CAMERA_UPLOAD_NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            ForegroundInfo(CAMERA_UPLOAD_NOTIFICATION_ID, notification)
        }
    }

    // Notification used when WorkManager runs the worker in the foreground
    // before the number of items is known.
    override suspend fun getForegroundInfo(): ForegroundInfo {
        // On API 26 and later the channel must exist before the notification is posted, so it is
        // created here too.
        createNotificationChannelIfNeeded(applicationContext)
        return foregroundInfoFor(
            buildNotification(applicationContext, 0, -1)
        )
    }

    override suspend fun doWork(): Result {
        // Every result from doWorkInternal passes through unchanged; only throwables escaping it
        // are turned into a retry here.
        return try {
            doWorkInternal()
        } catch (e: Throwable) {
            // Catch all throwables so the run ends with a retry instead of
            // propagating the failure to WorkManager.
            Log.e(TAG, "doWork failed with uncaught exception: ${e.message}", e)
            log.error("uncaught exception", mapOf(
                "error" to (e.message ?: e.javaClass.simpleName),
                "stackTrace" to Log.getStackTraceString(e).take(2000)
            ))
            // A retry makes WorkManager run this worker again later with backoff.
            Result.retry()
        } finally {
            // Cancel the progress notification when the run ends, unless
            // a continuation worker has been enqueued.
            if (!continuationEnqueued) {
                try {
                    // The finally block runs after both a normal return and the catch, so the
                    // notification is cleared on every path except a queued continuation.
                    val nm = applicationContext.getSystemService(NotificationManager::class.java)
                    // Same id used by foregroundInfoFor and reportProgress, so this cancels
                    // the progress notification.
                    nm.cancel(CAMERA_UPLOAD_NOTIFICATION_ID)
                } catch (e: Exception) {
                    Log.w(TAG, "failed to cancel upload notification: ${e.message}")
                }
            }
        }
    }

    /**
     * Returns retry when the team cannot be resolved or the server answers 401, and success
     * otherwise, even when some items failed; failed items stay ahead of the cursor so a later run
     * reads them again.
     */
    private suspend fun doWorkInternal(): Result {
        // Pairs a WatchedFolder with the MediaItems found for it during the scan phase.
        data class FolderWork(
            val folder: WatchedFolder,
            val items: List<MediaItem>
        )

        // All folder state, the token and the timestamps are read from and written back to this
        // one private preferences file.
        val prefs = applicationContext.getSharedPreferences(
            CAMERA_UPLOAD_PREFS_NAME, Context.MODE_PRIVATE
        )

        // Record the attempt time at the very start of the run
        prefs.edit().putLong(PREFS_KEY_LAST_ATTEMPT_AT, System.currentTimeMillis()).apply()

        // Disabled folders are skipped for both scanning and cleanup.
        val enabledFolders = readWatchedFolders(prefs).filter { it.enabled }
        if (enabledFolders.isEmpty()) {
            log.info("no enabled watched folders, skipping")
            return Result.success()
        }

        val token = prefs.getString(PREFS_KEY_TOKEN, null)
        // A missing or empty token ends the run with success, not retry, so WorkManager does not
        // keep rescheduling a run that cannot authenticate.
        if (token.isNullOrEmpty()) {
            log.warn("no auth token, skipping")
            return Result.success()
        }

        // The team id is resolved once and passed to every confirm call in this run.
        val api = CameraUploadApi(token)
        val teamId = try {
            api.getPersonalTeamId()
                ?: throw IllegalStateException("no personal team found for this account")
        } catch (e: Exception) {
            Log.e(TAG, "failed to resolve team id: ${e.message}")
            log.error("resolve team failed", mapOf("error" to (e.message ?: "")))
            return Result.retry()
        }

        val resolver = applicationContext.contentResolver
        var totalUploaded = 0
        // Becomes true only when some folder returned a full batch and its cursor advanced.
        var totalCapped = false

        // Scan phase: build the full work list across all enabled folders BEFORE
        // we call setForeground(), so the notification is created with the real total.
        val foldersWithWork = mutableListOf<FolderWork>()
        // MAX_FILES_PER_RUN is applied per folder, so three folders can yield up to 150 items in
        // one run.
        for (folder in enabledFolders) {
            val effectiveCursor = effectiveCursorFor(folder)
            val items = readNewMediaForFolder(folder, effectiveCursor, MAX_FILES_PER_RUN)

            log.info("scan complete", mapOf(
                "folderId" to folder.id,
                "sourceBucket" to folder.sourceBucket,
                "count" to items.size.toString(),
                "cursor" to effectiveCursor.toString()
            ))

            // An empty first scan stores the effective cursor. For a last-N-days folder this fixes
            // the window start, so a later run does not recompute it from a newer time; for other
            // scopes it stores 0 and nothing changes.
            if (items.isEmpty()) {
                // First run with no new items: capture backlog start
                if (folder.cursorMs == 0L) {
                    updateFolderCursor(prefs, folder.id, effectiveCursor, folder.uploadedCount, emptyList())
                }
                continue
            }

            foldersWithWork.add(FolderWork(folder, items))
        }

        // Returning before setForeground means a run with nothing to upload never shows a progress
        // notification.
        if (foldersWithWork.isEmpty()) {
            return Result.success()
        }

        // Folders with 50, 2 and 0 new items give a total of 52, because empty folders were left
        // out of foldersWithWork.
        val totalToUpload = foldersWithWork.sumOf { it.items.size }

        // Promote to foreground service before the upload loop.
        // If this fails, continue without the foreground protection rather than failing the run.
        try {
            createNotificationChannelIfNeeded(applicationContext)
            setForeground(foregroundInfoFor(
                buildNotification(applicationContext, 0, totalToUpload)
            ))
        } catch (e: Exception) {
            Log.w(TAG, "setForeground failed, continuing without it: ${e.message}")
            log.warn("setForeground failed", mapOf("error" to (e.message ?: "")))
        }

        // Publishes 0 of total before the first upload so observers and the notification start
        // from a known state.
        reportProgress(0, totalToUpload)

        // Upload phase
        var uploadedSoFar = 0
        var authFailed = false

        // The label lets a 401 leave both loops at once, skipping the remaining folders.
        folders@ for ((folder, items) in foldersWithWork) {
            // Starts from the stored cursor, not the effective one, so a first-run window cursor
            // is written only once an item succeeds.
            var cursor = folder.cursorMs
            // Once an item fails the cursor holds, so the next run reads that item again.
            var failed = false
            var uploadedCount = folder.uploadedCount
            // Holds every successful upload in this folder; the whole list is passed on each save,
            // and updateFolderCursor drops ids already stored.
            val newPendingCleanup = mutableListOf<PendingCleanupItem>()

            for (item in items) {
                val digest = try {
                    // The returned digest supplies the sha256 that later cleanup uses to re-check
                    // the server.
                    uploadOne(api, resolver, item, folder.targetFolderId, teamId)
                } catch (e: CameraUploadHttpException) {
                    // 401 means the token has expired: stop uploading for this run.
                    if (e.status == 401) {
                        Log.w(TAG, "auth failed (401) - token expired, stopping run")
                        log.warn("auth failed 401, stopping run")
                        authFailed = true
                        break@folders
                    }
                    Log.e(TAG, "upload failed for ${item.uri}: ${e.message}")
                    log.error("upload failed", mapOf(
                        "error" to (e.message ?: ""),
                        "mediaStoreId" to item.id.toString(),
                        "folderId" to folder.id
                    ))
                    // A failure still advances the progress count so the bar can reach the total,
                    // but it stops the cursor for the rest of this folder.
                    failed = true
                    uploadedSoFar++
                    reportProgress(uploadedSoFar, totalToUpload)
                    continue
                } catch (e: Exception) {
                    Log.e(TAG, "upload failed for ${item.uri}: ${e.message}")
                    log.error("upload failed", mapOf(
                        "error" to (e.message ?: ""),
                        "mediaStoreId" to item.id.toString(),
                        "folderId" to folder.id
                    ))
                    failed = true
                    uploadedSoFar++
                    reportProgress(uploadedSoFar, totalToUpload)
                    continue
                }

                uploadedCount += 1
                totalUploaded += 1
                // The cursor only moves forward, and only while every item so far has uploaded.
                if (!failed && item.dateAddedMs > cursor) cursor = item.dateAddedMs

                // Track for future deletion
                newPendingCleanup += PendingCleanupItem(
                    mediaStoreId = item.id,
                    sha256 = digest.sha256,
                    dateAddedMs = item.dateAddedMs
                )

                // Persist progress incrementally after each successful upload.
                updateFolderCursor(
                    prefs, folder.id, cursor, uploadedCount,
                    pendingCleanup = newPendingCleanup.toList()
                )
                uploadedSoFar += 1
                reportProgress(uploadedSoFar, totalToUpload)
            }

            // Returning exactly the limit means more items may remain, so a continuation run is
            // requested below, unless the cursor stayed put and it would read the same items again.
            if (items.size >= MAX_FILES_PER_RUN && cursor > folder.cursorMs) totalCapped = true

            log.info("folder run complete", mapOf(
                "folderId" to folder.id,
                "uploaded" to uploadedCount.toString(),
                "newCursor" to cursor.toString()
            ))
        }

        // Cleanup phase - runs once at the end of the run
        val foldersWithCleanup = readWatchedFolders(prefs).filter { it.enabled && it.deleteAfterDays != null }
        for (folder in foldersWithCleanup) {
            // After a 401 this still runs with the expired token; failed re-checks count as not
            // confirmed, so nothing is deleted.
            runCleanupForFolder(prefs, api, folder)
        }

        log.info("run complete", mapOf(
            "uploaded" to totalUploaded.toString(),
            "capped" to totalCapped.toString()
        ))

        // An auth failure returns before the continuation is considered, even when a folder hit
        // the cap.
        if (authFailed) {
            return Result.retry()
        }

        // Enqueue a one-shot continuation if capped. Setting continuationEnqueued
        // keeps doWork from cancelling the progress notification on return.
        return if (totalCapped) {
            // Set before enqueueing so the finally block in doWork leaves the notification in
            // place for the next run.
            continuationEnqueued = true
            val constraints = buildConstraints(prefs)
            val req = OneTimeWorkRequestBuilder<CameraUploadWorker>()
                .setConstraints(constraints)
                .build()
            // REPLACE drops any continuation still waiting under this name in favour of this
            // request.
            WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                CAMERA_UPLOAD_CONTINUATION_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                req
            )
            Result.success()
        } else {
            Result.success()
        }
    }

    /**
     * A stored non-zero cursor always wins; only a folder that has never saved a cursor falls
     * through to its scope.
     */
    private fun effectiveCursorFor(folder: WatchedFolder): Long {
        if (folder.cursorMs != 0L) return folder.cursorMs

        // First run: backlog scope filter
        return when (folder.scope) {
            // scopeDays 7 gives now − 604,800,000 ms; converting to Long before multiplying keeps
            // large day counts from overflowing Int. Any other scope returns 0, which means all
            // history.
            WATCHED_FOLDER_SCOPE_LAST_N_DAYS -> System.currentTimeMillis() - folder.scopeDays.toLong() * 24 * 60 * 60 * 1000
            else -> 0L
        }
    }

    /**
     * Rewrites the whole folder list, replacing this folder's cursor and count and appending only
     * cleanup entries whose mediaStoreId is not already stored.
     */
    private fun updateFolderCursor(
        prefs: SharedPreferences,
        folderId: String,
        cursorMs: Long,
        uploadedCount: Long,
        pendingCleanup: List<PendingCleanupItem>
    ) {
        val allFolders = readWatchedFolders(prefs)
        val updated = allFolders.map { fw ->
            if (fw.id == folderId) {
                // With stored ids {5} and new entries for 5 and 6, only 6 is appended, so
                // resending the growing list does not create duplicates.
                val existingIds = fw.pendingCleanup.map { it.mediaStoreId }.toSet()
                fw.copy(
                    cursorMs = cursorMs,
                    uploadedCount = uploadedCount,
                    pendingCleanup = fw.pendingCleanup + pendingCleanup.filter { it.mediaStoreId !in existingIds }
                )
            } else {
                fw
            }
        }
        writeWatchedFolders(prefs, updated)
        // The last-uploaded time is stamped on every call, including the empty first-scan path
        // that uploads nothing.
        prefs.edit().putLong(PREFS_KEY_LAST_UPLOADED_AT, System.currentTimeMillis()).apply()
    }

    private fun runCleanupForFolder(
        prefs: SharedPreferences,
        api: CameraUploadApi,
        folder: WatchedFolder
    ) {
        // Folders without a retention period return at once, as do folders with nothing pending.
        val deleteAfterDays = folder.deleteAfterDays ?: return
        if (folder.pendingCleanup.isEmpty()) return

        // With deleteAfterDays 30, only entries whose MediaStore date added is at least 30 days
        // old are eligible; upload time plays no part.
        val cutoffMs = System.currentTimeMillis() - deleteAfterDays.toLong() * 24 * 60 * 60 * 1000
        val eligible = folder.pendingCleanup.filter { it.dateAddedMs <= cutoffMs }
        if (eligible.isEmpty()) return

        val resolver = applicationContext.contentResolver
        val deletedIds = mutableSetOf<Long>()

        for (item in eligible) {
            // Always re-check before deletion to avoid deleting items the server no longer has
            val stillExists = try {
                // Only the sha256 and target folder carry real values here; size, MIME type and
                // name are fixed placeholders for the re-check call.
                api.checkStillExists(
                    ContentDigest(item.sha256, 0L),
                    "application/octet-stream",
                    "unused",
                    folder.targetFolderId
                )
            } catch (e: Exception) {
                Log.w(TAG, "cleanup re-check failed for mediaStoreId=${item.mediaStoreId}: ${e.message}")
                log.warn("cleanup recheck failed", mapOf(
                    "error" to (e.message ?: ""),
                    "folderId" to folder.id,
                    "mediaStoreId" to item.mediaStoreId.toString()
                ))
                false // Do not delete if re-check fails
            }
            if (!stillExists) {
                Log.w(TAG, "cleanup skipped - server has no live item for mediaStoreId=${item.mediaStoreId}, sha256=${item.sha256}")
                log.warn("cleanup skipped, not confirmed on server", mapOf(
                    "folderId" to folder.id,
                    "mediaStoreId" to item.mediaStoreId.toString()
                ))
                continue
            }
            try {
                // The delete targets the generic Files URI by row id, not the Images or Video URI
                // used for the upload.
                val uri = ContentUris.withAppendedId(
                    MediaStore.Files.getContentUri("external"),
                    item.mediaStoreId
                )
                // Any exception from the delete is caught below, and the entry stays pending so a
                // later run tries again.
                val deleted = resolver.delete(uri, null, null)
                if (deleted > 0) {
                    deletedIds.add(item.mediaStoreId)
                    Log.i(TAG, "deleted from device: mediaStoreId=${item.mediaStoreId}")
                    log.info("deleted from device", mapOf(
                        "folderId" to folder.id,
                        "mediaStoreId" to item.mediaStoreId.toString()
                    ))
                } else {
                    // No rows deleted means it is already gone; treat as success
                    deletedIds.add(item.mediaStoreId)
                    log.info("already absent from device", mapOf(
                        "folderId" to folder.id,
                        "mediaStoreId" to item.mediaStoreId.toString()
                    ))
                }
            } catch (e: Exception) {
                Log.e(TAG, "device delete failed for mediaStoreId=${item.mediaStoreId}: ${e.message}")
                log.error("device delete failed", mapOf(
                    "error" to (e.message ?: ""),
                    "folderId" to folder.id,
                    "mediaStoreId" to item.mediaStoreId.toString()
                ))
            }
        }

        // Only entries that were deleted or already absent are dropped; entries that were
        // unconfirmed or failed stay for the next cleanup.
        if (deletedIds.isNotEmpty()) {
            // Drop removed entries from pendingCleanup so they are not retried
            val allFolders = readWatchedFolders(prefs)
            val updated = allFolders.map { fw ->
                if (fw.id == folder.id) {
                    fw.copy(pendingCleanup = fw.pendingCleanup.filter { it.mediaStoreId !in deletedIds })
                } else fw
            }
            writeWatchedFolders(prefs, updated)
            log.info("cleanup complete", mapOf(
                "folderId" to folder.id,
                "deletedCount" to deletedIds.size.toString()
            ))
        }
    }

    // Publishes progress to WorkManager and, for more than one item, updates the notification.
    private suspend fun reportProgress(done: Int, total: Int) {
        // The Future from setProgressAsync is not awaited, so the progress update is
        // fire-and-forget.
        setProgressAsync(Data.Builder().putInt(PROGRESS_KEY_DONE, done).putInt(PROGRESS_KEY_TOTAL, total).build())
        // Matches buildNotification's threshold, so single-item runs keep the generic foreground
        // text without repeated updates.
        if (total > 1) {
            try {
                val nm = applicationContext.getSystemService(NotificationManager::class.java)
                nm.notify(CAMERA_UPLOAD_NOTIFICATION_ID, buildNotification(applicationContext, done, total))
            } catch (e: Exception) {
                Log.w(TAG, "notification update failed: ${e.message}")
            }
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    private fun uploadOne(
        api: CameraUploadApi,
        resolver: ContentResolver,
        item: MediaItem,
        folderId: String,
        teamId: String
    ): ContentDigest {
        // The digest is computed from the content before asking the server, and its size is reused
        // for the PUT.
        val digest = api.digest(resolver, item.uri)
        val mime = item.mimeType

        val decision = api.requestUploadUrl(
            digest,
            mime,
            item.displayName,
            folderId
        )

        // "skip" only confirms, "direct" uploads to the signed URL and then confirms, and any
        // other mode throws, which the upload loop records as an ordinary failure.
        when (decision.mode) {
            "skip" -> {
                // already present — confirm so it lands in this folder/team
                api.confirm(
                    digest,
                    item.displayName,
                    decision.contentType ?: mime,
                    folderId,
                    teamId
                )
            }
            "direct" -> {
                val signedUrl = decision.uploadUrl
                    ?: throw IllegalStateException("direct mode with no uploadUrl")
                api.putBlob(
                    resolver,
                    item.uri,
                    signedUrl,
                    decision.contentType ?: mime,
                    digest.size
                )
                api.confirm(
                    digest,
                    item.displayName,
                    decision.contentType ?: mime,
                    folderId,
                    teamId
                )
            }
            else -> throw IllegalStateException(
                "unexpected uploadMode '${decision.mode}' despite preferDirect=true"
            )
        }

        return digest
    }

    // Reads new media for a folder from MediaStore, oldest first, up to limit items.
    private fun readNewMediaForFolder(
        folder: WatchedFolder,
        sinceMs: Long,
        limit: Int
    ): List<MediaItem> {
        // On any query error this returns an empty list, which the scan treats as no new media for
        // the folder.
        val out = mutableListOf<MediaItem>()
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE
        )

        // The selection and its arguments come from buildMediaSelection, based on the bucket, the
        // recursion flag and sinceMs.
        val (selection, args) = buildMediaSelection(applicationContext, folder.sourceBucket, folder.recursive, sinceMs)

        try {
            applicationContext.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                projection,
                selection,
                args,
                "${MediaStore.Files.FileColumns.DATE_ADDED} ASC"
            )?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
                val mimeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
                val dateCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
                val typeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)

                // Sorting by DATE_ADDED ascending means a capped batch holds the oldest items, so
                // the cursor walks forward through the backlog across continuation runs.
                while (cursor.moveToNext() && out.size < limit) {
                    val rowId = cursor.getLong(idCol)
                    // Every row that is not a video gets an Images content URI.
                    val isVideo = cursor.getInt(typeCol) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    val contentUri = ContentUris.withAppendedId(
                        if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        rowId
                    )
                    out += MediaItem(
                        id = rowId,
                        uri = contentUri,
                        displayName = cursor.getString(nameCol) ?: "media_$rowId",
                        mimeType = cursor.getString(mimeCol) ?: "application/octet-stream",
                        // DATE_ADDED is stored in seconds; normalize to ms
                        dateAddedMs = cursor.getLong(dateCol) * 1000
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "readNewMediaForFolder failed for bucket '${folder.sourceBucket}': ${e.message}")
            log.error("read failed", mapOf(
                "error" to (e.message ?: ""),
                "folderId" to folder.id
            ))
        }
        return out
    }

    /**
     * id is the MediaStore row id; it becomes the key in pendingCleanup and is used later to build
     * the delete URI.
     */
    data class MediaItem(
        val id: Long,
        val uri: Uri,
        val displayName: String,
        val mimeType: String,
        val dateAddedMs: Long
    )
}
