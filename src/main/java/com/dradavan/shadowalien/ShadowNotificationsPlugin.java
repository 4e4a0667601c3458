/*
 * Keeps notification state tied to one account token and shows the app's two kinds of
 * notification. validBinding compares a hash of the stored token with the one saved in a private
 * preferences file, clears everything when they differ, and keeps a six-hourly sync job enqueued
 * while a token exists. scheduleDaily turns the preferences' dailyReminder and reminderHour into a
 * daily job whose worker re-checks the binding under ShadowStoragePlugin.LOCK, then permitted,
 * then calls show. show posts under a fixed id per channel, with a tap that opens MainActivity at
 * an in-app route.
 */
package com.dradavan.shadowalien;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Notification state for one account token: the periodic feed sync, the daily reminder and the
 * notifications they show. The page calls no method here; the storage plugin and the workers do.
 */
@CapacitorPlugin(name = "ShadowNotifications")
public class ShadowNotificationsPlugin extends Plugin {
  /**
   * UPDATES and DAILY are channel ids; SYNC and REMINDER are unique work names, so enqueuing again
   * under one name keeps or replaces that single job rather than adding another.
   */
  static final String UPDATES = "shadow_alien_updates_v1";
  static final String DAILY = "shadow_alien_daily_v1";
  private static final String SYNC = "shadow_alien_notification_sync";
  private static final String REMINDER = "shadow_alien_daily_reminder";

  /**
   * The one file holding binding, dailyReminder and reminderHour, so clearState's clear() wipes
   * all three together.
   */
  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("shadow_alien_notifications_v1", Context.MODE_PRIVATE);
  }

  /**
   * Callers hold ShadowStoragePlugin.LOCK. The state is bound to a SHA-256 of the stored token; a
   * new token clears the old account's state first.
   */
  static boolean validBinding(Context context) {
    String token;
    // A read that throws counts the same as no token: state is cleared and false returned.
    try {
      token = ShadowStoragePlugin.readStored(context, "token");
    } catch (Exception error) {
      token = null;
    }
    if (token == null) {
      clearState(context);
      return false;
    }
    String binding = hash(token);
    // A missing saved binding (null) also fails equals, so the first check clears state before
    // recording the hash. The order matters: clearing afterwards would erase the binding just
    // written.
    if (!binding.equals(prefs(context).getString("binding", null))) {
      clearState(context);
      prefs(context).edit().putString("binding", binding).commit();
    }
    // KEEP leaves an already enqueued sync alone, so running this on every check does not restart
    // its six-hour period.
    Constraints network = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(SYNC, ExistingPeriodicWorkPolicy.KEEP,
      new PeriodicWorkRequest.Builder(ShadowNotificationWorker.class, 6, TimeUnit.HOURS)
        .setConstraints(network).build());
    return true;
  }

  /** The token's SHA-256 in lowercase hex: the notification binding and the rewarded receipt's tokenHash. */
  static String hash(String token) {
    try {
      StringBuilder out = new StringBuilder();
      // value & 255 maps the signed byte into 0..255, so -1 prints as "ff"; with %02x padding the
      // result is always 64 characters.
      for (byte value : MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8))) {
        out.append(String.format(Locale.ROOT, "%02x", value & 255));
      }
      return out.toString();
    } catch (Exception error) {
      // Every Java platform must provide SHA-256, and the charset is fixed, so this is not
      // expected to run; the checked exception is wrapped as unchecked.
      throw new IllegalStateException(error);
    }
  }

  static void clearState(Context context) {
    prefs(context).edit().clear().commit();
    WorkManager.getInstance(context).cancelUniqueWork(SYNC);
    WorkManager.getInstance(context).cancelUniqueWork(REMINDER);
    // Cancels every notification this app has posted, not only ids 1 and 2.
    NotificationManagerCompat.from(context).cancelAll();
  }

  /**
   * While dailyReminder is on, the reminder fires each day at reminderHour:00 local time.
   */
  static void scheduleDaily(Context context, boolean changed) {
    SharedPreferences local = prefs(context);
    if (!local.getBoolean("dailyReminder", false)) {
      WorkManager.getInstance(context).cancelUniqueWork(REMINDER);
      return;
    }
    Calendar next = Calendar.getInstance();
    // With the default 18, at 18:30 the time set is today's 18:00, which is not after now, so a
    // day is added: the first run comes about 23.5 hours later.
    next.set(Calendar.HOUR_OF_DAY, local.getInt("reminderHour", 18));
    next.set(Calendar.MINUTE, 0);
    next.set(Calendar.SECOND, 0);
    next.set(Calendar.MILLISECOND, 0);
    if (!next.after(Calendar.getInstance())) next.add(Calendar.DAY_OF_MONTH, 1);
    // changed replaces the job so a new hour takes effect; otherwise KEEP keeps the existing job
    // and its first-run time.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(REMINDER,
      changed ? ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE : ExistingPeriodicWorkPolicy.KEEP,
      new PeriodicWorkRequest.Builder(Reminder.class, 1, TimeUnit.DAYS)
        .setInitialDelay(next.getTimeInMillis() - System.currentTimeMillis(), TimeUnit.MILLISECONDS).build());
  }

  public static class Reminder extends Worker {
    public Reminder(Context context, WorkerParameters params) {
      super(context, params);
    }

    @Override public Result doWork() {
      Context context = getApplicationContext();
      // The lock keeps the token check and the showing together; success is returned even when
      // nothing is shown.
      synchronized (ShadowStoragePlugin.LOCK) {
        if (validBinding(context) && permitted(context, DAILY)) {
          show(context, true, "Wall Roll", "Today's challenge is ready.", "/");
        }
      }
      return Result.success();
    }
  }

  static boolean permitted(Context context, String channelId) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Both channels are created on first use, before the asked one's importance is read;
      // IMPORTANCE_NONE means the user blocked that channel.
      if (manager.getNotificationChannel(DAILY) == null) {
        manager.createNotificationChannel(new NotificationChannel(DAILY, "Daily reminder", NotificationManager.IMPORTANCE_DEFAULT));
      }
      if (manager.getNotificationChannel(UPDATES) == null) {
        manager.createNotificationChannel(new NotificationChannel(UPDATES, "Challenge and ranking updates", NotificationManager.IMPORTANCE_DEFAULT));
      }
      if (manager.getNotificationChannel(channelId).getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
    }
    // From Android 13 posting needs the POST_NOTIFICATIONS runtime permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    return NotificationManagerCompat.from(context).areNotificationsEnabled();
  }

  /** Only an in-app route: "/" and up to 200 letters, digits, '/', '-' or '_', never "//". */
  static boolean destination(String value) {
    // matches needs the whole string to fit: "/play/day-3" passes, "/a?b" fails on '?', and "//x"
    // is rejected by the startsWith check.
    return value != null && value.matches("/[A-Za-z0-9/_-]{0,200}") && !value.startsWith("//");
  }

  /**
   * Each channel keeps one notification id, so the next replaces the last. A tap opens MainActivity
   * at the destination on the app's custom scheme.
   */
  static void show(Context context, boolean daily, String title, String text, String destination) {
    Uri route = new Uri.Builder().scheme(context.getString(R.string.custom_url_scheme)).path(destination).build();
    Intent open = new Intent(Intent.ACTION_VIEW, route, context, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The id doubles as the PendingIntent request code, so the daily and update taps stay separate
    // intents; FLAG_IMMUTABLE is required from Android 12.
    int id = daily ? 2 : 1;
    PendingIntent tap = PendingIntent.getActivity(context, id, open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationManagerCompat.from(context).notify(id,
      new NotificationCompat.Builder(context, daily ? DAILY : UPDATES)
        .setSmallIcon(R.drawable.ic_stat_shadow)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(tap)
        .setAutoCancel(true)
        .build());
  }
}
