/*
 * Stand-in for the Datadog SDK's RUM feature. Enabling it starts a new monitor and samples its
 * session once, by the configuration's session sample rate; a session sampled out writes nothing.
 */
package com.datadog.android.rum;

import com.datadog.android.Datadog;

import java.util.Random;

public final class Rum {
    private Rum() {
    }

    public static void enable(RumConfiguration rumConfiguration) {
        Datadog.enableFeature("rum");
        boolean sessionSampled = new Random().nextFloat() * 100 < rumConfiguration.sessionSampleRate;
        GlobalRumMonitor.monitor = new RumMonitor(rumConfiguration.applicationId, sessionSampled);
    }
}
