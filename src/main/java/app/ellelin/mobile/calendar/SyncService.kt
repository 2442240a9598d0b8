package app.ellelin.mobile.calendar

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Service the system binds to for syncing. Owns a single EllelinSyncAdapter
 * instance for the lifetime of the process.
 */
class SyncService : Service() {

    override fun onCreate() {
        super.onCreate()
        // The adapter is static and guarded by a shared lock, so it is built only once per
        // process; onBind relies on onCreate having set it.
        synchronized(lock) {
            if (syncAdapter == null) {
                syncAdapter = EllelinSyncAdapter(applicationContext, true)
            }
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return syncAdapter!!.syncAdapterBinder
    }

    companion object {
        private val lock = Any()
        private var syncAdapter: EllelinSyncAdapter? = null
    }
}
