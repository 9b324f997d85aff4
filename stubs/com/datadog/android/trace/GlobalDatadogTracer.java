/*
 * Stand-in for the Datadog SDK's GlobalDatadogTracer. Before a tracer is registered, get() hands
 * out one whose spans are written only if tracing was enabled.
 */
package com.datadog.android.trace;

import com.datadog.android.trace.api.tracer.DatadogTracer;

public final class GlobalDatadogTracer {
    private static final DatadogTracer UNREGISTERED = new DatadogTracer();
    private static DatadogTracer tracer;

    private GlobalDatadogTracer() {
    }

    public static boolean registerIfAbsent(DatadogTracer datadogTracer) {
        if (tracer != null) {
            return false;
        }
        tracer = datadogTracer;
        return true;
    }

    public static DatadogTracer get() {
        return tracer != null ? tracer : UNREGISTERED;
    }
}
