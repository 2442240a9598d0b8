package app.ellelin.mobile.standin

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import app.ellelin.mobile.MainActivity
import com.getcapacitor.MessageHandler
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * STAND-IN for the web bundle, which is not part of this code: it calls the native plugins through
 * MainActivity's bridge as the web layer's JavaScript does (`androidBridge.postMessage`) and reads
 * the answers and events the bridge sends back (`window.Capacitor.fromNative(...)`).
 * Also answers the system permission dialog, and waits for the screens the app opens, as a user would.
 */
class WebLayer(val controller: ActivityController<MainActivity>) {

    val activity: MainActivity get() = controller.get()
    private val nextId = AtomicInteger(1)
    private val handler: MessageHandler
        get() = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler

    /** Calls [method] of [pluginId] and returns what the bridge answered: success, data or error. */
    fun call(pluginId: String, method: String, options: JSONObject = JSONObject()): JSONObject {
        val callbackId = post(pluginId, method, options)
        return awaitAnswers(callbackId, 1).first()
    }

    /** Like [call], for a call that resolves; returns its data. */
    fun resolve(pluginId: String, method: String, options: JSONObject = JSONObject()): JSONObject {
        val answer = call(pluginId, method, options)
        check(answer.getBoolean("success")) { "$pluginId.$method rejected: $answer" }
        return answer.optJSONObject("data") ?: JSONObject()
    }

    /** Like [call], for a call that rejects; returns its message. */
    fun reject(pluginId: String, method: String, options: JSONObject = JSONObject()): String {
        val answer = call(pluginId, method, options)
        check(!answer.getBoolean("success")) { "$pluginId.$method resolved: $answer" }
        return answer.getJSONObject("error").getString("message")
    }

    /** Sends a call without waiting; its answers come from [answers]. */
    fun post(pluginId: String, method: String, options: JSONObject = JSONObject()): String {
        val callbackId = "web-${nextId.getAndIncrement()}"
        val message = JSONObject().put("type", "message").put("callbackId", callbackId).put("pluginId", pluginId)
            .put("methodName", method).put("options", options)
        handler.postMessage(message.toString())
        return callbackId
    }

    /**
     * Adds a listener for [event] of [pluginId]; its events come from [answers]. Plugin calls run
     * in order, so the answer to a following checkPermissions means the listener is in place.
     */
    fun listen(pluginId: String, event: String): String =
        post(pluginId, "addListener", JSONObject().put("eventName", event)).also { call(pluginId, "checkPermissions") }

    /** Everything the bridge sent back for [callbackId] so far, after running what is queued. */
    fun answers(callbackId: String): List<JSONObject> {
        idle()
        return RecordingWebView.scripts.filter { it.startsWith(FROM_NATIVE) }
            .map { JSONObject(it.removePrefix(FROM_NATIVE).removeSuffix(")")) }
            .filter { it.optString("callbackId") == callbackId }
    }

    fun awaitAnswers(callbackId: String, count: Int): List<JSONObject> =
        await("an answer for $callbackId") { answers(callbackId).takeIf { it.size >= count } }

    /** Answers the permission request the app has pending, as the user would in the system dialog. */
    fun answerPermissionRequest(grant: Boolean) {
        // The app asks from its plugin thread; the request is pending once Activity has marked it so.
        val request = await("a permission request") {
            shadowOf(activity as Activity).lastRequestedPermission.takeIf { ReflectionHelpers.getField(activity, "mHasCurrentPermissionsRequest") }
        }
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val results = IntArray(request.requestedPermissions.size) {
            if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        // Delivered as the system's permission screen does, which also ends the pending request.
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        ReflectionHelpers.callInstanceMethod<Unit>(
            Activity::class.java, activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.java, request.requestCode), ClassParameter.from(Intent::class.java, data),
        )
    }

    /** The screen the app started for a result, once it is started (the app starts it from its plugin thread). */
    fun awaitStartedForResult(): ShadowActivity.IntentForResult =
        await("an activity started for a result") { shadowOf(activity as Activity).nextStartedActivityForResult }

    companion object {
        private const val FROM_NATIVE = "window.Capacitor.fromNative("

        /** Launches MainActivity as Android does (with [intent], e.g. a shortcut or a share). */
        fun launch(intent: Intent? = null): WebLayer {
            StandInServer.install()
            RecordingWebView.scripts.clear()
            ShadowWebView.setCurrentWebViewPackage(
                PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0.0.0" },
            )
            return WebLayer(Robolectric.buildActivity(MainActivity::class.java, intent).setup())
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /**
         * Runs what the main thread has queued until [find] gives a value: the app also works on
         * its own threads (plugins, workers, coroutines).
         */
        fun <T : Any> await(what: String, find: () -> T?): T {
            val deadline = System.currentTimeMillis() + 20_000
            while (true) {
                idle()
                find()?.let { return it }
                check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
                Thread.sleep(10)
            }
        }
    }
}

/** Keeps every script the bridge evaluates in the WebView, in order. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
    }
}

/** The phone's WebView has a ServiceWorkerController (Robolectric's throws); this one keeps the client. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = Controller

        private object Controller : ServiceWorkerController() {
            var client: ServiceWorkerClient? = null
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {
                this.client = client
            }
        }
    }
}
