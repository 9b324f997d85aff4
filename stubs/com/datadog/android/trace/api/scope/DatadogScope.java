/* Stand-in for the Datadog SDK's scope: closing it ends the span's time as the active one. */
package com.datadog.android.trace.api.scope;

public final class DatadogScope {
    private final Runnable onClose;

    public DatadogScope(Runnable onClose) {
        this.onClose = onClose;
    }

    public void close() {
        onClose.run();
    }
}
