package app.ellelin.mobile

import android.os.Build
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * OTLP HTTP/JSON logger for the Android app.
 *
 * Thread-safe bounded queue (records beyond [MAX_QUEUE] are dropped) that is
 * shipped every 5 seconds in batches of up to [BATCH_SIZE] records.
 *
 * Inject a [traceContextProvider] to stamp every outgoing record with the
 * active trace / span IDs for log-trace correlation.
 *
 * Usage:
 * ```
 * OtlpLogger.init()
 * OtlpLogger.info("Agent connected", mapOf("agent" to "claude"))
 * OtlpLogger.error("Request failed", throwable)
 * ```
 */
object OtlpLogger {

    private const val TAG = "OtlpLogger"
    private const val ENDPOINT = "https://otel.collector.example/v1/logs"
    private const val SERVICE_NAME = "ellelin-android"
    private const val MAX_QUEUE = 500
    private const val BATCH_SIZE = 50
    private const val FLUSH_INTERVAL_MS = 5_000L

    // OTel Logs severity numbers (per spec)
    private const val SEVERITY_DEBUG = 5
    private const val SEVERITY_INFO = 9
    private const val SEVERITY_WARN = 13
    private const val SEVERITY_ERROR = 17

    // ── Public types ──────────────────────────────────────────────────────────

    data class LogRecord(
        val timestampNanos: Long,
        val severityNumber: Int,
        val severityText: String,
        val body: String,
        val attributes: Map<String, String> = emptyMap(),
        /** Optional trace ID for log-trace correlation. */
        val traceId: String? = null,
        /** Optional span ID for log-trace correlation. */
        val spanId: String? = null,
    )

    // ── Internal state ────────────────────────────────────────────────────────

    private val queue = LinkedBlockingQueue<LogRecord>(MAX_QUEUE)
    /**
     * Daemon thread, so it never keeps the process alive; records still queued at exit are not
     * sent.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "otlp-logger").apply { isDaemon = true }
    }

    /**
     * Resolved on the first payload build, then reused for every batch.
     */
    private val resourceAttributes: Map<String, String> by lazy {
        mapOf(
            "service.name" to SERVICE_NAME,
            "deployment.environment" to "production",
            "os.type" to "android",
            "os.version" to Build.VERSION.RELEASE,
            "device.model.name" to Build.MODEL,
            "device.manufacturer" to Build.MANUFACTURER,
        )
    }

    /**
     * Injectable trace-context provider.  Called on every [enqueue] to read
     * the currently active (traceId, spanId) pair.
     *
     * Defaults to null (no correlation) so the class can be used standalone.
     */
    @Volatile
    var traceContextProvider: (() -> Pair<String, String>?)? = null

    /** Starts the periodic flush; call once. */
    fun init() {
        // Fixed delay counts from the end of the previous flush, so a slow POST (up to about 10 s
        // of timeouts) never overlaps the next one. Each init call schedules another task. An
        // exception escaping flush would cancel future runs, which is why flush catches Exception.
        executor.scheduleWithFixedDelay(::flush, FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        Log.i(TAG, "OtlpLogger initialized, endpoint=$ENDPOINT")
    }

    fun debug(message: String, attrs: Map<String, String> = emptyMap()) =
        enqueue(SEVERITY_DEBUG, "DEBUG", message, attrs)

    fun info(message: String, attrs: Map<String, String> = emptyMap()) =
        enqueue(SEVERITY_INFO, "INFO", message, attrs)

    fun warn(message: String, attrs: Map<String, String> = emptyMap()) =
        enqueue(SEVERITY_WARN, "WARN", message, attrs)

    fun error(message: String, attrs: Map<String, String> = emptyMap()) =
        enqueue(SEVERITY_ERROR, "ERROR", message, attrs)

    /** Log an exception with full stack trace as the body. */
    fun error(message: String, throwable: Throwable, attrs: Map<String, String> = emptyMap()) {
        // A throwable with no message contributes the text "null".
        val body = "$message: ${throwable.message}\n${throwable.stackTraceToString()}"
        enqueue(SEVERITY_ERROR, "ERROR", body, mapOf("exception.type" to (throwable::class.simpleName ?: "Unknown")) + attrs)
    }

    /**
     * Returns a [ComponentLogger] for the given component (auth, chat, signaling, tts, …).
     *
     * Usage:
     * ```
     * private val log = OtlpLogger.forTag("auth")
     * log.info("Token refreshed", mapOf("expires_in" to "3600"))
     * ```
     */
    fun forTag(component: String): ComponentLogger = ComponentLogger(component)

    private fun enqueue(severityNumber: Int, severityText: String, body: String, attrs: Map<String, String>) {
        // Exceptions from the provider are swallowed so a logging call never throws; the record is
        // then sent uncorrelated.
        val traceCtx = try {
            traceContextProvider?.invoke()
        } catch (_: Exception) {
            null
        }
        val record = LogRecord(
            timestampNanos = System.currentTimeMillis() * 1_000_000L,
            severityNumber = severityNumber,
            severityText = severityText,
            body = body,
            attributes = attrs,
            traceId = traceCtx?.first,
            spanId = traceCtx?.second,
        )
        // offer never blocks the caller; once MAX_QUEUE (500) records are waiting, new records are
        // silently discarded.
        queue.offer(record)
    }

    private fun flush() {
        if (queue.isEmpty()) return

        val batch = mutableListOf<LogRecord>()
        // Each flush ships at most BATCH_SIZE records, so at one 50-record batch per 5-second
        // tick, more than about 10 records per second keeps the backlog growing until offers start
        // being dropped.
        queue.drainTo(batch, BATCH_SIZE)
        if (batch.isEmpty()) return

        try {
            val payload = buildOtlpPayload(batch)
            sendHttp(payload)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to ship ${batch.size} log records: ${e.message}")
        }
    }

    private fun buildOtlpPayload(records: List<LogRecord>): String {
        val resourceAttrs = JSONArray()
        for ((key, value) in resourceAttributes) {
            // OTLP attribute values are wrapped as AnyValue objects; every value here is sent as
            // stringValue.
            resourceAttrs.put(JSONObject().put("key", key).put("value", JSONObject().put("stringValue", value)))
        }

        val logRecordsArray = JSONArray()
        for (record in records) {
            val attrsArray = JSONArray()
            for ((key, value) in record.attributes) {
                attrsArray.put(JSONObject().put("key", key).put("value", JSONObject().put("stringValue", value)))
            }
            val lr = JSONObject()
                .put("timeUnixNano", record.timestampNanos.toString())
                .put("observedTimeUnixNano", record.timestampNanos.toString())
                .put("severityNumber", record.severityNumber)
                .put("severityText", record.severityText)
                .put("body", JSONObject().put("stringValue", record.body))
                .put("attributes", attrsArray)
            // Trace correlation fields are only emitted when present.
            record.traceId?.let { lr.put("traceId", it) }
            record.spanId?.let { lr.put("spanId", it) }
            logRecordsArray.put(lr)
        }

        return JSONObject()
            .put(
                "resourceLogs",
                JSONArray().put(
                    JSONObject()
                        .put("resource", JSONObject().put("attributes", resourceAttrs))
                        .put(
                            "scopeLogs",
                            JSONArray().put(
                                JSONObject()
                                    .put("scope", JSONObject().put("name", SERVICE_NAME))
                                    .put("logRecords", logRecordsArray),
                            ),
                        ),
                ),
            )
            .toString()
    }

    private fun sendHttp(json: String) {
        val url = URL(ENDPOINT)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            // Kotlin's toByteArray encodes as UTF-8, matching the JSON content type.
            conn.outputStream.use { it.write(json.toByteArray()) }
            val code = conn.responseCode
            // Other status codes are only logged; the batch is not retried.
            if (code != 200 && code != 204) {
                Log.w(TAG, "OTLP collector returned HTTP $code")
            }
        } finally {
            conn.disconnect()
        }
    }
}
