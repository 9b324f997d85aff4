/* Stand-in for the Datadog SDK's RumActionType, with the values DatadogPlugin uses. */
package com.datadog.android.rum;

public enum RumActionType {
    CUSTOM
}
