package app.ellelin.mobile

import android.content.Intent
import android.os.Bundle
import app.ellelin.mobile.camera.CameraUploadPlugin
import app.ellelin.mobile.camera.MediaStoreObserver
import app.ellelin.mobile.plugins.AppShortcutPlugin
import app.ellelin.mobile.plugins.AppTracePlugin
import app.ellelin.mobile.plugins.AppUpdatePlugin
import app.ellelin.mobile.plugins.CalendarSyncPlugin
import app.ellelin.mobile.plugins.CallLogReaderPlugin
import app.ellelin.mobile.plugins.PasswordManagerPlugin
import app.ellelin.mobile.plugins.SafeAreaPlugin
import app.ellelin.mobile.plugins.ShareReceiverPlugin
import app.ellelin.mobile.plugins.SmsReaderPlugin
import app.ellelin.mobile.tracing.AppTraceHolder
import com.getcapacitor.BridgeActivity

/** The launcher activity: the Capacitor bridge with the app's native plugins. */
class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins must be registered before the bridge is built in super.onCreate.
        registerPlugin(AppShortcutPlugin::class.java)
        registerPlugin(ShareReceiverPlugin::class.java)
        registerPlugin(SafeAreaPlugin::class.java)
        registerPlugin(SmsReaderPlugin::class.java)
        registerPlugin(CallLogReaderPlugin::class.java)
        registerPlugin(PasswordManagerPlugin::class.java)
        registerPlugin(CalendarSyncPlugin::class.java)
        registerPlugin(AppUpdatePlugin::class.java)
        registerPlugin(AppTracePlugin::class.java)
        registerPlugin(CameraUploadPlugin::class.java)
        super.onCreate(savedInstanceState)
        OtlpLogger.init()
        AppTraceHolder.init()
        MediaStoreObserver(applicationContext).register()
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        AppTraceHolder.tracker.onStart()
    }

    override fun onStop() {
        super.onStop()
        AppTraceHolder.tracker.onStop()
    }

    /** Hands a launch or new intent to the plugins that turn shortcuts and shares into events. */
    private fun handleIntent(intent: Intent) {
        (bridge.getPlugin("AppShortcut").instance as AppShortcutPlugin).handleShortcutIntent(intent)
        (bridge.getPlugin("ShareReceiver").instance as ShareReceiverPlugin).handleShareIntent(intent)
    }
}
