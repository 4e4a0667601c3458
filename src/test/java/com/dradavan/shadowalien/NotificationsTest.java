/*
 * Runs the notification workers against a local feed server under Robolectric. Before each test,
 * NotificationServer serves accounts.json, its base goes in the shadowalien.notifications
 * property, notification permission is granted, and storing the token "account-1" binds the
 * notification state. Tests rewrite the file to change the server's answer, run workers
 * synchronously, and then read posted notifications and unique-work states.
 */
package com.dradavan.shadowalien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;

import com.dradavan.shadowalien.stubs.NotificationServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private Path data;
  private NotificationServer server;
  private Application context;
  private Page page;

  @Before
  public void serve() throws Exception {
    data = folder.newFile("accounts.json").toPath();
    server = new NotificationServer(data);
    System.setProperty("shadowalien.notifications", server.base());
    context = RuntimeEnvironment.getApplication();
    shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    page = new Page();
    page.call("ShadowStorage", "set", StorageTest.set("token", "account-1"));
  }

  @After
  public void stop() {
    server.close();
    // Clearing the property keeps a closed server's base from leaking into the next test.
    System.clearProperty("shadowalien.notifications");
  }

  private void feed(JSONObject preferences, JSONObject... items) throws Exception {
    // The file maps the account token to its items and preferences; the key must match the token
    // stored in setup.
    Files.writeString(data, new JSONObject().put("account-1",
      new JSONObject().put("items", new JSONArray(items)).put("preferences", preferences)).toString());
  }

  private static JSONObject item(String title) throws Exception {
    // A random id makes every item new to the worker, and createdAt one minute back keeps it in
    // the past.
    return new JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "rank_up").put("title", title)
      .put("body", title + " body").put("destination", "/ranks").put("createdAt", System.currentTimeMillis() - 60000);
  }

  private ListenableWorker.Result run(Class<? extends androidx.work.Worker> worker) {
    // With a SynchronousExecutor, doWork runs the worker on this thread and returns its Result
    // directly, outside WorkManager's scheduling.
    return TestWorkerBuilder.from(context, worker, new SynchronousExecutor()).build().doWork();
  }

  private List<Notification> shown() {
    return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  private WorkInfo.State work(String name) throws Exception {
    List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
    // Null when nothing of that name was ever enqueued; otherwise the first WorkInfo's state.
    return work.isEmpty() ? null : work.get(0).getState();
  }

  @Test
  public void aSyncShowsNewItemsOnceAndATapOpensTheirDestination() throws Exception {
    assertEquals(WorkInfo.State.ENQUEUED, work("shadow_alien_notification_sync"));
    JSONObject first = item("Rank up");
    feed(new JSONObject(), first);
    assertEquals(ListenableWorker.Result.success(), run(ShadowNotificationWorker.class));
    // The first sync shows the single new item with its own title and body.
    assertEquals("Rank up", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Rank up body", shown().get(0).extras.getString(Notification.EXTRA_TEXT));
    feed(new JSONObject(), first, item("Second"), item("Third"));
    run(ShadowNotificationWorker.class);
    // Two new items next to one already seen give a single summary counting 2, which replaces the
    // earlier notification because each channel keeps one id.
    assertEquals("2 challenge and ranking updates are ready.", shown().get(0).extras.getString(Notification.EXTRA_TEXT));
    Intent tap = shadowOf(shown().get(0).contentIntent).getSavedIntent();
    // The tap opens the app's custom scheme with the item's destination as its path.
    assertEquals("com.dradavan.shadowalien:/ranks", tap.getDataString());
    MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
    // The activity opened by the tap hands that same URI to the bridge.
    assertEquals(tap.getData(), opened.getBridge().getIntentUri());
    context.getSystemService(NotificationManager.class).cancelAll();
    // With notifications cleared and no new items, a further sync posts nothing, so seen items
    // never show twice.
    run(ShadowNotificationWorker.class);
    assertTrue(shown().isEmpty());
  }

  @Test
  public void serverPreferencesScheduleOrCancelTheDailyReminder() throws Exception {
    // Preferences come from the server: the sync stores dailyReminder and hour 9 and schedules the
    // reminder.
    feed(new JSONObject().put("dailyReminder", true).put("reminderHour", 9));
    run(ShadowNotificationWorker.class);
    assertEquals(WorkInfo.State.ENQUEUED, work("shadow_alien_daily_reminder"));
    run(ShadowNotificationsPlugin.Reminder.class);
    // The reminder worker posts on the daily channel, not the updates channel.
    assertEquals(ShadowNotificationsPlugin.DAILY, shown().get(0).getChannelId());
    feed(new JSONObject().put("dailyReminder", false));
    run(ShadowNotificationWorker.class);
    // Turning dailyReminder off at the server cancels the reminder on the next sync.
    assertEquals(WorkInfo.State.CANCELLED, work("shadow_alien_daily_reminder"));
  }

  @Test
  public void aRejectedTokenOrItsRemovalClearsTheState() throws Exception {
    // An unparseable answer makes the worker ask for a retry.
    Files.writeString(data, "not json");
    assertEquals(ListenableWorker.Result.retry(), run(ShadowNotificationWorker.class));
    Files.writeString(data, "{}");
    // An answer without the account counts as a rejected token: the worker succeeds, clears its
    // preferences and cancels the sync.
    assertEquals(ListenableWorker.Result.success(), run(ShadowNotificationWorker.class));
    assertTrue(ShadowNotificationsPlugin.prefs(context).getAll().isEmpty());
    assertEquals(WorkInfo.State.CANCELLED, work("shadow_alien_notification_sync"));
    // Storing the token again rebinds, so the binding hash is back in the preferences.
    page.call("ShadowStorage", "set", StorageTest.set("token", "account-1"));
    assertFalse(ShadowNotificationsPlugin.prefs(context).getAll().isEmpty());
    // Removing the token clears the state and cancels the sync again.
    page.call("ShadowStorage", "remove", "{\"key\":\"token\"}");
    assertTrue(ShadowNotificationsPlugin.prefs(context).getAll().isEmpty());
    assertEquals(WorkInfo.State.CANCELLED, work("shadow_alien_notification_sync"));
  }

  @Test
  public void onlyInAppRoutesAreDestinations() {
    assertTrue(ShadowNotificationsPlugin.destination("/"));
    assertTrue(ShadowNotificationsPlugin.destination("/runs/a-1_b"));
    // Refused: a protocol-relative path, an absolute URL, a route without its leading slash, a
    // query character, and 202 characters against the 201 allowed.
    for (String refused : new String[] {"//evil.example", "https://evil.example", "runs", "/runs?x=1", "/" + "a".repeat(201)}) {
      assertFalse(refused, ShadowNotificationsPlugin.destination(refused));
    }
  }
}
