/*
 * Exposes SMS messages to the web layer as a paginated list, newest first. getMessages checks the
 * SMS read permission and, if it is granted, calls fetchMessages directly. Otherwise Capacitor
 * prompts the user and then invokes smsPermissionCallback, which fetches on grant and rejects on
 * denial. fetchMessages runs one query on the SMS provider and resolves with a "messages" array,
 * or rejects with the exception message.
 */
package app.ellelin.mobile.plugins

import android.Manifest
import android.provider.Telephony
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

private const val TAG = "SmsReaderPlugin"

@CapacitorPlugin(
    name = "SmsReader",
    permissions = [Permission(alias = "sms", strings = [Manifest.permission.READ_SMS])]
)
class SmsReaderPlugin : Plugin() {

    private val log: ComponentLogger = OtlpLogger.forTag(TAG)

    @PluginMethod
    fun getMessages(call: PluginCall) {
        // Ask for the SMS permission first if it has not been granted yet
        if (getPermissionState("sms") != PermissionState.GRANTED) {
            // The callback is found by its method name, so this string must match
            // smsPermissionCallback; the call stays pending until then.
            requestPermissionForAlias("sms", call, "smsPermissionCallback")
            return
        }
        fetchMessages(call)
    }

    @PermissionCallback
    private fun smsPermissionCallback(call: PluginCall) {
        if (getPermissionState("sms") == PermissionState.GRANTED) {
            fetchMessages(call)
        } else {
            Log.w(TAG, "SMS permission denied")
            log.warn("permission denied")
            call.reject("SMS permission denied")
        }
    }

    private fun fetchMessages(call: PluginCall) {
        // A missing or null option gives 50 messages starting at offset 0.
        val limit = call.getInt("limit", 50) ?: 50
        val offset = call.getInt("offset", 0) ?: 0

        val messages = JSArray()
        try {
            val projection = arrayOf(
                Telephony.Sms._ID,
                Telephony.Sms.ADDRESS,
                Telephony.Sms.BODY,
                Telephony.Sms.DATE,
                Telephony.Sms.TYPE,
                Telephony.Sms.READ
            )
            // With limit 10 and offset 0 the clause reads "date DESC LIMIT 10 OFFSET 0", returning
            // the ten newest messages.
            val sortOrder = "${Telephony.Sms.DATE} DESC LIMIT $limit OFFSET $offset"
            // A null cursor leaves the array empty and the call still resolves.
            context.contentResolver.query(
                Telephony.Sms.CONTENT_URI, projection, null, null, sortOrder
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val entry = JSObject()
                    entry.put("id", cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms._ID)))
                    entry.put("address", cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)))
                    // Address and body are passed through as returned, including null.
                    entry.put("body", cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.BODY)))
                    entry.put("date", cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.DATE)))
                    entry.put("type", cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.TYPE)))
                    // The read flag is stored as an integer; only 1 maps to true.
                    val isRead = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.READ)) == 1
                    entry.put("read", isRead)
                    messages.put(entry)
                }
            }
            val result = JSObject()
            result.put("messages", messages)
            Log.d(TAG, "fetchMessages: returned ${messages.length()} entries")
            call.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "fetchMessages failed: ${e.message}")
            log.error("fetchMessages failed", mapOf("error" to (e.message ?: "")))
            call.reject("Failed to read SMS: ${e.message}")
        }
    }
}
