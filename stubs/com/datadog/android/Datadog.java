/*
 * Stand-in for the Datadog Android SDK's core, which can't be had here whole and whose servers
 * can't be reached. It keeps what it is given (configuration, consent, verbosity, user info, the
 * features enabled) and, instead of uploading, writes each event as one JSON line to logcat under
 * the tag "DatadogEvents". Events wait while consent is PENDING, are written once it is GRANTED
 * and are dropped when it is NOT_GRANTED. The SDK's own messages go to the tag "Datadog" when
 * their priority reaches the verbosity.
 */
package com.datadog.android;

import android.content.Context;
import android.util.Log;

import com.datadog.android.core.configuration.Configuration;
import com.datadog.android.privacy.TrackingConsent;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Datadog {
    public static final String EVENTS_TAG = "DatadogEvents";

    private static final Gson GSON = new Gson();
    private static Datadog core;
    private static int verbosity = Integer.MAX_VALUE;

    private final Configuration configuration;
    private final Set<String> features = new HashSet<>();
    private final List<String> pendingEvents = new ArrayList<>();
    private TrackingConsent consent;
    private JsonObject userInfo;

    private Datadog(Configuration configuration, TrackingConsent consent) {
        this.configuration = configuration;
        this.consent = consent;
    }

    public static Datadog initialize(Context context, Configuration configuration, TrackingConsent trackingConsent) {
        core = new Datadog(configuration, trackingConsent);
        log(Log.INFO, "Initialized for service " + configuration.service + " in " + configuration.env
                + " with consent " + trackingConsent);
        if (configuration.crashReportsEnabled) {
            enableFeature("crash");
        }
        return core;
    }

    public static Datadog getInstance() {
        return core;
    }

    public static void setVerbosity(int priority) {
        verbosity = priority;
    }

    public static void setTrackingConsent(TrackingConsent trackingConsent) {
        core.consent = trackingConsent;
        log(Log.INFO, "Tracking consent set to " + trackingConsent);
        if (trackingConsent == TrackingConsent.GRANTED) {
            for (String event : core.pendingEvents) {
                Log.i(EVENTS_TAG, event);
            }
        }
        if (trackingConsent != TrackingConsent.PENDING) {
            core.pendingEvents.clear();
        }
    }

    public static void setUserInfo(String id, String name, String email, Map<String, ?> extraInfo) {
        JsonObject user = toJson(extraInfo);
        user.addProperty("id", id);
        user.addProperty("name", name);
        user.addProperty("email", email);
        core.userInfo = user;
    }

    /** The stand-in's own: a feature module (rum, logs, tracing) enabled on the core. */
    public static void enableFeature(String feature) {
        core.features.add(feature);
        log(Log.INFO, "Feature " + feature + " enabled");
    }

    /** The stand-in's own: what the SDK would upload for a feature, given the consent. */
    public static void write(String feature, JsonObject event) {
        if (core == null || !core.features.contains(feature) || core.consent == TrackingConsent.NOT_GRANTED) {
            return;
        }
        event.addProperty("service", core.configuration.service);
        event.addProperty("env", core.configuration.env);
        if (core.userInfo != null) {
            event.add("usr", core.userInfo);
        }
        if (core.consent == TrackingConsent.GRANTED) {
            Log.i(EVENTS_TAG, event.toString());
        } else {
            core.pendingEvents.add(event.toString());
        }
    }

    /** The stand-in's own: attributes as JSON. */
    public static JsonObject toJson(Map<String, ?> attributes) {
        return attributes == null ? new JsonObject() : GSON.toJsonTree(attributes).getAsJsonObject();
    }

    /** The stand-in's own: adds the attributes to a JSON object, replacing those of the same key. */
    public static void addAttributes(JsonObject target, Map<String, ?> attributes) {
        for (Map.Entry<String, JsonElement> attribute : toJson(attributes).entrySet()) {
            target.add(attribute.getKey(), attribute.getValue());
        }
    }

    private static void log(int priority, String message) {
        if (priority >= verbosity) {
            Log.println(priority, "Datadog", message);
        }
    }
}
