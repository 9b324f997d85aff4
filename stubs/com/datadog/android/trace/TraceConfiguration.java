/* Stand-in for the Datadog SDK's TraceConfiguration, with only what DatadogPlugin uses. */
package com.datadog.android.trace;

public final class TraceConfiguration {
    private TraceConfiguration() {
    }

    public static final class Builder {
        public Builder setNetworkInfoEnabled(boolean enabled) {
            return this;
        }

        public TraceConfiguration build() {
            return new TraceConfiguration();
        }
    }
}
