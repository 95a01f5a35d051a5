package com.ixlevan.sigma;

import android.util.Log;

import com.ixlevan.sigma.FFNetCommand.UCommandStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.*;

/** Traceroutes against the loopback address only. */
public class TraceRouteTest extends AppTest {
    private static String awaitTraceRoute() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            List<String> messages = unity();
            if (!messages.isEmpty()) {
                return messages.get(0);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no OnTraceRouteCompleted");
    }

    @Test
    public void loopbackRouteIsOneHop() throws Exception {
        FFAPI.traceRoute("127.0.0.1", 4);
        String message = awaitTraceRoute();
        assertTrue(message, message.matches("__NetworkDetection__\\.OnTraceRouteCompleted\\(TargetIP:127\\.0\\.0\\.1\\|TTL:1\\|IP:127\\.0\\.0\\.1\\|Time:[0-9.]+\\)"));
    }

    @Test
    public void secondCallWhileRunningIsRefused() throws Exception {
        FFAPI.traceRoute("127.0.0.1", 1);
        FFAPI.traceRoute("127.0.0.1", 1);
        awaitTraceRoute();
        Thread.sleep(500);
        assertEquals(1, unity().size());
        assertEquals("<Tracert> Duplicate Call ", ShadowLog.getLogsForTag("Unity").get(0).msg);
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("Unity").get(0).type);
    }

    @Test
    public void failedRunSendsErrorPayload() throws Exception {
        FFAPI.traceRoute("", 2);
        assertEquals("__NetworkDetection__.OnTraceRouteCompleted(ErrorCode:" + UCommandStatus.CMD_STATUS_FAILED.ordinal() + "|TargetIP:)", awaitTraceRoute());
    }
}
