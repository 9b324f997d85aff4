/*
 * Stand-in for the Datadog SDK's Logger: each log line kept by the remote sample rate becomes a
 * log event with its status, the logger's attributes and tags, and the call's attributes.
 */
package com.datadog.android.log;

import android.util.Log;

import com.datadog.android.Datadog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Random;

public final class Logger {
    private final float remoteSampleRate;
    private final JsonObject attributes = new JsonObject();
    private final JsonArray tags = new JsonArray();
    private final Random random = new Random();

    private Logger(Builder builder) {
        remoteSampleRate = builder.remoteSampleRate;
    }

    public void addAttribute(String key, JsonElement value) {
        attributes.add(key, value);
    }

    public void addTag(String key, String value) {
        tags.add(key + ":" + value);
    }

    public void log(int priority, String message, Throwable throwable, Map<String, ?> localAttributes) {
        if (random.nextFloat() * 100 >= remoteSampleRate) {
            return;
        }
        // The throwable is ignored here, whereas the SDK's Logger adds the error's kind, message
        // and stack to the event.
        JsonObject event = new JsonObject();
        event.addProperty("type", "log");
        event.addProperty("status", status(priority));
        event.addProperty("message", message);
        JsonObject merged = attributes.deepCopy();
        Datadog.addAttributes(merged, localAttributes);
        event.add("attributes", merged);
        event.add("ddtags", tags.deepCopy());
        Datadog.write("logs", event);
    }

    private static String status(int priority) {
        switch (priority) {
            case Log.VERBOSE: return "trace";
            case Log.DEBUG: return "debug";
            case Log.INFO: return "info";
            case Log.WARN: return "warn";
            case Log.ERROR: return "error";
            default: return "critical";
        }
    }

    public static final class Builder {
        private float remoteSampleRate = 100f;

        /**
         * Ignored, so nothing is printed to logcat, unlike the SDK, where enabling this also
         * prints each log there.
         */
        public Builder setLogcatLogsEnabled(boolean enabled) {
            return this;
        }

        public Builder setNetworkInfoEnabled(boolean enabled) {
            return this;
        }

        public Builder setBundleWithRumEnabled(boolean enabled) {
            return this;
        }

        public Builder setBundleWithTraceEnabled(boolean enabled) {
            return this;
        }

        public Builder setRemoteSampleRate(float sampleRate) {
            remoteSampleRate = sampleRate;
            return this;
        }

        /**
         * Ignored, so events carry the core configuration's service, unlike the SDK, which tags
         * this logger's events with it.
         */
        public Builder setService(String service) {
            return this;
        }

        public Logger build() {
            return new Logger(this);
        }
    }
}
