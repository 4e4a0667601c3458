package com.dradavan.shadowalien;

import com.dradavan.shadowalien.stubs.PageWebView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity under Robolectric, with the game's page played from the file named by
 * -Dpage, one JSON line for each message the page posts to window.androidBridge.postMessage.
 * Messages go in order, each waiting for its reply (a listener's replies are its events), and every
 * script the bridge sends back into the WebView is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class PageExample {
  @Test
  public void play() throws Exception {
    Page page = new Page();
    int printed = 0;
    for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
      if (line.isBlank()) continue;
      System.out.println("page> " + line);
      String callbackId = page.post(line);
      if (line.contains("\"addListener\"")) page.events(callbackId);
      else page.reply(callbackId);
      while (printed < PageWebView.SCRIPTS.size()) System.out.println("bridge> " + PageWebView.SCRIPTS.get(printed++));
    }
  }
}
