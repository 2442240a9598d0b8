package app.ellelin.mobile.plugins

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.Context
import android.os.Bundle
import android.util.Log
import app.ellelin.mobile.OtlpLogger
import app.ellelin.mobile.calendar.PREFS_KEY_TOKEN
import app.ellelin.mobile.calendar.PREFS_NAME
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

/**
 * Capacitor plugin bridging JS to Android's CalendarContract SyncAdapter.
 *
 * Methods:
 * - saveAuthToken(token): store Supabase JWT for the sync adapter to use
 * - requestSync(): trigger immediate sync (requires READ/WRITE_CALENDAR permissions)
 * - getSyncStatus(): returns whether a sync is currently in progress or pending
 * - setSyncInterval(intervalSeconds): update periodic sync frequency
 */
@CapacitorPlugin(
    name = "CalendarSync",
    permissions = [
        Permission(
            alias = "readCalendar",
            strings = ["android.permission.READ_CALENDAR"]
        ),
        Permission(
            alias = "writeCalendar",
            strings = ["android.permission.WRITE_CALENDAR"]
        )
    ]
)
class CalendarSyncPlugin : Plugin() {

    private val log = OtlpLogger.forTag(TAG)

    /**
     * Store the Supabase auth token in SharedPreferences for the sync adapter to read
     * (sync adapters cannot access the WebView's Supabase session directly).
     * Also ensure the Ellelin account exists, creating it if missing.
     */
    @PluginMethod
    fun saveAuthToken(call: PluginCall) {
        val token = call.getString("token")?.takeIf { it.isNotEmpty() } ?: run {
            call.reject("token is required")
            return
        }

        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putString(PREFS_KEY_TOKEN, token).apply()

            ensureAccount()

            val result = JSObject().apply {
                put("success", true)
            }
            call.resolve(result)
        } catch (e: Exception) {
            call.reject("Failed to save token: ${e.message}")
        }
    }

    /**
     * Request an immediate sync. Checks calendar permissions first and requests them
     * if missing. Once granted, an expedited manual sync is requested for the
     * Ellelin account.
     */
    @PluginMethod
    fun requestSync(call: PluginCall) {
        if (!hasCalendarPermissions()) {
            requestAllPermissions(call, "calendarPermissionsCallback")
            return
        }
        doRequestSync(call)
    }

    @PermissionCallback
    private fun calendarPermissionsCallback(call: PluginCall) {
        if (hasCalendarPermissions()) {
            doRequestSync(call)
        } else {
            call.reject("Calendar permissions denied")
        }
    }

    private fun doRequestSync(call: PluginCall) {
        try {
            val account = ensureAccount()

            val extras = Bundle().apply {
                putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
                putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true)
            }

            ContentResolver.requestSync(account, CALENDAR_AUTHORITY, extras)

            val result = JSObject().apply {
                put("success", true)
            }
            call.resolve(result)
        } catch (e: Exception) {
            call.reject("Failed to request sync: ${e.message}")
        }
    }

    /**
     * Return current sync status for the Ellelin account.
     */
    @PluginMethod
    fun getSyncStatus(call: PluginCall) {
        val accountExists = accountExists()

        var isSyncing = false
        var isPending = false
        try {
            val account = Account(ACCOUNT_NAME, ACCOUNT_TYPE)
            isSyncing = ContentResolver.isSyncActive(account, CALENDAR_AUTHORITY)
            isPending = ContentResolver.isSyncPending(account, CALENDAR_AUTHORITY)
        } catch (e: SecurityException) {
            // Degrade gracefully when READ_SYNC_STATS is missing so the caller still gets
            // accountExists.
            Log.w(TAG, "getSyncStatus: isSyncActive/isSyncPending denied (READ_SYNC_STATS missing): ${e.message}")
            log.warn("isSyncActive denied", mapOf("error" to (e.message ?: "")))
        } catch (e: Exception) {
            Log.w(TAG, "getSyncStatus: isSyncActive failed: ${e.message}")
            log.warn("isSyncActive failed", mapOf("error" to (e.message ?: "")))
        }

        Log.i(TAG, "getSyncStatus: accountExists=$accountExists isSyncing=$isSyncing isPending=$isPending")
        log.info(
            "sync status",
            mapOf(
                "accountExists" to accountExists.toString(),
                "isSyncing" to isSyncing.toString(),
                "isPending" to isPending.toString()
            )
        )

        val result =JSObject().apply {
            put("isSyncing", isSyncing)
            put("isPending", isPending)
            put("accountExists", accountExists)
        }
        call.resolve(result)
    }

    /**
     * Set the periodic sync interval in seconds.
     * Default interval is 15 minutes (900 seconds).
     */
    @PluginMethod
    fun setSyncInterval(call: PluginCall) {
        // A JS number arrives as an Integer, which PluginCall.getLong does not accept.
        val intervalSeconds = call.data.optLong("intervalSeconds", 900L)

        try {
            val account = ensureAccount()

            ContentResolver.addPeriodicSync(
                account,
                CALENDAR_AUTHORITY,
                Bundle.EMPTY,
                intervalSeconds
            )

            ContentResolver.setSyncAutomatically(
                account,
                CALENDAR_AUTHORITY,
                true
            )

            val result = JSObject().apply {
                put("success", true)
                put("intervalSeconds", intervalSeconds)
            }
            call.resolve(result)
        } catch (e: Exception) {
            call.reject("Failed to set sync interval: ${e.message}")
        }
    }

    private fun ensureAccount(): Account {
        val account = Account(ACCOUNT_NAME, ACCOUNT_TYPE)
        val accountManager = AccountManager.get(context)

        if (!accountExists()) {
            Log.i(TAG, "ensureAccount: account missing, attempting to add")
            log.info("account missing - creating")
            val result = accountManager.addAccountExplicitly(account, null, null)
            Log.i(TAG, "ensureAccount: addAccountExplicitly returned $result")
            log.info("account created", mapOf("success" to result.toString()))

            // Make the new account syncable and schedule automatic and periodic syncs.
            if (result) {
                ContentResolver.setIsSyncable(account, CALENDAR_AUTHORITY, 1)
                ContentResolver.setSyncAutomatically(account, CALENDAR_AUTHORITY, true)
                ContentResolver.addPeriodicSync(account, CALENDAR_AUTHORITY, Bundle.EMPTY, 900L)
            }
        }
        return account
    }

    private fun accountExists(): Boolean {
        val accountManager = AccountManager.get(context)
        val accounts = accountManager.getAccountsByType(ACCOUNT_TYPE)
        Log.i(TAG, "accountExists: found ${accounts.size} accounts of type $ACCOUNT_TYPE")
        return accounts.any { it.name == ACCOUNT_NAME }
    }

    private fun hasCalendarPermissions(): Boolean {
        return getPermissionState("readCalendar") == PermissionState.GRANTED &&
                getPermissionState("writeCalendar") == PermissionState.GRANTED
    }
}

private const val TAG = "CalendarSyncPlugin"

private const val ACCOUNT_TYPE = "app.ellelin.mobile"

private const val ACCOUNT_NAME = "Ellelin"

private const val CALENDAR_AUTHORITY = "com.android.calendar"
