/*
 * Runs FFAPI.traceRoute and checks three outcomes: the single completion message to the
 * __NetworkDetection__ object, the refusal of a second call while one is running, logged as an
 * error under tag "Unity", and the error payload for an empty target.
 */
package com.ixlevan.sigma;

import android.util.Log;

import com.ixlevan.sigma.FFNetCommand.UCommandStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;

/** Traceroutes against the loopback address only. */
public class TraceRouteTest extends AppTest {
    @Test
    public void loopbackRouteIsOneHop() throws Exception {
        // Loopback answers at TTL 1, so the result is one hop at the target's own address; any
        // decimal time is accepted.
        FFAPI.traceRoute("127.0.0.1", 4);
        String message = awaitUnity().get(0);
        assertTrue(message, message.matches("__NetworkDetection__\\.OnTraceRouteCompleted\\(TargetIP:127\\.0\\.0\\.1\\|TTL:1\\|IP:127\\.0\\.0\\.1\\|Time:[0-9.]+\\)"));
    }

    @Test
    public void secondCallWhileRunningIsRefused() throws Exception {
        FFAPI.traceRoute("127.0.0.1", 1);
        // The second call is made while the first is still running. The 500 ms sleep leaves room
        // for a stray second message, yet only one may arrive.
        FFAPI.traceRoute("127.0.0.1", 1);
        awaitUnity().get(0);
        Thread.sleep(500);
        assertEquals(1, unity().size());
        assertEquals("<Tracert> Duplicate Call ", ShadowLog.getLogsForTag("Unity").get(0).msg);
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("Unity").get(0).type);
    }

    @Test
    public void failedRunSendsErrorPayload() throws Exception {
        // An empty target fails, so ErrorCode is the ordinal of CMD_STATUS_FAILED and TargetIP is
        // left empty.
        FFAPI.traceRoute("", 2);
        assertEquals("__NetworkDetection__.OnTraceRouteCompleted(ErrorCode:" + UCommandStatus.CMD_STATUS_FAILED.ordinal() + "|TargetIP:)", awaitUnity().get(0));
    }
}
