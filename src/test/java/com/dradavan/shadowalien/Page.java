package com.dradavan.shadowalien;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dradavan.shadowalien.stubs.PageWebView;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the game's page against MainActivity: posts what the page posts to window.androidBridge
 * and reads back the scripts the bridge evaluates in the WebView.
 */
final class Page {
  private static final String REPLY = "window.Capacitor.fromNative(";
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  private final MessageHandler androidBridge;
  private int callbacks;

  Page() {
    PageWebView.SCRIPTS.clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    androidBridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
  }

  /** Posts a message as the page does and returns its callbackId without waiting. */
  String post(String pluginId, String methodName, String options) {
    return post("{\"callbackId\":\"" + ++callbacks + "\",\"pluginId\":\"" + pluginId
      + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + ",\"type\":\"message\"}");
  }

  /** Posts one message exactly as the page wrote it. */
  String post(String message) {
    androidBridge.postMessage(message);
    try {
      return new JSONObject(message).getString("callbackId");
    } catch (Exception error) {
      throw new AssertionError(message, error);
    }
  }

  /** Posts a message and waits for its reply: {success, data} or {success: false, error}. */
  JSONObject call(String pluginId, String methodName, String options) {
    return reply(post(pluginId, methodName, options));
  }

  /** Adds a listener as the page does; its events come as replies to the returned callbackId. */
  String listen(String pluginId, String eventName) {
    return post(pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
  }

  /** Lets what is under way settle, then gives the data of every event the listener has had. */
  List<JSONObject> events(String listener) {
    for (int step = 0; step < 20; step++) step();
    List<JSONObject> events = new ArrayList<>();
    for (JSONObject reply : replies(listener)) events.add(reply.optJSONObject("data"));
    return events;
  }

  /** Runs the main looper, a little simulated time at a step, until the call has answered. */
  JSONObject reply(String callbackId) {
    for (int step = 0; step < 1000; step++) {
      List<JSONObject> answers = replies(callbackId);
      if (!answers.isEmpty()) return answers.get(0);
      step();
    }
    throw new AssertionError("No reply to call " + callbackId);
  }

  private static void step() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    try {
      Thread.sleep(1);
    } catch (InterruptedException error) {
      throw new AssertionError(error);
    }
  }

  /** Every reply so far to callbackId; a listener's are its events, in order. */
  static List<JSONObject> replies(String callbackId) {
    List<JSONObject> found = new ArrayList<>();
    for (String script : PageWebView.SCRIPTS) {
      if (!script.startsWith(REPLY)) continue;
      try {
        JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
        if (callbackId.equals(reply.optString("callbackId"))) found.add(reply);
      } catch (Exception error) {
        throw new AssertionError(script, error);
      }
    }
    return found;
  }
}
