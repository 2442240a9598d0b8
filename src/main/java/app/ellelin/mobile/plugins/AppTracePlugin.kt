package app.ellelin.mobile.plugins

import app.ellelin.mobile.tracing.AppTraceHolder
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/** Exposes the native resume trace context to JS and lets JS end the resume span. */
@CapacitorPlugin(name = "AppTrace")
class AppTracePlugin : Plugin() {

    /**
     * Claims any unconsumed resume context from the native tracker and returns it to JS.
     * Returns an empty object if no resume is pending.
     */
    @PluginMethod
    fun getResumeContext(call: PluginCall) {
        val ctx = AppTraceHolder.tracker.claim()
        val result = JSObject()
        if (ctx != null) {
            result.put("traceparent", ctx.traceparent)
            result.put("spanId", ctx.spanId)
        }
        call.resolve(result)
    }

    /** Ends the resume span with the given id and outcome (defaults to "ok"). */
    @PluginMethod
    fun endResume(call: PluginCall) {
        val spanId = call.getString("spanId")
        if (spanId.isNullOrEmpty()) {
            call.reject("spanId is required")
            return
        }
        val outcome = call.getString("outcome") ?: "ok"
        AppTraceHolder.tracker.end(spanId, outcome)
        call.resolve()
    }
}
