/*
 * Bridges the web layer to background camera uploads: it stores the auth token and Wi-Fi
 * preference in SharedPreferences, keeps the list of watched folders through
 * readWatchedFolders/writeWatchedFolders, and drives WorkManager jobs that run CameraUploadWorker.
 * Adding a folder needs "All files access", so addWatchedFolder stashes its validated arguments in
 * pendingAddFolder and the add is finished either at once or in the settings-screen activity
 * callback, both through addWatchedFolderInternal. Adding a folder always re-enqueues the periodic
 * job, and the Wi-Fi and update paths do so when an enabled folder remains; each enqueue rebuilds
 * the constraints from the stored preferences. Removing the last enabled folder cancels the
 * periodic job, and getSyncStatus reads the job records back with the stored timestamps.
 */
package app.ellelin.mobile.camera

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager

import app.ellelin.mobile.OtlpLogger

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

import org.json.JSONObject

import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Used both as the Logcat tag and as the tag for the structured OtlpLogger instance below.
 */
private const val TAG = "CameraUploadPlugin"

@CapacitorPlugin(name = "CameraUpload")
class CameraUploadPlugin : Plugin() {
  /**
   * State changes and permission outcomes go through this logger, while most caught exceptions are
   * written to Logcat with Log instead.
   */
  private val log = OtlpLogger.forTag(TAG)

  // Parameters captured at addWatchedFolder time, consumed after
  // permission grant in the activity callback below.
  private var pendingAddFolder: PendingAddFolder? = null

  /**
   * Holds arguments that addWatchedFolder has already checked; scopeDays is stored as received and
   * only clamped to 1..3650 when the folder is built.
   */
  private data class PendingAddFolder(
    val sourceBucket: String,
    val targetFolderId: String,
    val recursive: Boolean,
    val scope: String,
    val scopeDays: Int,
  )

  // Checks whether the app has been granted "All files access"
  // (MANAGE_EXTERNAL_STORAGE). Below Android 11 the check always passes.
  private fun hasManageStoragePermission(): Boolean {
    /**
     * Environment.isExternalStorageManager exists only from API 30, hence the version guard before
     * calling it.
     */
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Environment.isExternalStorageManager()
    } else {
      // Below API 30 there is no MANAGE_EXTERNAL_STORAGE concept.
      true
    }
  }

  /**
   * Rejects both a missing and an empty token; apply() updates the in-memory preferences at once
   * and writes to disk asynchronously, so the call resolves before the write is durable.
   */
  @PluginMethod
  fun saveAuthToken(call: PluginCall) {
    val token = call.getString("token")
    if (token.isNullOrEmpty()) {
      call.reject("token is required")
      return
    }
    try {
      prefs().edit().putString(PREFS_KEY_TOKEN, token).apply()
      call.resolve(JSObject().put("success", true))
    } catch (e: Exception) {
      call.reject("Failed to save token: ${e.message}")
    }
  }

  @PluginMethod
  fun setWifiOnly(call: PluginCall) {
    // A missing flag means Wi-Fi only, the same default getSyncStatus uses when reading the
    // preference back.
    val wifiOnly = call.getBoolean("wifiOnly") ?: true
    // Persisted so the network constraint is rebuilt from it on every schedule.
    prefs().edit().putBoolean(PREFS_KEY_WIFI_ONLY, wifiOnly).apply()
    // If any folder is enabled, re-enqueue the periodic job with the updated
    // network constraint so the preference change takes effect.
    if (readWatchedFolders(prefs()).any { it.enabled }) {
      // With no enabled folder the new value is only stored; the next schedulePeriodicWork call
      // picks it up through buildConstraints.
      schedulePeriodicWork()
    }
    log.info("wifiOnly set", mapOf("wifiOnly" to wifiOnly.toString()))
    call.resolve(JSObject().put("success", true).put("wifiOnly", wifiOnly))
  }

  /**
   * Uses the same constraint builder as the periodic job, so a manual sync also honours the Wi-Fi
   * preference; when the worker asks for a retry, the delay starts at one minute and grows
   * exponentially.
   */
  @PluginMethod
  fun requestSync(call: PluginCall) {
    if (!hasManageStoragePermission()) {
      call.reject("All files access not granted - enable the feature first")
      return
    }
    try {
      val request = OneTimeWorkRequestBuilder<CameraUploadWorker>()
        .setConstraints(buildConstraints(prefs()))
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
        .build()
      // REPLACE cancels any pending or running manual sync under this name and starts this request
      // in its place.
      WorkManager.getInstance(context).enqueueUniqueWork(
        CAMERA_UPLOAD_ONCE_WORK_NAME,
        ExistingWorkPolicy.REPLACE,
        request,
      )
      log.info("one-time sync enqueued")
      call.resolve(JSObject().put("success", true))
    } catch (e: Exception) {
      Log.e(TAG, "requestSync failed: ${e.message}")
      call.reject("Failed to enqueue sync: ${e.message}")
    }
  }

  @PluginMethod
  fun getSyncStatus(call: PluginCall) {
    // Each getWorkInfosForUniqueWork(...).get() blocks until WorkManager answers; a failed or
    // interrupted lookup ends in the catch block and rejects the call.
    try {
      val prefs = prefs()
      val workManager = WorkManager.getInstance(context)
      val workInfos = workManager
        .getWorkInfosForUniqueWork(CAMERA_UPLOAD_WORK_NAME)
        .get()
      // A cancelled periodic job keeps its record until it is pruned; it is not scheduled.
      val scheduled = workInfos.firstOrNull()?.takeIf { !it.state.isFinished }
      // A manual sync, its continuation and an immediate run upload too.
      val oneTimeRuns =
        listOf(CAMERA_UPLOAD_ONCE_WORK_NAME, CAMERA_UPLOAD_CONTINUATION_WORK_NAME, CAMERA_UPLOAD_IMMEDIATE_WORK_NAME)
          .flatMap { workManager.getWorkInfosForUniqueWork(it).get() }

      // Timestamps read as 0 when nothing has been stored yet.
      val result = JSObject()
        .put("wifiOnly", prefs.getBoolean(PREFS_KEY_WIFI_ONLY, true))
        .put("isScheduled", scheduled != null)
        .put("isRunning", (listOfNotNull(scheduled) + oneTimeRuns).any { it.state == WorkInfo.State.RUNNING })
        .put("lastUploadedAt", prefs.getLong(PREFS_KEY_LAST_UPLOADED_AT, 0L))
        .put("lastAttemptAt", prefs.getLong(PREFS_KEY_LAST_ATTEMPT_AT, 0L))

      call.resolve(result)
    } catch (e: Exception) {
      Log.e(TAG, "getSyncStatus failed: ${e.message}")
      call.reject("Failed to get sync status: ${e.message}")
    }
  }

  // Diagnostic only -- never throws on missing permission. Returns an
  // empty list until MANAGE_EXTERNAL_STORAGE has been granted.
  @PluginMethod
  fun listSourceBuckets(call: PluginCall) {
    if (!hasManageStoragePermission()) {
      call.resolve(JSObject().put("buckets", JSArray()))
      return
    }
    try {
      // Maps each bucket display name to the number of image and video rows found in it.
      val buckets = mutableMapOf<String, Int>()

      val projection = arrayOf(
        MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
        MediaStore.Files.FileColumns.MEDIA_TYPE,
      )
      // Two placeholders bound to the image and video MEDIA_TYPE constants, so audio and other
      // file rows are left out.
      val selection = "(${MediaStore.Files.FileColumns.MEDIA_TYPE} = ? OR " +
        "${MediaStore.Files.FileColumns.MEDIA_TYPE} = ?)"
      val selectionArgs = arrayOf(
        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
      )

      // A null cursor leaves the map empty, so an empty list is resolved; use closes the cursor
      // even on an exception.
      context.contentResolver.query(
        MediaStore.Files.getContentUri("external"),
        projection,
        selection,
        selectionArgs,
        null,
      )?.use { cursor ->
        val bucketCol =
          cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)
        while (cursor.moveToNext()) {
          // Rows without a bucket name are skipped rather than counted under a null key.
          val bucket = cursor.getString(bucketCol) ?: continue
          buckets[bucket] = (buckets[bucket] ?: 0) + 1
        }
      }

      val out = JSArray()
      // mutableMapOf keeps insertion order and sortedByDescending is stable, so buckets with equal
      // counts stay in the order the cursor first met them.
      buckets.entries
        .sortedByDescending { it.value }
        .forEach { (name, count) ->
          out.put(JSObject().put("name", name).put("count", count))
        }

      call.resolve(JSObject().put("buckets", out))
    } catch (e: Exception) {
      Log.e(TAG, "listSourceBuckets failed: ${e.message}")
      call.reject("Failed to list source buckets: ${e.message}")
    }
  }

  // Read-only preview of how many files a bucket/scope combination would
  // match if watched now (counting only, no upload). Never throws on
  // missing permission: returns 0 until MANAGE_EXTERNAL_STORAGE is granted,
  // matching the graceful-fallback rule of listSourceBuckets.
  @PluginMethod
  fun countMatchingFiles(call: PluginCall) {
    val sourceBucket = call.getString("sourceBucket")
    // Argument check comes before the permission check, so a missing bucket is rejected even
    // without access.
    if (sourceBucket.isNullOrEmpty()) {
      call.reject("sourceBucket is required")
      return
    }
    if (!hasManageStoragePermission()) {
      call.resolve(JSObject().put("count", 0))
      return
    }
    try {
      val recursive = call.getBoolean("recursive") ?: false
      val scope = call.getString("scope") ?: WATCHED_FOLDER_SCOPE_ALL
      // Unlike addWatchedFolder, scopeDays is not clamped here, and scope is not checked against
      // the two known values.
      val scopeDays = call.getInt("scopeDays") ?: 30

      val sinceMsEffective = if (scope == WATCHED_FOLDER_SCOPE_LAST_N_DAYS) {
        // The 24L factor makes the product a Long: 3650 days is 315,360,000,000 ms, far past Int
        // range. Example: scopeDays 7 gives a cutoff of now minus 604,800,000 ms.
        System.currentTimeMillis() - ((scopeDays * 24L * 60L * 60L * 1000L))
      } else {
        // Any scope other than lastNDays, including an unknown string, passes no cutoff, as "all"
        // does.
        null
      }

      val (selection, selectionArgs) =
        buildMediaSelection(context, sourceBucket, recursive, sinceMsEffective)

      // Only _ID is projected because only the row count is needed; a null cursor counts as 0.
      val count = context.contentResolver.query(
        MediaStore.Files.getContentUri("external"),
        arrayOf(MediaStore.Files.FileColumns._ID),
        selection,
        selectionArgs,
        null,
      )?.use { it.count } ?: 0

      call.resolve(JSObject().put("count", count))
    } catch (e: Exception) {
      Log.e(TAG, "countMatchingFiles failed: ${e.message}")
      call.reject("Failed to count matching files: ${e.message}")
    }
  }

  @PluginMethod
  fun listWatchedFolders(call: PluginCall) {
    try {
      val prefs = prefs()
      val folders = readWatchedFolders(prefs)
      val arr = JSArray()
      // Folders are returned in stored order, each through the same converter used by add and
      // update.
      folders.forEach { arr.put(watchedFolderToJs(it)) }
      call.resolve(JSObject().put("folders", arr))
    } catch (e: Exception) {
      Log.e(TAG, "listWatchedFolders failed: ${e.message}")
      call.reject("Failed to list watched folders: ${e.message}")
    }
  }

  // Permission-gated: addWatchedFolder may be called before the "All
  // files access" grant exists. The folder's parameters are stashed in
  // `pendingAddFolder` and the actual add happens in
  // manageStorageSettingsCallbackForAdd, after the user comes back from
  // the settings screen.
  @PluginMethod
  fun addWatchedFolder(call: PluginCall) {
    val sourceBucket = call.getString("sourceBucket")
    val targetFolderId = call.getString("targetFolderId")
    if (sourceBucket.isNullOrEmpty() || targetFolderId.isNullOrEmpty()) {
      call.reject("sourceBucket and targetFolderId are required")
      return
    }
    // Defaults: not recursive, scope "all", 30 days.
    val recursive = call.getBoolean("recursive") ?: false
    val scope = call.getString("scope") ?: WATCHED_FOLDER_SCOPE_ALL
    val scopeDays = call.getInt("scopeDays") ?: 30
    if (scope != WATCHED_FOLDER_SCOPE_ALL && scope != WATCHED_FOLDER_SCOPE_LAST_N_DAYS) {
      call.reject("scope must be 'all' or 'lastNDays'")
      return
    }

    // Stash the validated params so the permission-grant callback can
    // finish the add.
    pendingAddFolder = PendingAddFolder(sourceBucket, targetFolderId, recursive, scope, scopeDays)

    // Already granted: the folder is added at once and no settings screen is shown.
    if (hasManageStoragePermission()) {
      addWatchedFolderInternal(call)
    } else {
      try {
        // First tries the app's own settings page via the package: URI; if launching it throws,
        // falls back to the general list of apps with All files access.
        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
          data = Uri.parse("package:${context.packageName}")
        }
        startActivityForResult(call, intent, "manageStorageSettingsCallbackForAdd")
      } catch (e: Exception) {
        Log.w(TAG, "per-app settings screen unavailable, falling back: ${e.message}")
        log.warn("per-app settings screen unavailable", mapOf("error" to (e.message ?: "")))
        try {
          startActivityForResult(
            call,
            Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
            "manageStorageSettingsCallbackForAdd",
          )
        } catch (e2: Exception) {
          Log.e(TAG, "no All files access settings screen available: ${e2.message}")
          log.error("no settings screen available", mapOf("error" to (e2.message ?: "")))
          // Cleared so nothing stays pending once this call has been rejected.
          pendingAddFolder = null
          call.reject("Cannot open All files access settings on this device")
        }
      }
    }
  }

  /**
   * Capacitor finds this callback by the name string passed to startActivityForResult, so renaming
   * it means changing both strings. The result code is ignored; the outcome is decided by
   * re-checking the permission. With no call left to answer, the stash is dropped.
   */
  @ActivityCallback
  private fun manageStorageSettingsCallbackForAdd(call: PluginCall?, result: ActivityResult) {
    if (call == null) {
      pendingAddFolder = null
      return
    }
    if (hasManageStoragePermission()) {
      addWatchedFolderInternal(call)
    } else {
      Log.w(TAG, "all files access not granted")
      log.warn("permission denied")
      pendingAddFolder = null
      call.reject("All files access not granted")
    }
  }

  private fun addWatchedFolderInternal(call: PluginCall) {
    // Taking and clearing the slot first means each stash is consumed at most once; null means it
    // was already consumed or cleared.
    val pending = pendingAddFolder
    pendingAddFolder = null
    if (pending == null) {
      call.reject("Internal error: lost folder parameters, please try again")
      return
    }

    val folder = WatchedFolder(
      id = UUID.randomUUID().toString(),
      sourceBucket = pending.sourceBucket,
      recursive = pending.recursive,
      targetFolderId = pending.targetFolderId,
      scope = pending.scope,
      scopeDays = pending.scopeDays.coerceIn(1, 3650),
      enabled = true,
      cursorMs = 0L,
      uploadedCount = 0L,
    )
    // No duplicate check: watching the same bucket twice creates two entries, each with its own
    // UUID.
    val updated = readWatchedFolders(prefs()) + folder
    writeWatchedFolders(prefs(), updated)
    // Always scheduled, since the new folder starts enabled; the UPDATE policy changes an existing
    // periodic job in place instead of replacing it.
    schedulePeriodicWork()
    Log.i(TAG, "watched folder added: ${folder.sourceBucket}")
    log.info(
      "watched folder added",
      mapOf(
        "folderId" to folder.id,
        "sourceBucket" to folder.sourceBucket,
        "scope" to folder.scope,
        "scopeDays" to folder.scopeDays.toString(),
        "recursive" to folder.recursive.toString(),
      ),
    )

    call.resolve(JSObject().put("success", true).put("folder", watchedFolderToJs(folder)))
  }

  // Sparse update of a single watched folder. Every field is optional --
  // only fields present in the call are changed. `deleteAfterDays` needs a
  // dedicated has()/isNull() check because JS `null` and "field absent"
  // mean two different things here: null clears the setting, while
  // absence means "leave unchanged".
  @PluginMethod
  fun updateWatchedFolder(call: PluginCall) {
    val id = call.getString("id")
    if (id.isNullOrEmpty()) {
      call.reject("id is required")
      return
    }
    try {
      // Raw JSON of the call, needed to tell an absent deleteAfterDays key from an explicit null.
      val data = call.data

      val folders = readWatchedFolders(prefs())
      var updatedFolder: WatchedFolder? = null
      // Order is preserved and only the entry with the matching id is rebuilt.
      val next = folders.map { folder ->
        if (folder.id != id) return@map folder

        val nextDeleteAfterDays: Int? = when {
          // Example: {id} keeps the current value, {id, deleteAfterDays: null} clears it, {id,
          // deleteAfterDays: 0} stores 1. A non-numeric value falls back to the current value, or
          // 0 if none, before clamping, so it becomes at least 1.
          !data.has("deleteAfterDays") -> folder.deleteAfterDays
          data.isNull("deleteAfterDays") -> null
          else -> data.optInt("deleteAfterDays", folder.deleteAfterDays ?: 0).coerceIn(1, 3650)
        }

        // Each field falls back to the folder's current value, so keys left out stay unchanged;
        // scopeDays is re-clamped even when not supplied.
        val updated = folder.copy(
          enabled = call.getBoolean("enabled", folder.enabled) ?: folder.enabled,
          recursive = call.getBoolean("recursive", folder.recursive) ?: folder.recursive,
          targetFolderId = call.getString("targetFolderId", folder.targetFolderId)
            ?: folder.targetFolderId,
          scope = call.getString("scope", folder.scope) ?: folder.scope,
          scopeDays = (call.getInt("scopeDays", folder.scopeDays) ?: folder.scopeDays)
            .coerceIn(1, 3650),
          deleteAfterDays = nextDeleteAfterDays,
        )
        updatedFolder = updated
        updated
      }

      // Copied into a val so the var assigned inside the lambda can be null-checked and
      // smart-cast.
      val found = updatedFolder
      if (found == null) {
        call.reject("No watched folder with id '$id'")
        return
      }

      // Written only after a match, so an unknown id leaves storage untouched.
      writeWatchedFolders(prefs(), next)
      // Re-enqueue while any folder is enabled so the schedule picks up
      // the new state.
      if (next.any { it.enabled }) schedulePeriodicWork()
      log.info("watched folder updated", mapOf("folderId" to id))
      call.resolve(JSObject().put("success", true).put("folder", watchedFolderToJs(found)))
    } catch (e: Exception) {
      Log.e(TAG, "updateWatchedFolder failed: ${e.message}")
      call.reject("Failed to update watched folder: ${e.message}")
    }
  }

  @PluginMethod
  fun removeWatchedFolder(call: PluginCall) {
    val id = call.getString("id")
    if (id.isNullOrEmpty()) {
      call.reject("id is required")
      return
    }
    val folders = readWatchedFolders(prefs())
    val remaining = folders.filterNot { it.id == id }
    // An unchanged size means no entry had this id.
    if (remaining.size == folders.size) {
      call.reject("No watched folder with id '$id'")
      return
    }
    writeWatchedFolders(prefs(), remaining)
    // If nothing left to watch, stop the periodic schedule entirely rather
    // than leave a no-op worker firing every 15 min. The one-time sync job
    // (if any) isn't touched.
    if (remaining.none { it.enabled }) {
      WorkManager.getInstance(context).cancelUniqueWork(CAMERA_UPLOAD_WORK_NAME)
    }
    log.info("watched folder removed", mapOf("folderId" to id))
    call.resolve(JSObject().put("success", true))
  }

  /**
   * A missing deleteAfterDays is sent as JSONObject.NULL so the key reaches JavaScript as null,
   * the same value updateWatchedFolder reads as "cleared"; pendingCleanup is exposed only as its
   * size.
   */
  private fun watchedFolderToJs(folder: WatchedFolder): JSObject {
    return JSObject()
      .put("id", folder.id)
      .put("sourceBucket", folder.sourceBucket)
      .put("recursive", folder.recursive)
      .put("targetFolderId", folder.targetFolderId)
      .put("scope", folder.scope)
      .put("scopeDays", folder.scopeDays)
      .put("enabled", folder.enabled)
      .put("cursorMs", folder.cursorMs)
      .put("uploadedCount", folder.uploadedCount)
      .put("deleteAfterDays", folder.deleteAfterDays ?: JSONObject.NULL)
      .put("pendingCleanupCount", folder.pendingCleanup.size)
  }

  private fun schedulePeriodicWork() {
    // Fifteen minutes is the shortest interval WorkManager allows for periodic work; constraints
    // are rebuilt from the stored Wi-Fi preference on every call.
    val request = PeriodicWorkRequestBuilder<CameraUploadWorker>(15, TimeUnit.MINUTES)
      .setConstraints(buildConstraints(prefs()))
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
      .build()
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
      CAMERA_UPLOAD_WORK_NAME,
      ExistingPeriodicWorkPolicy.UPDATE,
      request,
    )
  }

  private fun prefs(): SharedPreferences {
    // Android caches SharedPreferences per name within a process, so the repeated prefs() calls in
    // this class share one instance.
    return context.getSharedPreferences(CAMERA_UPLOAD_PREFS_NAME, Context.MODE_PRIVATE)
  }
}
