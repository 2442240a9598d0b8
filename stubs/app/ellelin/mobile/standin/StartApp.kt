package app.ellelin.mobile.standin

import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command, not a test: launches MainActivity under Robolectric (the host here)
 * as the launcher would, on a device with the stand-ins (the phone's providers, the servers), and
 * prints what came up.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // What the phone does before the app's first activity: its providers, and the app's startup
        // provider from the manifest (which initialises WorkManager).
        SqliteProvider.install()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.ellelin.mobile.androidx-startup")
        val web = WebLayer.launch()
        val bridge = web.activity.bridge
        println("MainActivity is ${web.activity.lifecycle.currentState}; the web view loads ${bridge.webView.url}")
        for (id in PLUGINS) println("plugin $id: ${bridge.getPlugin(id)?.instance?.javaClass?.name ?: "missing"}")
        println("AppUpdate.getVersion -> ${web.resolve("AppUpdate", "getVersion")}")
        println("SafeArea.getInsets -> ${web.resolve("SafeArea", "getInsets")}")
        println("CameraUpload.getSyncStatus -> ${web.resolve("CameraUpload", "getSyncStatus")}")
        println("servers: stand-in on 127.0.0.1:${System.getProperty("standin.port")}")
    }

    private companion object {
        val PLUGINS = listOf(
            "AppShortcut", "ShareReceiver", "SafeArea", "SmsReader", "CallLogReader",
            "PasswordManager", "CalendarSync", "AppUpdate", "AppTrace", "CameraUpload",
        )
    }
}
