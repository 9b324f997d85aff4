/*
 * Stand-in for the Datadog SDK's GlobalRumMonitor: the monitor of the RUM feature last enabled.
 * Before that, one whose session is not sampled, so it writes nothing.
 */
package com.datadog.android.rum;

public final class GlobalRumMonitor {
    static RumMonitor monitor = new RumMonitor(null, false);

    private GlobalRumMonitor() {
    }

    public static RumMonitor get() {
        return monitor;
    }
}
