package app.ellelin.mobile.standin

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command, not a test: launches MainActivity under Robolectric (the host here)
 * with the stand-ins, as the launcher would, and prints what came up.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val web = WebLayer.launch()
        val bridge = web.activity.bridge
        println("MainActivity is ${web.controller.get().lifecycle.currentState}; web view at ${bridge.webView.url}")
        for (id in PLUGINS) println("plugin $id: ${bridge.getPlugin(id)?.instance?.javaClass?.name ?: "missing"}")
        println("AppUpdate.getVersion -> ${web.resolve("AppUpdate", "getVersion")}")
        println("SafeArea.getInsets -> ${web.resolve("SafeArea", "getInsets")}")
        println("AppTrace.getResumeContext -> ${web.resolve("AppTrace", "getResumeContext")}")
    }

    private companion object {
        val PLUGINS = listOf(
            "AppShortcut", "ShareReceiver", "SafeArea", "SmsReader", "CallLogReader",
            "PasswordManager", "CalendarSync", "AppUpdate", "AppTrace", "CameraUpload",
        )
    }
}
