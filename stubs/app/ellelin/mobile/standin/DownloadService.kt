package app.ellelin.mobile.standin

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.util.ReflectionHelpers

/**
 * STAND-IN for the phone's download service, which Robolectric's DownloadManager lacks (it only
 * records requests): [runPending] performs each enqueued request, fetching its URL (which
 * [StandInServer] serves) into the request's destination, marks it successful or failed for the
 * app's status query, and broadcasts ACTION_DOWNLOAD_COMPLETE with its id once the app listens for it.
 */
object DownloadService {

    /** Performs the requests enqueued and not yet run; returns how many ran. */
    fun runPending(context: Context): Int {
        val requests = ReflectionHelpers.getStaticField<Map<Long, DownloadManager.Request>>(ShadowDownloadManager::class.java, "requestMap")
        var ran = 0
        for ((id, enqueued) in requests.toMap()) {
            val request = shadowOf(enqueued)
            if (request.status == DownloadManager.STATUS_SUCCESSFUL || request.status == DownloadManager.STATUS_FAILED) continue
            val complete = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
            // A phone's download outlasts the moment the app takes to listen for its end; this one waits for that.
            if (!shadowOf(context.applicationContext as Application).hasReceiverForIntent(complete)) continue
            val ok = runCatching {
                val conn = URL(request.uri.toString()).openConnection() as HttpURLConnection
                try {
                    check(conn.responseCode == 200)
                    File(request.destination.path!!).apply { parentFile?.mkdirs() }.writeBytes(conn.inputStream.readBytes())
                } finally {
                    conn.disconnect()
                }
            }.isSuccess
            request.status = if (ok) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
            context.sendBroadcast(complete)
            ran++
        }
        return ran
    }
}
