/*
 * Runs a rewarded-ad flow for the web layer and keeps a per-attempt receipt of an earned reward in
 * encrypted storage. show checks the attempt, player and ad unit, and resolves at once if a
 * matching receipt already exists. Otherwise it goes through consent (skipped for the test unit),
 * SDK initialization and loading, and finish is the exit that resolves or rejects the pending call
 * after saving any reward. The pending call, the generation counter and the captured token hash
 * are shared by every callback, and each callback compares them before acting so callbacks from an
 * earlier call do nothing. getReceipt and acknowledge let the web side read the receipt and then
 * clear it.
 */
package com.dradavan.shadowalien;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

@CapacitorPlugin(name = "ShadowRewarded")
public class ShadowRewardedPlugin extends Plugin {
    /**
     * Accepted alongside the build's configured unit; choosing it sets test mode, which skips the
     * consent step.
     */
    private static final String TEST_UNIT = "ca-app-pub-3940256099942544/5224354917";
    private static final String RECEIPT = "rewardedReceipt";
    private final Handler main = new Handler(Looper.getMainLooper());
    private ConsentInformation consent;
    /**
     * pending is the call in progress, or null when idle; timeout is rebuilt on each show and
     * bound to that call, so when it fires it can only finish the call it was made for.
     */
    private PluginCall pending; private Runnable timeout;
    /**
     * These are captured when show starts; tokenHash is compared again when the ad loads and when
     * the receipt is saved, so a reward is never recorded under an account that changed in
     * between.
     */
    private String activeUnit, activeMode, attempt, playerId, tokenHash;
    /**
     * showing marks that the ad has been handed to the SDK to display, after which cancel no
     * longer ends the call; foreground follows pause and resume.
     */
    private boolean initialized, showing, earned, foreground = true;
    /**
     * Incremented when a call starts and when it finishes; load and reward callbacks capture it
     * and ignore themselves once it has moved on.
     */
    private int generation;
    /**
     * A missing token throws, so callers report an unsaved account as a storage failure.
     */
    private String currentHash() throws Exception {
        String token = ShadowStoragePlugin.readStored(getContext(), "token");
        if (token == null) throw new IllegalStateException();
        return ShadowNotificationsPlugin.hash(token);
    }
    // A stored receipt is dropped once the account token changes or it is older than two hours.
    private org.json.JSONObject receipt() throws Exception {
        // Reading, checking and deleting happen under the shared storage lock so a concurrent
        // write cannot slip in between; null means no receipt is stored.
        synchronized (ShadowStoragePlugin.LOCK) {
            String raw = ShadowStoragePlugin.readStored(getContext(), RECEIPT); if (raw == null) return null;
            org.json.JSONObject value = new org.json.JSONObject(raw);
            if (!value.optString("tokenHash").equals(currentHash())
                || System.currentTimeMillis() - value.optLong("earnedAt") > 2 * 60 * 60 * 1000) {
                ShadowStoragePlugin.removeStored(getContext(), RECEIPT); value = null;
            } return value;
        }
    }
    /**
     * A receipt counts only for the attempt and player the caller passes; missing arguments become
     * empty strings, which never equal a receipt written after show's format checks.
     */
    private boolean matches(org.json.JSONObject value, PluginCall call) {
        return value != null && value.optString("attempt").equals(call.getString("attempt", ""))
            && value.optString("playerId").equals(call.getString("playerId", ""));
    }
    private JSObject result(boolean rewarded, String currentAttempt) {
        JSObject value = new JSObject(); value.put("earned", rewarded);
        // mode falls back to verified until a show call has set it.
        value.put("attempt", currentAttempt); value.put("mode", activeMode == null ? "verified" : activeMode);
        return value;
    }
    @PluginMethod
    public void configuration(PluginCall call) {
        // Reports verified mode regardless of which unit a later show call picks.
        JSObject value = new JSObject(); value.put("configured", true); value.put("mode", "verified");
        value.put("adUnit", BuildConfig.ADMOB_REWARDED_UNIT_ID); value.put("testAdUnit", TEST_UNIT); call.resolve(value);
    }
    @PluginMethod
    public void getReceipt(PluginCall call) {
        try {
            org.json.JSONObject value = receipt();
            // earned is true only when the stored receipt matches this attempt and player; the
            // reported mode then comes from the receipt, defaulting to test when the field is
            // absent.
            JSObject result = result(matches(value, call), call.getString("attempt", ""));
            if (value != null) result.put("mode", value.optString("mode", "test"));
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Your earned ad could not be checked. Please retry.", "AD_STORAGE");
        }
    }
    @PluginMethod
    public void acknowledge(PluginCall call) {
        try {
            synchronized (ShadowStoragePlugin.LOCK) {
                // Only a receipt for the same attempt and player is removed, so acknowledging one
                // attempt leaves another's receipt in place; the call resolves whether or not
                // anything matched.
                if (matches(receipt(), call)) ShadowStoragePlugin.removeStored(getContext(), RECEIPT);
            } call.resolve();
        } catch (Exception error) {
            call.reject("Your saved ad receipt could not be cleared. Please retry.", "AD_STORAGE");
        }
    }
    @PluginMethod
    public void show(PluginCall call) {
        // Runs on the UI thread, where the consent form and the ad are shown and where the shared
        // fields are checked.
        getActivity().runOnUiThread(() -> {
            if (pending != null) { call.reject("An ad is already opening.", "AD_BUSY"); return; }
            if (!foreground) { call.reject("Return to the game and try again.", "AD_ACTIVITY"); return; }
            String nextAttempt = call.getString("attempt", "");
            String nextPlayer = call.getString("playerId", "");
            String adUnit = call.getString("adUnit", "");
            // The attempt must be exactly 64 lowercase hex characters and the player 36 characters
            // of lowercase hex and hyphens; the unit must be the build unit or the test unit.
            if (!nextAttempt.matches("[a-f0-9]{64}") || !nextPlayer.matches("[a-f0-9-]{36}")
                || (!adUnit.equals(BuildConfig.ADMOB_REWARDED_UNIT_ID) && !adUnit.equals(TEST_UNIT))) {
                call.reject("This ad is not configured for this game build.", "AD_CONFIGURATION"); return;
            }
            activeUnit = adUnit; activeMode = adUnit.equals(TEST_UNIT) ? "test" : "verified";
            try {
                // A matching unexpired receipt means this attempt was already rewarded, so the
                // call resolves as earned without showing another ad.
                if (matches(receipt(), call)) { call.resolve(result(true, nextAttempt)); return; }
                // No state has been claimed yet, so a missing token rejects here without leaving
                // the plugin busy.
                tokenHash = currentHash();
            } catch (Exception error) {
                call.reject("Save your game account before opening an ad.", "AD_STORAGE"); return;
            }
            // From here the plugin belongs to this call, and every exit must go through finish to
            // release pending.
            pending = call; attempt = nextAttempt; playerId = nextPlayer; earned = false; showing = false; generation++;
            timeout = () -> finish(call, "Ad loading timed out. Please try again.", "AD_TIMEOUT");
            if (activeMode.equals("test")) { initialize(call); return; }
            consent = UserMessagingPlatform.getConsentInformation(getContext());
            // Both the success and failure paths end by checking canRequestAds, so consent given
            // earlier still allows ads when the update request fails.
            consent.requestConsentInfoUpdate(getActivity(), new ConsentRequestParameters.Builder().build(), () -> {
                if (pending != call) return;
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(getActivity(), formError -> {
                    if (pending != call) return;
                    if (consent.canRequestAds()) initialize(call);
                    else finish(call, "Ads are unavailable with these privacy settings.", "AD_CONSENT");
                });
            }, formError -> { if (pending == call) { if (consent.canRequestAds()) initialize(call);
                else finish(call, "Could not load ad privacy settings. Please try again.", "AD_CONSENT"); } });
        });
    }
    private void initialize(PluginCall call) {
        if (pending != call) return;
        // The 30-second timer is restarted here and covers initialization and loading; onAdLoaded
        // clears it before the ad is shown.
        main.removeCallbacks(timeout); main.postDelayed(timeout, 30000);
        // initialized stays true for the plugin's lifetime, so later calls go straight to loading.
        if (initialized) { load(call); return; }
        RequestConfiguration configuration = new RequestConfiguration.Builder()
            .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G).build();
        MobileAds.setRequestConfiguration(configuration);
        try {
            // The completion is reposted to the main handler; if the call finished meanwhile,
            // initialized is still set but nothing loads.
            MobileAds.initialize(getContext(), status -> main.post(() -> {
                initialized = true; if (pending == call) load(call);
            }));
        } catch (Exception error) {
            finish(call, "The ad service could not start. Please try again.", "AD_INITIALIZE");
        }
    }
    private void load(PluginCall call) {
        // The captured generation lets callbacks from this load recognise that their call has
        // already finished.
        if (pending != call) return; final int request = generation;
        RewardedAd.load(getContext(), activeUnit, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override public void onAdFailedToLoad(LoadAdError error) {
                if (pending != call || request != generation) return;
                // No-fill and network errors get their own message and code; every other load
                // error maps to AD_LOAD.
                String message = error.getCode() == AdRequest.ERROR_CODE_NO_FILL
                    ? "No ad is available right now. Please try again shortly."
                    : error.getCode() == AdRequest.ERROR_CODE_NETWORK_ERROR
                        ? "Could not connect to the ad service. Check your connection."
                        : "The ad could not load. Please try again.";
                finish(call, message, error.getCode() == AdRequest.ERROR_CODE_NO_FILL ? "AD_NO_FILL"
                    : error.getCode() == AdRequest.ERROR_CODE_NETWORK_ERROR ? "AD_NETWORK" : "AD_LOAD");
            }
            @Override public void onAdLoaded(RewardedAd ad) {
                if (pending != call || request != generation) return;
                // The account is checked again before showing, because the token may have changed
                // while consent and loading ran.
                try { if (!tokenHash.equals(currentHash())) {
                    finish(call, "Your account changed. Open the saved run again.", "AD_ACCOUNT_CHANGED"); return; } }
                catch (Exception error) { finish(call, "Your account could not be checked. Please retry.", "AD_STORAGE"); return; }
                // The ad is shown only into a visible, live activity; otherwise the call ends with
                // AD_ACTIVITY.
                if (!foreground || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    finish(call, "Return to the game and try again.", "AD_ACTIVITY"); return;
                }
                main.removeCallbacks(timeout);
                ad.setServerSideVerificationOptions(new ServerSideVerificationOptions.Builder()
                    .setCustomData(attempt).build());
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override public void onAdDismissedFullScreenContent() { finish(call, null, null); }
                    @Override public void onAdFailedToShowFullScreenContent(AdError error) {
                        finish(call, "The ad could not open. Please try again.", "AD_SHOW"); } });
                // From here only dismissal, a show failure or activity destruction finishes the
                // call.
                showing = true;
                try { ad.show(getActivity(), reward -> {
                    if (pending != call || request != generation) return;
                    // The receipt is written as soon as the reward arrives so it survives the app
                    // closing before dismissal; a failure here is ignored because finish tries the
                    // save again.
                    earned = true; try { saveEarned(); } catch (Exception ignored) { }
                }); } catch (Exception error) { finish(call, "The ad could not open. Please try again.", "AD_SHOW"); }
            } });
    }
    private void saveEarned() throws Exception {
        synchronized (ShadowStoragePlugin.LOCK) {
            // Refuses to write if the account token changed since show, which finish turns into an
            // AD_STORAGE rejection.
            if (!tokenHash.equals(currentHash())) throw new IllegalStateException();
            org.json.JSONObject value = new org.json.JSONObject();
            value.put("attempt", attempt); value.put("playerId", playerId); value.put("tokenHash", tokenHash);
            value.put("earnedAt", System.currentTimeMillis()); value.put("mode", activeMode);
            ShadowStoragePlugin.writeStored(getContext(), RECEIPT, value.toString());
        }
    }
    private void finish(PluginCall call, String message, String code) {
        if (pending != call) return; if (timeout != null) main.removeCallbacks(timeout);
        // An earned reward overrides any error: if saving succeeds the call resolves as earned,
        // and if it fails the call is rejected with a storage error even though the ad finished.
        if (earned) { try { saveEarned(); message = null; code = null; } catch (Exception error) {
            message = "Your ad finished, but its receipt could not be saved. Please retry.";
            code = "AD_STORAGE"; } }
        boolean rewarded = earned; String currentAttempt = attempt;
        // The flags are read into locals before reset, and bumping generation also turns this
        // call's remaining ad callbacks into no-ops.
        pending = null; showing = false; earned = false; generation++;
        if (message == null) call.resolve(result(rewarded, currentAttempt));
        else call.reject(message, code);
    }
    @PluginMethod
    public void cancel(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Only a call still in consent, initialization or loading is ended, resolving as not
            // earned; the cancel call itself resolves in every case.
            PluginCall current = pending; if (current != null && !showing) finish(current, null, null); call.resolve();
        });
    }
    @PluginMethod
    public void privacyOptions(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Rejected while an ad call is pending, so the consent field is not replaced during
            // show's consent flow.
            if (pending != null) { call.reject("Close the ad before changing privacy settings.", "AD_BUSY"); return; }
            consent = UserMessagingPlatform.getConsentInformation(getContext());
            // When the privacy options form is not required, resolves with available false instead
            // of showing anything.
            if (consent.getPrivacyOptionsRequirementStatus() !=
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                JSObject unavailable = new JSObject(); unavailable.put("available", false);
                call.resolve(unavailable); return;
            }
            UserMessagingPlatform.showPrivacyOptionsForm(getActivity(), formError -> {
                if (formError != null) call.reject("Could not open ad privacy settings.", "AD_CONSENT");
                else { JSObject result = new JSObject(); result.put("available", true); call.resolve(result); }
            });
        });
    }
    /**
     * Read by show and onAdLoaded to avoid opening an ad while the game is in the background.
     */
    @Override protected void handleOnPause() { foreground = false; super.handleOnPause(); }
    @Override protected void handleOnResume() { foreground = true; super.handleOnResume(); }
    @Override protected void handleOnDestroy() {
        // A pending call is rejected before the handler is cleared, which also drops its timeout.
        if (pending != null) finish(pending, "The game was closed. Reopen the saved run to continue.", "AD_ACTIVITY");
        main.removeCallbacksAndMessages(null); super.handleOnDestroy();
    }
}
