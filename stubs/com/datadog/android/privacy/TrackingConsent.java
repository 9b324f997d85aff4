/* Stand-in for the Datadog SDK's TrackingConsent. */
package com.datadog.android.privacy;

public enum TrackingConsent {
    GRANTED,
    NOT_GRANTED,
    PENDING
}
