/*
 * Exposes audio focus to the web layer. load builds the focus request on API 26 and up and
 * registers a receiver for the becoming-noisy broadcast; requestFocus and abandonFocus do their
 * work on the UI thread. Focus changes, noisy broadcasts and the activity's pause and resume all
 * report through emit as audioFocusChanged events. The foreground flag, set by pause and resume,
 * blocks new requests in the background and forces every emitted granted value to false.
 */
package com.dradavan.shadowalien;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ShadowAudio")
public class ShadowAudioPlugin extends Plugin {
  private AudioManager manager;
  private AudioFocusRequest request;
  /**
   * Starts true; cleared on pause and set again on resume.
   */
  private boolean foreground = true;
  /**
   * Last known focus state; set from request results and focus changes, cleared by abandon.
   */
  private boolean granted = false;
  private boolean registered = false;
  private final Handler main = new Handler(Looper.getMainLooper());

  private final AudioManager.OnAudioFocusChangeListener focus = change -> {
    // Only a full gain counts as granted. Example: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK emits
    // granted false with reason duck.
    granted = change == AudioManager.AUDIOFOCUS_GAIN;
    emit(granted, granted ? "gain" : change == AudioManager.AUDIOFOCUS_LOSS ? "loss" : change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? "duck" : "transient");
  };

  private final BroadcastReceiver noisy = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
        abandon();
        emit(false, "noisy");
      }
    }
  };

  @Override
  public void load() {
    manager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    // On older releases request stays null and the listener-based calls are used instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_GAME)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build())
        .setWillPauseWhenDucked(true)
        .setAcceptsDelayedFocusGain(false)
        .setOnAudioFocusChangeListener(focus, main)
        .build();
    }
    ContextCompat.registerReceiver(getContext(), noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_NOT_EXPORTED);
    // Records the registration so destroy unregisters the receiver only once.
    registered = true;
  }

  private void emit(boolean granted, String reason) {
    JSObject result = new JSObject();
    // Reported true only while in the foreground, whatever the focus state.
    result.put("granted", granted && foreground);
    result.put("reason", reason);
    notifyListeners("audioFocusChanged", result);
  }

  private void abandon() {
    if (manager != null) {
      // Mirrors the request branch: the request object on API 26 and up, the listener otherwise.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && request != null) manager.abandonAudioFocusRequest(request);
      else manager.abandonAudioFocus(focus);
    }
    granted = false;
  }

  @PluginMethod
  public void requestFocus(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // Resolves granted false instead of rejecting when the manager is missing, the app is in the
      // background or the activity is ending.
      if (manager == null || !foreground || getActivity().isFinishing() || getActivity().isDestroyed()) {
        JSObject unavailable = new JSObject();
        unavailable.put("granted", false);
        call.resolve(unavailable);
        return;
      }
      granted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? manager.requestAudioFocus(request)
        : manager.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
      JSObject result = new JSObject();
      result.put("granted", granted);
      call.resolve(result);
    });
  }

  @PluginMethod
  public void abandonFocus(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      abandon();
      call.resolve();
    });
  }

  @Override
  protected void handleOnPause() {
    foreground = false;
    abandon();
    emit(false, "background");
    super.handleOnPause();
  }

  @Override
  protected void handleOnResume() {
    foreground = true;
    // Focus is not requested again here, so it stays released until requestFocus is called.
    emit(false, "foreground");
    super.handleOnResume();
  }

  @Override
  protected void handleOnDestroy() {
    abandon();
    if (registered) {
      getContext().unregisterReceiver(noisy);
      registered = false;
    }
    // Drops any focus-change callbacks still queued on the main handler.
    main.removeCallbacksAndMessages(null);
    super.handleOnDestroy();
  }
}
