package app.ellelin.mobile.camera

import android.content.Context
import android.content.SharedPreferences
import android.provider.MediaStore
import android.util.Log

import org.json.JSONArray

/**
 * Shared constants and storage helpers for the camera auto-upload subsystem.
 */
const val CAMERA_UPLOAD_PREFS_NAME = "ellelin_camera_upload"

const val CAMERA_UPLOAD_WORK_NAME = "ellelin_camera_upload"

/** One-time runs: a manual sync, the continuation past the per-run cap, and the upload service's run. */
const val CAMERA_UPLOAD_ONCE_WORK_NAME = "ellelin_camera_upload_once"
const val CAMERA_UPLOAD_CONTINUATION_WORK_NAME = "ellelin_camera_upload_continuation"
const val CAMERA_UPLOAD_IMMEDIATE_WORK_NAME = "ellelin_camera_upload_immediate"

const val CAMERA_UPLOAD_NOTIFICATION_CHANNEL_ID = "camera_upload"

const val CAMERA_UPLOAD_NOTIFICATION_ID = 4821

/** SharedPreferences key for the cached Supabase access token. */
const val PREFS_KEY_TOKEN = "supabase_access_token"

/** SharedPreferences key for the time of the last successful upload. */
const val PREFS_KEY_LAST_UPLOADED_AT = "last_uploaded_at"

/** SharedPreferences key for the time of the most recent worker run. */
const val PREFS_KEY_LAST_ATTEMPT_AT = "last_attempt_at"

/** SharedPreferences key for the Wi-Fi-only flag. */
const val PREFS_KEY_WIFI_ONLY = "wifi_only"

/** SharedPreferences key for the JSON-serialized list of watched folders. */
const val PREFS_KEY_WATCHED_FOLDERS = "watched_folders"

const val WATCHED_FOLDER_SCOPE_ALL = "all"
const val WATCHED_FOLDER_SCOPE_LAST_N_DAYS = "lastNDays"

/** Base URL of the backend. */
const val BASE_URL = "https://prd.app-host.example"

/**
 * Read the list of watched folders from SharedPreferences. Empty list if none
 * or if the stored JSON can't be parsed.
 */
fun readWatchedFolders(prefs: SharedPreferences): List<WatchedFolder> {
    // A missing key returns an empty list without logging.
    val raw = prefs.getString(PREFS_KEY_WATCHED_FOLDERS, null) ?: return emptyList()
    // One malformed entry fails the whole parse, so the result is empty, never partial.
    return try {
        val arr = JSONArray(raw)
        (0 until arr.length()).map { WatchedFolder.fromJson(arr.getJSONObject(it)) }
    } catch (e: Exception) {
        Log.e("CameraUploadShared", "failed to parse watched folders: ${e.message}")
        emptyList()
    }
}

/**
 * Persist the list of watched folders back to SharedPreferences.
 */
fun writeWatchedFolders(prefs: SharedPreferences, folders: List<WatchedFolder>) {
    val arr = JSONArray()
    for (folder in folders) {
        arr.put(folder.toJson())
    }
    // The stored list is replaced wholesale and keeps its order. apply() writes to disk
    // asynchronously.
    prefs.edit().putString(PREFS_KEY_WATCHED_FOLDERS, arr.toString()).apply()
}

/**
 * Resolve the MediaStore `relative_path` for a given bucket display name by
 * querying for any file in that bucket. Returns null if no file is found or
 * the query fails.
 * The path is used to widen the MediaStore WHERE clause when `recursive = true`.
 */
fun resolveBucketRelativePath(context: Context, bucketName: String): String? {
    return try {
        // Only the first matching row is read. If several folders share this display name, the
        // path comes from whichever row is returned first.
        context.contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            arrayOf(MediaStore.Files.FileColumns.RELATIVE_PATH),
            "${MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME} = ?",
            arrayOf(bucketName),
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH))
            } else null
        }
    } catch (e: Exception) {
        Log.e("CameraUploadShared", "resolveBucketRelativePath failed for '$bucketName': ${e.message}")
        null
    }
}

/**
 * Build the MediaStore WHERE clause and args for a given source folder,
 * recursive flag, and optional [sinceMs] threshold (null = no day filter).
 *
 * Uses [MediaStore.Files.FileColumns.MEDIA_TYPE] to scope the query to
 * `MEDIA_TYPE_IMAGE` and `MEDIA_TYPE_VIDEO`, and restricts to the target bucket
 * (or its path and subfolders when `recursive = true`).
 */
fun buildMediaSelection(
    context: Context,
    sourceBucket: String,
    recursive: Boolean,
    sinceMs: Long?,
): Pair<String, Array<String>> {
    // Each "?" is added together with its argument in the same order, so clauses and args stay
    // aligned. Clauses are joined with AND.
    val clauses = mutableListOf(
        "(${MediaStore.Files.FileColumns.MEDIA_TYPE} = ? OR " +
            "${MediaStore.Files.FileColumns.MEDIA_TYPE} = ?)",
    )
    val args = mutableListOf(
        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
    )

    if (sinceMs != null) {
        // DATE_ADDED is in seconds, so the millisecond threshold is divided: a sinceMs of 90_000
        // becomes "90". The strict ">" excludes items added in that exact second.
        clauses += "${MediaStore.MediaColumns.DATE_ADDED} > ?"
        args += (sinceMs / 1000L).toString()
    }

    if (recursive) {
        val relPath = resolveBucketRelativePath(context, sourceBucket)
        if (relPath != null) {
            // RELATIVE_PATH ends in "/", for example "DCIM/Camera/". Equality matches the folder
            // itself, and LIKE "DCIM/Camera/%/" matches subfolders such as "DCIM/Camera/Trips/".
            clauses += "(${MediaStore.Files.FileColumns.RELATIVE_PATH} = ? OR " +
                "${MediaStore.Files.FileColumns.RELATIVE_PATH} LIKE ?)"
            args += relPath
            args += "$relPath%/"
        } else {
            // Couldn't resolve path — fall back to exact bucket match
            clauses += "${MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME} = ?"
            args += sourceBucket
        }
    } else {
        // Matching is by display name only, so folders with the same name under different paths
        // are all included.
        clauses += "${MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME} = ?"
        args += sourceBucket
    }

    return clauses.joinToString(" AND ") to args.toTypedArray()
}
