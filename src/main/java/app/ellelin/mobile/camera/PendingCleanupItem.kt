package app.ellelin.mobile.camera

import org.json.JSONObject

/**
 * A single uploaded media item awaiting cleanup according to [WatchedFolder.deleteAfterDays].
 */
data class PendingCleanupItem(
    val mediaStoreId: Long,
    /** Hex SHA-256 of the uploaded content. */
    val sha256: String,
    /** Date the item was added, in ms. */
    val dateAddedMs: Long,
) {
    /**
     * Key names must match fromJson exactly.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("mediaStoreId", mediaStoreId)
        put("sha256", sha256)
        put("dateAddedMs", dateAddedMs)
    }

    companion object {
        /**
         * Every field is required. A missing or mistyped key throws JSONException, because no
         * defaults apply.
         */
        fun fromJson(json: JSONObject): PendingCleanupItem = PendingCleanupItem(
            mediaStoreId = json.getLong("mediaStoreId"),
            sha256 = json.getString("sha256"),
            dateAddedMs = json.getLong("dateAddedMs"),
        )
    }
}
