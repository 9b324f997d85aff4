/* Stand-in for the Datadog SDK's RumConfiguration, with only what DatadogPlugin uses. */
package com.datadog.android.rum;

import com.datadog.android.rum.tracking.MixedViewTrackingStrategy;

public final class RumConfiguration {
    final String applicationId;
    final float sessionSampleRate;

    private RumConfiguration(Builder builder) {
        applicationId = builder.applicationId;
        sessionSampleRate = builder.sessionSampleRate;
    }

    public static final class Builder {
        private final String applicationId;
        private float sessionSampleRate = 100f;

        public Builder(String applicationId) {
            this.applicationId = applicationId;
        }

        /**
         * This and the other tracking options below are accepted and ignored here, while the SDK's
         * builder turns on that tracking.
         */
        public Builder useViewTrackingStrategy(MixedViewTrackingStrategy strategy) {
            return this;
        }

        public Builder trackUserInteractions() {
            return this;
        }

        public Builder trackLongTasks() {
            return this;
        }

        public Builder setSessionSampleRate(float sampleRate) {
            sessionSampleRate = sampleRate;
            return this;
        }

        public Builder trackBackgroundEvents(boolean enabled) {
            return this;
        }

        public RumConfiguration build() {
            return new RumConfiguration(this);
        }
    }
}
