/*
 * Checks the Datadog plug-in's static bridge through what it logs. Each event the SDK would upload
 * is parsed as JSON from the DatadogEvents tag, and SDK status lines come from the Datadog tag.
 * Each test builds a fresh launcher activity, sets up with chosen feature flags and grants consent
 * before sending events. ShadowSystemClock drives time, so the durations checked are exact. The
 * tests cover consent, RUM views, actions, resources, errors, logs, traces, and features left off
 * at setup.
 */
package com.cydero.sdk.datadog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.datadog.android.privacy.TrackingConsent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvolia.prime.NativeAndroidActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatadogPluginTest {
    /**
     * Empty key and value arrays, passed with count 0, for calls that carry no attributes.
     */
    private static final String[] NONE = new String[0];

    private NativeAndroidActivity activity;

    @Before
    public void start() {
        // The launcher activity is the context Setup receives and from which it starts the
        // plug-in's own activity.
        activity = Robolectric.buildActivity(NativeAndroidActivity.class).setup().get();
    }

    /**
     * Only logs, traces and rum vary here; consent is granted right away so events are not held
     * back.
     */
    private void setup(boolean logs, boolean traces, boolean rum) {
        DatadogPlugin.SetupConfig(logs, traces, false, rum, false, 100f);
        DatadogPlugin.Setup(activity, "client-token", "staging", "rum-app", "game");
        DatadogPlugin.SetTrackingConsent(TrackingConsent.GRANTED);
    }

    /**
     * Parses every message under DatadogEvents as a JSON object, in logged order; a message that
     * is not JSON makes the parser throw.
     */
    private static List<JsonObject> events() {
        List<JsonObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DatadogEvents")) {
            events.add(JsonParser.parseString(item.msg).getAsJsonObject());
        }
        return events;
    }

    /**
     * Returns the newest event; on an empty list the index is -1 and get throws, so call it only
     * after an event is expected.
     */
    private static JsonObject last() {
        List<JsonObject> events = events();
        return events.get(events.size() - 1);
    }

    /**
     * SDK status lines as plain strings, which the first test matches exactly.
     */
    private static List<String> sdkMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Datadog")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void setupEnablesTheFlaggedFeaturesAndStartsThePluginActivity() {
        // Verbose is on so that the SDK's status lines are logged under the Datadog tag for the
        // checks below.
        DatadogPlugin.SetVerbose(true);
        DatadogPlugin.SetupConfig(false, true, false, true, false, 100f);
        DatadogPlugin.Setup(activity, "client-token", "staging", "rum-app", "game");

        List<String> messages = sdkMessages();
        assertTrue(messages.contains("Initialized for service game in staging with consent PENDING"));
        assertTrue(messages.contains("Feature tracing enabled"));
        assertTrue(messages.contains("Feature rum enabled"));
        assertFalse(messages.contains("Feature logs enabled"));
        assertFalse(messages.contains("Feature crash enabled"));

        // Setup starts CyderoDatadogActivity from the given activity, and that activity finishes
        // itself in onCreate, so it is already finishing once set up.
        assertEquals(CyderoDatadogActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(CyderoDatadogActivity.class).setup().get().isFinishing());

        // Pending consent holds events back until it is granted.
        DatadogPlugin.StartView("bridge", "Bridge", NONE, NONE, 0);
        // Consent is still PENDING, as the init line shows, so the view is held back; granting
        // consent releases it with its build attribute.
        assertTrue(events().isEmpty());
        DatadogPlugin.SetTrackingConsent(TrackingConsent.GRANTED);
        assertEquals("100043853", last().getAsJsonObject("attributes").get("build").getAsString());

        // User info with one extra attribute (count 1) is attached to later events under usr, with
        // the extra key stored beside name.
        DatadogPlugin.SetUserInfo("42", "Avery", "avery@example.com", new String[]{"rank"}, new String[]{"captain"}, 1);
        DatadogPlugin.AddUserAction("greet", NONE, NONE, 0);
        JsonObject user = last().getAsJsonObject("usr");
        assertEquals("Avery", user.get("name").getAsString());
        assertEquals("captain", user.get("rank").getAsString());

        // With verbose off and consent NOT_GRANTED the action is dropped, so only the view and the
        // greet action remain, two events; the Datadog tag has gained exactly one line since the
        // snapshot taken after Setup.
        DatadogPlugin.SetVerbose(false);
        DatadogPlugin.SetTrackingConsent(TrackingConsent.NOT_GRANTED);
        DatadogPlugin.AddUserAction("ignored", NONE, NONE, 0);
        assertEquals(2, events().size());
        assertEquals(messages.size() + 1, sdkMessages().size());
    }

    @Test
    public void rumViewsActionsResourcesAndTimings() {
        // Only RUM is on.
        setup(false, false, true);
        // A global attribute is merged into every event's attributes until it is removed, so the
        // view shows ship beside its own deck attribute.
        DatadogPlugin.AddGlobalAttribute("ship", "Aurora");
        DatadogPlugin.StartView("bridge", "Bridge", new String[]{"deck"}, new String[]{"1"}, 1);
        JsonObject view = last();
        assertEquals("view", view.get("type").getAsString());
        assertTrue(view.get("is_active").getAsBoolean());
        assertEquals("1", view.getAsJsonObject("attributes").get("deck").getAsString());
        assertEquals("Aurora", view.getAsJsonObject("attributes").get("ship").getAsString());

        // Advancing the clock by 120 ms makes the timing report exactly 120 ms since the view
        // started.
        ShadowSystemClock.advanceBy(Duration.ofMillis(120));
        DatadogPlugin.AddTiming("first_frame");
        assertEquals("Bridge", last().get("view").getAsString());
        assertEquals(120, last().get("time_since_view_start_ms").getAsLong());

        DatadogPlugin.RemoveGlobalAttribute("ship");
        // The global attribute was removed before the action started, so the action lacks it; the
        // 200 ms advance between start and stop becomes its duration, and its type is custom.
        DatadogPlugin.StartUserAction("jump", NONE, NONE, 0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        DatadogPlugin.StopUserAction("jump", NONE, NONE, 0);
        assertEquals("custom", last().get("action_type").getAsString());
        assertEquals(200, last().get("duration_ms").getAsLong());
        assertFalse(last().getAsJsonObject("attributes").has("ship"));

        // The keys r1 and r2 pair each StartResource with its StopResource.
        DatadogPlugin.StartResource("r1", "GET", "https://cdn.example.com/a.png", NONE, NONE, 0);
        DatadogPlugin.StopResource("r1", 200, 512L, NONE, NONE, 0, "IMAGE");
        JsonObject resource = last();
        assertEquals("GET", resource.get("method").getAsString());
        // The kind IMAGE is reported in lowercase as image.
        assertEquals("image", resource.get("kind").getAsString());
        assertEquals(512, resource.get("size").getAsLong());

        // Lowercase get is not accepted as a method and becomes JSON null, and lowercase image is
        // not a known kind and becomes unknown, so both inputs are matched case-sensitively.
        DatadogPlugin.StartResource("r2", "get", "https://cdn.example.com/b", NONE, NONE, 0);
        DatadogPlugin.StopResource("r2", 200, 1L, NONE, NONE, 0, "image");
        assertTrue(last().get("method").isJsonNull());
        assertEquals("unknown", last().get("kind").getAsString());

        // The view lasts 120 + 200 = 320 ms, from the two clock advances since StartView.
        DatadogPlugin.StopView("bridge", NONE, NONE, 0);
        assertFalse(last().get("is_active").getAsBoolean());
        assertEquals(320, last().get("duration_ms").getAsLong());
    }

    @Test
    public void resourceErrorsNeedAStacktraceAndALogType() {
        setup(false, false, true);
        DatadogPlugin.StartResource("r1", "POST", "https://api.example.com/save", NONE, NONE, 0);
        // Without a log_type attribute no error event is sent, even when a stacktrace is given.
        DatadogPlugin.StopResourceWithError("r1", 404, "not found", new String[]{"stacktrace"}, new String[]{"Game.Save:Run"}, 1);
        assertTrue(events().isEmpty());

        // With both keys present, the key and status are appended to the message, each on its own
        // line. Each frame of the form Class:Method or Class:Method:Line becomes Class.Method, so
        // Game.Loop:Tick:12 gives Game.Loop.Tick. Both special keys leave the attributes, log_type
        // reappears as _dd.error_type, and other keys such as slot stay.
        DatadogPlugin.StopResourceWithError("r1", 404, "not found", new String[]{"stacktrace", "log_type", "slot"},
                new String[]{"Game.Save:Run\nGame.Loop:Tick:12", "HttpError", "3"}, 3);
        JsonObject error = last();
        assertEquals("error", error.get("type").getAsString());
        assertEquals("not found\nkey: r1\nstatus: 404\n", error.get("message").getAsString());
        assertEquals("source", error.get("source").getAsString());
        assertEquals("[\"Game.Save.Run\",\"Game.Loop.Tick\"]", error.get("stack").toString());
        JsonObject attributes = error.getAsJsonObject("attributes");
        assertEquals("HttpError", attributes.get("_dd.error_type").getAsString());
        assertEquals("3", attributes.get("slot").getAsString());
        assertFalse(attributes.has("stacktrace") || attributes.has("log_type"));
        // The error carries the url of the resource started under the same key.
        assertEquals("https://api.example.com/save", error.getAsJsonObject("resource").get("url").getAsString());
    }

    @Test
    public void logsCarryTheirLevelsAndErrorsGoToRum() {
        // Logs and RUM are both on, so error-level logs can also reach RUM.
        setup(true, false, true);
        String[] keys = {"zone"};
        String[] values = {"neutral"};
        DatadogPlugin.LogDebugDD("debug line", keys, values, 1);
        DatadogPlugin.LogInfoDD("info line", keys, values, 1);
        DatadogPlugin.LogNoticeDD("notice line", keys, values, 1);
        DatadogPlugin.LogWarnDD("warn line", keys, values, 1);
        List<JsonObject> logs = events();
        // Notice logs report the info status, so the four calls give debug, info, info, warn.
        String[] statuses = {"debug", "info", "info", "warn"};
        for (int i = 0; i < statuses.length; i++) {
            assertEquals(statuses[i], logs.get(i).get("status").getAsString());
        }
        JsonObject log = logs.get(3);
        assertEquals("warn line", log.get("message").getAsString());
        assertEquals("neutral", log.getAsJsonObject("attributes").get("zone").getAsString());
        // Log attributes also carry device details, and ddtags carries a build tag.
        assertTrue(log.getAsJsonObject("attributes").getAsJsonObject("device").has("model"));
        assertEquals("[\"build:100043853\"]", log.get("ddtags").toString());

        // An error or critical log lacking either stacktrace or log_type is dropped, so the count
        // stays at four.
        DatadogPlugin.LogErrorDD("no type", new String[]{"stacktrace"}, new String[]{"A:b"}, 1);
        DatadogPlugin.LogCriticalDD("no trace", new String[]{"log_type"}, new String[]{"Crash"}, 1);
        assertEquals(4, events().size());
        DatadogPlugin.LogErrorDD("shield failure", new String[]{"stacktrace", "log_type"}, new String[]{"Ship:Shields", "Error"}, 2);
        DatadogPlugin.LogCriticalDD("core breach", new String[]{"stacktrace", "log_type"}, new String[]{"Ship:Core", "Fatal"}, 2);
        // With both attributes the error log lands at index 4, and the last event is expected to
        // be an RUM error whose _dd.error_type is the log_type Fatal.
        assertEquals("shield failure", events().get(4).get("message").getAsString());
        assertEquals("error", last().get("type").getAsString());
        assertEquals("Fatal", last().getAsJsonObject("attributes").get("_dd.error_type").getAsString());
    }

    @Test
    public void tracesOpenOneSpanPerName() {
        // Only traces are on.
        setup(false, true, false);
        DatadogPlugin.StartTrace("load");
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        // A second StartTrace for a name already open starts no new span, so load keeps its first
        // start time; assets, started while load is open, takes load as its parent.
        DatadogPlugin.StartTrace("load");
        DatadogPlugin.StartTrace("assets");
        DatadogPlugin.StopTrace("assets");
        assertEquals("load", last().get("parent").getAsString());
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        // The first stop closes load 100 + 200 = 300 ms after it started, which is 300,000,000 ns.
        // The repeated stop and the stop of a name never started send nothing, leaving two spans.
        DatadogPlugin.StopTrace("load");
        DatadogPlugin.StopTrace("load");
        DatadogPlugin.StopTrace("never-started");

        List<JsonObject> spans = events();
        assertEquals(2, spans.size());
        assertEquals("load", last().get("name").getAsString());
        assertEquals(300_000_000L, last().get("duration_ns").getAsLong());
        assertTrue(last().get("parent").isJsonNull());
    }

    @Test
    public void featuresOffAtSetupStayOffWhateverTheConfigSaysLater() {
        // Every feature is off at Setup, and the later SetupConfig that turns them on does not
        // enable them, so none of the calls below produce events.
        setup(false, false, false);
        DatadogPlugin.SetupConfig(true, true, false, true, false, 100f);
        DatadogPlugin.StartView("bridge", "Bridge", NONE, NONE, 0);
        DatadogPlugin.LogInfoDD("info line", NONE, NONE, 0);
        DatadogPlugin.LogErrorDD("error", new String[]{"stacktrace", "log_type"}, new String[]{"A:b", "Error"}, 2);
        DatadogPlugin.StartTrace("load");
        DatadogPlugin.StopTrace("load");
        assertTrue(events().isEmpty());
    }
}
