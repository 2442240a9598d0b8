package app.ellelin.mobile.camera

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager

import app.ellelin.mobile.ComponentLogger
import app.ellelin.mobile.OtlpLogger

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

private const val TAG = "CameraUploadService"

/**
 * Foreground service que enfileira un run inmediato del uploader y espera
 * a que termine.
 *
 * Constraints: las construye buildConstraints a partir de las prefs.
 *
 * Notes:
 * - Usamos un CompletableJob propio para que onDestroy solo cancele ESTE
 *   servicio.
 * - observeForever y removeObserver se llaman siempre en el main thread
 *   a traves de mainHandler.
 */
class CameraUploadService : Service() {
    private val log: ComponentLogger = OtlpLogger.forTag(TAG)

    /** CompletableJob local del servicio. Cancelar solo cancela esto. */
    private val serviceJob = Job()

    /** Scope del servicio: pool IO + serviceJob. */
    private val scope = CoroutineScope(Dispatchers.IO + serviceJob)

    /** Handler atado al main loop para añadir/quitar observers. */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Observer activo, mantenido para removerlo en onDestroy. */
    private var progressObserver: Observer<List<WorkInfo>>? = null
    private var observedLiveData: LiveData<List<WorkInfo>>? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannelIfNeeded(applicationContext)
    }

    /**
     * Both return paths use START_NOT_STICKY, so the system does not recreate the service after
     * killing it. Each start command enqueues a fresh immediate run.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Arrancar foreground de inmediato, antes de lanzar el trabajo.
        try {
            // startForeground must be called promptly after the service is started in the
            // foreground. If it fails, the service stops before any work is enqueued.
            startAsForegroundPlaceholder()
        } catch (e: Exception) {
            Log.e(TAG, "startAsForeground failed: ${e.message}")
            log.error("startAsForeground failed", mapOf("error" to (e.message ?: "")))
            stopSelf()
            return START_NOT_STICKY
        }
        scope.launch {
            try {
                runImmediateUploadAndWait()
            } catch (e: Exception) {
                Log.e(TAG, "immediate upload run failed: ${e.message}")
                log.error("immediate upload run failed", mapOf("error" to (e.message ?: "")))
            } finally {
                // This finally runs on success, failure, timeout and cancellation. Only the latest
                // start command's run removes the notification and stops the service, so a newer
                // run keeps both while it waits.
                if (stopSelfResult(startId)) stopForegroundCompat()
            }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // This cancels only coroutines launched in scope. The observer remove is posted because
        // LiveData observers must be removed on the main thread. The finally block below may
        // already have posted the same remove, and removing an observer that is no longer
        // registered does nothing.
        serviceJob.cancel()
        progressObserver?.let { observer ->
            observedLiveData?.let { live ->
                // Garantizar remove en el main thread.
                mainHandler.post { live.removeObserver(observer) }
            }
        }
        super.onDestroy()
    }

    private suspend fun runImmediateUploadAndWait() {
        val prefs = applicationContext.getSharedPreferences(
            CAMERA_UPLOAD_PREFS_NAME,
            MODE_PRIVATE,
        )
        val constraints = buildConstraints(prefs)
        val immediate = OneTimeWorkRequest.Builder(CameraUploadWorker::class.java)
            .setConstraints(constraints)
            .build()
        val wm = WorkManager.getInstance(applicationContext)
        // REPLACE cancels any earlier run under this name, so overlapping starts leave a single
        // run to observe.
        wm.enqueueUniqueWork(
            CAMERA_UPLOAD_IMMEDIATE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            immediate,
        )

        val liveData = wm.getWorkInfosForUniqueWorkLiveData(CAMERA_UPLOAD_IMMEDIATE_WORK_NAME)
        observedLiveData = liveData
        val finished = CompletableDeferred<Unit>()
        // A null info means no work exists under the name. Finished states are SUCCEEDED, FAILED
        // and CANCELLED. Either case ends the wait.
        val observer = Observer<List<WorkInfo>> { list ->
            val info = list.firstOrNull()
            if (info == null || info.state.isFinished) {
                if (!finished.isCompleted) finished.complete(Unit)
            }
        }
        progressObserver = observer

        // observeForever necesita el main thread. Lo encolamos en el handler
        // y esperamos a `finished` con timeout para garantizar el remove si
        // Worker no responde.
        mainHandler.post { liveData.observeForever(observer) }
        try {
            // The wait is capped at 120_000 ms (two minutes). On timeout this returns null instead
            // of throwing, so the service stops the same way as after completion.
            withTimeoutOrNull(120_000L) { finished.await() }
        } finally {
            mainHandler.post { liveData.removeObserver(observer) }
            progressObserver = null
            observedLiveData = null
        }
    }

    private fun startAsForegroundPlaceholder() {
        val placeholder = buildNotification(applicationContext, 0, -1)
        // From API 34 a foreground service type is required, and it must match the type declared
        // for the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                CAMERA_UPLOAD_NOTIFICATION_ID,
                placeholder,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            startForeground(CAMERA_UPLOAD_NOTIFICATION_ID, placeholder)
        }
    }

    @Suppress("DEPRECATION")
    private fun stopForegroundCompat() {
        // STOP_FOREGROUND_REMOVE exists from API 24. Older versions use the boolean overload,
        // where true also removes the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            stopForeground(true)
        }
    }
}
