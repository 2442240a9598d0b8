/*
 * Runs the camera-upload flow end to end under Robolectric. The web layer's CameraUpload calls
 * save a token, add a watched folder and request a sync. WorkManager then runs the unique work
 * that the call enqueues, and the assertions read the StandInServer account's items and stored
 * content together with the folder state from listWatchedFolders. setUp must finish before any
 * helper is used, because it installs WorkManager, the SQLite provider, the account and the web
 * layer. Each photo's bytes come from its name, so sha() recomputes the hash the server files it
 * under. The service tests advance the main looper's clock to check the debounce timing.
 */
package app.ellelin.mobile.camera

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.ellelin.mobile.documents.EllelinFilesApiClient
import app.ellelin.mobile.standin.MediaProvider
import app.ellelin.mobile.standin.SqliteProvider
import app.ellelin.mobile.standin.StandInServer
import app.ellelin.mobile.standin.WebLayer
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraUploadWorkerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept in whole seconds because the media store's dateAdded is in seconds. Folder cursors are
     * in milliseconds, so the tests compare against values like (now - 100) * 1000.
     */
    private val now = System.currentTimeMillis() / 1000
    private lateinit var server: StandInServer.Account
    private lateinit var web: WebLayer

    @Before
    fun setUp() {
        // With a synchronous executor, work whose constraints are met runs on the calling thread,
        // so run() can see its end state right away.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        SqliteProvider.install()
        allFilesAccess(true)
        // The account accepts only this token, which is the one signIn() sends by default. Any
        // other token, such as "revoked-token", is refused by the server.
        server = StandInServer.createAccount("cam-token")
        web = WebLayer.launch()
    }

    private fun signIn(token: String = "cam-token") = web.resolve("CameraUpload", "saveAuthToken", JSONObject().put("token", token))

    /**
     * Returns the new folder's id, which the updateWatchedFolder calls need in order to name the
     * folder.
     */
    private fun watch(options: JSONObject = folder()) = web.resolve("CameraUpload", "addWatchedFolder", options).getJSONObject("folder").getString("id")

    /**
     * Reads only the first folder, so every test that uses it watches exactly one folder.
     */
    private fun watched() = web.resolve("CameraUpload", "listWatchedFolders").getJSONArray("folders").getJSONObject(0)

    /** Lets WorkManager run the unique work [name] (its network is there) and waits for the run's end. */
    private fun run(name: String): WorkInfo {
        // single() fails unless exactly one work item exists under this unique name, so the
        // triggering call must already have enqueued it.
        val id = uniqueWork(name).single().id
        // Constrained work stays blocked in the test WorkManager until the driver marks its
        // constraints as met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        // A run counts as ended when it has finished, or when it is back in ENQUEUED after at
        // least one attempt, which is how a retry shows. For example, the refused-token test ends
        // with ENQUEUED and runAttemptCount 1.
        return WebLayer.await("the end of $name") { uniqueWork(name).single().takeIf { it.state.isFinished || (it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0) } }
    }

    /** The one-time sync the web layer asks for, run to its end. */
    private fun sync(): WorkInfo {
        web.resolve("CameraUpload", "requestSync")
        return run("ellelin_camera_upload_once")
    }

    /**
     * dateAdded is now minus ageSeconds, so a larger age means an older photo. The name-based
     * bytes tie each photo to sha(name).
     */
    private fun photo(name: String, ageSeconds: Long = 0) = MediaProvider.add(app, name, "bytes of $name".toByteArray(), dateAddedSeconds = now - ageSeconds)

    private fun sha(name: String) = EllelinFilesApiClient.sha256Hex("bytes of $name".toByteArray())

    @Test
    fun newMediaIsUploadedIntoTheTargetFolderOnce() {
        signIn()
        watch()
        // The photos are 300, 200 and 100 seconds old, which makes c.jpg the newest.
        listOf("a.jpg" to 300L, "b.jpg" to 200L, "c.jpg" to 100L).forEach { (name, age) -> photo(name, age) }

        assertEquals(WorkInfo.State.SUCCEEDED, sync().state)
        for (name in listOf("a.jpg", "b.jpg", "c.jpg")) {
            assertEquals("bytes of $name", String(server.contents.getValue(sha(name))))
            assertEquals(name, server.items.values.single { it.sha256 == sha(name) && it.parentId == "folder-camera" }.name)
        }
        val folder = watched()
        // The cursor ends at the newest upload's time in milliseconds, (now - 100) * 1000. Three
        // items are counted as uploaded and three await cleanup.
        assertEquals("${(now - 100) * 1000} 3 3", "${folder.getLong("cursorMs")} ${folder.getLong("uploadedCount")} ${folder.getInt("pendingCleanupCount")}")
        val status = web.resolve("CameraUpload", "getSyncStatus")
        assertTrue(status.getLong("lastUploadedAt") > 0 && status.getLong("lastAttemptAt") > 0)

        // A second sync adds nothing: each hash is still stored once and the account still has
        // three items.
        assertEquals(WorkInfo.State.SUCCEEDED, sync().state)
        assertEquals(3, StandInServer.storedUploads.count { it in listOf(sha("a.jpg"), sha("b.jpg"), sha("c.jpg")) })
        assertEquals(3, server.items.size)
    }

    @Test
    fun contentTheServerHasIsOnlyConfirmed() {
        // The server already holds the same bytes under another name. The photo is therefore only
        // confirmed: no new content is stored, yet a camera-folder item named after the photo
        // appears.
        server.addFile("earlier.jpg", "bytes of known.jpg".toByteArray())
        signIn()
        watch()
        photo("known.jpg")
        assertEquals(WorkInfo.State.SUCCEEDED, sync().state)
        assertTrue(sha("known.jpg") !in StandInServer.storedUploads)
        assertEquals("known.jpg", server.items.values.single { it.parentId == "folder-camera" }.name)
    }

    @Test
    fun withoutTokenOrEnabledFolderNothingIsSentAndARefusedTokenAsksForARetry() {
        // The folder is watched before signing in, so this first sync succeeds without sending
        // anything.
        val id = watch()
        photo("a.jpg")
        assertEquals(WorkInfo.State.SUCCEEDED, sync().state)
        signIn()
        // With a token but the folder disabled, the sync still succeeds and sends nothing.
        web.resolve("CameraUpload", "updateWatchedFolder", JSONObject().put("id", id).put("enabled", false))
        assertEquals(WorkInfo.State.SUCCEEDED, sync().state)
        assertTrue(server.items.isEmpty())

        web.resolve("CameraUpload", "updateWatchedFolder", JSONObject().put("id", id).put("enabled", true))
        // A token the account does not know makes the run ask for a retry. It goes back to
        // ENQUEUED after one attempt and counts no uploads.
        signIn("revoked-token")
        val refused = sync()
        assertEquals(WorkInfo.State.ENQUEUED to 1, refused.state to refused.runAttemptCount)
        assertEquals(0L, watched().getLong("uploadedCount"))
    }

    @Test
    fun aBacklogOverFiftyUploadsFiftyAndContinues() {
        signIn()
        watch()
        // The 51 photos are 1000 down to 950 seconds old, so p0 is the oldest. The first sync
        // uploads 50 of them and leaves continuation work for the last one.
        repeat(51) { photo("p$it.jpg", ageSeconds = 1_000L - it) }
        assertEquals(WorkInfo.State.SUCCEEDED, sync().state)
        assertEquals(50, server.items.size)
        // The first sync enqueued this continuation as unique work, which is how run() finds it.
        assertEquals(WorkInfo.State.SUCCEEDED, run("ellelin_camera_upload_continuation").state)
        assertEquals(51, server.items.size)
        assertEquals(51L, watched().getLong("uploadedCount"))
    }

    /** The file the media store keeps [photo] in; deleting it leaves the item unreadable. */
    private fun fileOf(photo: android.net.Uri) = java.io.File(app.contentResolver.query(photo, arrayOf("_data"), null, null, null)!!.use { it.moveToFirst(); it.getString(0) })

    @Test
    fun aFailedItemIsReadAgainNextRunAndAFolderWhereAllFailAsksForNoContinuation() {
        signIn()
        watch()
        photo("first.jpg", ageSeconds = 300)
        // Deleting broken.jpg's backing file makes it unreadable, while the photos on either side
        // of it still upload.
        val unreadable = fileOf(photo("broken.jpg", ageSeconds = 200)).apply { delete() }
        photo("last.jpg", ageSeconds = 100)
        assertEquals(WorkInfo.State.SUCCEEDED, sync().state)
        // The run succeeds even though one item failed.
        assertTrue(sha("broken.jpg") !in StandInServer.storedUploads)

        // Once the bytes are restored, the next run reads broken.jpg again and uploads it, even
        // though the newer last.jpg was already uploaded.
        unreadable.writeBytes("bytes of broken.jpg".toByteArray())
        assertEquals(WorkInfo.State.SUCCEEDED, sync().state)
        assertTrue(sha("broken.jpg") in StandInServer.storedUploads)

        val cursor = watched().getLong("cursorMs")
        // Fifty new photos, 50 down to 1 second old, all made unreadable, so a full batch fails.
        repeat(50) { fileOf(photo("u$it.jpg", ageSeconds = 50L - it)).delete() }
        assertEquals(WorkInfo.State.SUCCEEDED, sync().state)
        // When every item in a run fails, the cursor stays where it was and no continuation work
        // is enqueued, even though the batch was full.
        assertEquals(cursor to emptyList<WorkInfo>(), watched().getLong("cursorMs") to uniqueWork("ellelin_camera_upload_continuation"))
    }

    @Test
    fun oldUploadsTheServerConfirmsAreDeletedFromTheDevice() {
        signIn()
        val id = watch()
        // Both photos are ten days old (10 × 86,400 seconds).
        val kept = photo("kept.jpg", ageSeconds = 10 * 86_400)
        val gone = photo("gone.jpg", ageSeconds = 10 * 86_400)
        assertEquals(WorkInfo.State.SUCCEEDED, sync().state)

        // Removing kept.jpg's item means the server no longer confirms it, so it must stay on the
        // device.
        server.items.values.removeIf { it.sha256 == sha("kept.jpg") }
        // With deleteAfterDays set to 1, both ten-day-old photos are due. Only gone.jpg, which the
        // server still confirms, is deleted, and fresh.jpg is too new.
        web.resolve("CameraUpload", "updateWatchedFolder", JSONObject().put("id", id).put("deleteAfterDays", 1))
        val fresh = photo("fresh.jpg")
        assertEquals(WorkInfo.State.SUCCEEDED, sync().state)

        // A count of 1 means the media-store row still exists.
        fun exists(uri: android.net.Uri) = app.contentResolver.query(uri, null, null, null, null)!!.use { it.count == 1 }
        assertEquals(listOf(true, false, true), listOf(kept, gone, fresh).map(::exists))
        // Two entries remain pending after gone.jpg is removed.
        assertEquals(2, watched().getInt("pendingCleanupCount"))
    }

    @Test
    fun mediaChangesStartTheUploadServiceOnceAfterTheDebounceWhileAFolderIsEnabled() {
        // No sign-in is needed here: starting the service depends only on an enabled folder.
        val id = watch()
        photo("a.jpg")
        photo("b.jpg")
        WebLayer.idle()
        // At 1,999 ms after the changes nothing has started. One more millisecond reaches 2,000 ms
        // and starts the service once for both photos.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_999))
        assertEquals(null, shadowOf(app).nextStartedService)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(CameraUploadService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // A second null proves there was only one start.
        assertEquals(null, shadowOf(app).nextStartedService)

        // With the only folder disabled, a change followed by three seconds of idle time starts
        // nothing.
        web.resolve("CameraUpload", "updateWatchedFolder", JSONObject().put("id", id).put("enabled", false))
        photo("c.jpg")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun theUploadServiceRunsTheWorkerAtOnceWaitsAndStops() {
        signIn()
        watch()
        photo("a.jpg")
        // startCommand(0, 1) passes flags 0 and startId 1.
        val service = Robolectric.buildService(CameraUploadService::class.java).create().startCommand(0, 1).get()
        // Waits until the service has enqueued the immediate work, because run() needs it to
        // exist.
        WebLayer.await("the immediate run") { uniqueWork("ellelin_camera_upload_immediate").singleOrNull() }
        assertEquals(WorkInfo.State.SUCCEEDED, run("ellelin_camera_upload_immediate").state)
        // The run stops the service, then removes its notification.
        WebLayer.await("the service to stop and remove its notification") {
            shadowOf(service).takeIf { it.isStoppedBySelf && it.isForegroundStopped }
        }
        // The only item on the account is a.jpg, uploaded by the service's run.
        assertEquals(listOf(sha("a.jpg")), server.items.values.map { it.sha256 })
    }
}
