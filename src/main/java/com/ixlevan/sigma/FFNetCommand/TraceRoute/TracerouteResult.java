package com.ixlevan.sigma.FFNetCommand.TraceRoute;

import java.util.List;

/**
 * The hops of one traceroute, in TTL order.
 */
public class TracerouteResult {
    private final String targetIp;
    private final List<TracerouteNodeResult> nodes;

    public TracerouteResult(String targetIp, List<TracerouteNodeResult> nodes) {
        this.targetIp = targetIp;
        this.nodes = nodes;
    }

    public List<TracerouteNodeResult> getTracerouteNodeResults() {
        return nodes;
    }

    /**
     * "TargetIP:<target>" then "|TTL:<n>|IP:<address>|Time:<ms>" a hop, with "*" for a hop that
     * did not answer.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("TargetIP:").append(targetIp);
        for (TracerouteNodeResult node : nodes) {
            sb.append("|TTL:").append(node.ttl);
            sb.append("|IP:").append(node.ip == null ? "*" : node.ip);
            sb.append("|Time:").append(node.ip == null ? "*" : node.delayMs);
        }
        return sb.toString();
    }

    public static class TracerouteNodeResult {
        public final int ttl;
        /** The address that answered, null when none did. */
        public final String ip;
        public final float delayMs;

        public TracerouteNodeResult(int ttl, String ip, float delayMs) {
            this.ttl = ttl;
            this.ip = ip;
            this.delayMs = delayMs;
        }
    }
}
