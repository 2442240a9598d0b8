/*
 * Pulls events from a remote HTTP endpoint using a stored bearer token and mirrors them into the
 * device Calendar Provider, with one local calendar per remote calendarId. onPerformSync drives
 * the whole run: it reads the token from SharedPreferences, fetches the JSON events array and
 * groups the events by calendarId. For each group it calls ensureCalendarExists and then
 * syncEvents, and finally it calls removeStaleCalendars with the set of ids seen. Local calendars
 * are tied to remote ones only through their NAME column, which holds the fixed prefix followed by
 * the remote id; events are tied only through UID_2445, which holds the remote event id. Every
 * write goes through URIs marked as sync-adapter calls for the fixed account name and type, and
 * failures are counted in SyncResult.stats rather than thrown.
 */
package app.ellelin.mobile.calendar

import android.accounts.Account
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.SyncResult
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.CalendarContract
import android.util.Log
import app.ellelin.mobile.OtlpLogger
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/** Log tag for the sync adapter. */
private const val TAG = "EllelinSyncAdapter"

/** SharedPreferences file name. */
const val PREFS_NAME = "ellelin_calendar_sync"

/** SharedPreferences key for the stored Supabase access token. */
const val PREFS_KEY_TOKEN = "supabase_access_token"

/** Prefix for Android calendar names synced from the Ellelin server. */
private const val CALENDAR_NAME_PREFIX = "Ellelin: "

/**
 * Every query selection and sync-adapter URI below uses this name together with ACCOUNT_TYPE, so
 * calendars or events stored under another account name or type are neither found nor removed by
 * this adapter.
 */
private const val ACCOUNT_NAME = "Ellelin"

/**
 * Stored in each created calendar row and repeated as a query parameter on every write URI,
 * alongside ACCOUNT_NAME.
 */
private const val ACCOUNT_TYPE = "app.ellelin.mobile"

/**
 * Joined with CALENDAR_SYNC_EVENTS_PATH to form the single GET URL used in fetchEventsFromApi.
 */
private const val BASE_URL = "https://sync.example"

/** Relative path for the calendar sync events endpoint. */
private const val CALENDAR_SYNC_EVENTS_PATH = "/api/calendar/sync-events"

/**
 * Core sync adapter: fetches events from the Ellelin server and writes them
 * to Android calendars.
 *
 * Each Ellelin calendar gets its own Android calendar.
 */
class EllelinSyncAdapter @JvmOverloads constructor(
    context: Context,
    autoInitialize: Boolean,
    allowParallelSyncs: Boolean = false,
) : AbstractThreadedSyncAdapter(context, autoInitialize, allowParallelSyncs) {

    /**
     * Second log sink beside android.util.Log; most steps below write to both, with structured
     * attributes passed as maps of strings.
     */
    private val log = OtlpLogger.forTag(TAG)

    /** Called by the Android SyncManager to perform the actual data transfer. */
    override fun onPerformSync(
        account: Account,
        extras: Bundle,
        authority: String,
        provider: ContentProviderClient,
        syncResult: SyncResult,
    ) {
        Log.i(TAG, "Starting Ellelin calendar sync")
        log.info("starting sync")

        // Any exception escaping the steps below, such as a JSONException from an event without an
        // id, is caught once here and counted as one I/O exception, so the run stops partway with
        // earlier provider writes already applied.
        try {
            // 1. Get the stored access token
            val token = getAuthToken()
            // A missing or empty token counts as one skipped entry and ends the run before any
            // network or provider access.
            if (token.isNullOrEmpty()) {
                Log.w(TAG, "No auth token found - skipping sync")
                log.warn("no auth token")
                syncResult.stats.numSkippedEntries++
                return
            }

            // 2. Fetch events from the Ellelin server
            val events = fetchEventsFromApi(token)
            // Null stands for every fetch failure, including a 401 or any other non-200 status, so
            // each of them ends the run as one I/O exception with no local changes.
            if (events == null) {
                Log.e(TAG, "Failed to fetch events from API")
                log.error("failed to fetch events from API")
                syncResult.stats.numIoExceptions++
                return
            }

            Log.i(TAG, "Fetched ${events.length()} events from Ellelin API")
            log.info("events fetched", mapOf("count" to events.length().toString()))

            // 3. Group events by calendarId and resolve calendar metadata
            val eventsByCalendar = mutableMapOf<String, MutableList<JSONObject>>()
            // Holds name and colour per calendarId; when events of one calendar disagree, the last
            // event read wins. Events without calendarId all land in the "default" group, and a
            // missing calendarName falls back to the id itself.
            val calNameMap = mutableMapOf<String, Pair<String, String>>()
            for (i in 0 until events.length()) {
                val event = events.getJSONObject(i)
                val calId = event.optString("calendarId", "default")
                val calName = event.optString("calendarName", calId)
                val calColor = event.optString("calendarColor", "#1976D2")
                eventsByCalendar.getOrPut(calId) { mutableListOf() }.add(event)
                calNameMap[calId] = calName to calColor
            }

            // 4. For each Ellelin calendar: ensure Android calendar exists and sync events
            for ((calId, calEvents) in eventsByCalendar) {
                val (calName, calColor) = calNameMap[calId] ?: (calId to "#1976D2")
                val androidCalId = ensureCalendarExists(calId, calName, calColor)
                // A negative id means the calendar insert gave no usable row id; that calendar's
                // events are skipped and counted as an I/O exception, while the other calendars
                // still sync.
                if (androidCalId < 0) {
                    Log.e(TAG, "Failed to ensure calendar exists for $calId")
                    syncResult.stats.numIoExceptions++
                    continue
                }
                // The group is wrapped in a fresh JSONArray so syncEvents can index it the same
                // way as the full response.
                syncEvents(androidCalId, JSONArray(calEvents), syncResult)
            }

            // 5. Remove Android calendars for Ellelin calendars no longer in the API
            removeStaleCalendars(eventsByCalendar.keys)

            // By now removeStaleCalendars has deleted every prefixed calendar whose id had no
            // events in this response, so an empty events array removes all of them; those
            // deletions are not added to numDeletes.
            Log.i(TAG, "Sync complete: inserted=${syncResult.stats.numInserts}, " +
                "updated=${syncResult.stats.numUpdates}, " +
                "deleted=${syncResult.stats.numDeletes}")
            log.info("sync complete", mapOf(
                "inserts" to syncResult.stats.numInserts.toString(),
                "updates" to syncResult.stats.numUpdates.toString(),
                "deletes" to syncResult.stats.numDeletes.toString(),
            ))

        } catch (e: Exception) {
            // Only the message reaches the structured log; the stack trace goes to logcat alone.
            Log.e(TAG, "Sync failed with exception", e)
            log.error("sync failed", mapOf("error" to (e.message ?: "")))
            syncResult.stats.numIoExceptions++
        }
    }

    // ----- Token access -----

    /** Read the stored access token from SharedPreferences. */
    private fun getAuthToken(): String? {
        return try {
            // Nothing in this class writes the token, so it must already be stored in this private
            // preferences file under PREFS_KEY_TOKEN.
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.getString(PREFS_KEY_TOKEN, null)
        } catch (e: Exception) {
            // A failure to read preferences is treated like an absent token, which makes
            // onPerformSync skip the run.
            Log.w(TAG, "Could not read auth token: ${e.message}")
            null
        }
    }

    // ----- HTTP -----

    /**
     * Fetch events from the Ellelin calendar sync endpoint.
     *
     * @return JSONArray of event objects, or null on failure.
     */
    private fun fetchEventsFromApi(token: String): JSONArray? {
        // The response must be a JSON object whose "events" key holds the array; any other shape
        // makes getJSONArray throw, and the catch below turns that into null.
        val url = URL("$BASE_URL$CALENDAR_SYNC_EVENTS_PATH")
        var conn: HttpURLConnection? = null
        try {
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Accept", "application/json")
            // Connecting and reading are each capped at 30 seconds, so a stalled server ends this
            // sync with a timeout exception caught below instead of blocking the sync thread
            // without limit.
            conn.connectTimeout = 30_000
            conn.readTimeout = 30_000

            conn.connect()

            val responseCode = conn.responseCode
            // A 401 is split out only for its log message; it returns null like every other
            // non-200 status, and the stored token is left as it is.
            if (responseCode == 401) {
                Log.w(TAG, "Auth failed (401) - token may have expired")
                log.warn("auth failed 401 - token expired")
                return null
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "API returned HTTP $responseCode")
                log.error("API error", mapOf("httpStatus" to responseCode.toString()))
                return null
            }

            // The whole body is read into memory as one string before parsing.
            val body = conn.inputStream.bufferedReader().readText()
            val json = JSONObject(body)
            return json.getJSONArray("events")

        } catch (e: Exception) {
            Log.e(TAG, "HTTP request failed: ${e.message}")
            log.error("HTTP request failed", mapOf("error" to (e.message ?: "")))
            return null
        } finally {
            // Runs on every exit path, including the early returns for bad status codes and the
            // catch.
            conn?.disconnect()
        }
    }

    // ----- Calendar management -----

    /**
     * Ensure an Android calendar exists for a given Ellelin calendar.
     * Creates one if missing, updates the name and colour if the name changed.
     * Returns the Android calendar ID, or -1 if it could not be created.
     */
    private fun ensureCalendarExists(ellelinCalId: String, displayName: String, hexColor: String): Long {
        val resolver = context.contentResolver
        // This NAME value, not the display name, is the stable lookup key: the prefix followed by
        // the remote id, e.g. id "work" gives the prefix plus "work". Renaming on the server
        // therefore updates the row instead of creating a new calendar.
        val name = "$CALENDAR_NAME_PREFIX$ellelinCalId"

        val selection = "${CalendarContract.Calendars.ACCOUNT_NAME} = ? AND " +
            "${CalendarContract.Calendars.ACCOUNT_TYPE} = ? AND " +
            "${CalendarContract.Calendars.NAME} = ?"
        val selectionArgs = arrayOf(ACCOUNT_NAME, ACCOUNT_TYPE, name)

        // Parsed once and used by both the update and the insert path; an unparsable hex string
        // gets parseColor's fixed fallback colour.
        val color = parseColor(hexColor)

        resolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME),
            selection,
            selectionArgs,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Only the first matching row is used; column indexes 0 and 1 follow the
                // projection order, _ID and then display name.
                val calId = cursor.getLong(0)
                val existingDisplayName = cursor.getString(1) ?: ""
                if (existingDisplayName != displayName) {
                    val updateUri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calId)
                        .buildUpon()
                        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE)
                        .build()
                    val values = ContentValues().apply {
                        put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName)
                        put(CalendarContract.Calendars.CALENDAR_COLOR, color)
                    }
                    resolver.update(updateUri, values, null, null)
                }
                return calId
            }
        }

        // Create new calendar
        val uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE)
            .build()

        // Account name and type are also stored in the row so that the ACCOUNT_NAME and
        // ACCOUNT_TYPE selections used here and in removeStaleCalendars find it again;
        // CAL_ACCESS_READ makes the calendar read-only in calendar apps.
        val values = ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE)
            put(CalendarContract.Calendars.NAME, name)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName)
            put(CalendarContract.Calendars.CALENDAR_COLOR, color)
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_READ)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME)
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        }

        // The new row id is the last path segment of the returned URI; a null result or a
        // non-numeric segment yields -1, which onPerformSync treats as failure.
        val calId = resolver.insert(uri, values)?.lastPathSegment?.toLongOrNull() ?: -1L
        Log.i(TAG, "Created Android calendar '$displayName' (id=$calId) for Ellelin calendar $ellelinCalId")
        return calId
    }

    /**
     * Remove Android calendars that no longer have a corresponding Ellelin
     * calendar in the API response.
     */
    private fun removeStaleCalendars(activeEllelinCalendarIds: Set<String>) {
        val resolver = context.contentResolver
        val selection = "${CalendarContract.Calendars.ACCOUNT_NAME} = ? AND " +
            "${CalendarContract.Calendars.ACCOUNT_TYPE} = ?"
        val selectionArgs = arrayOf(ACCOUNT_NAME, ACCOUNT_TYPE)

        resolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME),
            selection,
            selectionArgs,
            null,
        )?.use { cursor ->
            val idIdx = cursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID)
            val nameIdx = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.NAME)
            // Every calendar of the account is scanned, but rows without a name or without the
            // prefix are skipped, so only prefixed calendars can be deleted.
            while (cursor.moveToNext()) {
                val name = cursor.getString(nameIdx) ?: continue
                if (!name.startsWith(CALENDAR_NAME_PREFIX)) continue
                val ellelinCalId = name.removePrefix(CALENDAR_NAME_PREFIX)
                // The id recovered from the name is checked against this run's calendarIds; e.g. a
                // row named with the prefix plus "work" is deleted when no event in the response
                // had calendarId "work".
                if (ellelinCalId !in activeEllelinCalendarIds) {
                    val calId = cursor.getLong(idIdx)
                    val uri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calId)
                        .buildUpon()
                        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE)
                        .build()
                    resolver.delete(uri, null, null)
                    Log.i(TAG, "Removed stale Android calendar for Ellelin calendar $ellelinCalId")
                }
            }
        }
    }

    // ----- Event sync algorithm -----

    /**
     * Sync [apiEvents] into the Android calendar identified by [calendarId].
     *
     * Algorithm:
     * 1. Query existing events from Android Calendar Provider
     * 2. For each API event:
     *    - If a matching `uid2445` exists -> update
     *    - If no match -> insert
     * 3. For each Android event with `uid2445` not present in API -> delete
     */
    private fun syncEvents(calendarId: Long, apiEvents: JSONArray, syncResult: SyncResult) {
        val resolver = context.contentResolver

        // Query existing events for this calendar
        val existingByUid = mutableMapOf<String, Long>() // uid2445 -> row ID

        // Only rows that have a UID_2445 enter the map, so events in this calendar without one are
        // never updated or deleted here; if two rows share a uid, the later row read wins and the
        // other is left untouched.
        resolver.query(
            CalendarContract.Events.CONTENT_URI,
            arrayOf(CalendarContract.Events._ID, CalendarContract.Events.UID_2445),
            "${CalendarContract.Events.CALENDAR_ID} = ?",
            arrayOf(calendarId.toString()),
            null,
        )?.use { cursor ->
            val idIdx = cursor.getColumnIndexOrThrow(CalendarContract.Events._ID)
            val uidIdx = cursor.getColumnIndexOrThrow(CalendarContract.Events.UID_2445)
            while (cursor.moveToNext()) {
                val uid = cursor.getString(uidIdx) ?: continue
                existingByUid[uid] = cursor.getLong(idIdx)
            }
        }

        // Collects every event id seen for this calendar; existing uids outside this set are
        // deleted after the loop.
        val apiUids = mutableSetOf<String>()

        for (i in 0 until apiEvents.length()) {
            val apiEvent = apiEvents.getJSONObject(i)
            // getString throws when "id" is absent, which ends the whole sync in onPerformSync's
            // catch. Because this id is also written to UID_2445, an event inserted now is matched
            // and updated on the next run instead of duplicated.
            val uid = apiEvent.getString("id")
            apiUids.add(uid)

            val values = buildEventValues(calendarId, apiEvent)
            val existingId = existingByUid[uid]

            if (existingId != null) {
                // Update existing event
                val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, existingId)
                    .buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Events.ACCOUNT_NAME, ACCOUNT_NAME)
                    .appendQueryParameter(CalendarContract.Events.ACCOUNT_TYPE, ACCOUNT_TYPE)
                    .build()
                resolver.update(uri, values, null, null)
                // numUpdates counts attempted updates whatever row count update returns; the
                // insert and delete counters below work the same way.
                syncResult.stats.numUpdates++
            } else {
                // Insert new event
                val uri = CalendarContract.Events.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Events.ACCOUNT_NAME, ACCOUNT_NAME)
                    .appendQueryParameter(CalendarContract.Events.ACCOUNT_TYPE, ACCOUNT_TYPE)
                    .build()
                resolver.insert(uri, values)
                syncResult.stats.numInserts++
            }
        }

        // Delete Android events not in API
        for (uid in existingByUid.keys - apiUids) {
            // Example: existing uids {a, b, c} and API ids {b, c, d} update b and c, insert d, and
            // delete only a here.
            val eventId = existingByUid[uid] ?: continue
            val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
                .buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Events.ACCOUNT_NAME, ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Events.ACCOUNT_TYPE, ACCOUNT_TYPE)
                .build()
            resolver.delete(uri, null, null)
            syncResult.stats.numDeletes++
        }
    }

    /** Build [ContentValues] from a Ellelin API event object. */
    private fun buildEventValues(calendarId: Long, event: JSONObject): ContentValues {
        // An empty or missing startTime or endTime falls back to the current time in
        // parseIsoToMillis, so such an event is given a start or end near the moment of the sync.
        val startTime = event.optString("startTime", "")
        val startMillis = parseIsoToMillis(startTime)
        val endTime = event.optString("endTime", "")
        val endMillis = parseIsoToMillis(endTime)
        // The provider keeps all-day events in UTC from midnight to midnight, so their times are
        // cut back to the start of their UTC day.
        val allDay = event.optBoolean("allDay", false)
        // mod is floor modulo, so the result stays at the start of the UTC day even before the
        // epoch; e.g. 1_700_000_000_000 has remainder 80_000_000 and becomes 1_699_920_000_000.
        fun day(millis: Long) = if (allDay) millis - millis.mod(86_400_000L) else millis

        // Description and location default to empty strings rather than null, so on an update
        // these columns are cleared when the server omits them.
        return ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, event.optString("title", ""))
            put(CalendarContract.Events.DTSTART, day(startMillis))
            put(CalendarContract.Events.DTEND, day(endMillis))
            put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
            put(CalendarContract.Events.DESCRIPTION, event.optString("description", ""))
            put(CalendarContract.Events.EVENT_LOCATION, event.optString("location", ""))
            // Reads the same id that syncEvents already read for matching, so the stored uid and
            // the lookup key cannot differ.
            put(CalendarContract.Events.UID_2445, event.getString("id"))
            // Times are absolute epoch millis, so the device zone affects only how they are shown.
            // The Calendar Provider requires a timezone on inserted events, UTC on all-day ones.
            put(CalendarContract.Events.EVENT_TIMEZONE, if (allDay) "UTC" else TimeZone.getDefault().id)
        }
    }

    /** Parse an ISO-8601 date-time string to epoch milliseconds. */
    private fun parseIsoToMillis(iso: String): Long {
        // An empty string returns the current time at once instead of reaching the parser.
        if (iso.isEmpty()) return System.currentTimeMillis()
        // Fractions longer than three digits are cut to milliseconds, e.g. .123456 becomes .123. A
        // string with no Z, no "+" and no "-" at index 10 or later, where the date's own hyphens
        // have ended, is taken as UTC by appending Z.
        val clean = iso
            .replace(Regex("(\\.\\d{3})\\d+"), "$1")
            .let { if (it.endsWith("Z") || it.contains("+") || it.indexOf("-", 10) >= 0) it else "${it}Z" }

        return try {
            // From API 26 OffsetDateTime accepts any offset. The older SimpleDateFormat path needs
            // exactly three fraction digits and a literal Z, so a numeric offset or missing
            // milliseconds there throws and falls back to the current time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                OffsetDateTime.parse(clean).toInstant().toEpochMilli()
            } else {
                val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                fmt.parse(clean)?.time ?: System.currentTimeMillis()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not parse date: $iso (normalised: $clean) - ${e.message}")
            System.currentTimeMillis()
        }
    }

    /** Parse a hex color string like "#1976D2" to an Android color int. */
    private fun parseColor(hex: String): Int {
        return try {
            // Color.parseColor throws IllegalArgumentException for strings it cannot read; any
            // failure yields the fixed fallback value below.
            Color.parseColor(hex)
        } catch (e: Exception) {
            0xFF00897B.toInt()
        }
    }
}
