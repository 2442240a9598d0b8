/*
 * Tests the AppUpdate plugin's downloadAndInstall and installApk calls through the web layer.
 * download() posts the call, optionally answers the notification-permission prompt, waits until a
 * download has been enqueued and runs it through DownloadService, then collects the call's single
 * answer. The downloaded file is ellelin-update.apk in the app's external files directory, and the
 * installer opens it through a FileProvider content URI. The tests check the success answer, the
 * app_update notification whose tap opens the installer, the rejection messages, and that a second
 * download supersedes the first.
 */
package app.ellelin.mobile.plugins

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.core.content.FileProvider
import app.ellelin.mobile.standin.DownloadService
import app.ellelin.mobile.standin.StandInServer
import app.ellelin.mobile.standin.WebLayer
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppUpdatePluginTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The tests compare the saved file against these bytes.
     */
    private val apk = "update build 42".toByteArray()
    /**
     * The content URI that FileProvider gives ellelin-update.apk, expected both in the
     * notification's tap intent and when installApk starts the installer.
     */
    private val installer = "content://app.ellelin.mobile.fileprovider/updates/ellelin-update.apk"

    @Before
    fun setUp() {
        // Each test is a fresh app process: FileProvider's per-process cache of roots goes too.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /** Starts downloadAndInstall; the phone's download service runs once the request is enqueued. */
    private fun download(web: WebLayer, url: String, answerPermission: Boolean? = null): JSONObject {
        // post returns the callback id without waiting, so the permission answer and the download
        // can be driven before the reply arrives.
        val callbackId = web.post("AppUpdate", "downloadAndInstall", JSONObject().put("url", url))
        answerPermission?.let { web.answerPermissionRequest(it) }
        // runPending returns how many downloads it ran, and the wait loops until that number is
        // positive.
        WebLayer.await("an enqueued download") { DownloadService.runPending(app).takeIf { it > 0 } }
        return web.awaitAnswers(callbackId, 1).single()
    }

    @Test
    fun downloadedUpdateIsAnnouncedWithANotificationThatOpensTheInstaller() {
        StandInServer.install()
        StandInServer.publicFiles["ellelin-42.apk"] = apk
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val answer = download(WebLayer.launch(), "https://updates.example/public/ellelin-42.apk")

        assertEquals(true, answer.getJSONObject("data").getBoolean("success"))
        assertArrayEquals(apk, File(app.getExternalFilesDir(null), "ellelin-update.apk").readBytes())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("app_update", notification.channelId)
        val tap = shadowOf(notification.contentIntent).savedIntent
        // Tapping the notification views the content URI as an APK, which opens the installer.
        assertEquals(listOf(Intent.ACTION_VIEW, installer, "application/vnd.android.package-archive"), listOf(tap.action, tap.dataString, tap.type))
    }

    @Test
    fun withoutTheNotificationGrantItAsksFirstAndStillDownloadsAfterADenial() {
        StandInServer.install()
        StandInServer.publicFiles["ellelin-43.apk"] = apk
        // Without POST_NOTIFICATIONS the plugin first asks for it. Answering false still lets the
        // download succeed.
        val answer = download(WebLayer.launch(), "https://updates.example/public/ellelin-43.apk", answerPermission = false)
        assertEquals(true, answer.getJSONObject("data").getBoolean("success"))
    }

    @Test
    fun aFailedDownloadOrAMissingUrlRejects() {
        StandInServer.install()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val web = WebLayer.launch()
        // A call without a url rejects at once, before anything is enqueued.
        assertEquals("url is required", web.reject("AppUpdate", "downloadAndInstall"))
        // A public file the server does not have ends in an error answer rather than data.
        val failed = download(web, "https://updates.example/public/missing.apk")
        assertEquals("Download failed", failed.getJSONObject("error").getString("message"))
    }

    @Test
    fun aSecondDownloadReplacesTheFirstAndSettlesItsCall() {
        StandInServer.install()
        StandInServer.publicFiles["ellelin-44.apk"] = "update build 44".toByteArray()
        StandInServer.publicFiles["ellelin-45.apk"] = apk
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val web = WebLayer.launch()
        val first = web.post("AppUpdate", "downloadAndInstall", JSONObject().put("url", "https://updates.example/public/ellelin-44.apk"))
        val second = web.post("AppUpdate", "downloadAndInstall", JSONObject().put("url", "https://updates.example/public/ellelin-45.apk"))
        // The first call is answered with an error before any download runs.
        assertEquals("Superseded by a newer download", web.awaitAnswers(first, 1).single().getJSONObject("error").getString("message"))

        // Exactly one pending download runs, the newer one, because the first was replaced.
        assertEquals(1, WebLayer.await("the newer download") { DownloadService.runPending(app).takeIf { it > 0 } })
        assertEquals(true, web.awaitAnswers(second, 1).single().getJSONObject("data").getBoolean("success"))
        // The file holds the newer download's bytes, not those of build 44.
        assertArrayEquals(apk, File(app.getExternalFilesDir(null), "ellelin-update.apk").readBytes())
    }

    @Test
    fun installApkOpensTheInstallerForAnExistingFileOnly() {
        val web = WebLayer.launch()
        val file = File(app.getExternalFilesDir(null), "ellelin-update.apk").apply { writeBytes(apk) }
        // An existing file's path makes the plugin start an activity with the installer content
        // URI.
        web.resolve("AppUpdate", "installApk", JSONObject().put("path", file.path))
        assertEquals(installer, shadowOf(app).nextStartedActivity.dataString)

        assertEquals("path is required", web.reject("AppUpdate", "installApk"))
        // A path to a file that does not exist rejects, with a message that starts with the fixed
        // prefix.
        assertTrue(web.reject("AppUpdate", "installApk", JSONObject().put("path", "/nowhere/x.apk")).startsWith("APK file not found"))
    }
}
