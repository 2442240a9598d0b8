/*
 * Tests the resume span. Sending the activity to the background and bringing it back opens an
 * android.app.resume span, which the web layer claims and ends through AppTrace. The ended span
 * and OtlpLogger records are then read back from the StandInServer collector. Two tests drive
 * ResumeTraceTracker directly, with a list or OtlpTracer::export as its sink, and the timeout test
 * also uses a hand-moved clock. WebLayer.await waits until the collector holds the expected
 * record.
 */
package app.ellelin.mobile.tracing

import app.ellelin.mobile.OtlpLogger
import app.ellelin.mobile.standin.StandInServer
import app.ellelin.mobile.standin.WebLayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResumeTracingTest {

    /**
     * Finds the span by its id among everything the collector has received so far.
     */
    private fun awaitSpan(spanId: String): JSONObject =
        WebLayer.await("span $spanId at the collector") { StandInServer.receivedSpans().firstOrNull { it.getString("spanId") == spanId } }

    /**
     * The match is on the start of the body because an error record's body has the exception
     * message appended, as in charge failed: gateway down.
     */
    private fun awaitLog(body: String): JSONObject = WebLayer.await("log '$body' at the collector") {
        StandInServer.receivedLogRecords().firstOrNull { it.getJSONObject("body").getString("stringValue").startsWith(body) }
    }

    @Test
    fun aReturnFromBackgroundOpensASpanThatTheWebLayerClaimsAndEnds() {
        val web = WebLayer.launch()
        // pause then stop puts the activity in the background, and restart then resume brings it
        // back, which is what opens the span.
        web.controller.pause().stop()
        web.controller.restart().resume()

        val context = web.resolve("AppTrace", "getResumeContext")
        val spanId = context.getString("spanId")
        // A W3C traceparent is expected: version 00, a 32-hex trace id, the claimed span id and
        // the sampled flag 01.
        assertTrue(context.getString("traceparent").matches(Regex("00-[0-9a-f]{32}-$spanId-01")))
        web.resolve("AppTrace", "endResume", JSONObject().put("spanId", spanId).put("outcome", "delivered"))

        val span = awaitSpan(spanId)
        assertEquals("android.app.resume", span.getString("name"))
        val attributes = StandInServer.attributesOf(span)
        assertEquals("delivered" to "true", attributes["resume.outcome"] to attributes["resume.claimed_by_web"])
        // Once the span has ended, the resume context answers an empty object.
        assertEquals(0, web.resolve("AppTrace", "getResumeContext").length())
    }

    @Test
    fun logRecordsReachTheCollectorWithComponentSeverityAndTheOpenSpan() {
        val web = WebLayer.launch()
        web.controller.pause().stop()
        web.controller.restart().resume()
        // The open span's ids are read before logging so that both records can be checked against
        // them.
        val (traceId, spanId) = AppTraceHolder.tracker.activeIds()!!

        OtlpLogger.forTag("checkout").warn("card declined", mapOf("attempt" to "2"))
        OtlpLogger.forTag("checkout").error("charge failed", IllegalStateException("gateway down"))

        val warn = awaitLog("card declined")
        // WARN is expected at OTLP severity number 13, the first number of the WARN range.
        assertEquals("WARN" to 13, warn.getString("severityText") to warn.getInt("severityNumber"))
        assertEquals(mapOf("attempt" to "2", "component" to "checkout"), StandInServer.attributesOf(warn))
        assertEquals(traceId to spanId, warn.getString("traceId") to warn.getString("spanId"))
        val error = awaitLog("charge failed: gateway down")
        assertEquals("IllegalStateException" to "checkout", StandInServer.attributesOf(error).let { it["exception.type"] to it["component"] })
    }

    @Test
    fun onlyAReturnFromBackgroundOpensASpanAndAStaleIdEndsNothing() {
        val exported = mutableListOf<SpanRecord>()
        val tracker = ResumeTraceTracker(sink = { exported += it })
        // The first start after creation is not a return from the background, so it opens nothing
        // and claim gives null.
        assertFalse(tracker.onStart())
        assertEquals(null, tracker.claim())
        tracker.onStop()
        assertTrue(tracker.onStart())
        val first = tracker.claim()!!
        tracker.onStop()
        // A second stop and start opens a new span, and the first span, never ended, is exported
        // as superseded. Ending it afterwards by its stale id returns false.
        assertTrue(tracker.onStart())
        assertFalse(tracker.end(first.spanId, "delivered"))
        assertEquals(listOf("superseded"), exported.map { it.attributes["resume.outcome"] })
    }

    @Test
    fun aSpanLeftOpenPastTheMaximumIsSweptAsATimeoutWithErrorStatus() {
        StandInServer.install()
        var now = 1_000L
        // The clock is a lambda over now, so the test can move time by hand.
        val tracker = ResumeTraceTracker(sink = OtlpTracer::export, clockMillis = { now })
        tracker.onStop()
        tracker.onStart()
        val spanId = tracker.activeIds()!!.second
        // With the span opened at 1000, a sweep at 1000 + DEFAULT_MAX_OPEN_MS - 1 leaves it open,
        // and one millisecond later the sweep ends it.
        now += ResumeTraceTracker.DEFAULT_MAX_OPEN_MS - 1
        assertFalse(tracker.sweep())
        now += 1
        assertTrue(tracker.sweep())

        val span = awaitSpan(spanId)
        assertEquals("timeout", StandInServer.attributesOf(span)["resume.outcome"])
        // Status code 2 is OTLP's error status.
        assertEquals(2, span.getJSONObject("status").getInt("code"))
    }

    @Test
    fun endResumeWithoutSpanIdRejects() {
        assertEquals("spanId is required", WebLayer.launch().reject("AppTrace", "endResume"))
    }
}
