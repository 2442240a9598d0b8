package app.ellelin.mobile.camera

import android.content.ContentResolver
import android.net.Uri
import android.util.Log
import app.ellelin.mobile.ComponentLogger
import app.ellelin.mobile.OtlpLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

private const val TAG = "CameraUploadApi"

/**
 * Client for the three backend endpoints the camera-upload flow talks to:
 *
 *   - GET  /api/teams                                      (personal team id)
 *   - POST /api/files/upload-url                           (upload URL)
 *   - POST /api/files/confirm                              (finalize)
 *
 * Plus two thin primitives:
 *   - digest(uri)  → SHA-256 over the ContentResolver stream
 *   - putBlob(uri) → PUT upload to the returned URL
 *
 * Authentication is a Bearer token in the Authorization header.
 *
 * HTTP errors surface as CameraUploadHttpException.
 */
class CameraUploadApi(private val token: String) {

    /** Component logger; only used on error paths. */
    private val log: ComponentLogger = OtlpLogger.forTag(TAG)

    /** Resolve the caller's personal team id, or null if there is none. */
    @Throws(IOException::class, JSONException::class)
    fun getPersonalTeamId(): String? {
        val body = httpGetJson("https://backend.example/api/teams")
        val teams = JSONArray(body)
        for (i in 0 until teams.length()) {
            val t = teams.getJSONObject(i)
            // The first team flagged isPersonal wins. If that team has no "id", the result is null
            // and later teams are not checked.
            if (t.optBoolean("isPersonal", false)) {
                return if (t.has("id")) t.getString("id") else null
            }
        }
        return null
    }

    /** Stream the bytes from the ContentResolver and compute SHA-256. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun digest(resolver: ContentResolver, uri: Uri): ContentDigest {
        val sha = MessageDigest.getInstance("SHA-256")
        var total = 0L
        val stream = resolver.openInputStream(uri)
            ?: throw IllegalStateException("openInputStream returned null for $uri")
        stream.use { input ->
            DigestInputStream(input, sha).use { digesting ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = digesting.read(buf)
                    if (n < 0) break
                    // The total counts every byte that was hashed, so the returned size matches
                    // the digest exactly.
                    total += n
                }
            }
        }
        // This is lowercase hex with two characters per byte, so the 32-byte SHA-256 becomes 64
        // characters. For example, byte 0x0a becomes "0a".
        val hex = sha.digest().joinToString("") { "%02x".format(it) }
        return ContentDigest(hex, total)
    }

    /**
     * Requests an upload URL. Returns:
     *   - "skip" if the content already exists in the account (dedup)
     *   - otherwise the server's uploadMode (default "direct") with its
     *     uploadUrl and content type
     *
     * Always sends preferDirect: true.
     */
    @Throws(IOException::class, JSONException::class)
    fun requestUploadUrl(
        digest: ContentDigest,
        contentType: String,
        originalName: String,
        parentId: String,
    ): UploadDecision {
        val body = JSONObject().apply {
            put("sha256", digest.sha256)
            put("size", digest.size)
            put("contentType", contentType)
            put("originalName", originalName)
            put("parentId", parentId)
            put("preferDirect", true)
        }
        val text = httpPostJson("https://backend.example/api/files/upload-url", body)
        val res = JSONObject(text)
        // A dedup hit returns before uploadMode is read, so "skip" never carries a URL or a
        // content type.
        if (res.optBoolean("alreadyExists", false)) {
            return UploadDecision("skip", null, null)
        }
        val mode = res.optString("uploadMode", "direct")
        // uploadUrl may be absent, which leaves url null even when the mode is not "skip".
        val url = if (res.has("uploadUrl")) res.getString("uploadUrl") else null
        // If the server omits contentType, the caller's own content type is kept.
        val contentTypeFromServer = res.optString("contentType", contentType)
        return UploadDecision(mode, url, contentTypeFromServer)
    }

    /** Re-sends the upload-url request and reports whether the content
     *  already exists on the server. */
    @Throws(IOException::class, JSONException::class)
    fun checkStillExists(
        digest: ContentDigest,
        contentType: String,
        originalName: String,
        parentId: String,
    ): Boolean {
        val body = JSONObject().apply {
            put("sha256", digest.sha256)
            put("size", digest.size)
            put("contentType", contentType)
            put("originalName", originalName)
            put("parentId", parentId)
            put("preferDirect", true)
        }
        val text = httpPostJson("https://backend.example/api/files/upload-url", body)
        // The body is identical to requestUploadUrl's. Only alreadyExists is read, and any upload
        // URL in the response is ignored.
        return JSONObject(text).optBoolean("alreadyExists", false)
    }

    /** Stream the content bytes to the PUT upload URL. */
    @Throws(IOException::class)
    fun putBlob(resolver: ContentResolver, uri: Uri, uploadUrl: String, contentType: String, size: Long) {
        val conn = URL(uploadUrl).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "PUT"
            conn.setRequestProperty("Content-Type", contentType)
            // Fixed-length streaming avoids buffering the whole blob in RAM.
            conn.setFixedLengthStreamingMode(size)
            conn.doOutput = true
            conn.connectTimeout = 60_000
            conn.readTimeout = 120_000
            conn.connect()
            val input = resolver.openInputStream(uri)
                ?: throw IllegalStateException("openInputStream returned null for $uri")
            // The bytes copied must equal size exactly, because fixed-length streaming fails the
            // write or the close when the count differs.
            input.use { i -> conn.outputStream.use { o -> i.copyTo(o) } }
            val code = conn.responseCode
            // Storage failures throw IllegalStateException rather than CameraUploadHttpException,
            // and the error body is not read.
            if (code !in 200..299) {
                throw IllegalStateException("PUT to storage failed with HTTP $code")
            }
        } finally {
            conn.disconnect()
        }
    }

    /** Finalize the upload and return the id of the stored file. */
    @Throws(IOException::class, JSONException::class)
    fun confirm(
        digest: ContentDigest,
        originalName: String,
        contentType: String,
        parentId: String,
        teamId: String,
    ): String {
        val body = JSONObject().apply {
            put("sha256", digest.sha256)
            put("originalName", originalName)
            put("contentType", contentType)
            put("size", digest.size)
            put("parentId", parentId)
            put("teamId", teamId)
            put("sourceType", "camera-upload")
        }
        val text = httpPostJson("https://backend.example/api/files/confirm", body)
        val res = JSONObject(text)
        return if (res.has("id")) res.getString("id") else
            throw IllegalStateException("confirm response missing id")
    }

    // ─── Private helpers ────────────────────────────────────────────────

    @Throws(IOException::class)
    private fun httpGetJson(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Accept", "application/json")
            conn.connectTimeout = 30_000
            conn.readTimeout = 30_000
            return readResponse(conn, url)
        } finally {
            conn.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun httpPostJson(url: String, body: JSONObject): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.connectTimeout = 30_000
            conn.readTimeout = 30_000
            conn.doOutput = true
            conn.connect()
            // The request body is sent after connect(). Reading responseCode in readResponse then
            // completes the exchange.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            return readResponse(conn, url)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * The whole body is read into a String here, before the callers' finally blocks disconnect.
     * Any non-2xx status throws CameraUploadHttpException.
     */
    private fun readResponse(conn: HttpURLConnection, url: String): String {
        val code = conn.responseCode
        if (code in 200..299) {
            return conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
        }
        // A failure while reading the error body must not hide the status. Such a failure becomes
        // null, and the exception then carries "".
        val errBody = try {
            conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText()
        } catch (_: Exception) { null }
        Log.e(TAG, "HTTP $code from $url: $errBody")
        // Only error responses are forwarded to the component logger.
        log.error("http error", mapOf("url" to url, "status" to code.toString()))
        throw CameraUploadHttpException(code, errBody ?: "")
    }

    data class UploadDecision(
        val mode: String,             // "skip" or the server's upload mode
        val uploadUrl: String?,       // URL for PUT
        val contentType: String?,     // server-confirmed content-type
    )
}
