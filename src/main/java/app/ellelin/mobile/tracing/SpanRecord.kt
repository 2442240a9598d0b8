/*
 * Immutable value for one span: trace, span and optional parent ids, name, nanosecond start and
 * end times, attributes and error flag.
 */
package app.ellelin.mobile.tracing

/**
 * As a data class, equality, hashCode and copy() cover every field, including the attributes map.
 */
data class SpanRecord(
    val traceId: String,
    val spanId: String,
    val parentSpanId: String?,
    val name: String,
    val startTimeNanos: Long,
    val endTimeNanos: Long,
    val attributes: Map<String, String> = emptyMap(),
    val error: Boolean = false,
)
