package app.ellelin.mobile.standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import org.robolectric.Robolectric

/**
 * STAND-INS for the phone's own content providers, which Robolectric does not have: SMS, call log,
 * calendar and media store, each SQLite-backed under its real authority with the columns the app
 * reads. A query honours projection, selection, its arguments and the sort order (including a
 * `LIMIT … OFFSET …` tail); insert returns the new row's URI; update and delete work on a row's id
 * URI or on a selection; every change notifies the URI's observers. Register them with [install],
 * as the phone has them.
 */
abstract class SqliteProvider(private val schema: List<String>) : ContentProvider() {

    protected lateinit var db: SQLiteDatabase

    /** The table [uri] addresses, and the row id when it names one. */
    protected abstract fun target(uri: Uri): Pair<String, Long?>

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        schema.forEach(db::execSQL)
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        val (table, id) = target(uri)
        val (where, whereArgs) = byId(id, selection, args)
        return db.query(table, projection, where, whereArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val rowId = db.insertOrThrow(target(uri).first, null, values)
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), rowId).also { notify(uri) }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val (table, id) = target(uri)
        val (where, whereArgs) = byId(id, selection, args)
        return db.update(table, values, where, whereArgs).also { notify(uri) }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val (table, id) = target(uri)
        val (where, whereArgs) = byId(id, selection, args)
        return db.delete(table, where, whereArgs).also { notify(uri) }
    }

    override fun getType(uri: Uri): String? = null

    private fun notify(uri: Uri) = context!!.contentResolver.notifyChange(uri.buildUpon().clearQuery().build(), null)

    private fun byId(id: Long?, selection: String?, args: Array<out String>?): Pair<String?, Array<String>?> {
        if (id == null) return selection to args?.map { it }?.toTypedArray()
        val where = if (selection.isNullOrEmpty()) "_id = ?" else "_id = ? AND ($selection)"
        return where to arrayOf(id.toString(), *(args ?: emptyArray()))
    }

    companion object {
        /** Registers the four providers under their authorities, as a phone has them. */
        fun install() {
            register(SmsProvider::class.java, "sms")
            register(CallLogProvider::class.java, "call_log")
            register(CalendarProvider::class.java, "com.android.calendar")
            register(MediaProvider::class.java, MediaStore.AUTHORITY)
        }

        private fun <T : ContentProvider> register(type: Class<T>, authority: String) =
            Robolectric.buildContentProvider(type).create(ProviderInfo().apply { this.authority = authority }).get()
    }
}

/** `content://sms`: the inbox and sent messages. */
class SmsProvider : SqliteProvider(
    listOf("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, date INTEGER, type INTEGER, read INTEGER)"),
) {
    override fun target(uri: Uri) = "sms" to uri.pathSegments.firstOrNull()?.toLongOrNull()
}

/** `content://call_log/calls`. */
class CallLogProvider : SqliteProvider(
    listOf("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, date INTEGER, duration INTEGER, type INTEGER)"),
) {
    override fun target(uri: Uri) = uri.pathSegments[0] to uri.pathSegments.getOrNull(1)?.toLongOrNull()
}

/** `content://com.android.calendar/calendars` and `/events`; deleting a calendar deletes its events, as on a phone. */
class CalendarProvider : SqliteProvider(
    listOf(
        "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, name TEXT, " +
            "calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, ownerAccount TEXT, visible INTEGER, sync_events INTEGER)",
        "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, dtstart INTEGER, dtend INTEGER, " +
            "allDay INTEGER, description TEXT, eventLocation TEXT, uid2445 TEXT, eventTimezone TEXT)",
        "CREATE TRIGGER calendar_events DELETE ON calendars BEGIN DELETE FROM events WHERE calendar_id = old._id; END",
    ),
) {
    override fun target(uri: Uri) = uri.pathSegments[0] to uri.pathSegments.getOrNull(1)?.toLongOrNull()
}

/**
 * `content://media`: one `files` table behind the Files, Images and Video collections
 * (`external/file`, `external/images/media`, `external/video/media`). `_data` is a real file,
 * opened for reading and deleted with its row.
 */
class MediaProvider : SqliteProvider(
    listOf(
        "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, _size INTEGER, mime_type TEXT, " +
            "media_type INTEGER, bucket_display_name TEXT, relative_path TEXT, date_added INTEGER)",
    ),
) {
    override fun target(uri: Uri) = "files" to uri.lastPathSegment?.toLongOrNull()

    override fun getType(uri: Uri): String? = column(uri, "mime_type")

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(column(uri, "_data") ?: throw FileNotFoundException("$uri")), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val paths = query(uri, arrayOf("_data"), selection, args, null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        return super.delete(uri, selection, args).also { paths.filterNotNull().forEach { File(it).delete() } }
    }

    private fun column(uri: Uri, name: String): String? =
        query(uri, arrayOf(name), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    companion object {
        /**
         * Saves [data] as a new photo or video in [bucket] (at [relativePath]), as the camera
         * would; returns its Images or Video item URI.
         */
        fun add(
            context: Context,
            name: String,
            data: ByteArray,
            mimeType: String = "image/jpeg",
            bucket: String = "Camera",
            relativePath: String = "DCIM/$bucket/",
            dateAddedSeconds: Long = System.currentTimeMillis() / 1000,
        ): Uri {
            val file = File(context.getExternalFilesDir("media"), "${UUID.randomUUID()}-$name").apply { writeBytes(data) }
            val video = mimeType.startsWith("video/")
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DATA, file.path)
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.SIZE, data.size)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.Files.FileColumns.MEDIA_TYPE, if (video) MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO else MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, bucket)
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                put(MediaStore.MediaColumns.DATE_ADDED, dateAddedSeconds)
            }
            val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            return context.contentResolver.insert(collection, values)!!
        }
    }
}
