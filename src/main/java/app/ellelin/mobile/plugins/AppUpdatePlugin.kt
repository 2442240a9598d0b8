package app.ellelin.mobile.plugins

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.ellelin.mobile.OtlpLogger
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.File

/**
 * Capacitor plugin that bridges Android-native update operations to the JavaScript layer.
 *
 * Registered as "AppUpdate" in the plugin JS namespace so the web bundle can call
 * `Capacitor.Plugins.AppUpdate.*` without modification.
 *
 * Uses Android's DownloadManager to handle downloads in the background, showing
 * system notifications for progress. When the download completes, a notification
 * appears with the installer ready. One tap on the notification triggers installation.
 */
@CapacitorPlugin(
    name = "AppUpdate",
    permissions = [
        Permission(
            alias = NOTIFICATIONS_PERMISSION_ALIAS,
            strings = ["android.permission.POST_NOTIFICATIONS"]
        )
    ]
)
class AppUpdatePlugin : Plugin() {

    private var downloadReceiver: BroadcastReceiver? = null
    internal var pendingDownloadCall: PluginCall? = null
    private var pendingDownloadId: Long? = null
    private val log = OtlpLogger.forTag(TAG)

    /**
     * Downloads an APK from the given URL using DownloadManager and resolves once the
     * install-ready notification has been posted. On API 33+ the POST_NOTIFICATIONS
     * permission is requested first if it has not been granted.
     *
     * Options:
     * - url (string, required) — direct download URL for the APK.
     */
    @PluginMethod
    fun downloadAndInstall(call: PluginCall) {
        val url = call.getString("url")
        if (url.isNullOrEmpty()) {
            call.reject("url is required")
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissionForAlias(NOTIFICATIONS_PERMISSION_ALIAS, call, "notificationsPermissionCallback")
            return
        }

        startDownload(call, url)
    }

    @PermissionCallback
    private fun notificationsPermissionCallback(call: PluginCall) {
        val url = call.getString("url")
        if (url.isNullOrEmpty()) {
            call.reject("url is required")
            return
        }
        // Proceed with the download whether or not the permission was granted.
        startDownload(call, url)
    }

    /**
     * Enqueues the APK download with DownloadManager and arms a receiver so the
     * call resolves (or rejects) once the file is on disk.
     */
    private fun startDownload(call: PluginCall, url: String) {
        val title = call.getString("title") ?: "Ellelin update"

        unregisterDownloadReceiver()
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // A newer request replaces one still running: its download stops and its call settles.
        pendingDownloadCall?.let { earlier ->
            pendingDownloadId?.let { downloadManager.remove(it) }
            pendingDownloadCall = null
            earlier.reject("Superseded by a newer download")
        }

        val destDir = context.getExternalFilesDir(null)
        if (destDir == null) {
            Log.e(TAG, "downloadAndInstall: external storage not available")
            log.error("external storage not available")
            call.reject("External storage not available")
            return
        }

        val destFile = File(destDir, "ellelin-update.apk")
        if (destFile.exists()) destFile.delete()

        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle(title)
            setDescription("Downloading...")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalFilesDir(context, null, "ellelin-update.apk")
            setAllowedOverMetered(true)
            setAllowedOverRoaming(false)
        }

        val downloadId = downloadManager.enqueue(request)
        Log.i(TAG, "downloadAndInstall: enqueued downloadId=$downloadId url=$url")
        log.info("download enqueued", mapOf("url" to url))

        pendingDownloadCall = call
        pendingDownloadId = downloadId

        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (id != downloadId) return

                unregisterDownloadReceiver()

                val query = DownloadManager.Query().setFilterById(downloadId)
                val success = downloadManager.query(query)?.use { cursor ->
                    cursor.moveToFirst() &&
                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) ==
                        DownloadManager.STATUS_SUCCESSFUL
                } ?: false

                val call = pendingDownloadCall
                pendingDownloadCall = null

                if (success) {
                    try {
                        postInstallReadyNotification(destFile)
                        Log.i(TAG, "downloadAndInstall: install-ready notification posted")
                        log.info("install-ready notification posted")

                        val result = JSObject().apply { put("success", true) }
                        call?.resolve(result)
                    } catch (e: Exception) {
                        Log.e(TAG, "downloadAndInstall: failed to post notification: ${e.message}")
                        log.error("notification post failed", mapOf("error" to (e.message ?: "")))
                        call?.reject("Failed to post install notification: ${e.message}")
                    }
                } else {
                    Log.e(TAG, "downloadAndInstall: download failed id=$downloadId")
                    log.error("download failed", mapOf("downloadId" to downloadId.toString()))
                    call?.reject("Download failed")
                }
            }
        }

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(downloadReceiver, filter)
        }
    }

    /**
     * Launches the Android package installer for a previously downloaded APK.
     *
     * Uses [FileProvider] to generate a content URI so the system installer can read
     * the file without requiring root access or the deprecated file:// URI scheme.
     *
     * Options:
     * - path (string, required) — absolute local path of the APK file.
     */
    @PluginMethod
    fun installApk(call: PluginCall) {
        val path = call.getString("path")
        if (path.isNullOrEmpty()) {
            call.reject("path is required")
            return
        }
        try {
            val apkFile = File(path)
            if (!apkFile.exists()) {
                call.reject("APK file not found at $path")
                return
            }
            launchInstaller(apkFile)
            val result = JSObject().apply { put("success", true) }
            call.resolve(result)
        } catch (e: Exception) {
            call.reject("Failed to launch installer: ${e.message}")
        }
    }

    /**
     * Returns the currently installed app version name and version code.
     *
     * Result fields:
     * - version: e.g. "1.2.3"
     * - versionCode: e.g. 12003
     */
    @PluginMethod
    fun getVersion(call: PluginCall) {
        try {
            val packageInfo = context.packageManager
                .getPackageInfo(context.packageName, 0)
            val result = JSObject().apply {
                put("version", packageInfo.versionName ?: "")
                put("versionCode", packageInfo.longVersionCode)
            }
            Log.d(TAG, "getVersion: ${packageInfo.versionName}")
            call.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "getVersion failed: ${e.message}")
            log.error("getVersion failed", mapOf("error" to (e.message ?: "")))
            call.reject("Failed to get version: ${e.message}")
        }
    }

    override fun handleOnDestroy() {
        unregisterDownloadReceiver()
        pendingDownloadCall = null
        super.handleOnDestroy()
    }

    private fun launchInstaller(apkFile: File) {
        val authority = "${context.packageName}.fileprovider"
        val contentUri = FileProvider.getUriForFile(context, authority, apkFile)

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(contentUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * Posts a notification that the downloaded APK is ready to install.
     * Tapping the notification launches the installer, so one tap = install (plus the
     * system's "install from unknown apps" prompt on first use).
     */
    private fun postInstallReadyNotification(apkFile: File) {
        val authority = "${context.packageName}.fileprovider"
        val contentUri = FileProvider.getUriForFile(context, authority, apkFile)

        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(contentUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        val pendingIntent = PendingIntent.getActivity(
            context,
            UPDATE_READY_NOTIFICATION_ID,
            installIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                UPDATE_NOTIFICATION_CHANNEL_ID,
                "App updates",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifies when a downloaded Ellelin update is ready to install"
            }
            manager.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(context, UPDATE_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle("Ellelin update ready")
            .setContentText("Tap to install the downloaded update")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        manager.notify(UPDATE_READY_NOTIFICATION_ID, notification)
    }

    private fun unregisterDownloadReceiver() {
        downloadReceiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (_: IllegalArgumentException) {
                // Already unregistered.
            }
        }
        downloadReceiver = null
    }

}

private const val TAG = "AppUpdatePlugin"

private const val NOTIFICATIONS_PERMISSION_ALIAS = "notifications"

/** Stable notification id for the "update downloaded, install now" alert. */
private const val UPDATE_READY_NOTIFICATION_ID = 1001

private const val UPDATE_NOTIFICATION_CHANNEL_ID = "app_update"
