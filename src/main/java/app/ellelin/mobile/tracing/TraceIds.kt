package app.ellelin.mobile.tracing

import java.security.SecureRandom

/**
 * Helpers for random W3C Trace Context ids (16-byte trace id, 8-byte span id,
 * lowercase hex) and the `traceparent` header format
 * `{version}-{trace-id}-{parent-id}-{trace-flags}`.
 */
internal object TraceIds {

    private const val SPAN_ID_BYTES = 8
    private const val TRACE_ID_BYTES = 16

    private val random = SecureRandom()

    /** A new random trace id: 16 bytes, 32 lowercase hex chars, never all zero. */
    fun newTraceId(): String = randomHex(bytes = TRACE_ID_BYTES)

    /** A new random span id: 8 bytes, 16 lowercase hex chars, never all zero. */
    fun newSpanId(): String = randomHex(bytes = SPAN_ID_BYTES)

    /** Formats a `traceparent` header value for the given ids and sampled flag. */
    fun formatTraceparent(traceId: String, spanId: String, sampled: Boolean = true): String =
        "00-$traceId-$spanId-${if (sampled) "01" else "00"}"

    /**
     * Parses a `traceparent` value, or returns null if it is missing or malformed.
     *
     * Only version `00`, exact length, lowercase hex, and non-zero trace/span ids
     * are accepted.
     */
    fun parseTraceparent(value: String?): Parsed? {
        if (value == null) return null
        // matchEntire needs the whole value to match, so any extra trailing text yields null.
        val match = TRACEPARENT.matchEntire(value) ?: return null
        val (traceId, spanId, flags) = match.destructured
        // The regex accepts all-zero ids, so they are rejected here as invalid.
        if (traceId.isAllZero() || spanId.isAllZero()) return null
        // Only the lowest flag bit marks sampling, so flags "03" give true and "02" give false.
        return Parsed(traceId = traceId, spanId = spanId, sampled = flags.toInt(16) and 0x01 == 1)
    }

    /** The ids and sampled flag extracted from a `traceparent` header. */
    internal data class Parsed(val traceId: String, val spanId: String, val sampled: Boolean)

    private fun randomHex(bytes: Int): String {
        val buffer = ByteArray(bytes)
        while (true) {
            random.nextBytes(buffer)
            if (buffer.any { it != 0.toByte() }) {
                // Negative bytes print as two unsigned digits, e.g. -1 becomes "ff", keeping two
                // chars per byte.
                return buffer.joinToString("") { "%02x".format(it) }
            }
            // Astronomically unlikely; loop to guarantee a non-zero id.
        }
    }

    private fun String.isAllZero(): Boolean = all { it == '0' }

    private val TRACEPARENT =
        Regex("^00-([0-9a-f]{32})-([0-9a-f]{16})-([0-9a-f]{2})$")
}
