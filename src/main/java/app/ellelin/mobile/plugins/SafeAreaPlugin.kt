/*
 * Tracks the window's safe-area insets in density-independent pixels and hands them to the web
 * layer. load installs a window insets listener on the activity content view. Each inset pass runs
 * updateInsets, which converts and caches the four values and fires "safeAreaChanged" only when
 * one of them changes. getInsets returns the cached values, which are all 0 until the first pass
 * arrives or if no content view was found.
 */
package app.ellelin.mobile.plugins

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlin.math.roundToInt

@CapacitorPlugin(name = "SafeArea")
class SafeAreaPlugin : Plugin() {

    private var insetTop = 0
    private var insetBottom = 0
    private var insetLeft = 0
    private var insetRight = 0

    override fun load() {
        val contentView = activity.findViewById<View>(android.R.id.content)
            ?: return

        ViewCompat.setOnApplyWindowInsetsListener(contentView) { _, insets ->
            updateInsets(insets)
            // Returning the insets without consuming them keeps them available to the rest of the
            // view hierarchy.
            insets
        }

        // Requests a first pass so the cache is filled without waiting for a layout change.
        ViewCompat.requestApplyInsets(contentView)
    }

    @PluginMethod
    fun getInsets(call: PluginCall) {
        call.resolve(buildPayload())
    }

    private fun updateInsets(insets: WindowInsetsCompat) {
        val density = activity.resources.displayMetrics.density

        // System bars and display cutout, converted from px to dp
        val systemInsets = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        // Example: a 66 px status bar on a density 2.75 screen gives 66 / 2.75 = 24 dp.
        val newTop = (systemInsets.top / density).roundToInt()
        val newLeft = (systemInsets.left / density).roundToInt()
        val newRight = (systemInsets.right / density).roundToInt()

        // While the keyboard is shown, the bottom inset is reported as 0
        val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
        val bottomPx = if (imeInsets.bottom > 0) 0 else systemInsets.bottom
        val newBottom = (bottomPx / density).roundToInt()

        // Comparing before assigning keeps repeated identical passes from firing duplicate events.
        if (newTop != insetTop || newBottom != insetBottom || newLeft != insetLeft || newRight != insetRight) {
            insetTop = newTop
            insetBottom = newBottom
            insetLeft = newLeft
            insetRight = newRight
            notifyListeners("safeAreaChanged", buildPayload())
        }
    }

    private fun buildPayload(): JSObject {
        return JSObject().apply {
            put("top", insetTop)
            put("bottom", insetBottom)
            put("left", insetLeft)
            put("right", insetRight)
        }
    }
}
