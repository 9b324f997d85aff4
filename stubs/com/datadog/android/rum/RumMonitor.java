/*
 * Stand-in for the Datadog SDK's RUM monitor. It keeps the global attributes and the open views,
 * actions and resources, and writes a RUM event (view, action, resource, error, timing) through
 * the core with the global attributes under the call's own.
 */
package com.datadog.android.rum;

import android.os.SystemClock;

import com.datadog.android.Datadog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class RumMonitor {
    private final String applicationId;
    private final boolean sessionSampled;

    private final Map<String, Object> globalAttributes = new HashMap<>();
    private final Map<Object, JsonObject> openViews = new HashMap<>();
    private final Map<String, JsonObject> openActions = new HashMap<>();
    private final Map<String, JsonObject> openResources = new HashMap<>();
    private Object currentViewKey;

    RumMonitor(String applicationId, boolean sessionSampled) {
        this.applicationId = applicationId;
        this.sessionSampled = sessionSampled;
    }

    public void addAttribute(String key, Object value) {
        globalAttributes.put(key, value);
    }

    public void removeAttribute(String key) {
        globalAttributes.remove(key);
    }

    /**
     * Unlike the SDK, where starting a view stops the one before it, here the previous view stays
     * open until stopView gets its key; only the view in front changes.
     */
    public void startView(Object key, String name, Map<String, ?> attributes) {
        JsonObject view = event("view", attributes);
        view.addProperty("key", String.valueOf(key));
        view.addProperty("name", name);
        openViews.put(key, view);
        currentViewKey = key;
        view.addProperty("is_active", true);
        write(view.deepCopy());
    }

    public void stopView(Object key, Map<String, ?> attributes) {
        JsonObject view = openViews.remove(key);
        if (view != null) {
            view.addProperty("is_active", false);
            merge(view, attributes);
            write(finish(view));
        }
    }

    public void addAction(RumActionType type, String name, Map<String, ?> attributes) {
        write(action(type, name, attributes));
    }

    public void startAction(RumActionType type, String name, Map<String, ?> attributes) {
        openActions.put(name, action(type, name, attributes));
    }

    public void stopAction(RumActionType type, String name, Map<String, ?> attributes) {
        JsonObject action = openActions.remove(name);
        if (action != null) {
            merge(action, attributes);
            write(finish(action));
        }
    }

    public void startResource(String key, RumResourceMethod method, String url, Map<String, ?> attributes) {
        JsonObject resource = event("resource", attributes);
        resource.addProperty("key", key);
        resource.addProperty("method", method == null ? null : method.name());
        resource.addProperty("url", url);
        openResources.put(key, resource);
    }

    public void stopResource(String key, Integer statusCode, Long size, RumResourceKind kind, Map<String, ?> attributes) {
        JsonObject resource = openResources.remove(key);
        if (resource != null) {
            resource.addProperty("status_code", statusCode);
            resource.addProperty("size", size);
            resource.addProperty("kind", kind.name().toLowerCase(Locale.ROOT));
            merge(resource, attributes);
            write(finish(resource));
        }
    }

    public void stopResourceWithError(String key, Integer statusCode, String message, RumErrorSource source,
                                      Throwable throwable, Map<String, ?> attributes) {
        JsonObject resource = openResources.remove(key);
        if (resource != null) {
            resource.addProperty("status_code", statusCode);
            JsonObject error = error(message, source, throwable, attributes);
            error.add("resource", finish(resource));
            write(error);
        }
    }

    public void addError(String message, RumErrorSource source, Throwable throwable, Map<String, ?> attributes) {
        write(error(message, source, throwable, attributes));
    }

    /** A timing belongs to the view in front; with none open it is dropped. */
    public void addTiming(String name) {
        JsonObject view = openViews.get(currentViewKey);
        if (view != null) {
            JsonObject timing = event("timing", null);
            timing.addProperty("name", name);
            timing.add("view", view.get("name"));
            timing.addProperty("time_since_view_start_ms", SystemClock.elapsedRealtime() - view.get("start_ms").getAsLong());
            write(timing);
        }
    }

    private JsonObject action(RumActionType type, String name, Map<String, ?> attributes) {
        JsonObject action = event("action", attributes);
        action.addProperty("action_type", type.name().toLowerCase(Locale.ROOT));
        action.addProperty("name", name);
        return action;
    }

    private JsonObject error(String message, RumErrorSource source, Throwable throwable, Map<String, ?> attributes) {
        JsonObject error = event("error", attributes);
        error.addProperty("message", message);
        error.addProperty("source", source.name().toLowerCase(Locale.ROOT));
        JsonArray stack = new JsonArray();
        // The throwable is read without a null check, so addError with a null throwable throws
        // here, while the SDK takes a nullable throwable.
        for (StackTraceElement frame : throwable.getStackTrace()) {
            stack.add(frame.getClassName() + "." + frame.getMethodName());
        }
        error.add("stack", stack);
        return error;
    }

    private JsonObject event(String type, Map<String, ?> attributes) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.addProperty("application_id", applicationId);
        event.addProperty("start_ms", SystemClock.elapsedRealtime());
        event.add("attributes", Datadog.toJson(globalAttributes));
        merge(event, attributes);
        return event;
    }

    private static void merge(JsonObject event, Map<String, ?> attributes) {
        Datadog.addAttributes(event.getAsJsonObject("attributes"), attributes);
    }

    private static JsonObject finish(JsonObject event) {
        event.addProperty("duration_ms", SystemClock.elapsedRealtime() - event.get("start_ms").getAsLong());
        return event;
    }

    private void write(JsonObject event) {
        if (sessionSampled) {
            Datadog.write("rum", event);
        }
    }
}
