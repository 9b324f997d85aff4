/* Stand-in for the Datadog SDK's core Configuration, with only what DatadogPlugin uses. */
package com.datadog.android.core.configuration;

public final class Configuration {
    public final String clientToken;
    public final String env;
    public final String variant;
    public final String service;
    public final boolean crashReportsEnabled;

    private Configuration(Builder builder) {
        clientToken = builder.clientToken;
        env = builder.env;
        variant = builder.variant;
        service = builder.service;
        crashReportsEnabled = builder.crashReportsEnabled;
    }

    public static final class Builder {
        private final String clientToken;
        private final String env;
        private final String variant;
        private final String service;
        /**
         * Crash reports are off here unless set, whereas the SDK's builder enables them by
         * default.
         */
        private boolean crashReportsEnabled;

        public Builder(String clientToken, String env, String variant, String service) {
            this.clientToken = clientToken;
            this.env = env;
            this.variant = variant;
            this.service = service;
        }

        public Builder setCrashReportsEnabled(boolean crashReportsEnabled) {
            this.crashReportsEnabled = crashReportsEnabled;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
