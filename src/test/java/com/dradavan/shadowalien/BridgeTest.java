/*
 * Checks that MainActivity starts with all six plugins reachable by name and answers page calls,
 * and that ShadowAudio grants focus and reports each interruption to the page as an
 * audioFocusChanged event.
 */
package com.dradavan.shadowalien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
  @Test
  public void startsWithTheSixPluginsAndAnswersThePage() throws Exception {
    Page page = new Page();
    for (String name : new String[] {"ShadowAudio", "ShadowAuth", "ShadowBilling", "ShadowRewarded", "ShadowStorage", "ShadowNotifications"}) {
      assertNotNull(name, page.activity.getBridge().getPlugin(name));
    }
    // The configuration call returns both the production adUnit and the testAdUnit.
    JSONObject configuration = page.call("ShadowRewarded", "configuration", "{}").getJSONObject("data");
    assertEquals("ca-app-pub-0000000000000000/0000000000", configuration.getString("adUnit"));
    assertEquals("ca-app-pub-3940256099942544/5224354917", configuration.getString("testAdUnit"));
  }

  @Test
  public void audioFocusIsGrantedAndEachLossReachesThePage() throws Exception {
    Page page = new Page();
    String listener = page.listen("ShadowAudio", "audioFocusChanged");
    assertTrue(page.call("ShadowAudio", "requestFocus", "{}").getJSONObject("data").getBoolean("granted"));
    AudioManager audio = page.activity.getSystemService(AudioManager.class);
    // Calls the listener the plugin attached to its focus request, as the system does on a lasting
    // loss.
    shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener()
      .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    page.activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    // Lets the loss and noisy events land before the pause, so the background event follows them
    // in the list.
    page.events(listener);
    page.controller.pause();
    List<JSONObject> events = page.events(listener);
    // Every event has granted false and a reason, in the order they happened: loss, noisy,
    // background.
    assertEquals("[{\"granted\":false,\"reason\":\"loss\"}, {\"granted\":false,\"reason\":\"noisy\"}, "
      + "{\"granted\":false,\"reason\":\"background\"}]", events.toString());
    assertTrue(page.call("ShadowAudio", "abandonFocus", "{}").getBoolean("success"));
  }
}
