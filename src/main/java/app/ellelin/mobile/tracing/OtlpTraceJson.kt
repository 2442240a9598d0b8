package app.ellelin.mobile.tracing

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serializes a group of [SpanRecord]s to a valid OTLP/HTTP JSON traces payload.
 *
 * The format follows the OpenTelemetry Protocol (OTLP) specification for
 * `ExportTraceServiceRequest` encoded as JSON over HTTP.
 */
object OtlpTraceJson {

    private const val SPAN_KIND_INTERNAL = 1
    private const val STATUS_OK = 1
    private const val STATUS_ERROR = 2

    /**
     * Build an OTLP JSON payload string.
     *
     * @param spans List of completed spans to include.
     * @param resourceAttributes Resource-level attributes (e.g. service.name).
     * @param scopeName Instrumentation scope name (e.g. "ellelin-android").
     */
    fun build(
        spans: List<SpanRecord>,
        resourceAttributes: Map<String, String>,
        scopeName: String
    ): String {
        val spansArray = JSONArray()
        for (record in spans) {
            // OTLP JSON writes 64-bit nanosecond times as strings. Epoch nanoseconds are near
            // 10^18, beyond the 2^53 that JSON numbers hold exactly.
            val span = JSONObject()
                .put("traceId", record.traceId)
                .put("spanId", record.spanId)
                .put("name", record.name)
                .put("kind", SPAN_KIND_INTERNAL)
                .put("startTimeUnixNano", record.startTimeNanos.toString())
                .put("endTimeUnixNano", record.endTimeNanos.toString())
                .put("attributes", attributes(record.attributes))
                .put("status", JSONObject()
                    .put("code", if (record.error) STATUS_ERROR else STATUS_OK))
            // For root spans parentSpanId is left out rather than empty. The tracker always passes
            // null here.
            record.parentSpanId?.let { span.put("parentSpanId", it) }
            spansArray.put(span)
        }

        // All spans share one scope and one resource, so a batch is a single resourceSpans
        // element.
        val scopeSpans = JSONArray().put(
            JSONObject()
                .put("scope", JSONObject().put("name", scopeName))
                .put("spans", spansArray)
        )

        val resourceSpans = JSONArray().put(
            JSONObject()
                .put("resource", JSONObject().put("attributes", attributes(resourceAttributes)))
                .put("scopeSpans", scopeSpans)
        )

        return JSONObject().put("resourceSpans", resourceSpans).toString()
    }

    /** Convert a [Map] of string key→value pairs to an OTLP attributes JSON array. */
    private fun attributes(map: Map<String, String>): JSONArray {
        // Every value is sent as stringValue, so numeric attributes like resume.duration_ms arrive
        // as strings. Map iteration order sets the attribute order.
        val arr = JSONArray()
        for ((k, v) in map) {
            arr.put(
                JSONObject()
                    .put("key", k)
                    .put(
                        "value",
                        JSONObject().put("stringValue", v)
                    )
            )
        }
        return arr
    }
}
