/*
 * Robolectric tests of the NativeUtil plug-in's NativeUtil_ calls. launch() builds
 * NativeAndroidActivity, optionally with an intent, replaces the NativeUtil singleton and hands it
 * the activity through setContext; each test then sets facts on Robolectric's shadows (memory
 * info, Build fields, audio state, disk statistics, launch extras) and checks what the plug-in
 * reports. The emulator test calls setContext again after each change to Build before asking. The
 * last test checks that permission requests reach the running activity and that messages to Unity
 * are logged.
 */
package com.melvolia.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilTest {
    private NativeAndroidActivity activity;
    private NativeUtil util;

    private void launch(Intent intent) {
        // A null intent builds the activity with the default launch intent, which carries no
        // extras.
        activity = Robolectric.buildActivity(NativeAndroidActivity.class, intent).setup().get();
        // As the game's scripts do: the plug-in is created once Unity runs, then given a context.
        NativeUtil.instance = null;
        util = NativeUtil.instance();
        util.setContext(activity);
    }

    @Before
    public void start() {
        launch(null);
    }

    @Test
    public void memoryFiguresComeFromTheSystem() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 2147483648 bytes is 2048 × 1048576, so the MB figure expects the byte count divided by
        // 1024 twice; likewise 268435456 gives 256.
        info.availMem = 2147483648L;
        info.threshold = 268435456L;
        info.lowMemory = true;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);

        // lowMemory was set true above, so this reads the system's flag rather than comparing the
        // two figures.
        assertTrue(util.NativeUtil_LowMemoryByApp());
        assertEquals(2048, util.NativeUtil_FreeMemoryInMB());
        assertEquals(256, util.NativeUtil_ThresholdMemoryInMB());
        // The host reports no process memory, so the app's own figures read 0.
        assertEquals(0, util.NativeUtil_UsedMemoryByAppInMB());
        assertEquals(0, util.NativeUtil_UsedMemoryByAppInKB());
        assertEquals(0, util.NativeUtil_HeapUsedNativeDirty());
        assertEquals(0, util.NativeUtil_HeapTotalPrivateDirty());
    }

    @Test
    public void deviceFacts() {
        // ShadowBuild overwrites the Build fields that the plug-in reads.
        ShadowBuild.setBoard("msm8998");
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setDevice("cheetah");
        ShadowBuild.setFingerprint("google/cheetah/cheetah:15/AP4A/1:user/release-keys");
        shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);

        assertEquals("msm8998", util.NativeUtil_BuildBoard());
        assertEquals("qcom", util.NativeUtil_BuildHardware());
        assertEquals("cheetah", util.NativeUtil_BuildDevice());
        assertEquals("google/cheetah/cheetah:15/AP4A/1:user/release-keys", util.NativeUtil_BuildFingerprint());
        assertTrue(util.NativeUtil_IsMusicPlaying());
        // Names are passed straight to the JVM's system properties, so java.version comes back
        // unchanged.
        assertEquals(System.getProperty("java.version"), util.NativeUtil_GetSystemProperty("java.version"));

        // Neither Arm's "aarch64" nor x86's "amd64" is "x86_64".
        assertFalse(util.NativeUtil_IsEmulator());
        assertFalse(util.NativeUtil_IsX86_64());

        // The limit is stored as the http.maxConnections system property, read back below as the
        // string "7".
        util.NativeUtil_SetMaxHttpConnections(7);
        assertEquals("7", util.NativeUtil_GetSystemProperty("http.maxConnections"));

        // The message comes first and the tag second; the log is then found under that tag.
        util.NativeUtil_Log("hello from the game", "GameFilter");
        assertEquals("hello from the game", ShadowLog.getLogsForTag("GameFilter").get(0).msg);
    }

    @Test
    public void emulatorsAreRecognisedAndCountAsX86_64() {
        // Each row names one Build field and a value that alone must mark the device as an
        // emulator.
        String[][] emulators = {
                {"fingerprint", "generic/sdk_gphone_x86/generic_x86:9/PSR1/1:userdebug/dev-keys"},
                {"hardware", "ranchu"},
                {"hardware", "goldfish"},
                {"model", "Android SDK built for x86"},
                {"product", "sdk_gphone64_arm64"},
                {"manufacturer", "Genymotion"},
        };
        for (String[] emulator : emulators) {
            // Resetting first keeps the previous row's value from making this one pass.
            ShadowBuild.reset();
            switch (emulator[0]) {
                case "fingerprint": ShadowBuild.setFingerprint(emulator[1]); break;
                case "hardware": ShadowBuild.setHardware(emulator[1]); break;
                case "model": ShadowBuild.setModel(emulator[1]); break;
                case "product": ShadowBuild.setProduct(emulator[1]); break;
                default: ShadowBuild.setManufacturer(emulator[1]);
            }
            // setContext is called again after Build changes, before the plug-in is asked.
            util.setContext(activity);
            assertTrue(emulator[1], util.NativeUtil_IsEmulator());
            // Every emulator is also expected to count as x86_64, even the one whose product says
            // arm64.
            assertTrue(emulator[1], util.NativeUtil_IsX86_64());
        }
        // Only a generic brand together with a generic device counts.
        ShadowBuild.reset();
        ShadowBuild.setBrand("generic");
        util.setContext(activity);
        assertFalse(util.NativeUtil_IsEmulator());
        // generic_x86 starts with "generic", and only with this device added does the brand make
        // it an emulator.
        ShadowBuild.setDevice("generic_x86");
        util.setContext(activity);
        assertTrue(util.NativeUtil_IsEmulator());
    }

    @Test
    public void diskSpaceOfTheDataVolume() {
        // 4096-byte blocks: 25600 in all (100 MB), 12800 free (50 MB), 2560 available (10 MB).
        ShadowStatFs.registerStats(activity.getApplicationInfo().dataDir, 25600, 12800, 2560);

        assertEquals(100, util.NativeUtil_GetTotalDiskSpace());
        // Free space follows the available blocks, 2560 × 4096 bytes = 10 MB, not the 12800 free
        // blocks.
        assertEquals(10, util.NativeUtil_GetFreeDiskSpace());
        // Busy space is total minus free blocks: (25600 − 12800) × 4096 bytes = 50 MB, not the 90
        // MB that total minus available would give.
        assertEquals(50, util.NativeUtil_GetBusyDiskSpace());
    }

    @Test
    public void runArgumentsComeFromTheLaunchingIntent() {
        // A missing extra gives an empty string rather than null.
        assertEquals("", util.NativeUtil_GetRunArgument("CONFIGID"));
        assertFalse(util.NativeUtil_IsInstrumentedSession());

        launch(new Intent().putExtra("CONFIGID", "cfg-42").putExtra("LEVEL", 3));
        assertEquals("cfg-42", util.NativeUtil_GetRunArgument("CONFIGID"));
        // LEVEL was put as the int 3, and only string extras come back, so it reads as empty.
        assertEquals("", util.NativeUtil_GetRunArgument("LEVEL"));
        // A CONFIGID extra alone makes the session count as instrumented.
        assertTrue(util.NativeUtil_IsInstrumentedSession());

        // Each pair holds a PLAYGAMIRUN value and the expected answer: "FALSE" and "" give false,
        // while any other value, "0" included, gives true.
        String[][] playgamiRuns = {{"FALSE", "false"}, {"", "false"}, {"0", "true"}, {"yes", "true"}};
        for (String[] run : playgamiRuns) {
            // Each launch builds a new activity and a new NativeUtil, so no extra carries over
            // from an earlier round.
            launch(new Intent().putExtra("PLAYGAMIRUN", run[0]));
            assertEquals(run[0], Boolean.valueOf(run[1]), util.NativeUtil_IsInstrumentedSession());
        }
    }

    @Test
    public void permissionRequestsAndMessagesReachTheRunningActivityAndUnity() {
        // UnityPlayer.currentActivity must be the launched activity, since permission requests go
        // to it.
        assertEquals(activity, UnityPlayer.currentActivity);
        util.NativeUtil_RequestPermission(5, Manifest.permission.INTERNET);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(5, request.requestCode);
        assertEquals(Manifest.permission.INTERNET, request.requestedPermissions[0]);

        // In this environment a message to Unity shows up in the log under the tag
        // UnitySendMessage, written as object.method(message).
        NativeUtil.UnitySendMessage("NativeManager", "OnPermissionAllowed", "storage");
        assertEquals("NativeManager.OnPermissionAllowed(storage)",
                ShadowLog.getLogsForTag("UnitySendMessage").get(0).msg);
    }
}
