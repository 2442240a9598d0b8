/*
 * Holds a SHA-256 string and a size for one piece of content.
 */
package app.ellelin.mobile.camera

data class ContentDigest(
    val sha256: String,
    val size: Long,
)
