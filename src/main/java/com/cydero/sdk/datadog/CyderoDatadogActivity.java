package com.cydero.sdk.datadog;

import android.app.Activity;
import android.os.Bundle;

/**
 * The Datadog plug-in's own activity, started by Setup once the SDK is initialised. It closes
 * itself at once, so the game's activity resumes behind it.
 */
public class CyderoDatadogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
