/* Stand-in for the Datadog SDK's RumErrorSource, with the values DatadogPlugin uses. */
package com.datadog.android.rum;

public enum RumErrorSource {
    SOURCE
}
