package app.ellelin.mobile.camera

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.NetworkType

import app.ellelin.mobile.MainActivity

private const val TAG = "CameraUploadWorker"

/** Per-run file cap. */
private const val MAX_FILES_PER_RUN = 50

/**
 * Key under which the completed-file count is reported as progress.
 */
internal const val PROGRESS_KEY_DONE = "done"

/**
 * Key under which the total-file count is reported as progress.
 */
internal const val PROGRESS_KEY_TOTAL = "total"

/**
 * Builds the WorkManager [Constraints] for the upload worker.
 *
 * - [NetworkType.UNMETERED] → wifi_only = true (default)
 * - [NetworkType.CONNECTED] → wifi_only = false (use any available network)
 */
internal fun buildConstraints(prefs: SharedPreferences): Constraints {
    // A missing "wifi_only" preference counts as true, so uploads wait for an unmetered network
    // until the user opts out.
    val wifiOnly = prefs.getBoolean("wifi_only", true)
    return Constraints.Builder()
        .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
        .build()
}

internal fun createNotificationChannelIfNeeded(context: Context) {
    // Notification channels exist only from API 26. Older versions need no channel.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = context.getSystemService(NotificationManager::class.java)
    // The channel is created only while absent, so later calls return without touching it.
    if (nm.getNotificationChannel("camera_upload") == null) {
        nm.createNotificationChannel(
            NotificationChannel(
                "camera_upload",
                "Camera upload",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Shows progress while a new photo or video uploads to Ellelin Files"
            },
        )
    }
}

/** Shows "Uploading X of Y" with a progress bar when total > 1, otherwise a generic syncing message. */
internal fun buildNotification(context: Context, done: Int, total: Int): Notification {
    val tapIntent = Intent(context, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    // FLAG_IMMUTABLE is required when targeting API 31+. With request code 0 and
    // FLAG_UPDATE_CURRENT, every notification reuses one PendingIntent.
    val pendingIntent = PendingIntent.getActivity(
        context,
        0,
        tapIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val builder = NotificationCompat.Builder(context, "camera_upload")
        .setContentTitle("Uploading to Ellelin")
        .setSmallIcon(android.R.drawable.stat_sys_upload)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setOngoing(true)
        .setContentIntent(pendingIntent)
    // A total of 0 or 1 gets the generic text and no bar. The text shows done unclamped while the
    // bar is clamped, so done=7, total=5 reads "7 of 5" with a full bar.
    if (total > 1) {
        builder.setContentText("Uploading $done of $total...")
            .setProgress(total, done.coerceIn(0, total), false)
    } else {
        builder.setContentText("Syncing new photo/video...")
    }
    return builder.build()
}
