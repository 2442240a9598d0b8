package app.ellelin.mobile.tracing

import app.ellelin.mobile.OtlpLogger
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Holds the application-scoped OTel trace tracer.
 *
 * Provides access to [ResumeTraceTracker].
 *
 * Also starts a periodic sweeper that emits a root span with outcome="timeout"
 * once a resume span has stayed open for the tracker's maximum open time.
 */
object AppTraceHolder {

    private const val SWEEP_INTERVAL_SECONDS = 5L

    /** The resume trace tracker, exporting finished spans via [OtlpTracer]. */
    val tracker: ResumeTraceTracker by lazy {
        ResumeTraceTracker(sink = OtlpTracer::export)
    }

    /**
     * Single daemon thread that drives [ResumeTraceTracker.sweep] every
     * [SWEEP_INTERVAL_SECONDS] seconds. Started lazily on [init].
     */
    private val sweeper: ScheduledExecutorService by lazy {
        // runCatching keeps one failing sweep from stopping the schedule, since
        // scheduleWithFixedDelay cancels all later runs once a task throws.
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "app-trace-sweeper").apply { isDaemon = true }
        }.also { exec ->
            exec.scheduleWithFixedDelay(
                { runCatching { tracker.sweep() } },
                SWEEP_INTERVAL_SECONDS,
                SWEEP_INTERVAL_SECONDS,
                TimeUnit.SECONDS
            )
        }
    }

    /**
     * Starts the sweeper thread and wires the active resume span as the
     * trace context for log correlation.
     */
    fun init() {
        // Reading the lazy property builds the executor and schedules the sweep exactly once, so
        // repeated init calls start no extra thread.
        sweeper  // trigger lazy init
        OtlpLogger.traceContextProvider = { tracker.activeIds() }
    }
}
