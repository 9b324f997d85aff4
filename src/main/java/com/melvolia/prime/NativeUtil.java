/*
 * Answers device, memory, disk and launch-argument queries, pushes data to S3 and requests
 * permissions for Unity, through a shared instance created on demand. setContext must run before
 * the memory, audio and disk queries, which dereference mContext. The launching intent is captured
 * once at construction, and application info is fetched on the first disk query and then cached.
 * Each upload hands its parameters to a new NativeRequestHandler and returns at once, so callers
 * get no result back.
 */
package com.melvolia.prime;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.StatFs;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.math.BigInteger;

public class NativeUtil {
    private final static String TAG = "NativeUtil";

    /**
     * Created on the first instance() call and returned by each later one.
     */
    public static NativeUtil instance;
    /**
     * 1048576 bytes. Dividing by it turns byte counts into whole megabytes, dropping any
     * remainder.
     */
    private static final long MEGA_BYTE = 1024l * 1024l; // 1 MB (mega byte)

    private Context mContext;
    private ApplicationInfo mApplicationInfo;

    private boolean mIsEmulator;

    private Intent mIntent;

    public static NativeUtil instance() {
        if (null == instance) {
            instance = new NativeUtil();
        }

        return instance;
    }

    /**
     * Captures the launching intent only if a Unity activity already exists; otherwise mIntent
     * stays null and every run argument reads as "".
     */
    public NativeUtil() {
        if (UnityPlayer.currentActivity != null) {
            mIntent = UnityPlayer.currentActivity.getIntent();
        }
    }

    public void setContext(Context context) {
        mContext = context;
        // Emulator detection runs once here. NativeUtil_IsEmulator and NativeUtil_IsX86_64 return
        // this stored result.
        mIsEmulator = EmulatorDetector.isEmulator(mContext);
    }

    public boolean NativeUtil_LowMemoryByApp() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        // lowMemory describes the system as a whole, not this app.
        return mi.lowMemory;
    }

    public boolean NativeUtil_IsEmulator() {
        return mIsEmulator;
    }

    public boolean NativeUtil_IsX86_64() {
        // An emulator counts as x86_64 whatever os.arch says.
        if (mIsEmulator || NativeUtil_GetSystemProperty("os.arch").startsWith("x86_64")) {
            return true;
        }

        return false;
    }

    public int NativeUtil_UsedMemoryByAppInMB() {
        // Debug.getPss reports kilobytes, so dividing by 1024 gives whole megabytes: 153600 KB
        // becomes 150.
        long mem = Debug.getPss() / 1024;

        return (int) mem;
    }

    public int NativeUtil_UsedMemoryByAppInKB() {
        long mem = Debug.getPss();

        return (int) mem;
    }

    public int NativeUtil_FreeMemoryInMB() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        // availMem is in bytes, so 2147483648 / 1048576 = 2048.
        long mem = mi.availMem / MEGA_BYTE;

        return (int) mem;
    }

    public int NativeUtil_ThresholdMemoryInMB() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        long mem = mi.threshold / MEGA_BYTE;

        return (int) mem;
    }

    public int NativeUtil_HeapUsedNativeDirty() {
        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);

        long mem = memInfo.nativePrivateDirty;
        // The int cast applies before the division. nativePrivateDirty is in kilobytes, so 51200
        // becomes 50.
        return (int) mem / 1024;
    }

    public int NativeUtil_HeapTotalPrivateDirty() {
        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);

        long mem = memInfo.getTotalPrivateDirty();
        return (int) mem / 1024;
    }

    public String NativeUtil_BuildBoard() {
        return android.os.Build.BOARD;
    }

    public boolean NativeUtil_IsMusicPlaying() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isMusicActive();
    }

    public String NativeUtil_BuildHardware() {
        return android.os.Build.HARDWARE;
    }

    public String NativeUtil_BuildDevice() {
        return android.os.Build.DEVICE;
    }

    public String NativeUtil_BuildFingerprint() {
        return android.os.Build.FINGERPRINT;
    }

    public void NativeUtil_Log(String message, String filterKey) {
        Log.d(filterKey, message);
    }

    public void NativeUtil_MakeS3Request(String fullUrl, String s3Bucket, String key, String dateFormatted, String authorizationHeader, String dataToPush) {
        Log.d(TAG, String.format("MakeS3Request called from java with args: %s, %s, %s, %s",
                fullUrl, s3Bucket, key, dateFormatted));

        NativeRequestHandler requestHandler = new NativeRequestHandler();
        requestHandler.setParamsString(fullUrl, s3Bucket, key, dateFormatted, authorizationHeader, dataToPush, "PUT");
        // execute returns at once, and the outcome appears only in NativeRequestHandler's log.
        requestHandler.execute();
    }

    public void NativeUtil_PushFileToS3(String fullUrl, String s3Bucket, String key, String dateFormatted, String authorizationHeader, String fileToPush) {
        Log.d(TAG, String.format("PushFileToS3 called from java with args: %s, %s, %s, %s, %s",
                fullUrl, s3Bucket, key, dateFormatted, fileToPush));

        NativeRequestHandler requestHandler = new NativeRequestHandler();
        requestHandler.setParamsFile(fullUrl, s3Bucket, key, dateFormatted, authorizationHeader, fileToPush, "PUT");
        requestHandler.execute();
    }

    public void NativeUtil_RequestPermission(int requestCode, String permission) {
        Log.d(TAG, String.format("[q%s] [code: %s] [permission: %s]", "NativeUtil_RequestPermission", requestCode, permission));
        // Needs a current Unity activity. The grant result goes to that activity's
        // onRequestPermissionsResult with the same requestCode.
        UnityPlayer.currentActivity.requestPermissions(new String[]{permission}, requestCode);
    }

    public static void UnitySendMessage(String ob, String functionName, String message) {
        Log.d(TAG, String.format("[NativeUtil_SendMessage] [Object: %s] [Method: %s] [Msg: %s]", ob, functionName, message));
        UnityPlayer.UnitySendMessage(ob, functionName, message);
    }

    public void NativeUtil_SetMaxHttpConnections(int maxConnections) {
        // Sets a process-wide system property, so it reaches any later code that reads it, not
        // just this class's uploads.
        System.setProperty("http.maxConnections", Integer.toString(maxConnections));
    }

    public String NativeUtil_GetSystemProperty(String name) {
        return System.getProperty(name);
    }

    /**
     * Get value for key in run-arguments.
     * Returns "" (empty string both when key doesn't exist, and if value is left empty)
     */
    public String NativeUtil_GetRunArgument(String key) {
        String rs = "";

        if (null != mIntent) {
            Bundle extras = mIntent.getExtras();
            if (null != extras) {
                rs = extras.getString(key, "");
            }
        }

        // "" if key was not set and fall back was not used.
        return rs;
    }

    /**
     * Returns true if the application was launched from an instrumented
     * play session, otherwise false.
     */
    public Boolean NativeUtil_IsInstrumentedSession() {
        if (!"".equals(NativeUtil_GetRunArgument("CONFIGID"))) {
            return true;
        }

        String playgamiRun = NativeUtil_GetRunArgument("PLAYGAMIRUN");
        // For example "1" or "TRUE" counts as instrumented, while "false" in any letter case or an
        // empty value does not.
        if (playgamiRun.length() > 0 && !playgamiRun.equalsIgnoreCase("False")) {
            return true;
        }

        return false;
    }

    public int NativeUtil_GetTotalDiskSpace() {
        if (!FetchApplicationInfo()) {
            return -1;
        }

        // Calculate total space
        StatFs stat = getStats(mApplicationInfo);
        long blockCount = stat.getBlockCountLong();
        long blockSize = stat.getBlockSizeLong();

        // The product and quotient are computed in BigInteger, and intValue keeps the low 32 bits.
        // For example, 1000000 blocks of 4096 bytes give 4096000000 / 1048576 = 3906.
        return BigInteger.valueOf(blockCount).multiply(BigInteger.valueOf(blockSize))
                .divide(BigInteger.valueOf(MEGA_BYTE)).intValue();
    }

    public int NativeUtil_GetFreeDiskSpace() {
        if (!FetchApplicationInfo()) {
            return -1;
        }

        // Calculate free space
        StatFs stat = getStats(mApplicationInfo);
        // Counts only bytes available to this app, which can be fewer than the free blocks, so
        // free plus busy need not equal total.
        long freeBytes = stat.getAvailableBytes();

        return BigInteger.valueOf(freeBytes).divide(BigInteger.valueOf(MEGA_BYTE)).intValue();
    }

    public int NativeUtil_GetBusyDiskSpace() {
        if (!FetchApplicationInfo()) {
            return -1;
        }

        // Calculate used space
        StatFs stat = getStats(mApplicationInfo);

        // Used space is total blocks minus free blocks, times the block size. Free blocks include
        // reserved ones that getAvailableBytes leaves out.
        return BigInteger.valueOf(stat.getBlockCountLong()).multiply(BigInteger.valueOf(stat.getBlockSizeLong()))
                .subtract(BigInteger.valueOf(stat.getFreeBlocksLong()).multiply(BigInteger.valueOf(stat.getBlockSizeLong())))
                .divide(BigInteger.valueOf(MEGA_BYTE)).intValue();
    }

    private static StatFs getStats(ApplicationInfo a) {
        // StatFs of the app's data directory, so all three disk figures describe the volume that
        // holds it.
        String path = a.dataDir;
        return new StatFs(path);
    }

    /**
     * Returns false only when the package manager cannot find this app's own package, and callers
     * then return -1. A success is cached in mApplicationInfo, so later calls skip the lookup.
     */
    private boolean FetchApplicationInfo() {
        // Fetched lazily on first use.
        if (mApplicationInfo == null) {
            PackageManager pm = this.mContext.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(this.mContext.getPackageName(), 0);
                mApplicationInfo = pi.applicationInfo;
            } catch (PackageManager.NameNotFoundException e) {
                System.out.println("isInstalledOnSdCard, NameNotFoundException: " + e.getMessage());
                return false;
            }
        }

        return true;
    }
}
