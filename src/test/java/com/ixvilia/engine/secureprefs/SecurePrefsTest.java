/*
 * Checks SecurePrefs against the raw SharedPreferences files it writes, using the Robolectric
 * application as context. Values round-trip while the stored text differs from the plain value. A
 * value copied under another key, or one that is not valid base64, reads as the default. A damaged
 * stored keyset leaves the instance with an error and empty reads.
 */
package com.ixvilia.engine.secureprefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurePrefsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesRoundTripEncrypted() {
        SecurePrefs prefs = SecurePrefs.getInstance(context);
        assertNull(prefs.getError());

        assertFalse(prefs.hasKey("session"));
        assertEquals("none", prefs.getString("session", "none"));

        prefs.setString("session", "token-123");
        assertTrue(prefs.hasKey("session"));
        assertEquals("token-123", prefs.getString("session", "none"));
        // The raw file holds an entry under the same key, but not the plain text.
        String stored = context.getSharedPreferences("stfc_secure_prefs", Context.MODE_PRIVATE).getString("session", null);
        assertNotEquals("token-123", stored);

        prefs.deleteKey("session");
        assertFalse(prefs.hasKey("session"));
        assertEquals("none", prefs.getString("session", "none"));
    }

    @Test
    public void aValueMovedToAnotherKeyOrDamagedReadsAsTheDefault() {
        SecurePrefs prefs = new SecurePrefs(context);
        prefs.setString("gems", "500");
        SharedPreferences raw = context.getSharedPreferences("stfc_secure_prefs", Context.MODE_PRIVATE);
        // Copies the raw stored text of gems under coins and puts a string that is not valid
        // base64 under broken; apply updates the in-memory preferences at once, so the reads below
        // see both.
        raw.edit().putString("coins", raw.getString("gems", null)).putString("broken", "not base64!").apply();

        // hasKey only checks that an entry exists, while getString falls back to the default
        // because the moved value is not accepted under coins.
        assertTrue(prefs.hasKey("coins"));
        assertEquals("0", prefs.getString("coins", "0"));
        assertEquals("0", prefs.getString("broken", "0"));
        // A new instance reads the keyset that the first one stored.
        assertEquals("500", new SecurePrefs(context).getString("gems", "0"));
    }

    @Test
    public void aFailedStartReadsAsEmpty() {
        // commit writes the bad keyset before the constructor reads it.
        context.getSharedPreferences("stfc_secure_prefs_keyset", Context.MODE_PRIVATE)
                .edit().putString("stfc_secure_keyset", "not a keyset").commit();
        SecurePrefs prefs = new SecurePrefs(context);

        // After a failed start, reads give the default, hasKey is false, and deleteKey does not
        // throw.
        assertNotNull(prefs.getError());
        assertEquals("none", prefs.getString("session", "none"));
        assertFalse(prefs.hasKey("session"));
        prefs.deleteKey("session");
    }
}
