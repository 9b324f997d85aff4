/* Stand-in for the Datadog SDK's Logs feature: enabling it lets loggers write their events. */
package com.datadog.android.log;

import com.datadog.android.Datadog;

public final class Logs {
    private Logs() {
    }

    public static void enable(LogsConfiguration logsConfiguration) {
        Datadog.enableFeature("logs");
    }
}
