package app.ellelin.mobile

import app.ellelin.mobile.standin.WebLayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun allTenPluginsAnswerAndAPlainLaunchLeavesNothingPending() {
        val web = WebLayer.launch()
        val calls = mapOf(
            "AppShortcut" to "getInitialShortcut", "ShareReceiver" to "getInitialShare", "SafeArea" to "getInsets",
            "SmsReader" to "checkPermissions", "CallLogReader" to "checkPermissions", "PasswordManager" to "getAutofillStatus",
            "CalendarSync" to "getSyncStatus", "AppUpdate" to "getVersion", "AppTrace" to "getResumeContext",
            "CameraUpload" to "listWatchedFolders",
        )
        val answers = calls.mapValues { (plugin, method) -> web.resolve(plugin, method) }

        assertEquals("1.0.0" to 1, answers.getValue("AppUpdate").let { it.getString("version") to it.getInt("versionCode") })
        assertEquals("prompt", answers.getValue("SmsReader").getString("sms"))
        assertEquals(0, answers.getValue("AppShortcut").length())
        assertEquals(0, answers.getValue("ShareReceiver").length())
    }
}
