/*
 * Forwards monitoring calls into the Datadog Android SDK: user views, actions, resources, timings
 * and errors go to RUM, leveled messages go to a log logger, and named spans go to a tracer.
 * SetupConfig must run before Setup, because DatadogInitializer reads the shared static flags once
 * to decide which SDK features to enable. Every public call then checks the same flags again and
 * returns early when its feature is off. Custom attributes arrive as parallel key and value arrays
 * plus a count and are turned into a map per call. Error attributes named "stacktrace" and
 * "log_type" are rebuilt into a Throwable before reporting.
 */
package com.cydero.sdk.datadog;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.datadog.android.Datadog;
import com.datadog.android.core.configuration.Configuration;
import com.datadog.android.log.Logger;
import com.datadog.android.log.Logs;
import com.datadog.android.log.LogsConfiguration;
import com.datadog.android.privacy.TrackingConsent;
import com.datadog.android.rum.GlobalRumMonitor;
import com.datadog.android.rum.Rum;
import com.datadog.android.rum.RumActionType;
import com.datadog.android.rum.RumConfiguration;
import com.datadog.android.rum.RumErrorSource;
import com.datadog.android.rum.RumResourceKind;
import com.datadog.android.rum.RumResourceMethod;
import com.datadog.android.rum.tracking.MixedViewTrackingStrategy;
import com.datadog.android.trace.DatadogTracing;
import com.datadog.android.trace.GlobalDatadogTracer;
import com.datadog.android.trace.Trace;
import com.datadog.android.trace.TraceConfiguration;
import com.datadog.android.trace.api.scope.DatadogScope;
import com.datadog.android.trace.api.span.DatadogSpan;
import com.datadog.android.trace.api.tracer.DatadogTracer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatadogPlugin
{
    /**
     * Stays null until initializeLogger runs, so the Log*DD methods drop messages sent before
     * Setup or while logs were disabled at Setup.
     */
    private static Logger _logger;

    /**
     * Shared by the public gates and by DatadogInitializer; if SetupConfig is never called, every
     * flag is false and the sampling rate is 0.
     */
    private static DatadogSetupConfig _datadogSetupConfig = new DatadogSetupConfig();

    /**
     * Plain mutable holder with no synchronization; its values are read both at initialization and
     * on every forwarded call.
     */
    static class DatadogSetupConfig
    {
        boolean LogsEnabled;

        boolean TracesEnabled;

        boolean CrashReportsEnabled;

        boolean RumEnabled;

        boolean RumBackgroundEventsEnabled;

        /**
         * Passed to the RUM session sample rate, a percentage: 100 keeps every session, 25 keeps
         * about one in four, and the default 0 keeps none.
         */
        float RumSamplingRate;
    }

    /**
     * Only overwrites the stored flags and starts nothing, so call it before Setup; changing flags
     * later only changes which calls are forwarded, not which SDK features were enabled.
     */
    public static void SetupConfig(
            boolean logsEnabled,
            boolean tracesEnabled,
            boolean crashReportsEnabled,
            boolean rumEnabled,
            boolean rumBackgroundEventsEnabled,
            float rumSamplingRate
    ){
        _datadogSetupConfig.LogsEnabled = logsEnabled;
        _datadogSetupConfig.TracesEnabled = tracesEnabled;
        _datadogSetupConfig.CrashReportsEnabled = crashReportsEnabled;
        _datadogSetupConfig.RumEnabled = rumEnabled;
        _datadogSetupConfig.RumBackgroundEventsEnabled = rumBackgroundEventsEnabled;
        _datadogSetupConfig.RumSamplingRate = rumSamplingRate;
    }


    /**
     * Initializes the SDK synchronously through the DatadogInitializer constructor and only then
     * launches the next activity, so the features are already enabled when it starts.
     */
    public static void Setup(Activity activity, String clientToken, String environment,
    String rumApplicationId, String serviceName) {
        final Application application = activity.getApplication();
        // The instance is not kept; all of its work happens inside the constructor.
        new DatadogInitializer(application, clientToken, environment, rumApplicationId, serviceName);
        activity.startActivity(new Intent(activity, CyderoDatadogActivity.class));
    }

    /**
     * User info is set on the SDK core, so it is not gated by any of the setup flags.
     */
    public static void SetUserInfo(String id, String name, String email, String[] customAttributeKeys, String[] customAttributeValues, int attributeArrayCount) {
        Map<String, String> customAttributes = CustomAttributesArraysToMap(customAttributeKeys, customAttributeValues, attributeArrayCount);
        Datadog.setUserInfo(id, name, email, customAttributes);
    }

    /**
     * Changes only how much the SDK writes about itself to logcat; initializeLogger sets it to
     * DEBUG, overriding any earlier call made before Setup.
     */
    public static void SetVerbose(boolean verbose) {
        Datadog.setVerbosity(verbose ? Log.VERBOSE : Log.ERROR);
    }

    /**
     * Initialization starts with PENDING consent, so the host must call this to let collected data
     * be uploaded or to refuse it.
     */
    public static void SetTrackingConsent(TrackingConsent trackingConsent) {
        Datadog.setTrackingConsent(trackingConsent);
    }

    /**
     * The key pairs this call with the matching StopView; the name is what is displayed for the
     * view.
     */
    public static void StartView(String key, String name, String[] customAttributeKeys, String[] customAttributeValues, int attributeArrayCount) {
        if(!_datadogSetupConfig.RumEnabled)
            return;

        Map<String, String> customAttributes = CustomAttributesArraysToMap(customAttributeKeys, customAttributeValues, attributeArrayCount);
        GlobalRumMonitor.get().startView(key, name, customAttributes);
    }

    public static void StopView(String key, String[] customAttributeKeys, String[] customAttributeValues, int attributeArrayCount) {
        if(!_datadogSetupConfig.RumEnabled)
            return;

        Map<String, String> customAttributes = CustomAttributesArraysToMap(customAttributeKeys, customAttributeValues, attributeArrayCount);
        GlobalRumMonitor.get().stopView(key, customAttributes);
    }

    public static void AddUserAction(String name, String[] customAttributeKeys, String[] customAttributeValues, int attributeArrayCount) {
        if(!_datadogSetupConfig.RumEnabled)
            return;

        Map<String, String> customAttributes = CustomAttributesArraysToMap(customAttributeKeys, customAttributeValues, attributeArrayCount);
        GlobalRumMonitor.get().addAction(RumActionType.CUSTOM, name, customAttributes);
    }

    public static void StartUserAction(String name, String[] customAttributeKeys, String[] customAttributeValues, int attributeArrayCount) {
        if(!_datadogSetupConfig.RumEnabled)
            return;

        Map<String, String> customAttributes = CustomAttributesArraysToMap(customAttributeKeys, customAttributeValues, attributeArrayCount);
        GlobalRumMonitor.get().startAction(RumActionType.CUSTOM, name, customAttributes);
    }

    public static void StopUserAction(String name, String[] customAttributeKeys, String[] customAttributeValues, int attributeArrayCount) {
        if(!_datadogSetupConfig.RumEnabled)
            return;

        Map<String, String> customAttributes = CustomAttributesArraysToMap(customAttributeKeys, customAttributeValues, attributeArrayCount);
        GlobalRumMonitor.get().stopAction(RumActionType.CUSTOM, name, customAttributes);
    }

    /**
     * The key must match the later StopResource or StopResourceWithError call for the same
     * request.
     */
    public static void StartResource(String key, String method, String url, String[] customAttributeKeys, String[] customAttributeValues, int attributeArrayCount) {
        if(!_datadogSetupConfig.RumEnabled)
            return;

        Map<String, String> customAttributes = CustomAttributesArraysToMap(customAttributeKeys, customAttributeValues, attributeArrayCount);
        // An unrecognised method string, for example lowercase "get", maps to null before being
        // handed to the monitor.
        GlobalRumMonitor.get().startResource(key, GetRumResourceMethodFromString(method), url, customAttributes);
    }

    /**
     * Size is the payload length passed as given, and kind is mapped by exact uppercase name.
     */
    public static void StopResource(String key, int statusCode, long size, String[] customAttributeKeys, String[] customAttributeValues, int attributeArrayCount, String kind) {
        if(!_datadogSetupConfig.RumEnabled)
            return;

        Map<String, String> customAttributes = CustomAttributesArraysToMap(customAttributeKeys, customAttributeValues, attributeArrayCount);
        // An unmatched kind string such as "image" becomes RumResourceKind.UNKNOWN.
        GlobalRumMonitor.get().stopResource(key, statusCode, size, GetResourceKindFromString(kind), customAttributes);
    }

    /**
     * Records a named timing on the view that RUM currently has active.
     */
    public static void AddTiming(String name) {
        if(!_datadogSetupConfig.RumEnabled)
            return;

        GlobalRumMonitor.get().addTiming(name);
    }

    /**
     * Attaches the attribute to RUM events sent from now on, until RemoveGlobalAttribute clears
     * the same key.
     */
    public static void AddGlobalAttribute(String key, String attribute) {
        if(!_datadogSetupConfig.RumEnabled)
            return;

        GlobalRumMonitor.get().addAttribute(key, attribute);
    }

    public static void RemoveGlobalAttribute(String key) {
        if(!_datadogSetupConfig.RumEnabled)
            return;

        GlobalRumMonitor.get().removeAttribute(key);
    }

    /**
     * Ends the resource as failed only when the attributes carry both "stacktrace" and "log_type";
     * without them the call sends nothing and the resource stays open.
     */
    public static void StopResourceWithError(String key, int statusCode, String message, String[] customAttributeKeys, String[] customAttributeValues, int attributeArrayCount) {
        if(!_datadogSetupConfig.RumEnabled)
            return;

        Map<String, String> attributes = CustomAttributesArraysToMap(customAttributeKeys, customAttributeValues, attributeArrayCount);
        // Reaching this branch means the count was above zero, so the map is a mutable HashMap and
        // the remove and put calls below cannot hit the empty map.
        if (attributes.containsKey("stacktrace") && attributes.containsKey("log_type")) {
            String stacktrace = attributes.get("stacktrace");
            attributes.remove("stacktrace");
            String error_type = attributes.get("log_type");
            attributes.remove("log_type");
            // The "log_type" value moves under the "_dd.error_type" key and the raw stack text
            // leaves the attributes, so neither is sent twice.
            attributes.put("_dd.error_type", error_type);
            // For message "timeout", key "r1" and status 504 this yields "timeout\nkey:
            // r1\nstatus: 504\n".
            String errorMessage = MessageFormat.format("{0}\nkey: {1}\nstatus: {2}\n", message, key, statusCode);
            StackTraceElement[] stacktraceArr;
            try {
                // One frame per line; lines must be separated by the platform line separator, or
                // the whole text becomes a single frame.
                String[] stackTraceLines = stacktrace.split(System.lineSeparator());
                stacktraceArr = new StackTraceElement[stackTraceLines.length];

                // Attempt to parse stacktrace from native StackTraceElement.toString()
                for (int i = 0; i < stackTraceLines.length; i++) {
                    String stackTraceFrame = stackTraceLines[i];
                    // A line "Game.Player:Update" gives class "Game.Player" and method "Update";
                    // any parts after the second colon are ignored, and file and line number are
                    // always empty and 0.
                    String[] frameElements = stackTraceFrame.split(":");
                    // Create a StackTraceElement from the stack trace frame (class name, method name, file name, line number)
                    StackTraceElement stackTraceElement = new StackTraceElement(
                            frameElements.length > 0 ? frameElements[0] : stackTraceFrame,
                            frameElements.length > 1 ? frameElements[1] : "",
                            "",
                            0
                    );
                    // Array order follows line order, so the first text line becomes the top
                    // frame.
                    stacktraceArr[i] = stackTraceElement;
                }

                // set the first element as the top of the stack
                Throwable throwable = new Throwable();
                // The Throwable's own creation frames are replaced, so only the parsed frames are
                // reported.
                throwable.setStackTrace(stacktraceArr);
                GlobalRumMonitor.get().stopResourceWithError(
                        key,
                        statusCode,
                        errorMessage,
                        RumErrorSource.SOURCE,
                        throwable,
                        attributes);
            } catch (Exception e) {
                // if the stacktrace is not in the expected format, just use the message and attributes
                // Parent throwable carries the message; its cause holds the raw stacktrace text
                Throwable childThrowable = new Throwable(stacktrace);
                // Fallback for any exception while parsing: the formatted message becomes the
                // outer Throwable and the unparsed stack text its cause.
                GlobalRumMonitor.get().stopResourceWithError(key, statusCode, errorMessage, RumErrorSource.SOURCE, new Throwable(errorMessage, childThrowable), attributes);
            }

        }
    }

    /**
     * Each level method needs both the logs flag and a built logger; the flag is read per call
     * while the logger exists only if logs were enabled at Setup.
     */
    public static void LogDebugDD(String message, String[] customAttributeKeys, String[] customAttributeValues, int attributeArrayCount) {
        if(!_datadogSetupConfig.LogsEnabled)
            return;

        if(_logger != null) {
            Map<String, String> customAttributes = CustomAttributesArraysToMap(customAttributeKeys, customAttributeValues, attributeArrayCount);
            _logger.log(Log.DEBUG, message, null, customAttributes);
        }
    }

    public static void LogInfoDD(String message, String[] customAttributeKeys, String[] customAttributeValues, int attributeArrayCount) {
        if(!_datadogSetupConfig.LogsEnabled)
            return;

        if(_logger != null) {
            Map<String, String> customAttributes = CustomAttributesArraysToMap(customAttributeKeys, customAttributeValues, attributeArrayCount);
            _logger.log(Log.INFO, message, null, customAttributes);
        }
    }

    public static void LogNoticeDD(String message, String[] customAttributeKeys, String[] customAttributeValues, int attributeArrayCount) {
        if(!_datadogSetupConfig.LogsEnabled)
            return;

        if(_logger != null) {
            Map<String, String> customAttributes = CustomAttributesArraysToMap(customAttributeKeys, customAttributeValues, attributeArrayCount);
            // Android has no notice priority; INFO is the nearest, as VERBOSE is below debug.
            _logger.log(Log.INFO, message, null, customAttributes);
        }
    }

    public static void LogWarnDD(String message, String[] customAttributeKeys, String[] customAttributeValues, int attributeArrayCount) {
        if(!_datadogSetupConfig.LogsEnabled)
            return;

        if(_logger != null) {
            Map<String, String> customAttributes = CustomAttributesArraysToMap(customAttributeKeys, customAttributeValues, attributeArrayCount);
            _logger.log(Log.WARN, message, null, customAttributes);
        }
    }

    /**
     * Routed to a RUM error, not to the logger, so it depends on the RUM flag rather than the logs
     * flag.
     */
    public static void LogErrorDD(String message, String[] customAttributeKeys, String[] customAttributeValues, int attributeArrayCount) {
        Map<String, String> customAttributes = CustomAttributesArraysToMap(customAttributeKeys, customAttributeValues, attributeArrayCount);
        addRumErrorWithStacktrace(message, customAttributes);
    }

    /**
     * Same path as LogErrorDD; the two levels are not distinguished once they reach RUM.
     */
    public static void LogCriticalDD(String message, String[] customAttributeKeys, String[] customAttributeValues, int attributeArrayCount) {
        Map<String, String> customAttributes = CustomAttributesArraysToMap(customAttributeKeys, customAttributeValues, attributeArrayCount);
        addRumErrorWithStacktrace(message, customAttributes);
    }

    private static int tryParseInt(String value, int defaultVal) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Builds the reported error the same way as StopResourceWithError, but calls addError without
     * a key or status and keeps the message unchanged.
     */
    private static void addRumErrorWithStacktrace(String message, Map<String, String> attributes) {
        if (!_datadogSetupConfig.RumEnabled)
            return;

        // Without both "stacktrace" and "log_type" attributes no error is reported.
        if (attributes.containsKey("stacktrace") && attributes.containsKey("log_type")) {
            String stacktrace = attributes.get("stacktrace");
            attributes.remove("stacktrace");
            String error_type = attributes.get("log_type");
            attributes.remove("log_type");
            // Safe to mutate here because a non-empty count always produced a fresh HashMap.
            attributes.put("_dd.error_type", error_type);

            StackTraceElement[] stacktraceArr;
            try {
                String[] stackTraceLines = stacktrace.split(System.lineSeparator());
                stacktraceArr = new StackTraceElement[stackTraceLines.length];

                // Attempt to parse stacktrace from native StackTraceElement.toString()
                for (int i = 0; i < stackTraceLines.length; i++) {
                    String stackTraceFrame = stackTraceLines[i];
                    // Same frame parsing as above: the first colon part is the class, the second
                    // the method, and file and line are always empty and 0.
                    String[] frameElements = stackTraceFrame.split(":");
                    // Create a StackTraceElement from the stack trace frame (class name, method name, file name, line number)
                    StackTraceElement stackTraceElement = new StackTraceElement(
                            frameElements.length > 0 ? frameElements[0] : stackTraceFrame,
                            frameElements.length > 1 ? frameElements[1] : "",
                            "",
                            0
                    );
                    stacktraceArr[i] = stackTraceElement;
                }

                // set the first element as the top of the stack
                Throwable throwable = new Throwable();
                throwable.setStackTrace(stacktraceArr);
                // SOURCE marks the error as coming from the application's own code rather than
                // from a network or logger source.
                GlobalRumMonitor.get().addError(
                    message,
                    RumErrorSource.SOURCE,
                    throwable,
                    attributes);
            } catch (Exception e) {
                // if the stacktrace is not in the expected format, just use the message and attributes
                // Parent throwable carries the message; its cause holds the raw stacktrace text
                Throwable childThrowable = new Throwable(stacktrace);
                // Runs when splitting or frame building throws; the raw text is kept as the
                // cause's message.
                GlobalRumMonitor.get().addError(message, RumErrorSource.SOURCE, new Throwable(message, childThrowable), attributes);
            }
        }
    }

    /**
     * Callers pass parallel arrays whose first attributeArrayCount entries are used; both arrays
     * must hold at least that many items.
     */
    private static Map<String, String> CustomAttributesArraysToMap
            (String[] customAttributeKeys, String[] customAttributeValues, int attributeArrayCount)
    {
        // Returns a shared immutable empty map, so callers may only mutate the result when the
        // count was above zero.
        if(attributeArrayCount == 0)
            return Collections.emptyMap();

        Map<String, String> customAttributes = new HashMap<>();
        // A repeated key keeps the value from the later index, e.g. keys {"a","a"} with values
        // {"1","2"} yield a=2.
        for(int i=0; i < attributeArrayCount; i++)
        {
            customAttributes.put(customAttributeKeys[i], customAttributeValues[i]);
        }
        return customAttributes;
    }

    /**
     * Matching is exact and case-sensitive against the RUM kind names; any other string falls
     * through to UNKNOWN.
     */
    private static RumResourceKind GetResourceKindFromString(String kind) {
        switch (kind) {
            case "IMAGE":
                return RumResourceKind.IMAGE;
            case "XHR":
                return RumResourceKind.XHR;
            case "FETCH":
                return RumResourceKind.FETCH;
            case "JS":
                return RumResourceKind.JS;
            case "NATIVE":
                return RumResourceKind.NATIVE;
            case "CSS":
                return RumResourceKind.CSS;
            case "FONT":
                return RumResourceKind.FONT;
            case "DOCUMENT":
                return RumResourceKind.DOCUMENT;
            case "MEDIA":
                return RumResourceKind.MEDIA;
            case "BEACON":
                return RumResourceKind.BEACON;
            case "OTHER":
                return RumResourceKind.OTHER;
            default:
                return RumResourceKind.UNKNOWN;
        }
    }


    /**
     * Exact uppercase HTTP method names only.
     */
    private static RumResourceMethod GetRumResourceMethodFromString(String method) {
        switch (method) {
            case "GET":
                return RumResourceMethod.GET;
            case "PUT":
                return RumResourceMethod.PUT;
            case "POST":
                return RumResourceMethod.POST;
            case "HEAD":
                return RumResourceMethod.HEAD;
            case "PATCH":
                return RumResourceMethod.PATCH;
            case "DELETE":
                return RumResourceMethod.DELETE;
            case "CONNECT":
                return RumResourceMethod.CONNECT;
            case "OPTIONS":
                return RumResourceMethod.OPTIONS;
            case "TRACE":
                return RumResourceMethod.TRACE;
            // Unlike the kind mapping there is no fallback value, so an unknown method reaches
            // startResource as null.
            default:
                return null;
        }
    }

    // TRACES

    public static void StartTrace(String spanName) {
        // Checked per call even though the tracer was registered only if traces were enabled at
        // Setup.
        if(!_datadogSetupConfig.TracesEnabled)
            return;

        // Spans are identified only by name, so StartTrace and StopTrace must use the same string.
        CustomTracer.StartTrace(spanName);
    }

    public static void StopTrace(String spanName) {
        if(!_datadogSetupConfig.TracesEnabled)
            return;

        CustomTracer.StopTrace(spanName);
    }

    // HELPER CLASSES

    static class DatadogInitializer {

        private Application _application;

        private String _clientToken;

        private String _environment;

        private String _rumApplicationId;

        private String _buildVersion;

        private String _serviceName;

        /**
         * Storing all fields before initializeDatadog is required, because the configuration
         * builders read them.
         */
        public DatadogInitializer(Application application, String clientToken, String environment, String rumApplicationId, String serviceName) {
            _application = application;
            _clientToken = clientToken;
            _environment = environment;
            _rumApplicationId = rumApplicationId;
            _serviceName = serviceName;

            // A versionCode of 42 becomes the string "42", used as the RUM "build" attribute and
            // the log "build" tag.
            _buildVersion = String.valueOf(GetVersionCodeFromApplication(application));

            initializeDatadog();
        }

        /**
         * Returns 0 when the package lookup fails, so the build value then reads "0".
         */
        int GetVersionCodeFromApplication(Application application) {
            int ret = 0;
            try {
                PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                ret = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return ret;
        }

        private void initializeDatadog() {

            // The core must be initialized before any feature is enabled below, and consent starts
            // as PENDING until SetTrackingConsent changes it.
            Datadog.initialize(_application, createDatadogConfiguration(), TrackingConsent.PENDING);

            // Each feature is enabled only from the flags present at this moment; flags changed
            // later do not enable or disable SDK features.
            if(_datadogSetupConfig.TracesEnabled)
                initializeTraces();

            if(_datadogSetupConfig.RumEnabled)
                initializeRum();

            if(_datadogSetupConfig.LogsEnabled)
                initializeLogger();
        }

        private void initializeTraces() {
            Trace.enable(createTraceConfiguration());
            // Registers only if no global tracer exists yet, so a second Setup keeps the first
            // tracer.
            GlobalDatadogTracer.registerIfAbsent(DatadogTracing.newTracerBuilder(Datadog.getInstance()).build());
        }

        private void initializeRum() {
            Rum.enable(createRumConfiguration());
            // Added right after RUM is enabled, so every RUM event carries the build value.
            GlobalRumMonitor.get().addAttribute("build", _buildVersion);
        }

        private void initializeLogger() {
            // Raises SDK self-logging to DEBUG whenever logs are enabled, overriding any earlier
            // SetVerbose choice.
            Datadog.setVerbosity(Log.DEBUG);
            Logs.enable(createLogsConfiguration());

            // Logs are also echoed to logcat, carry network info and links to the active RUM view
            // and trace, and a remote rate of 100 sends every log.
            _logger = new Logger.Builder()
                    .setLogcatLogsEnabled(true)
                    .setNetworkInfoEnabled(true)
                    .setBundleWithRumEnabled(true)
                    .setBundleWithTraceEnabled(true)
                    .setRemoteSampleRate(100.0f)
                    .setService(_serviceName)
                    .build();
            // Device fields are attached to every log from this logger; if reading any of them
            // throws, the fields gathered so far are still attached.
            JsonObject device = new JsonObject();
            JsonArray supported_abis = new JsonArray();
            try {
                device.addProperty("api", Build.VERSION.SDK_INT);
                device.addProperty("brand", Build.BRAND);
                device.addProperty("manufacturer", Build.MANUFACTURER);
                device.addProperty("model", Build.MODEL);
                // Lists every ABI the device reports, in the order the platform gives them.
                for (String abi : Build.SUPPORTED_ABIS) {
                    supported_abis.add(abi);
                }
            } catch (Throwable e) {
            }
            _logger.addAttribute("device", device);
            _logger.addAttribute("supported_abis", supported_abis);
            // Logged as a tag, whereas RUM receives the same value as an attribute.
            _logger.addTag("build", _buildVersion);
        }

        private Configuration createDatadogConfiguration() {
            // The third argument is the build variant, left empty here; the service name also
            // names the source for the SDK.
            Configuration.Builder configBuilder = new Configuration.Builder(_clientToken, _environment, "", _serviceName);
            // Crash reporting follows the flag from SetupConfig.
            configBuilder.setCrashReportsEnabled(_datadogSetupConfig.CrashReportsEnabled);
            return configBuilder.build();
        }

        private TraceConfiguration createTraceConfiguration() {
            TraceConfiguration.Builder traceConfigBuilder = new TraceConfiguration.Builder();
            // Spans include the device's network information.
            traceConfigBuilder.setNetworkInfoEnabled(true);
            return traceConfigBuilder.build();
        }

        private RumConfiguration createRumConfiguration() {
            RumConfiguration.Builder rumConfigBuilder = new RumConfiguration.Builder(_rumApplicationId);
            // Activities and fragments are tracked as views automatically in addition to the
            // manual StartView calls, and taps plus long tasks are recorded too.
            rumConfigBuilder
                    .useViewTrackingStrategy(new MixedViewTrackingStrategy(true))
                    .trackUserInteractions()
                    .trackLongTasks()
                    .setSessionSampleRate(_datadogSetupConfig.RumSamplingRate);
            // When false, events that happen with no active view are not recorded.
            rumConfigBuilder.trackBackgroundEvents(_datadogSetupConfig.RumBackgroundEventsEnabled);
            return rumConfigBuilder.build();
        }

        private LogsConfiguration createLogsConfiguration() {
            LogsConfiguration.Builder loggerConfigBuilder = new LogsConfiguration.Builder();
            return loggerConfigBuilder.build();
        }
    }

    /**
     * Keeps open spans and their activation scopes keyed by span name, so at most one span per
     * name is open at any time.
     */
    static class CustomTracer {

        /**
         * Both maps are static and change together: a name is in both after StartTrace and in
         * neither after StopTrace.
         */
        static Map<String, DatadogSpan> _spanMap = new HashMap<>();

        static Map<String, DatadogScope> _scopeMap = new HashMap<>();

        public static void StartTrace(String spanName) {
            // A second start for a name that is already open is ignored, so the first span keeps
            // running.
            if (_spanMap.containsKey(spanName))
                return;

            final DatadogTracer tracer = GlobalDatadogTracer.get();
            final DatadogSpan span = tracer.buildSpan(spanName).start();
            _spanMap.put(spanName, span);

            // Activating makes this span the tracer's current one until its scope is closed in
            // StopTrace.
            final DatadogScope scope = tracer.activateSpan(span);
            _scopeMap.put(spanName, scope);
        }

        public static void StopTrace(String spanName) {
            if (!_spanMap.containsKey(spanName))
                return;

            // The scope is closed before the span is finished, so the span stops being current
            // before it ends.
            final DatadogScope scope = _scopeMap.get(spanName);
            if (scope != null)
                scope.close();

            // Finishing sends the span with the time elapsed since StartTrace.
            final DatadogSpan span = _spanMap.get(spanName);
            if (span != null)
                span.finish();

            // Removing both entries lets the same name start a new span later; stopping an unknown
            // name returns at the first check without changes.
            _scopeMap.remove(spanName);
            _spanMap.remove(spanName);
        }
    }
}
