package app.ellelin.mobile.tracing

/**
 * Tracks the lifecycle of an in-flight app-to-web session-resume handoff and
 * emits a completed span when it is ended, backgrounded, superseded or times out.
 *
 * Thread-safe: all mutable state is guarded by [lock].
 *
 * Typical usage:
 * ```kotlin
 * // On start:
 * tracker.onStart()
 *
 * // On stop:
 * tracker.onStop()
 *
 * // To get the trace context and mark the span as claimed by web:
 * tracker.claim()
 *
 * // To end the span with an outcome:
 * tracker.end(spanId = resumeContext.spanId, outcome = "delivered")
 *
 * // From a periodic timer:
 * tracker.sweep()
 * ```
 */
class ResumeTraceTracker(
    private val sink: (SpanRecord) -> Unit,
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
    private val newTraceId: () -> String = { TraceIds.newTraceId() },
    private val newSpanId: () -> String = { TraceIds.newSpanId() },
    val maxOpenMillis: Long = DEFAULT_MAX_OPEN_MS
) {
    // At most one span is open at a time. claimed makes onStop leave it open for end() or the
    // sweeper to close.
    private class Open(
        val traceId: String,
        val spanId: String,
        val startMillis: Long,
        var claimed: Boolean = false
    )

    private val lock = Any()
    private var open: Open? = null
    private var hasStopped: Boolean = false

    /**
     * Call from [androidx.lifecycle.Lifecycle.Event.ON_START].
     *
     * Only actionable when a backgrounded period precedes the start (i.e.
     * [hasStopped] is true). Ends any previous open span as "superseded"
     * and opens a fresh one.
     *
     * Returns `true` when a new span was opened, `false` when this is the
     * initial UI attachment (no prior `ON_STOP`) and no action was taken.
     */
    fun onStart(): Boolean = synchronized(lock) {
        // The first ON_START after launch opens nothing. Spans begin only on a return from the
        // background.
        if (!hasStopped) return@synchronized false
        // The old span is emitted as superseded before open is replaced, so it is never lost
        // silently.
        open?.let { finish(it, outcome = "superseded") }
        open = Open(newTraceId(), newSpanId(), clockMillis())
        true
    }

    /**
     * Call from [androidx.lifecycle.Lifecycle.Event.ON_STOP].
     *
     * Ends the open span as "backgrounded" unless it has already been claimed.
     * Returns null when no span was ended.
     */
    fun onStop(): Unit? = synchronized(lock) {
        // Set before the early returns, so a stop with no open span still arms the next onStart.
        hasStopped = true
        val cur = open ?: return@synchronized null
        if (cur.claimed) return@synchronized null
        finish(cur, outcome = "backgrounded")
    }

    /**
     * Marks the current span as claimed and returns its trace context for
     * propagation. Returns null if there is no active open span.
     */
    fun claim(): ResumeContext? = synchronized(lock) {
        val cur = open ?: return@synchronized null
        cur.claimed = true
        ResumeContext(cur.traceId, cur.spanId, TraceIds.formatTraceparent(cur.traceId, cur.spanId))
    }

    /**
     * End the open resume span. [spanId] guards against closing a span that was
     * already replaced by a superseding open. [outcome] should be one of:
     * `"delivered"`, `"backgrounded"`, `"timeout"`, `"error"`, `"superseded"`.
     */
    fun end(spanId: String, outcome: String): Boolean = synchronized(lock) {
        // A stale spanId from a superseded span matches nothing and returns false, leaving the
        // newer span open.
        val cur = open?.takeIf { it.spanId == spanId } ?: return@synchronized false
        finish(cur, outcome)
        true
    }

    /**
     * Sweep an orphaned span that has been open for at least [maxOpenMillis].
     * Call from a periodic timer.
     * Returns true when an orphan span was swept.
     */
    fun sweep(): Boolean = synchronized(lock) {
        val cur = open ?: return@synchronized false
        // Example: with 35000 ms, a span started at t=1000 is swept by the first call at t>=36000.
        // A periodic caller can make this late by up to one interval.
        if (clockMillis() - cur.startMillis < maxOpenMillis) return@synchronized false
        finish(cur, outcome = "timeout")
        true
    }

    /** Currently open span IDs, or null when no resume span is active (e.g. the initial `ON_START` that does not open a span). */
    fun activeIds(): Pair<String, String>? {
        synchronized(lock) {
            return open?.let { it.traceId to it.spanId }
        }
    }

    // Runs under lock, so a slow sink blocks every tracker call. Outcomes "timeout" and "error"
    // set the error status.
    private fun finish(span: Open, outcome: String) {
        // Identity check: open is cleared only when the finished span is still the current one.
        if (open === span) open = null
        val nowMillis = clockMillis()
        sink(
            SpanRecord(
                traceId = span.traceId,
                spanId = span.spanId,
                parentSpanId = null,
                name = "android.app.resume",
                startTimeNanos = span.startMillis * NANOS_PER_MILLI,
                endTimeNanos = nowMillis * NANOS_PER_MILLI,
                attributes = mapOf(
                    "resume.outcome" to outcome,
                    "resume.claimed_by_web" to span.claimed.toString(),
                    "resume.duration_ms" to (nowMillis - span.startMillis).toString()
                ),
                error = outcome == "error" || outcome == "timeout"
            )
        )
    }

    companion object {
        /** Default maximum time (35 s) a resume span may stay open before [sweep] times it out. */
        const val DEFAULT_MAX_OPEN_MS: Long = 35_000L

        /**
         * Times are epoch millis scaled to nanoseconds, e.g. 1_500 ms becomes 1_500_000_000 ns.
         */
        private const val NANOS_PER_MILLI: Long = 1_000_000L
    }
}
