/*
 * DiagnosticEventLog is process-wide state. The test checks that events recorded with a connection
 * session id can be filtered by that id, with the VIN and MAC in their detail removed. It also
 * checks that typed failures reach a sink only while one is installed.
 */
package zenvolor.report

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DiagnosticEventLogTest {

    @Test
    fun eventsSplitByConnectionSessionAndHideVinAndMac() {
        // nanoTime makes the session id unique, so events recorded elsewhere in the same process
        // cannot match the filter.
        val session = "conn-${System.nanoTime()}"
        DiagnosticEventLog.record("obd_exchange", "0902 request failed", "vin=1FTEW1EF5FFA12345 mac=00:11:22:AA:BB:CC", session)
        DiagnosticEventLog.record("app", "Application started")

        val lines = DiagnosticEventLog.recentEventsForConnectionSession(session)
        assertEquals(1, lines.size)
        assertTrue(lines.single().contains("\"category\":\"obd_exchange\""))
        assertFalse(lines.single().contains("1FTEW1EF5FFA12345"))
        assertFalse(lines.single().contains("00:11:22:AA:BB:CC"))
        assertTrue(DiagnosticEventLog.recentEvents().any { it.contains("Application started") })
        // A null session returns nothing rather than every event.
        assertTrue(DiagnosticEventLog.recentEventsForConnectionSession(null).isEmpty())
    }

    @Test
    fun typedFailuresReachOnlyTheInstalledSink() {
        val seen = mutableListOf<Triple<Int, Int, Int>>()
        DiagnosticEventLog.recordTypedFailure(1, 1, 1)
        DiagnosticEventLog.setTypedFailureSink { c, l, f -> seen += Triple(c, l, f) }
        DiagnosticEventLog.recordTypedFailure(4, 2, 1)
        // Clearing the sink means the 5, 3, 3 failure below is dropped, and later tests do not
        // inherit this lambda.
        DiagnosticEventLog.setTypedFailureSink(null)
        DiagnosticEventLog.recordTypedFailure(5, 3, 3)
        assertEquals(listOf(Triple(4, 2, 1)), seen)
    }
}
