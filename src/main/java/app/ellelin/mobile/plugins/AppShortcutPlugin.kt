package app.ellelin.mobile.plugins

import android.content.Intent
import android.net.Uri
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Capacitor plugin that bridges Android launcher shortcuts to the WebView. When a shortcut
 * intent arrives, the action is stashed in [pendingAction] for a later [getInitialShortcut]
 * call and JS listeners are notified.
 *
 * The action id itself is the path of the `app.ellelin.mobile://shortcut/<action>` URI carried
 * as the intent's data.
 */
@CapacitorPlugin(name = "AppShortcut")
class AppShortcutPlugin : Plugin() {

  private var pendingAction: String? = null

  /** Handles an incoming shortcut intent; intents without a shortcut action are ignored. */
  fun handleShortcutIntent(intent: Intent) {
    val action = extractAction(intent) ?: return
    pendingAction = action
    val event = JSObject().apply { put("action", action) }
    notifyListeners("shortcutTriggered", event)
  }

  @PluginMethod
  fun getInitialShortcut(call: PluginCall) {
    val action = pendingAction
    pendingAction = null // consume — JS reads this exactly once
    if (action != null) {
      call.resolve(JSObject().apply { put("action", action) })
    } else {
      call.resolve(JSObject())
    }
  }

  private fun extractAction(intent: Intent): String? {
    val data: Uri = intent.data ?: return null
    if (data.scheme != "app.ellelin.mobile") return null
    if (data.host != "shortcut") return null
    return data.path?.trimStart('/')?.takeIf { it.isNotBlank() }
  }
}
