package app.ellelin.mobile.calendar

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.Intent
import android.content.ISyncAdapter
import android.content.ISyncContext
import android.content.SyncResult
import android.os.Bundle
import android.os.Process
import android.provider.CalendarContract
import app.ellelin.mobile.standin.SqliteProvider
import app.ellelin.mobile.standin.StandInServer
import app.ellelin.mobile.standin.WebLayer
import java.time.Instant
import java.util.TimeZone
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CalendarSyncTest {

    private val app = RuntimeEnvironment.getApplication()
    private val account = Account("Ellelin", "app.ellelin.mobile")
    private val authority = CalendarContract.AUTHORITY

    @Before
    fun setUp() {
        // Each test is a fresh app process: the adapter SyncService keeps per process goes too.
        ReflectionHelpers.setStaticField(SyncService::class.java, "syncAdapter", null)
        StandInServer.install()
        SqliteProvider.install()
    }

    /** Runs a sync as the system's SyncManager does: binds SyncService and waits for the result. */
    private fun systemSync(): SyncResult {
        val binder = Robolectric.buildService(SyncService::class.java).create().get().onBind(Intent("android.content.SyncAdapter"))
        while (true) {
            val finished = CompletableFuture<SyncResult>()
            val syncContext = object : ISyncContext.Stub() {
                override fun sendHeartbeat() = Unit
                override fun onFinished(result: SyncResult) {
                    finished.complete(result)
                }
            }
            // Only the system may start a sync.
            ShadowBinder.setCallingUid(Process.SYSTEM_UID)
            try {
                ISyncAdapter.Stub.asInterface(binder).startSync(syncContext, authority, account, Bundle())
            } finally {
                ShadowBinder.reset()
            }
            // The previous sync's thread may still be winding down; the system then tries again.
            val result = finished.get(15, TimeUnit.SECONDS)
            if (!result.syncAlreadyInProgress) return result
            Thread.sleep(20)
        }
    }

    private fun event(id: String, calendar: String, title: String) = JSONObject().put("id", id).put("calendarId", calendar)
        .put("calendarName", calendar.uppercase()).put("calendarColor", "#FF0000").put("title", title)
        .put("startTime", "2026-03-01T09:00:00.000Z").put("endTime", "2026-03-01T10:30:00Z").put("allDay", id == "e4")
        .put("description", "about $title").put("location", "room $id")

    private fun rows(uri: android.net.Uri, columns: Array<String>): List<List<String?>> =
        app.contentResolver.query(uri, columns, null, null, "_id")!!.use { c -> List(c.count) { c.moveToNext(); columns.indices.map(c::getString) } }

    @Test
    fun syncWritesOneCalendarPerServerCalendarThenUpdatesDeletesAndRemovesStaleOnes() {
        val server = StandInServer.createAccount("cal-token")
        WebLayer.launch().resolve("CalendarSync", "saveAuthToken", JSONObject().put("token", "cal-token"))
        server.calendarEvents += listOf(event("e1", "work", "Standup"), event("e2", "work", "Review"), event("e3", "work", "Demo"), event("e4", "home", "Holiday"))

        val first = systemSync()
        assertEquals(listOf(4L, 0L, 0L), with(first.stats) { listOf(numInserts, numUpdates, numDeletes) })
        assertEquals(listOf(listOf("Ellelin: work", "WORK"), listOf("Ellelin: home", "HOME")), rows(CalendarContract.Calendars.CONTENT_URI, arrayOf("name", "calendar_displayName")))
        val start = Instant.parse("2026-03-01T09:00:00Z").toEpochMilli()
        assertEquals(
            listOf("Standup", "$start", "${start + 5_400_000}", "0", "about Standup", "room e1", "e1", TimeZone.getDefault().id),
            rows(CalendarContract.Events.CONTENT_URI, arrayOf("title", "dtstart", "dtend", "allDay", "description", "eventLocation", "uid2445", "eventTimezone")).first(),
        )
        val midnight = Instant.parse("2026-03-01T00:00:00Z").toEpochMilli()
        assertEquals(listOf("1", "$midnight", "UTC"), rows(CalendarContract.Events.CONTENT_URI, arrayOf("allDay", "dtstart", "eventTimezone")).last())

        server.calendarEvents.clear()
        server.calendarEvents += listOf(event("e2", "work", "Review (moved)"), event("e3", "work", "Demo"))
        val second = systemSync()
        assertEquals(listOf(0L, 2L, 1L), with(second.stats) { listOf(numInserts, numUpdates, numDeletes) })
        assertEquals(listOf(listOf("Ellelin: work")), rows(CalendarContract.Calendars.CONTENT_URI, arrayOf("name")))
        assertEquals(listOf(listOf("e2", "Review (moved)"), listOf("e3", "Demo")), rows(CalendarContract.Events.CONTENT_URI, arrayOf("uid2445", "title")))
    }

    @Test
    fun withoutATokenTheSyncIsSkippedAndARefusedTokenIsAnIoError() {
        assertEquals(1L, systemSync().stats.numSkippedEntries)
        app.getSharedPreferences(PREFS_NAME, 0).edit().putString(PREFS_KEY_TOKEN, "expired").commit()
        val refused = systemSync()
        assertEquals(1L to 0L, refused.stats.numIoExceptions to refused.stats.numInserts)
    }

    @Test
    fun settingsCreateTheAccountRequestAnExpeditedSyncAndSetTheInterval() {
        val web = WebLayer.launch()
        assertEquals("token is required", web.reject("CalendarSync", "saveAuthToken", JSONObject().put("token", "")))
        web.resolve("CalendarSync", "saveAuthToken", JSONObject().put("token", "cal-token"))
        assertEquals("cal-token", app.getSharedPreferences(PREFS_NAME, 0).getString(PREFS_KEY_TOKEN, null))
        assertEquals(listOf(account), AccountManager.get(app).getAccountsByType("app.ellelin.mobile").toList())

        val denied = web.post("CalendarSync", "requestSync")
        web.answerPermissionRequest(grant = false)
        assertEquals("Calendar permissions denied", web.awaitAnswers(denied, 1).single().getJSONObject("error").getString("message"))
        val granted = web.post("CalendarSync", "requestSync")
        web.answerPermissionRequest(grant = true)
        assertTrue(web.awaitAnswers(granted, 1).single().getBoolean("success"))
        val status = ShadowContentResolver.getStatus(account, authority)
        assertEquals(1, status.syncRequests)
        assertEquals(true to true, status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL) to status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED))

        // The sync requested above is still active on this device.
        val sync = web.resolve("CalendarSync", "getSyncStatus")
        assertEquals(listOf(true, true, false), listOf(sync.getBoolean("accountExists"), sync.getBoolean("isSyncing"), sync.getBoolean("isPending")))
        web.resolve("CalendarSync", "setSyncInterval", JSONObject().put("intervalSeconds", 3600))
        assertTrue(ContentResolver.getPeriodicSyncs(account, authority).any { it.period == 3600L })
    }

    @Test
    fun authenticatorServiceBindsTheAuthenticator() {
        val binder = Robolectric.buildService(AuthenticatorService::class.java).create().get()
            .onBind(Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT))
        assertEquals("android.accounts.IAccountAuthenticator", binder.interfaceDescriptor)
    }
}
