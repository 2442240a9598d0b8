/*
 * Checks the SmsReader and CallLogReader plugins against the SQLite-backed SmsProvider and
 * CallLogProvider, each seeded with three rows inserted out of date order. Most tests grant the
 * permission in Robolectric first. The last test leaves it ungranted, so the plugin asks and the
 * test answers the request. The readers must sort newest first, page with limit and offset, and
 * reject with a fixed message when permission is denied.
 */
package app.ellelin.mobile.plugins

import android.Manifest
import android.content.ContentValues
import android.provider.CallLog
import android.provider.Telephony
import app.ellelin.mobile.standin.SqliteProvider
import app.ellelin.mobile.standin.WebLayer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsAndCallLogReaderTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        SqliteProvider.install()
        // Rows are inserted as +100, +300, +200, so newest-first order has to come from sorting by
        // date, not from insertion. Only the oldest message is marked read. Durations are date /
        // 100, giving 10, 20 and 30, and only +300 has a cached name.
        for ((address, date) in listOf("+100" to 1_000L, "+300" to 3_000L, "+200" to 2_000L)) {
            app.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
                put(Telephony.Sms.ADDRESS, address); put(Telephony.Sms.BODY, "hi from $address"); put(Telephony.Sms.DATE, date)
                put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX); put(Telephony.Sms.READ, if (date > 1_000L) 0 else 1)
            })
            app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
                put(CallLog.Calls.NUMBER, address); put(CallLog.Calls.DATE, date); put(CallLog.Calls.DURATION, date / 100)
                put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE); if (address == "+300") put(CallLog.Calls.CACHED_NAME, "Ada")
            })
        }
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    @Test
    fun grantedSmsReadIsNewestFirstWithEveryField() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        val messages = WebLayer.launch().resolve("SmsReader", "getMessages").getJSONArray("messages").objects()
        assertEquals(listOf("+300", "+200", "+100"), messages.map { it.getString("address") })
        val newest = messages.first()
        // Type 1 is Telephony's inbox message type, and the stored read value 0 has to come back
        // as false.
        assertEquals(listOf("hi from +300", 3_000L, 1, false), listOf(newest.getString("body"), newest.getLong("date"), newest.getInt("type"), newest.getBoolean("read")))
        assertEquals(true, messages.last().getBoolean("read"))
    }

    @Test
    fun grantedCallLogReadIsNewestFirstWithAnEmptyNameForUnknownCallers() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        val calls = WebLayer.launch().resolve("CallLogReader", "getCalls").getJSONArray("calls").objects()
        // The double spaces show that a call with no cached name must carry an empty-string name,
        // not null and not a missing key.
        assertEquals(listOf("+300 Ada 30", "+200  20", "+100  10"), calls.map { "${it.getString("number")} ${it.getString("name")} ${it.getLong("duration")}" })
    }

    @Test
    fun limitAndOffsetPageBothReaders() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG)
        val web = WebLayer.launch()
        // limit 1 with offset 1 skips the newest row and leaves the middle one, +200, in both
        // readers.
        val page = JSONObject().put("limit", 1).put("offset", 1)
        assertEquals("+200", web.resolve("SmsReader", "getMessages", page).getJSONArray("messages").objects().single().getString("address"))
        assertEquals("+200", web.resolve("CallLogReader", "getCalls", page).getJSONArray("calls").objects().single().getString("number"))
    }

    @Test
    fun withoutTheGrantThePermissionIsAskedAndADenialRejects() {
        val web = WebLayer.launch()
        val sms = web.post("SmsReader", "getMessages")
        // This answers the permission request raised by the pending call, and a denial must reject
        // that call with the reader's own message.
        web.answerPermissionRequest(grant = false)
        assertEquals("SMS permission denied", web.awaitAnswers(sms, 1).single().getJSONObject("error").getString("message"))

        val calls = web.post("CallLogReader", "getCalls")
        web.answerPermissionRequest(grant = false)
        assertEquals("Call log permission denied", web.awaitAnswers(calls, 1).single().getJSONObject("error").getString("message"))

        // After two denials, a third call still asks again and, once granted, resolves with all
        // three seeded messages.
        val granted = web.post("SmsReader", "getMessages")
        web.answerPermissionRequest(grant = true)
        assertEquals(3, web.awaitAnswers(granted, 1).single().getJSONObject("data").getJSONArray("messages").length())
    }
}
