/*
 * Holds an upload-URL response as read-only values, where any of the five nullable fields may be
 * null.
 */
package app.ellelin.mobile.documents

data class EllelinUploadUrlResponse(
    val alreadyExists: Boolean,
    val existingItemId: String?,
    val uploadMode: String,
    val uploadUrl: String?,
    val startUrl: String?,
    val chunkSizeBytes: Long?,
    val contentType: String?
)
