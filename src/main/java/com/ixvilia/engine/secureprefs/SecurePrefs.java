/*
 * Stores string preferences encrypted with a Tink AES-256-GCM AEAD whose keyset sits in its own
 * SharedPreferences file, wrapped by an Android Keystore master key. Construction runs init, which
 * registers Tink, builds the keyset manager, obtains the Aead and opens the data file. If a
 * keystore key failure appears anywhere in the cause chain, reset wipes both files and the master
 * key, and init runs once more. Failures are kept as a stack-trace string for getError rather than
 * thrown.
 */
package com.ixvilia.engine.secureprefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Base64;
import android.util.Log;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.aead.AesGcmKeyManager;
import com.google.crypto.tink.config.TinkConfig;
import com.google.crypto.tink.integration.android.AndroidKeysetManager;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;

public class SecurePrefs {

    private static final String LOG_TAG = "SecurePrefs";

    private static final String DATA_PREF_NAME = "stfc_secure_prefs";
    private static final String KEYSET_PREF_NAME = "stfc_secure_prefs_keyset";
    private static final String KEYSET_NAME = "stfc_secure_keyset";
    private static final String MASTER_KEY_ALIAS = "stfc_secure_master_key";
    private static final String MASTER_KEY_URI = "android-keystore://" + MASTER_KEY_ALIAS;

    private static SecurePrefs instance;

    private Aead aead;
    private SharedPreferences prefs;
    /**
     * Null after a successful init; otherwise the stack trace of the failure that ended
     * construction.
     */
    private String errorFromConstructor;

    public static SecurePrefs getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the shared instance holds no Activity.
            instance = new SecurePrefs(context.getApplicationContext());
        }
        return instance;
    }

    public SecurePrefs(Context context) {
        try {
            init(context);
        } catch (Exception e) {
            // Only keystore key failures get a reset and retry; other exceptions are recorded
            // directly. If the retry fails, its error replaces the original one.
            if (isKeystoreFailure(e)) {
                try {
                    Log.w(LOG_TAG, "Keystore failure detected. Resetting and retrying initialization.");
                    // Stored values are wiped too, because ciphertext from the old keyset cannot
                    // be decrypted by the new one.
                    reset(context);
                    init(context);
                    return;
                } catch (Exception recoveryError) {
                    Log.e(LOG_TAG, "Recovery failed after reset. SecurePrefs initialization failed.", recoveryError);
                    errorFromConstructor = Log.getStackTraceString(recoveryError);
                    return;
                }
            }
            errorFromConstructor = Log.getStackTraceString(e);
        }
    }

    public String getError() {
        return errorFromConstructor;
    }


    public void setString(String key, String value) {
        try {
            byte[] plaintext = value.getBytes(StandardCharsets.UTF_8);
            // The key is bound in as associated data, so a ciphertext copied under another key
            // fails to decrypt and getString returns the default.
            byte[] aad = key.getBytes(StandardCharsets.UTF_8);

            // A null value, or a null aead after failed construction, throws here; the catch
            // swallows it and nothing is written.
            byte[] ciphertext = aead.encrypt(plaintext, aad);
            String encoded = Base64.encodeToString(ciphertext, Base64.NO_WRAP);

            prefs.edit().putString(key, encoded).apply();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getString(String key, String defaultValue) {
        // prefs stays null when the constructor failed; nothing can be read then.
        String encoded = prefs != null ? prefs.getString(key, null) : null;
        if (encoded == null) {
            return defaultValue;
        }

        try {
            byte[] ciphertext = Base64.decode(encoded, Base64.NO_WRAP);
            byte[] aad = key.getBytes(StandardCharsets.UTF_8);

            byte[] plaintext = aead.decrypt(ciphertext, aad);

            return new String(plaintext, StandardCharsets.UTF_8);

        } catch (Exception e) {
            // Malformed Base64, a changed keyset or tampered data all end here and yield
            // defaultValue.
            e.printStackTrace();
            return defaultValue;
        }
    }

    public boolean hasKey(String key) {
        // Checks only that an entry exists, not that it decrypts.
        return prefs != null && prefs.contains(key);
    }

    public void deleteKey(String key) {
        if (prefs != null) {
            prefs.edit().remove(key).apply();
        }
    }

    private void init(Context context) throws Exception {
        // Both registrations must precede the builder so the AES-GCM key type is known.
        TinkConfig.register();
        AeadConfig.register();

        // Loads the keyset stored under KEYSET_NAME, or creates a new AES-256-GCM one, encrypted
        // with the Keystore master key.
        AndroidKeysetManager manager = new AndroidKeysetManager.Builder()
                .withSharedPref(context, KEYSET_NAME, KEYSET_PREF_NAME)
                .withKeyTemplate(AesGcmKeyManager.aes256GcmTemplate())
                .withMasterKeyUri(MASTER_KEY_URI)
                .build();

        aead = manager.getKeysetHandle().getPrimitive(Aead.class);

        prefs = context.getApplicationContext()
                .getSharedPreferences(DATA_PREF_NAME, Context.MODE_PRIVATE);

        // Clears the error left by a failed first attempt, so getError returns null whenever init
        // completes.
        errorFromConstructor = null;

    }

    private void reset(Context context) throws Exception {

        // commit is synchronous, so both files are empty before init runs again.
        context.getApplicationContext()
                .getSharedPreferences(KEYSET_PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit();

        context.getApplicationContext()
                .getSharedPreferences(DATA_PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit();

        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded before aliases can be queried.
        ks.load(null);

        if (ks.containsAlias(MASTER_KEY_ALIAS)) {
            ks.deleteEntry(MASTER_KEY_ALIAS);
        }
    }

    /**
     * Walks the whole cause chain, because the key exception may arrive wrapped in other
     * exceptions.
     */
    private static boolean isKeystoreFailure(Throwable e) {
        Throwable t = e;
        while (t != null) {
            if (t instanceof KeyPermanentlyInvalidatedException) {
                return true;
            }
            if (t instanceof UnrecoverableKeyException) {
                return true;
            }
            if (t instanceof InvalidKeyException) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }
}
