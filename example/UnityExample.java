/*
 * Drives the plug-ins end to end in one Robolectric run, in the role the game's scripts normally
 * play. It builds the launcher activity with a CONFIGID extra and hands that activity to
 * NativeUtil and SecurePrefs as their context. It then calls each plug-in with sample values and
 * prints each result through print. Messages that the plug-ins log rather than return are read
 * back from ShadowLog by tag through printLog. A local HTTP server on a free port receives the
 * upload. The billing and Datadog sections each initialise or set up before their other calls.
 */
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.PlayStore;
import com.cydero.sdk.datadog.DatadogPlugin;
import com.datadog.android.privacy.TrackingConsent;
import com.ixvilia.appstores.GooglePlayBillingPlugin;
import com.ixvilia.engine.secureprefs.SecurePrefs;
import com.melvolia.prime.HardwareStatus;
import com.melvolia.prime.NativeAndroidActivity;
import com.melvolia.prime.NativeUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;

/**
 * Plays the Unity engine's part, with Robolectric as the Android host: starts the game's launcher
 * activity, hands the plug-ins their context as the game's scripts do, calls them with sample
 * values and prints what each returns and each UnitySendMessage.
 * Run it with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * Prints one line per call as "call -> result"; string concatenation turns a null result into
     * the word null.
     */
    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    /**
     * Prints every message logged so far under the tag, in logged order, so calling it twice for
     * one tag repeats the earlier lines.
     */
    private static void printLog(String tag) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            System.out.println(tag + ": " + item.msg);
        }
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so whatever the launcher
        // shows on start, such as the storage dialog checked next, exists before get() returns.
        NativeAndroidActivity activity = Robolectric.buildActivity(NativeAndroidActivity.class,
                new Intent().putExtra("CONFIGID", "example-config")).setup().get();
        // getLatestAlertDialog gives null when no dialog was shown, so the title is read only when
        // a dialog exists.
        print("storage permission dialog", ShadowAlertDialog.getLatestAlertDialog() == null
                ? "none" : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        NativeUtil util = NativeUtil.instance();
        // The singleton gets the activity as its context before any of the calls below, as the
        // game's scripts hand it over.
        util.setContext(activity);
        print("NativeUtil_LowMemoryByApp", util.NativeUtil_LowMemoryByApp());
        print("NativeUtil_UsedMemoryByAppInMB", util.NativeUtil_UsedMemoryByAppInMB());
        print("NativeUtil_UsedMemoryByAppInKB", util.NativeUtil_UsedMemoryByAppInKB());
        print("NativeUtil_FreeMemoryInMB", util.NativeUtil_FreeMemoryInMB());
        print("NativeUtil_ThresholdMemoryInMB", util.NativeUtil_ThresholdMemoryInMB());
        print("NativeUtil_HeapUsedNativeDirty", util.NativeUtil_HeapUsedNativeDirty());
        print("NativeUtil_HeapTotalPrivateDirty", util.NativeUtil_HeapTotalPrivateDirty());
        print("NativeUtil_BuildBoard", util.NativeUtil_BuildBoard());
        print("NativeUtil_BuildHardware", util.NativeUtil_BuildHardware());
        print("NativeUtil_BuildDevice", util.NativeUtil_BuildDevice());
        print("NativeUtil_BuildFingerprint", util.NativeUtil_BuildFingerprint());
        print("NativeUtil_IsEmulator", util.NativeUtil_IsEmulator());
        print("NativeUtil_IsX86_64", util.NativeUtil_IsX86_64());
        print("NativeUtil_IsMusicPlaying", util.NativeUtil_IsMusicPlaying());
        // Sets the limit to 8 and then reads the same system property back, so the next line shows
        // whether the setter took effect.
        util.NativeUtil_SetMaxHttpConnections(8);
        print("NativeUtil_GetSystemProperty(http.maxConnections)", util.NativeUtil_GetSystemProperty("http.maxConnections"));
        print("NativeUtil_GetTotalDiskSpace", util.NativeUtil_GetTotalDiskSpace());
        print("NativeUtil_GetFreeDiskSpace", util.NativeUtil_GetFreeDiskSpace());
        print("NativeUtil_GetBusyDiskSpace", util.NativeUtil_GetBusyDiskSpace());
        // Reads back the CONFIGID extra put on the launching intent, so the expected answer is
        // example-config.
        print("NativeUtil_GetRunArgument(CONFIGID)", util.NativeUtil_GetRunArgument("CONFIGID"));
        print("NativeUtil_IsInstrumentedSession", util.NativeUtil_IsInstrumentedSession());
        // The second argument serves as the log tag, which is why printLog reads the Example tag
        // right after.
        util.NativeUtil_Log("example started", "Example");
        printLog("Example");

        HardwareStatus hardware = new HardwareStatus();
        print("getCPU0MaxFrequency", hardware.getCPU0MaxFrequency());
        print("getCurrentCPUTemperature", hardware.getCurrentCPUTemperature());

        SecurePrefs prefs = SecurePrefs.getInstance(activity);
        prefs.setString("player", "captain");
        print("SecurePrefs.getError", prefs.getError());
        print("SecurePrefs.getString(player)", prefs.getString("player", ""));

        // A bucket on this machine takes the upload.
        HttpServer bucket = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 above lets the system pick a free port, read back later through getAddress. The
        // handler prints the method and body it receives, answers 200 with a length of -1, which
        // HttpServer takes as no response body, then closes the exchange.
        bucket.createContext("/", exchange -> {
            print("bucket received " + exchange.getRequestMethod(), new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        bucket.start();
        // Points the upload at the local server's port; the other arguments are sample values.
        util.NativeUtil_MakeS3Request("http://127.0.0.1:" + bucket.getAddress().getPort() + "/example/log.txt",
                "example", "log.txt", "Thu, 17 Dec 2026 12:00:00 GMT", "AWS key:signature", "example log");
        // The upload completes off the test thread, so this polls up to 100 times, 50 ms apart
        // (about 5 seconds at most), until NativeRequestHandler logs a line starting "MakeRequest,
        // push". Idling the main looper each round lets callbacks posted to the main thread run.
        // If no such line appears, the loop simply ends after the last try.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("NativeRequestHandler").stream()
                .noneMatch(item -> item.msg.startsWith("MakeRequest, push")); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // stop(0) shuts the server down without waiting for open exchanges.
        bucket.stop(0);

        // Shows the form of a message sent to the game object; it appears in the UnitySendMessage
        // log printed after the billing calls.
        NativeUtil.UnitySendMessage("NativeManager", "OnPermissionAllowed", "storage");

        // The store stand-in sells two products; nobody pays, so the purchase answers unpaid.
        PlayStore.addProduct("gems_100", "100 Gems", "A pouch of gems", "$1.99", 1990000L, "USD");
        // Prices are also given in micros, so 1990000 is 1.99 and 4990000 is 4.99.
        PlayStore.addProduct("gems_500", "500 Gems", "A chest of gems", "$4.99", 4990000L, "USD");
        GooglePlayBillingPlugin billing = GooglePlayBillingPlugin.instance();
        // initialise connects before requestProducts, since a query on a connection that is not
        // ready is only logged and deferred.
        billing.initialise();
        billing.requestProducts("{\"products\":[{\"productId\":\"gems_100\"},{\"productId\":\"gems_500\"}]}");
        // No purchase outcome was queued beforehand, so the game object receives a failure
        // message, which is printed with the rest below.
        billing.purchaseProduct("gems_100");
        printLog("UnitySendMessage");

        // Datadog with every feature on; the SDK stand-in writes what it would upload.
        String[] none = new String[0];
        // Every feature flag is on before Setup, because flags changed after Setup have no effect,
        // as DatadogPluginTest checks.
        DatadogPlugin.SetupConfig(true, true, true, true, true, 100f);
        DatadogPlugin.Setup(activity, "client-token", "example", "rum-application-id", "game");
        // Consent is pending after Setup and events are held back until it is granted, so this
        // comes before the events below.
        DatadogPlugin.SetTrackingConsent(TrackingConsent.GRANTED);
        DatadogPlugin.StartView("bridge", "Bridge", none, none, 0);
        DatadogPlugin.AddUserAction("greet", new String[]{"channel"}, new String[]{"open"}, 1);
        // The key config pairs this StartResource with the StopResource that follows.
        DatadogPlugin.StartResource("config", "GET", "https://cdn.example.com/config.json", none, none, 0);
        DatadogPlugin.StopResource("config", 200, 2048L, none, none, 0, "NATIVE");
        DatadogPlugin.LogInfoDD("example log line", none, none, 0);
        DatadogPlugin.StartTrace("load_scene");
        // Stopping by the same name closes the span opened just above.
        DatadogPlugin.StopTrace("load_scene");
        DatadogPlugin.StopView("bridge", none, none, 0);
        // Each event the SDK would upload is logged as JSON under the DatadogEvents tag.
        printLog("DatadogEvents");
    }
}
