/* Stand-in for the Datadog SDK's RumResourceKind, with the values DatadogPlugin uses. */
package com.datadog.android.rum;

public enum RumResourceKind {
    BEACON, FETCH, XHR, DOCUMENT, NATIVE, IMAGE, JS, FONT, CSS, MEDIA, OTHER, UNKNOWN
}
