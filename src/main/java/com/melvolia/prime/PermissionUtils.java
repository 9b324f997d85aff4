package com.melvolia.prime;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tells a permission that the user refused for good from one that may still be requested. Android
 * offers a rationale after a denial and stops offering it once the user chose never to be asked
 * again, so a recorded denial with no rationale on offer means never-ask-again.
 */
public class PermissionUtils {
    private static final String PREFS_NAME = "permission_status";

    public static void setShouldShowStatus(Context context, String permission) {
        prefs(context).edit().putBoolean(permission, true).apply();
    }

    public static boolean neverAskAgainSelected(Activity activity, String permission) {
        boolean denialRecorded = prefs(activity).getBoolean(permission, false);
        return denialRecorded && !activity.shouldShowRequestPermissionRationale(permission);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
