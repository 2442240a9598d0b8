/*
 * Exposes the device call log to the web layer as a paginated list, newest first. getCalls is the
 * entry point: when the call log permission is already granted it goes straight to fetchCalls.
 * Otherwise Capacitor asks the user and later invokes callLogPermissionCallback, which re-checks
 * the state and either fetches or rejects. fetchCalls runs one query on the call log provider and
 * resolves with an object holding a "calls" array, or rejects on any exception.
 */
package app.ellelin.mobile.plugins

import android.Manifest
import android.provider.CallLog
import android.util.Log
import app.ellelin.mobile.ComponentLogger
import app.ellelin.mobile.OtlpLogger
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

private const val TAG = "CallLogReaderPlugin"

@CapacitorPlugin(
    name = "CallLogReader",
    permissions = [Permission(alias = "callLog", strings = [Manifest.permission.READ_CALL_LOG])]
)
class CallLogReaderPlugin : Plugin() {

    private val log: ComponentLogger = OtlpLogger.forTag(TAG)

    @PluginMethod
    fun getCalls(call: PluginCall) {
        // Ask for the call log permission first if it has not been granted yet
        if (getPermissionState("callLog") != PermissionState.GRANTED) {
            // The third argument is looked up by method name, so it must match
            // callLogPermissionCallback exactly; the call stays pending until that callback runs.
            requestPermissionForAlias("callLog", call, "callLogPermissionCallback")
            return
        }
        fetchCalls(call)
    }

    @PermissionCallback
    private fun callLogPermissionCallback(call: PluginCall) {
        // The state is read again because the callback runs for both outcomes of the request.
        if (getPermissionState("callLog") == PermissionState.GRANTED) {
            fetchCalls(call)
        } else {
            Log.w(TAG, "Call log permission denied")
            log.warn("permission denied")
            call.reject("Call log permission denied")
        }
    }

    private fun fetchCalls(call: PluginCall) {
        // A missing or null option falls back to 50 entries and offset 0.
        val limit = call.getInt("limit", 50) ?: 50
        val offset = call.getInt("offset", 0) ?: 0

        val calls = JSArray()
        try {
            val projection = arrayOf(
                CallLog.Calls._ID,
                CallLog.Calls.NUMBER,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
                CallLog.Calls.TYPE
            )
            // Paging is done by appending LIMIT and OFFSET to the sort clause, so limit 20 and
            // offset 40 give "date DESC LIMIT 20 OFFSET 40", the 41st to 60th most recent calls.
            val sortOrder = "${CallLog.Calls.DATE} DESC LIMIT $limit OFFSET $offset"
            // A null cursor skips the loop, so the call still resolves with an empty "calls"
            // array.
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI, projection, null, null, sortOrder
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val entry = JSObject()
                    // getColumnIndexOrThrow throws if a projected column is absent, which lands in
                    // the catch below and rejects the whole request.
                    entry.put("id", cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls._ID)))
                    entry.put("number", cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)))
                    // A missing cached contact name becomes an empty string, while a null number
                    // is passed through as is.
                    entry.put("name", cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME)) ?: "")
                    entry.put("date", cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE)))
                    entry.put("duration", cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION)))
                    entry.put("type", cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE)))
                    calls.put(entry)
                }
            }
            val result = JSObject()
            result.put("calls", calls)
            Log.d(TAG, "fetchCalls: returned ${calls.length()} entries")
            call.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "fetchCalls failed: ${e.message}")
            log.error("fetchCalls failed", mapOf("error" to (e.message ?: "")))
            call.reject("Failed to read call log: ${e.message}")
        }
    }

}
