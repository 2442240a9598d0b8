/*
 * Sends each finished span to an OTLP HTTP collector as its own JSON request. export hands the
 * span to one background thread, which builds the payload with OtlpTraceJson and POSTs it through
 * send, so the caller never waits on the network. Failures are logged or dropped and nothing is
 * retried.
 */
package app.ellelin.mobile.tracing

import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Exports OTel spans to the OTLP HTTP collector via a single-threaded executor.
 */
object OtlpTracer {

    private const val ENDPOINT = "https://otel.collector.example/v1/traces"
    private const val SERVICE_NAME = "ellelin-android"

    /**
     * One daemon thread sends spans one at a time in submission order and does not keep the
     * process alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "otlp-tracer").apply { isDaemon = true }
    }

    /**
     * Lazy, so the Build fields are read on the first export and then reused.
     */
    private val resourceAttributes: Map<String, String> by lazy {
        mapOf(
            "service.name" to SERVICE_NAME,
            "deployment.environment" to "production",
            "os.type" to "android",
            "os.version" to Build.VERSION.RELEASE,
            "device.model.name" to Build.MODEL,
            "device.manufacturer" to Build.MANUFACTURER
        )
    }

    /**
     * Submit a span for async export. Fire-and-forget: never blocks the caller,
     * never throws.
     */
    fun export(span: SpanRecord) {
        try {
            executor.execute {
                // Catches failures from both building the payload and sending it, so one bad span
                // does not stop the thread.
                try {
                    val payload = OtlpTraceJson.build(
                        spans = listOf(span),
                        resourceAttributes = resourceAttributes,
                        scopeName = SERVICE_NAME
                    )
                    send(payload)
                } catch (ex: Exception) {
                    Log.w("OtlpTracer", "Failed to export span ${span.name}: ${ex.message}")
                }
            }
        } catch (_: Exception) {
            // executor.execute after shutdown — no-op
        }
    }

    private fun send(payload: String) {
        val conn = URL(ENDPOINT).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            conn.connectTimeout = 5000
            conn.readTimeout = 5000

            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            // Only 200 and 204 count as success; any other status is logged and the span is
            // dropped.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NO_CONTENT) {
                Log.w("OtlpTracer", "OTLP collector returned HTTP $code")
            }
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            conn.disconnect()
        }
    }
}
