/* Stand-in for the Datadog SDK's LogsConfiguration, with only what DatadogPlugin uses. */
package com.datadog.android.log;

public final class LogsConfiguration {
    private LogsConfiguration() {
    }

    public static final class Builder {
        public LogsConfiguration build() {
            return new LogsConfiguration();
        }
    }
}
