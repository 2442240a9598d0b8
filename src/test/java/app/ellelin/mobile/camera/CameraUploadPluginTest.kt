package app.ellelin.mobile.camera

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.os.Environment
import android.provider.Settings
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.ellelin.mobile.standin.MediaProvider
import app.ellelin.mobile.standin.SqliteProvider
import app.ellelin.mobile.standin.WebLayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** Turns "All files access" on or off for the app, as the system settings screen does. */
fun allFilesAccess(granted: Boolean) {
    val app = RuntimeEnvironment.getApplication()
    // The phone has shared storage; Robolectric's Environment starts with none.
    if (Environment.buildExternalStorageAppFilesDirs(app.packageName).isEmpty()) ShadowEnvironment.addExternalDir("external")
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName,
        if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED,
    )
}

fun uniqueWork(name: String): List<WorkInfo> = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get()

fun folder(bucket: String = "Camera", target: String = "folder-camera") =
    JSONObject().put("sourceBucket", bucket).put("targetFolderId", target)

@RunWith(RobolectricTestRunner::class)
class CameraUploadPluginTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("ellelin_camera_upload", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        SqliteProvider.install()
    }

    @Test
    fun addedFolderIsStoredListedAndScheduled() {
        allFilesAccess(true)
        val web = WebLayer.launch()
        val added = web.resolve("CameraUpload", "addWatchedFolder", folder().put("scope", "lastNDays").put("scopeDays", 9999)).getJSONObject("folder")
        assertEquals(listOf("Camera", "folder-camera", "lastNDays", 3650, true), listOf(added.getString("sourceBucket"), added.getString("targetFolderId"), added.getString("scope"), added.getInt("scopeDays"), added.getBoolean("enabled")))
        val listed = web.resolve("CameraUpload", "listWatchedFolders").getJSONArray("folders")
        assertEquals(added.getString("id"), listed.getJSONObject(0).getString("id"))
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork(CAMERA_UPLOAD_WORK_NAME).single().state)
    }

    @Test
    fun withoutAccessTheSettingsScreenDecidesTheAdd() {
        allFilesAccess(false)
        val web = WebLayer.launch()
        fun addThroughSettings(grantOnReturn: Boolean): JSONObject {
            val callbackId = web.post("CameraUpload", "addWatchedFolder", folder())
            val started = web.awaitStartedForResult()
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION to "package:app.ellelin.mobile", started.intent.action to started.intent.dataString)
            allFilesAccess(grantOnReturn)
            shadowOf(web.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
            return web.awaitAnswers(callbackId, 1).single()
        }
        assertEquals("All files access not granted", addThroughSettings(grantOnReturn = false).getJSONObject("error").getString("message"))
        allFilesAccess(false)
        assertEquals("Camera", addThroughSettings(grantOnReturn = true).getJSONObject("data").getJSONObject("folder").getString("sourceBucket"))
        assertEquals(1, readWatchedFolders(prefs).size)
    }

    @Test
    fun addRejectsMissingFieldsAndUnknownScopes() {
        allFilesAccess(true)
        val web = WebLayer.launch()
        assertEquals("sourceBucket and targetFolderId are required", web.reject("CameraUpload", "addWatchedFolder", JSONObject().put("sourceBucket", "Camera")))
        assertEquals("scope must be 'all' or 'lastNDays'", web.reject("CameraUpload", "addWatchedFolder", folder().put("scope", "recent")))
        assertTrue(readWatchedFolders(prefs).isEmpty())
    }

    @Test
    fun updateKeepsAbsentFieldsClearsNullsAndRemoveStopsTheScheduleWhenNoneIsEnabled() {
        allFilesAccess(true)
        val web = WebLayer.launch()
        val id = web.resolve("CameraUpload", "addWatchedFolder", folder()).getJSONObject("folder").getString("id")
        val kept = web.resolve("CameraUpload", "updateWatchedFolder", JSONObject().put("id", id).put("deleteAfterDays", 0)).getJSONObject("folder")
        assertEquals(listOf(1, "Camera", true), listOf(kept.getInt("deleteAfterDays"), kept.getString("sourceBucket"), kept.getBoolean("enabled")))
        val cleared = web.resolve("CameraUpload", "updateWatchedFolder", JSONObject().put("id", id).put("deleteAfterDays", JSONObject.NULL).put("enabled", false))
        assertTrue(cleared.getJSONObject("folder").isNull("deleteAfterDays"))
        assertEquals("No watched folder with id 'nope'", web.reject("CameraUpload", "updateWatchedFolder", JSONObject().put("id", "nope")))

        web.resolve("CameraUpload", "addWatchedFolder", folder("Screenshots"))
        web.resolve("CameraUpload", "removeWatchedFolder", JSONObject().put("id", id))
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork(CAMERA_UPLOAD_WORK_NAME).single().state)
        val other = readWatchedFolders(prefs).single().id
        web.resolve("CameraUpload", "removeWatchedFolder", JSONObject().put("id", other))
        assertEquals(WorkInfo.State.CANCELLED, uniqueWork(CAMERA_UPLOAD_WORK_NAME).single().state)
    }

    @Test
    fun bucketsAndMatchingFilesAreCountedOnlyWithAccess() {
        val now = System.currentTimeMillis() / 1000
        MediaProvider.add(app, "a.jpg", byteArrayOf(1), dateAddedSeconds = now - 10 * 86_400)
        MediaProvider.add(app, "b.mp4", byteArrayOf(2), "video/mp4")
        MediaProvider.add(app, "c.jpg", byteArrayOf(3), bucket = "Trips", relativePath = "DCIM/Camera/Trips/")
        MediaProvider.add(app, "d.png", byteArrayOf(4), bucket = "Screenshots", relativePath = "Pictures/Screenshots/")
        MediaProvider.add(app, "e.png", byteArrayOf(5), bucket = "Screenshots", relativePath = "Pictures/Screenshots/")
        MediaProvider.add(app, "f.png", byteArrayOf(6), bucket = "Screenshots", relativePath = "Pictures/Screenshots/")
        allFilesAccess(false)
        val web = WebLayer.launch()
        assertEquals(0, web.resolve("CameraUpload", "listSourceBuckets").getJSONArray("buckets").length())
        assertEquals(0, web.resolve("CameraUpload", "countMatchingFiles", folder()).getInt("count"))
        assertEquals("sourceBucket is required", web.reject("CameraUpload", "countMatchingFiles"))

        allFilesAccess(true)
        assertEquals("""[{"name":"Screenshots","count":3},{"name":"Camera","count":2},{"name":"Trips","count":1}]""", web.resolve("CameraUpload", "listSourceBuckets").getJSONArray("buckets").toString())
        fun count(options: JSONObject) = web.resolve("CameraUpload", "countMatchingFiles", options).getInt("count")
        assertEquals(2, count(folder()))
        assertEquals(3, count(folder().put("recursive", true)))
        assertEquals(1, count(folder().put("scope", "lastNDays").put("scopeDays", 7)))
    }

    @Test
    fun syncSettingsStatusAndOneTimeSync() {
        allFilesAccess(true)
        val web = WebLayer.launch()
        web.resolve("CameraUpload", "saveAuthToken", JSONObject().put("token", "cam-token"))
        assertEquals("cam-token", prefs.getString(PREFS_KEY_TOKEN, null))
        web.resolve("CameraUpload", "addWatchedFolder", folder())
        assertEquals(NetworkType.UNMETERED, uniqueWork(CAMERA_UPLOAD_WORK_NAME).single().constraints.requiredNetworkType)

        web.resolve("CameraUpload", "setWifiOnly", JSONObject().put("wifiOnly", false))
        assertEquals(false, prefs.getBoolean(PREFS_KEY_WIFI_ONLY, true))
        assertEquals(NetworkType.CONNECTED, uniqueWork(CAMERA_UPLOAD_WORK_NAME).single().constraints.requiredNetworkType)
        prefs.edit().putLong(PREFS_KEY_LAST_UPLOADED_AT, 42L).commit()
        val status = web.resolve("CameraUpload", "getSyncStatus")
        assertEquals("""{"wifiOnly":false,"isScheduled":true,"isRunning":false,"lastUploadedAt":42,"lastAttemptAt":0}""", status.toString())

        web.resolve("CameraUpload", "requestSync")
        assertEquals(NetworkType.CONNECTED, uniqueWork("ellelin_camera_upload_once").single().constraints.requiredNetworkType)
        allFilesAccess(false)
        assertEquals("All files access not granted - enable the feature first", web.reject("CameraUpload", "requestSync"))
    }
}
