/* Stand-in for the Datadog SDK's RumResourceMethod, with the values DatadogPlugin uses. */
package com.datadog.android.rum;

public enum RumResourceMethod {
    POST, GET, HEAD, PUT, DELETE, PATCH, TRACE, OPTIONS, CONNECT
}
