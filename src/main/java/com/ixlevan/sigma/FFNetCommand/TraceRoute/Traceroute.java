/*
 * Traces a route by running the system ping with rising TTLs and parsing its text output. run
 * submits one probe per TTL to a fixed pool, threadSize probes per wave, and reads each wave's
 * futures in TTL order. It stops at the first probe that reached the target or failed, then hands
 * the hops collected so far to the callback with a status. Each probe builds its hop from a reply
 * line (the target) or a "Time to live exceeded" line (a router), and falls back to measured wall
 * time when ping gives no timing.
 */
package com.ixlevan.sigma.FFNetCommand.TraceRoute;

import com.ixlevan.sigma.FFNetCommand.TraceRoute.TracerouteResult.TracerouteNodeResult;
import com.ixlevan.sigma.FFNetCommand.UCommandStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traces the route to an address without root: the system's ping sends one echo with TTL 1, 2, ...
 * and the address that answers is a router ("Time to live exceeded") or the target itself (a
 * reply). Probes run threadSize at a time, in waves of consecutive TTLs, until the target answers
 * or MAX_HOPS is reached.
 */
public class Traceroute implements Runnable {
    static final int MAX_HOPS = 30;
    private static final Pattern REPLY = Pattern.compile("bytes from (\\S+?):?\\s");
    private static final Pattern EXCEEDED = Pattern.compile("[Ff]rom (\\S+?):?\\s.*Time to live exceeded");
    private static final Pattern TIME = Pattern.compile("time=([0-9.]+)");

    public static class Config {
        private final String address;
        /**
         * A value below 1 makes newFixedThreadPool throw, which run reports as CMD_STATUS_FAILED
         * with a null result.
         */
        private int threadSize = 1;

        public Config(String address) {
            this.address = address;
        }

        public Config setThreadSize(int threadSize) {
            this.threadSize = threadSize;
            return this;
        }
    }

    private final Config config;
    private final TracerouteCallback callback;

    public Traceroute(Config config, TracerouteCallback callback) {
        this.config = config;
        this.callback = callback;
    }

    @Override
    public void run() {
        TracerouteResult result = null;
        // Starts as unreached, so if all thirty hops run without a reply this is the status the
        // callback receives.
        UCommandStatus status = UCommandStatus.CMD_STATUS_ERROR_UNREACHED;
        ExecutorService pool = null;
        try {
            pool = Executors.newFixedThreadPool(config.threadSize);
            List<TracerouteNodeResult> hops = new ArrayList<>();
            // With threadSize 4 the waves cover TTL 1-4, 5-8 and so on up to 29-30; the inner
            // bound cuts the last wave at MAX_HOPS. Probes that run after the answering hop in its
            // wave are discarded.
            for (int first = 1; first <= MAX_HOPS && status == UCommandStatus.CMD_STATUS_ERROR_UNREACHED; first += config.threadSize) {
                List<Future<Probe>> wave = new ArrayList<>();
                for (int ttl = first; ttl < first + config.threadSize && ttl <= MAX_HOPS; ttl++) {
                    final int probeTtl = ttl;
                    wave.add(pool.submit(() -> probe(probeTtl)));
                }
                // Futures are read in submission order, so hops stay in TTL order however the
                // probes finish. The break leaves only this inner loop, and the outer loop ends
                // because status has changed.
                for (Future<Probe> future : wave) {
                    Probe probe = future.get();
                    if (probe.failed) {
                        status = UCommandStatus.CMD_STATUS_FAILED;
                        break;
                    }
                    hops.add(probe.node);
                    if (probe.reached) {
                        status = UCommandStatus.CMD_STATUS_SUCCESSFUL;
                        break;
                    }
                }
            }
            // Built for success, for unreached and for a ping error alike, so only an exception
            // leaves result null.
            result = new TracerouteResult(config.address, hops);
        } catch (Exception e) {
            status = UCommandStatus.CMD_STATUS_FAILED;
        } finally {
            if (pool != null) {
                // Interrupts probes of the last wave that are still running after the outcome is
                // known.
                pool.shutdownNow();
            }
        }
        callback.onTracerouteFinish(result, status);
    }

    private static class Probe {
        TracerouteNodeResult node;
        boolean reached;
        boolean failed;
    }

    /**
     * One echo with the given TTL, waiting at most a second. ping exits with 0 on a reply, 1 on
     * none (a router's error included) and anything else on an error of its own.
     */
    private Probe probe(int ttl) throws Exception {
        // The start time is taken before the process launches, so the fallback time covers the
        // whole ping run and not only the network round trip.
        long start = System.nanoTime();
        Process process = new ProcessBuilder("ping", "-n", "-c", "1", "-W", "1", "-t", String.valueOf(ttl), config.address)
                .redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        // Output is drained before waitFor, because waiting first could block once ping fills its
        // pipe buffer.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
        }
        int exitCode = process.waitFor();
        float elapsedMs = (System.nanoTime() - start) / 1e6f;

        Probe probe = new Probe();
        // Exit codes 0 and 1 are normal outcomes. Any other code marks the probe failed, which
        // ends the trace with CMD_STATUS_FAILED.
        probe.failed = exitCode != 0 && exitCode != 1;
        String ip = null;
        Matcher reply = REPLY.matcher(output);
        Matcher exceeded = EXCEEDED.matcher(output);
        // A reply is checked first, so the target counts as reached. A hop with neither line keeps
        // a null ip, which TracerouteResult prints as "*".
        if (reply.find()) {
            ip = reply.group(1);
            probe.reached = true;
        } else if (exceeded.find()) {
            ip = exceeded.group(1);
        }
        Matcher time = TIME.matcher(output);
        // Only a reply uses ping's own "time=" figure. Router hops and silent hops get the elapsed
        // wall time, for example about 1000 ms for a hop that waited out -W 1.
        probe.node = new TracerouteNodeResult(ttl, ip, probe.reached && time.find() ? Float.parseFloat(time.group(1)) : elapsedMs);
        return probe;
    }
}
