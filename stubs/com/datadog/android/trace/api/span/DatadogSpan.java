/* Stand-in for the Datadog SDK's span: finishing it writes the span with its duration. */
package com.datadog.android.trace.api.span;

import android.os.SystemClock;

import com.datadog.android.Datadog;
import com.google.gson.JsonObject;

public final class DatadogSpan {
    private final String operationName;
    private final DatadogSpan parent;
    private final long startNanos = SystemClock.elapsedRealtimeNanos();

    public DatadogSpan(String operationName, DatadogSpan parent) {
        this.operationName = operationName;
        this.parent = parent;
    }

    /**
     * Unlike the SDK's spans, these carry no trace or span ids, only names and a duration.
     */
    public void finish() {
        JsonObject span = new JsonObject();
        span.addProperty("type", "span");
        span.addProperty("name", operationName);
        span.addProperty("parent", parent == null ? null : parent.operationName);
        span.addProperty("duration_ns", SystemClock.elapsedRealtimeNanos() - startNanos);
        Datadog.write("tracing", span);
    }
}
