/*
 * Turns incoming share intents into a payload of text, title and file descriptions for the web
 * layer. handleShareIntent builds the payload, stores it as pendingShare and emits
 * "shareReceived". getInitialShare hands the stored payload out once, so a caller that starts
 * listening after the share arrived can still collect it. buildPayload filters the intent, and
 * resolveFileInfo looks up name, size and MIME type for each shared URI.
 */
package app.ellelin.mobile.plugins

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "ShareReceiver")
class ShareReceiverPlugin : Plugin() {
    private var pendingShare: JSObject? = null

    fun handleShareIntent(intent: Intent) {
        // Intents that are not shares, or that carry neither text nor files, leave any earlier
        // pending payload untouched.
        val payload = buildPayload(intent) ?: return
        pendingShare = payload
        notifyListeners("shareReceived", payload)
    }

    @PluginMethod
    fun getInitialShare(call: PluginCall) {
        val payload = pendingShare
        // The payload is cleared on read, so a second call returns an empty object; emitting the
        // event does not clear it, so the same share can also come back here.
        pendingShare = null
        if (payload != null) {
            call.resolve(payload)
        } else {
            call.resolve(JSObject())
        }
    }

    private fun buildPayload(intent: Intent): JSObject? {
        val action = intent.action ?: return null
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) {
            return null
        }

        val data = JSObject()

        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        if (!text.isNullOrBlank()) {
            data.put("text", text)
        }

        val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)
            ?: intent.getStringExtra(Intent.EXTRA_TITLE)
        if (!subject.isNullOrBlank()) {
            data.put("title", subject)
        }

        val files = JSArray()
        if (action == Intent.ACTION_SEND_MULTIPLE) {
            // Android 13 and later use the typed getter; older versions use the deprecated one,
            // where filterIsInstance drops any non-Uri element. A null list becomes empty.
            val uris = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.filterIsInstance<Uri>()
            }.orEmpty()

            for (uri in uris) {
                // The intent's single MIME type serves as the fallback for every file in the
                // batch.
                resolveFileInfo(uri, intent.type)?.let { files.put(it) }
            }
        } else {
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            }
            if (uri != null) {
                resolveFileInfo(uri, intent.type)?.let { files.put(it) }
            }
        }

        data.put("files", files)

        val hasContent = data.has("text") || files.length() > 0
        if (!hasContent) {
            return null
        }

        return data
    }

    private fun resolveFileInfo(uri: Uri, intentMimeType: String?): JSObject? {
        val resolver = context.contentResolver
        var name = "file"
        // Fallbacks are name "file", size -1 for unknown, and the intent type or a generic binary
        // type.
        var size: Long = -1L
        var mimeType = intentMimeType ?: "application/octet-stream"

        try {
            resolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (cursor.moveToFirst()) {
                    if (nameIndex >= 0) {
                        name = cursor.getString(nameIndex) ?: name
                    }
                    // A null size column keeps -1 rather than reading as 0.
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        size = cursor.getLong(sizeIndex)
                    }
                }
            }

            // The resolver's type wins over the intent type when present; an exception from the
            // query skips this lookup too, keeping the intent type.
            val resolverMime = resolver.getType(uri)
            if (!resolverMime.isNullOrBlank()) {
                mimeType = resolverMime
            }
        } catch (_: Exception) {
            // Keep best-effort fallback values
        }

        return JSObject().apply {
            put("uri", uri.toString())
            put("name", name)
            put("mimeType", mimeType)
            put("size", size)
        }
    }
}
