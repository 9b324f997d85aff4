/* Stand-in for the Datadog SDK's Trace feature: enabling it lets finished spans be written. */
package com.datadog.android.trace;

import com.datadog.android.Datadog;

public final class Trace {
    private Trace() {
    }

    public static void enable(TraceConfiguration traceConfiguration) {
        Datadog.enableFeature("tracing");
    }
}
