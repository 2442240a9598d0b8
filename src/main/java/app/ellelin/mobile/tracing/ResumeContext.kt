package app.ellelin.mobile.tracing

/**
 * Session-resume trace context of the currently open resume span, handed out
 * by [ResumeTraceTracker.claim].
 */
data class ResumeContext(
    /** W3C trace ID. */
    val traceId: String,
    /** W3C span ID. */
    val spanId: String,
    /** W3C `traceparent` header value. */
    val traceparent: String
)
