/*
 * Stores a small set of account values encrypted with an AES-GCM key kept in the Android Keystore,
 * and exposes get, set and remove to the web layer. Each value is saved in private shared
 * preferences as a "v1" tag, the base64 IV and the base64 ciphertext, with the preference key
 * bound in as associated data so a value copied under another key fails to decrypt. The static
 * helpers and the plugin methods all synchronize on one lock, which other plugins also hold around
 * read-check-write steps. Saving or removing the token also calls into ShadowNotificationsPlugin.
 */
package com.dradavan.shadowalien;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

@CapacitorPlugin(name = "ShadowStorage")
public class ShadowStoragePlugin extends Plugin {
    /**
     * Shared with other plugins; Java monitors are reentrant, so code already holding it can call
     * the helpers below.
     */
    static final Object LOCK = new Object();
    private static final String ALIAS = "com.dradavan.shadowalien.account.v1";
    private static final String PREFERENCES = "shadow_alien_secure_account_v1";

    /**
     * Only these four keys are reachable from the web layer, so the rewarded receipt key is
     * handled through the static helpers alone; on a bad key the call is rejected here and null
     * tells the caller to stop.
     */
    private String allowedKey(PluginCall call) {
        String key = call.getString("key", "");
        if (!"token".equals(key) && !"recovery".equals(key)
            && !"googlePending".equals(key) && !"rewardedPending".equals(key)) {
            call.reject("Choose a supported account storage key.");
            return null;
        }
        return key;
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static SecretKey encryptionKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Reuses the key under this alias; otherwise creates a 256-bit AES key limited to GCM
        // without padding, the mode the helpers request.
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build());
        return generator.generateKey();
    }

    static String readStored(Context context, String key) throws Exception {
        synchronized (LOCK) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String payload = preferences.getString(key, null);
            if (payload == null) return null;
            // A limit of -1 keeps trailing empty fields, so a payload like "v1:abc:" still splits
            // into three parts; anything other than three parts with the v1 tag is rejected.
            String[] parts = payload.split(":", -1);
            if (parts.length != 3 || !"v1".equals(parts[0])) throw new IllegalStateException();
            byte[] iv = Base64.decode(parts[1], Base64.NO_WRAP);
            // Writes use a 12-byte GCM IV, so any other length means the payload was not produced
            // by this code.
            if (iv.length != 12) throw new IllegalStateException();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey(), new GCMParameterSpec(128, iv));
            // The associated data must be the same key name used at encryption, otherwise doFinal
            // fails authentication and throws.
            cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(Base64.decode(parts[2], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        }
    }

    static void writeStored(Context context, String key, String value) throws Exception {
        synchronized (LOCK) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates one on init and getIV reads it back for the
            // payload.
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey());
            cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
            String payload = "v1:" + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
                Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)),
                    Base64.NO_WRAP);
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            // commit writes synchronously, and its false result becomes an exception so callers
            // learn the write failed.
            if (!preferences.edit().putString(key, payload).commit()) throw new IllegalStateException();
        }
    }

    static void removeStored(Context context, String key) throws Exception {
        synchronized (LOCK) {
            if (!context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().remove(key).commit()) throw new IllegalStateException();
        }
    }

    @PluginMethod
    public void get(PluginCall call) {
        String key = allowedKey(call); if (key == null) return;
        synchronized (LOCK) {
            try {
                String stored = readStored(getContext(), key);
                // A key with nothing stored resolves as JSON null rather than rejecting.
                JSObject result = new JSObject(); result.put("value", stored == null ? JSONObject.NULL : stored);
                call.resolve(result);
            } catch (Exception error) {
                // A bad format, a failed authentication or a keystore error all surface as this
                // single message.
                call.reject("Secure account storage could not be read. Recover your account to sign in again.");
            }
        }
    }

    @PluginMethod
    public void set(PluginCall call) {
        String key = allowedKey(call); if (key == null) return;
        String value = call.getString("value");
        // Empty or missing values are refused, as are values longer than 8192 characters.
        if (value == null || value.isEmpty() || value.length() > 8192) {
            call.reject("Choose a supported account value."); return;
        }
        synchronized (LOCK) {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, encryptionKey());
                cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
                String payload = "v1:" + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
                    Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)),
                        Base64.NO_WRAP);
                if (!preferences().edit().putString(key, payload).commit()) throw new IllegalStateException();
                // If this throws, the call is rejected even though the new token is already
                // committed.
                if ("token".equals(key)) ShadowNotificationsPlugin.validBinding(getContext());
                call.resolve();
            } catch (Exception error) {
                call.reject("Secure account storage could not be saved. Please try again.");
            }
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String key = allowedKey(call); if (key == null) return;
        synchronized (LOCK) {
            if (preferences().edit().remove(key).commit()) {
                // Notification state is cleared only after the token's removal has been committed.
                if ("token".equals(key)) ShadowNotificationsPlugin.clearState(getContext());
                call.resolve();
            } else {
                call.reject("Secure account storage could not be cleared. Please try again.");
            }
        }
    }
}
