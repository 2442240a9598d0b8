/*
 * Converts a watched-folder record to and from org.json objects for persistence. toJson writes
 * every field, storing an absent deleteAfterDays as JSON null and pendingCleanup as an array of
 * each item's own JSON object. fromJson requires id, sourceBucket and targetFolderId and fills
 * every other missing key with a default, so records lacking those keys still load.
 */
package app.ellelin.mobile.camera

import org.json.JSONArray
import org.json.JSONObject

/**
 * Persisted instance of a "folder to watch": from which MediaStore bucket,
 * into which Ellelin Files folder, with what scope.
 */
data class WatchedFolder(
    val id: String,
    val sourceBucket: String,
    val recursive: Boolean,
    val targetFolderId: String,
    val scope: String,
    val scopeDays: Int,
    val enabled: Boolean,
    val cursorMs: Long,
    val uploadedCount: Long,
    /** Optional delete-after delay in days; null by default. */
    val deleteAfterDays: Int? = null,
    /** Items awaiting cleanup, persisted alongside the folder. */
    val pendingCleanup: List<PendingCleanupItem> = emptyList(),
) {
    /**
     * Key names here must match the ones fromJson reads, or those values silently fall back to
     * defaults on reload.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("sourceBucket", sourceBucket)
        put("recursive", recursive)
        put("targetFolderId", targetFolderId)
        put("scope", scope)
        put("scopeDays", scopeDays)
        put("enabled", enabled)
        put("cursorMs", cursorMs)
        put("uploadedCount", uploadedCount)
        // JSONObject.NULL keeps the key present; fromJson maps both a null value and a missing key
        // back to null.
        put("deleteAfterDays", deleteAfterDays ?: JSONObject.NULL)
        val arr = JSONArray()
        pendingCleanup.forEach { arr.put(it.toJson()) }
        put("pendingCleanup", arr)
    }

    companion object {
        /**
         * A missing id, sourceBucket or targetFolderId makes getString throw JSONException; a
         * missing pendingCleanup array becomes an empty list.
         */
        fun fromJson(json: JSONObject): WatchedFolder = WatchedFolder(
            id = json.getString("id"),
            sourceBucket = json.getString("sourceBucket"),
            recursive = json.optBoolean("recursive", false),
            targetFolderId = json.getString("targetFolderId"),
            scope = json.optString("scope", WATCHED_FOLDER_SCOPE_ALL),
            scopeDays = json.optInt("scopeDays", 30),
            enabled = json.optBoolean("enabled", true),
            cursorMs = json.optLong("cursorMs", 0L),
            uploadedCount = json.optLong("uploadedCount", 0L),
            deleteAfterDays = if (json.has("deleteAfterDays") && !json.isNull("deleteAfterDays"))
                json.getInt("deleteAfterDays") else null,
            pendingCleanup = json.optJSONArray("pendingCleanup")
                ?.let { arr -> (0 until arr.length()).map { PendingCleanupItem.fromJson(arr.getJSONObject(it)) } }
                ?: emptyList(),
        )
    }
}
