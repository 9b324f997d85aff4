/* Stand-in for the Datadog SDK's DatadogTracing: builds a tracer on the core. */
package com.datadog.android.trace;

import com.datadog.android.Datadog;
import com.datadog.android.trace.api.tracer.DatadogTracer;

public final class DatadogTracing {
    private DatadogTracing() {
    }

    public static TracerBuilder newTracerBuilder(Datadog sdkCore) {
        return new TracerBuilder();
    }

    public static final class TracerBuilder {
        public DatadogTracer build() {
            return new DatadogTracer();
        }
    }
}
