/* Stand-in for the Datadog SDK's MixedViewTrackingStrategy; the stand-in tracks no views by itself. */
package com.datadog.android.rum.tracking;

public final class MixedViewTrackingStrategy {
    public MixedViewTrackingStrategy(boolean trackExtras) {
    }
}
