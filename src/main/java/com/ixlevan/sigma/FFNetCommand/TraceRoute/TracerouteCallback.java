package com.ixlevan.sigma.FFNetCommand.TraceRoute;

import com.ixlevan.sigma.FFNetCommand.UCommandStatus;

public interface TracerouteCallback {
    /**
     * Called once when the traceroute ends. result is null when ping could not run.
     */
    void onTracerouteFinish(TracerouteResult result, UCommandStatus status);
}
