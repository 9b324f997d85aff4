/*
 * Decides whether the app runs in an emulator by matching android.os.Build fields against markers
 * that emulator images put there; the context argument is not read.
 */
package com.melvolia.prime;

import android.content.Context;
import android.os.Build;

/**
 * Recognises an emulator from the values that emulator images put in android.os.Build.
 */
public class EmulatorDetector {
    /**
     * Returns true as soon as any single test matches; BRAND and DEVICE count only when both start
     * with generic.
     */
    public static boolean isEmulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.startsWith("sdk")
                || Build.PRODUCT.contains("emulator")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }
}
