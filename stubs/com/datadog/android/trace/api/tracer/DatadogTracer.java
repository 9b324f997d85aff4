/*
 * Stand-in for the Datadog SDK's tracer: a span started while another is active becomes its
 * child, and activating a span makes it the active one until its scope closes.
 */
package com.datadog.android.trace.api.tracer;

import com.datadog.android.trace.api.scope.DatadogScope;
import com.datadog.android.trace.api.span.DatadogSpan;

public class DatadogTracer {
    private DatadogSpan activeSpan;

    public SpanBuilder buildSpan(String operationName) {
        return new SpanBuilder(operationName);
    }

    public DatadogScope activateSpan(DatadogSpan span) {
        DatadogSpan previous = activeSpan;
        activeSpan = span;
        return new DatadogScope(() -> activeSpan = previous);
    }

    public final class SpanBuilder {
        private final String operationName;

        private SpanBuilder(String operationName) {
            this.operationName = operationName;
        }

        public DatadogSpan start() {
            return new DatadogSpan(operationName, activeSpan);
        }
    }
}
