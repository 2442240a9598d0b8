/*
 * Checks under Robolectric at xxhdpi that system-bar and keyboard insets dispatched on the
 * activity's content view reach the SafeArea plugin in dp. They are checked both as the getInsets
 * answer and as safeAreaChanged events, and a dispatch that repeats the previous values must send
 * no event.
 */
package app.ellelin.mobile.plugins

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.ellelin.mobile.standin.WebLayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class SafeAreaPluginTest {

    @Test
    fun insetsReachTheWebLayerInDpOncePerChange() {
        val web = WebLayer.launch()
        val content = web.activity.findViewById<View>(android.R.id.content)
        val events = web.listen("SafeArea", "safeAreaChanged")
        fun apply(top: Int, bottom: Int, ime: Int) = ViewCompat.dispatchApplyWindowInsets(
            content,
            WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, top, 0, bottom))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime))
                .build(),
        )

        apply(top = 72, bottom = 48, ime = 0)
        // xxhdpi is a density of 3, so 72 and 48 pixels must arrive as 24 and 16 dp.
        assertEquals("""{"top":24,"bottom":16,"left":0,"right":0}""", web.resolve("SafeArea", "getInsets").toString())
        apply(top = 72, bottom = 48, ime = 0)
        // With a 900-pixel keyboard shown, the expected bottom drops to 0 rather than keeping the
        // 16 dp bar or growing by the keyboard's 300 dp.
        apply(top = 72, bottom = 48, ime = 900)
        assertEquals(0, web.resolve("SafeArea", "getInsets").getInt("bottom"))

        // Only two events are expected, because the second dispatch repeats the first one's
        // values.
        val sent = web.answers(events).map { it.getJSONObject("data").getInt("bottom") }
        assertEquals(listOf(16, 0), sent)
    }
}
