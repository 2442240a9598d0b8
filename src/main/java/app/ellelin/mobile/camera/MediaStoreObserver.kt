package app.ellelin.mobile.camera

import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log

import app.ellelin.mobile.OtlpLogger

private const val TAG = "MediaStoreWatcher"

/**
 * Observes [MediaStore] images + video and starts [CameraUploadService] when their content changes.
 *
 * A 2-second debounce coalesces a burst of changes into a single service start (the
 * [WatchedFolder.enabled] flag is checked when a change arrives so disabled folders do not wake the service).
 */
internal class MediaStoreObserver(private val context: Context) :
    ContentObserver(Handler(Looper.getMainLooper())) {

    private var pendingTrigger: Runnable? = null
    private val log = OtlpLogger.forTag("MediaStoreObserver")
    private val handler = Handler(Looper.getMainLooper())
    private val debounceMs = 2_000L

    /** Registers observers for [MediaStore.Images.Media] and [MediaStore.Video.Media]. */
    fun register() {
        try {
            context.contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, /* notifyForDescendants = */ true, this,
            )
            context.contentResolver.registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, /* notifyForDescendants = */ true, this,
            )
            Log.i(TAG, "MediaStore observers registered")
            log.info("observers registered")
        } catch (e: Exception) {
            Log.e(TAG, "failed to register MediaStore observers: ${e.message}")
            log.error("register failed", mapOf("error" to (e.message ?: "")))
        }
    }

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange, uri)
        // Debounce: schedule a single service start 2 seconds from the last change event,
        // but only while at least one watched folder is enabled.
        val prefs = context.getSharedPreferences(CAMERA_UPLOAD_PREFS_NAME, Context.MODE_PRIVATE)
        val folders = readWatchedFolders(prefs)
        // Returns before cancelling, so a start already scheduled still fires even if the folders
        // were disabled meanwhile.
        if (folders.isEmpty() || folders.none { it.enabled }) return

        // Each event cancels the previous runnable, so only the last event in a burst starts the
        // service. For example, events at 0 s, 1 s and 1.5 s give one start at 3.5 s.
        pendingTrigger?.let { handler.removeCallbacks(it) }
        pendingTrigger = Runnable { startUploadService() }
        handler.postDelayed(pendingTrigger!!, debounceMs)
    }

    private fun startUploadService() {
        try {
            val intent = Intent(context, CameraUploadService::class.java)
            // From API 26, background apps must use startForegroundService. The service must then
            // call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (e: Exception) {
            Log.e(TAG, "failed to start CameraUploadService: ${e.message}")
            log.error("start service failed", mapOf("error" to (e.message ?: "")))
        }
    }
}
