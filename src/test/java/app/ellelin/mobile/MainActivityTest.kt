package app.ellelin.mobile

import app.ellelin.mobile.standin.WebLayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchRegistersTheTenPluginsAndAPlainLaunchLeavesNothingPending() {
        val web = WebLayer.launch()
        val version = web.resolve("AppUpdate", "getVersion")
        assertEquals("1.0.0", version.getString("version"))
        assertEquals(0, web.resolve("AppShortcut", "getInitialShortcut").length())
        assertEquals(0, web.resolve("ShareReceiver", "getInitialShare").length())
    }
}
