/*
 * Polls a notifications endpoint in the background, using an API key kept in private preferences,
 * and turns new unread items into system notifications. saveKey stores or clears the key and wipes
 * the stored baseline, which is the highest seen id plus an initialised flag. schedule registers a
 * unique 15-minute periodic job, and checkNow queues one extra run; both need a network
 * connection. Each doWork run fetches the list and advances the baseline. On runs after the first,
 * it posts one notification per fresh item or a single summary, and a tap opens MainActivity at
 * the URL built by openIntent.
 */
package com.selvono.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统推送轮询器：
 *  每 15 分钟用保存的 API Key 调 /openapi/v1/notifications?limit=20，
 *  把「id 大于上次见过 id」的**新且未读**条目弹成系统通知。
 *  未保存 API Key 时任务空转。
 */
public class NotifyWorker extends Worker {
    private static final String CHANNEL_ID = "lcn_notify";
    private static final String PREFS = "lcn_push";
    private static final String KEY_API = "api_key";
    /**
     * Highest item id seen so far; items at or below it are never notified again.
     */
    private static final String KEY_LAST = "last_id";
    /**
     * Set after the first successful fetch; until then a run only records the baseline.
     */
    private static final String KEY_INIT = "inited";
    private static final String API = "https://app.example/openapi/v1/notifications?limit=20";
    static final String PAGE_BASE = "https://app.example/lcc/"; // 通知点开后的页面前缀

    public NotifyWorker(@NonNull Context ctx, @NonNull WorkerParameters params) { super(ctx, params); }

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 保存/清除 API Key；变更即重置基线。 */
    public static void saveKey(Context c, String apiKey) {
        SharedPreferences p = prefs(c);
        String cur = p.getString(KEY_API, "");
        String next = apiKey == null ? "" : apiKey;
        // Saving the same key again returns here, so the current baseline and shown notifications
        // are kept.
        if (next.equals(cur)) return;
        SharedPreferences.Editor ed = p.edit().putString(KEY_API, next);
        if (next.isEmpty()) {
            ed.remove(KEY_LAST).remove(KEY_INIT);
            NotificationManagerCompat.from(c).cancelAll(); // 清除 Key 时撤掉已有通知
        } else {
            ed.remove(KEY_LAST).remove(KEY_INIT); // 换号：重新建立基线，只推之后的新消息
        }
        ed.apply();
    }

    public static void schedule(Context c) {
        Constraints net = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(NotifyWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(net).build();
        // KEEP leaves an already queued job of this name untouched, so calling this on every start
        // does not restart the period; 15 minutes is also the shortest period WorkManager allows.
        WorkManager.getInstance(c).enqueueUniquePeriodicWork("lcn_notify_poll", ExistingPeriodicWorkPolicy.KEEP, req);
    }

    /** 手动立即跑一次轮询任务。 */
    public static void checkNow(Context c) {
        OneTimeWorkRequest once = new OneTimeWorkRequest.Builder(NotifyWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // Plain enqueue, not unique: each call adds its own run, which can overlap with the
        // periodic one.
        WorkManager.getInstance(c).enqueue(once);
    }

    @NonNull @Override public Result doWork() {
        Context c = getApplicationContext();
        SharedPreferences p = prefs(c);
        String key = p.getString(KEY_API, "");
        // With no key saved, the run finishes successfully without any network call, so the
        // periodic job idles.
        if (key.isEmpty()) return Result.success();
        java.net.HttpURLConnection conn = null;
        try {
            conn = (java.net.HttpURLConnection) new URL(API).openConnection();
            conn.setRequestProperty("X-Api-Key", key);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int code = conn.getResponseCode();
            // An auth failure clears the key through saveKey, which also drops the baseline and
            // cancels shown notifications; returning success stops WorkManager from retrying with
            // the rejected key.
            if (code == 401 || code == 403) { saveKey(c, ""); return Result.success(); } // Key 失效
            // Any other non-200 status asks WorkManager to run again later with backoff.
            if (code != 200) return Result.retry();
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            try (java.io.InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096]; int n;
                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            }
            JSONObject root = new JSONObject(bos.toString("UTF-8"));
            // A missing errcode counts as -1, so such a body is treated as an error and the
            // baseline is left unchanged.
            if (root.optInt("errcode", -1) != 0) return Result.success();
            JSONObject data = root.optJSONObject("data");
            JSONArray list = data == null ? new JSONArray() : data.optJSONArray("list");
            // An empty or missing list still sets the baseline below, so the first item that arrives later is shown.
            if (list == null) list = new JSONArray();

            long last = p.getLong(KEY_LAST, 0);
            boolean inited = p.getBoolean(KEY_INIT, false);
            List<JSONObject> fresh = new ArrayList<>();
            long maxId = last;
            // Example: with last=40 and items 45 unread, 43 read and 41 unread, the loop gives
            // maxId=45 and fresh=[45, 41]. Read items still raise maxId, and an item without a
            // numeric id reads as 0 and is never fresh.
            for (int i = 0; i < list.length(); i++) {
                JSONObject it = list.optJSONObject(i);
                if (it == null) continue;
                long id = it.optLong("id", 0);
                if (id > maxId) maxId = id;
                if (id > last && !it.optBoolean("is_read", false)) fresh.add(it);
            }
            // The baseline is saved before the checks below, so items skipped on the first run or
            // while notifications are off are never shown later.
            p.edit().putLong(KEY_LAST, maxId).putBoolean(KEY_INIT, true).apply();

            if (!inited) return Result.success(); // 首次只建基线不弹通知
            if (fresh.isEmpty()) return Result.success();
            if (!NotificationManagerCompat.from(c).areNotificationsEnabled()) return Result.success();
            ensureChannel(c);
            // Up to three fresh items get one notification each; more are folded into one summary
            // that uses the first fresh item in response order.
            if (fresh.size() <= 3) {
                for (JSONObject it : fresh) notifyOne(c, it);
            } else {
                notifySummary(c, fresh.size(), fresh.get(0));
            }
            return Result.success();
        } catch (Exception e) {
            return Result.retry();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void ensureChannel(Context c) {
        // Channels exist only from Android 8.0; older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel returns early, so the settings below apply only when it is first
        // created.
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "业务消息", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("新需求、私信、招募、待办等站内消息");
        ch.enableLights(true);
        ch.setLightColor(0xFF4F46E5);
        nm.createNotificationChannel(ch);
    }

    private android.app.PendingIntent openIntent(Context c, String link, int seed) {
        Intent open = new Intent(c, MainActivity.class);
        open.setAction(Intent.ACTION_VIEW);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // 显式交给 MainActivity，以 ACTION_VIEW 携带完整页面 URL；相对链接拼到 PAGE_BASE 后。
        String full = (link == null || link.isEmpty()) ? (PAGE_BASE + "index.html")
                : (link.startsWith("http") ? link : (PAGE_BASE + link));
        // Example: the link "me.html#notif" becomes PAGE_BASE + "me.html#notif", while any link
        // starting with "http" is used unchanged.
        open.setData(Uri.parse(full));
        // The seed is the request code, which keeps each notification's PendingIntent separate;
        // FLAG_IMMUTABLE gives the mutability flag that Android 12 and later require.
        return android.app.PendingIntent.getActivity(c, seed, open,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
    }

    private void notifyOne(Context c, JSONObject it) {
        String title = it.optString("title", "链接官");
        String body = it.optString("body", "");
        // The item id doubles as the notification id, so posting the same item again replaces its
        // earlier notification.
        int id = (int) (it.optLong("id", System.currentTimeMillis() % 100000));
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify).setColor(0xFF4F46E5)
                .setContentTitle(title).setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(openIntent(c, it.optString("link", ""), id));
        safeNotify(c, id, b.build());
    }

    private void notifySummary(Context c, int count, JSONObject newest) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify).setColor(0xFF4F46E5)
                .setContentTitle("你有 " + count + " 条新消息")
                .setContentText(newest.optString("title", "点开查看"))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(openIntent(c, "me.html#notif", 1));
        // Every summary uses notification id 1, so a newer summary replaces the previous one.
        safeNotify(c, 1, b.build());
    }

    private void safeNotify(Context c, int id, android.app.Notification n) {
        // A SecurityException from the system is swallowed so the worker still returns success.
        try { NotificationManagerCompat.from(c).notify(id, n); } catch (SecurityException ignored) {}
    }
}
