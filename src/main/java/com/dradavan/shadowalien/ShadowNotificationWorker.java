/*
 * Polls the notifications endpoint in the background with the stored bearer token, copies the
 * server's reminder settings into local preferences, and posts one notification summarizing new
 * unread items. The token, binding and preferences are read and written only while holding
 * ShadowStoragePlugin.LOCK. The lock is released during the network call and the token is checked
 * again afterwards, so a logout or new login mid-request discards the response. Ids already
 * notified live in a "seen" JSON map of id to createdAt so later runs do not repeat them.
 */
package com.dradavan.shadowalien;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ShadowNotificationWorker extends Worker {
    public ShadowNotificationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override public Result doWork() {
        Context context = getApplicationContext();
        String token;
        synchronized (ShadowStoragePlugin.LOCK) {
            // An unbound app or an unreadable token ends with success, so WorkManager does not
            // keep retrying a job that has nothing to do.
            if (!ShadowNotificationsPlugin.validBinding(context)) return Result.success();
            try { token = ShadowStoragePlugin.readStored(context, "token"); }
            catch (Exception ignored) { return Result.success(); }
        }
        HttpURLConnection connection = null;
        try {
            URL url = URI.create(System.getProperty("shadowalien.notifications", "https://api.shadow-notify.example") + "/shadow-alien/api/notifications?page=1").toURL();
            connection = (HttpURLConnection) url.openConnection();
            // A 3xx response is not followed; it then falls through to the non-200 check below and
            // ends as failure.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000); connection.setReadTimeout(15000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                synchronized (ShadowStoragePlugin.LOCK) {
                    // State is cleared only if the rejected token is still the stored one, so a
                    // token saved by a newer login while this request ran is kept.
                    if (token.equals(ShadowStoragePlugin.readStored(context, "token"))) ShadowNotificationsPlugin.clearState(context);
                }
                return Result.success();
            }
            // For example, 503 or 429 schedules a retry, while 404 or 400 fails permanently.
            if (status != HttpURLConnection.HTTP_OK) return status >= 500 || status == 429 ? Result.retry() : Result.failure();
            // Response body is capped at 128 KiB
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(); try (InputStream input = connection.getInputStream()) { byte[] chunk = new byte[4096]; int n; while ((n = input.read(chunk)) != -1) { if (buffer.size() + n > 131072) return Result.failure(); buffer.write(chunk, 0, n); } }
            org.json.JSONObject body = new org.json.JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
            // A missing "items" or "preferences" key throws, which the generic catch turns into a
            // retry.
            org.json.JSONArray items = body.getJSONArray("items");
            org.json.JSONObject prefs = body.getJSONObject("preferences");
            synchronized (ShadowStoragePlugin.LOCK) {
                // Rechecked after the network call because the lock was released while waiting for
                // the server.
                if (isStopped() || !ShadowNotificationsPlugin.validBinding(context) || !token.equals(ShadowStoragePlugin.readStored(context, "token"))) return Result.success();
                SharedPreferences local = ShadowNotificationsPlugin.prefs(context);
                // An out-of-range hour such as 25 falls back to 18.
                int hour = prefs.optInt("reminderHour", 18); if (hour < 0 || hour > 23) hour = 18;
                // The local default for dailyReminder is false while the server default is true,
                // so a first sync with nothing stored counts as changed.
                boolean reminderChanged = hour != local.getInt("reminderHour", 18) || prefs.optBoolean("dailyReminder", true) != local.getBoolean("dailyReminder", false);
                if (!local.edit().putBoolean("dailyReminder", prefs.optBoolean("dailyReminder", true)).putInt("reminderHour", hour).commit()) return Result.retry();
                ShadowNotificationsPlugin.scheduleDaily(context, reminderChanged);
                // The reminder settings above are saved even when in-app updates are off or not
                // permitted.
                if (!prefs.optBoolean("inApp", true) || !ShadowNotificationsPlugin.permitted(context, ShadowNotificationsPlugin.UPDATES)) return Result.success();
                // Drop seen ids older than one week before the server's current time
                org.json.JSONObject seen = new org.json.JSONObject(local.getString("seen", "{}")); long cutoff = body.getLong("serverNow") - 7L * 86400000L;
                // Entries whose value is missing or not a number read as 0 and are always dropped.
                java.util.Iterator<String> existing = seen.keys(); while (existing.hasNext()) if (seen.optLong(existing.next()) < cutoff) existing.remove();
                int count = 0; org.json.JSONObject first = null;
                for (int i = 0; i < Math.min(50, items.length()); i++) {
                    org.json.JSONObject item = items.getJSONObject(i); String id = item.optString("id"), kind = item.optString("kind");
                    // Ids must be 36 characters of lowercase hex or hyphens; read, already seen,
                    // or older-than-cutoff items are skipped.
                    if (!id.matches("[a-f0-9-]{36}") || !ShadowNotificationsPlugin.destination(item.optString("destination")) || item.optLong("createdAt") < cutoff || !item.isNull("readAt") || seen.has(id)) continue;
                    if ((kind.startsWith("global") || kind.equals("comeback")) && !prefs.optBoolean("challengeResults", true)) continue;
                    if (kind.startsWith("rank") && !prefs.optBoolean("rankChanges", true)) continue;
                    // Only the first qualifying item supplies the destination, but every counted
                    // id is recorded.
                    if (first == null) first = item; count++; seen.put(id, item.getLong("createdAt"));
                }
                if (first != null) {
                    // With three new items the title is "Wall Roll updates" and the text "3
                    // challenge and ranking updates are ready."
                    String title = count == 1 ? first.optString("title", "Wall Roll") : "Wall Roll updates", text = count == 1 ? first.optString("body", "A challenge or ranking update is ready.") : count + " challenge and ranking updates are ready.";
                    ShadowNotificationsPlugin.show(context, false, title.length() > 120 ? title.substring(0, 120) : title, text.length() > 400 ? text.substring(0, 400) : text, first.getString("destination"));
                }
                // Written even when nothing new arrived, so the pruning above is saved.
                if (!local.edit().putString("seen", seen.toString()).commit()) return Result.retry();
            }
            return Result.success();
        } catch (SecurityException ignored) {
            return Result.success();
        } catch (Exception ignored) {
            return Result.retry();
        } finally {
            // Runs on every path, including the early returns inside the locked block.
            if (connection != null) connection.disconnect();
        }
    }
}
