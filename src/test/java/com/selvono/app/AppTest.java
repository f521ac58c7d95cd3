/*
 * Runs the app under Robolectric against a local HTTP server that holds notification items per
 * key, and drives each NotifyWorker poll by hand through the WorkManager test driver. Each test
 * seeds items, saves a key, polls, then checks the posted notifications, the stored key or the
 * page a tap opens. A key's first poll is expected only to record a baseline; later polls post
 * unread items above it, fold four new items into one summary, and clear the key on a rejection.
 */
package com.selvono.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.selvono.app.stubs.NotificationApi;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String HOME = "https://app.example/lcc/index.html";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    private NotificationApi api;
    private WorkManager wm;

    @Before public void setUp() throws Exception {
        // Must come before getInstance; the test WorkManager runs work synchronously, so
        // setAllConstraintsMet finishes the poll before its state is read.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        wm = WorkManager.getInstance(ctx);
        // A fresh server per test points lcn.site at its own port, and tearDown stops it.
        api = new NotificationApi();
    }

    @After public void tearDown() { api.stop(); }

    /**
     * For example, item(3, "new", null, false) gives
     * {"id":3,"title":"new","body":"b3","is_read":false}; the link field is left out when link is
     * null, and title goes in unescaped.
     */
    private static String item(long id, String title, String link, boolean read) {
        return "{\"id\":" + id + ",\"title\":\"" + title + "\",\"body\":\"b" + id + "\","
                + (link == null ? "" : "\"link\":\"" + link + "\",") + "\"is_read\":" + read + "}";
    }

    /**
     * WorkManager tags each request with its worker class name, so this finds every NotifyWorker
     * request.
     */
    private List<WorkInfo> polls() throws Exception { return wm.getWorkInfosByTag(NotifyWorker.class.getName()).get(); }

    /** Runs one poll the way the app asks for it (checkNow) once its network is there. */
    private WorkInfo.State poll() throws Exception {
        NotifyWorker.checkNow(ctx);
        for (WorkInfo w : polls()) {
            // A retried request stays ENQUEUED but has a run attempt, so it is skipped and the
            // request just added by checkNow runs instead.
            if (w.getState() != WorkInfo.State.ENQUEUED || w.getRunAttemptCount() > 0) continue;
            WorkManagerTestInitHelper.getTestDriver(ctx).setAllConstraintsMet(w.getId());
            // SUCCEEDED when the poll finished, or ENQUEUED again when the worker asked for a
            // retry.
            return wm.getWorkInfoById(w.getId()).get().getState();
        }
        throw new AssertionError("no poll enqueued");
    }

    /** A key with item 1 as its baseline. */
    private void keyWithBaseline(String key) throws Exception {
        // Item 1 exists before the key's first poll, so it becomes the baseline and is not shown.
        api.add(key, item(1, "old", null, false));
        NotifyWorker.saveKey(ctx, key);
        assertEquals(WorkInfo.State.SUCCEEDED, poll());
    }

    private StatusBarNotification[] shown() { return nm.getActiveNotifications(); }

    /**
     * A rejected key reads back as an empty string, not null.
     */
    private String apiKey() { return NotifyWorker.prefs(ctx).getString("api_key", null); }

    /**
     * Opens the tap intent both in a newly started activity and through onNewIntent on one already
     * open, and requires both to load the same page.
     */
    private String pageOf(Notification n, ActivityController<MainActivity> onTop) {
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        WebView started = Robolectric.buildActivity(MainActivity.class, tap).setup().get().findViewById(R.id.web);
        String atStart = shadowOf(started).getLastLoadedUrl();
        onTop.newIntent(tap);
        assertEquals(atStart, shadowOf((WebView) onTop.get().findViewById(R.id.web)).getLastLoadedUrl());
        return atStart;
    }

    /**
     * The launcher intent is not a VIEW intent with data, so the home page loads, and exactly one
     * unique poll is enqueued.
     */
    @Test public void launcherShowsHomeAndSchedulesPoll() throws Exception {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(HOME, shadowOf((WebView) a.findViewById(R.id.web)).getLastLoadedUrl());
        List<WorkInfo> poll = wm.getWorkInfosForUniqueWork("lcn_notify_poll").get();
        assertEquals(1, poll.size());
        assertEquals(WorkInfo.State.ENQUEUED, poll.get(0).getState());
    }

    @Test public void pageSavesKeyAndChecksNow() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calls the registered LCN object directly, as page script would.
        MainActivity.Bridge lcn = (MainActivity.Bridge) shadowOf((WebView) a.findViewById(R.id.web)).getJavascriptInterface("LCN");
        lcn.saveKey("k1");
        assertEquals("k1", apiKey());
        int before = polls().size();
        lcn.checkNow();
        assertEquals(before + 1, polls().size());
    }

    @Test public void pollShowsNewUnreadItemsAboveBaseline() throws Exception {
        // add() puts each item at the front, so items 2 and then 1 both sit at or below the
        // baseline.
        api.add("k1", item(2, "older", null, false));
        keyWithBaseline("k1");
        assertEquals(0, shown().length);
        api.add("k1", item(3, "new", null, false));
        api.add("k1", item(4, "seen", null, true));
        // Of items 3 (unread) and 4 (read), only 3 is posted; the next poll adds nothing because
        // the baseline has moved past both.
        assertEquals(WorkInfo.State.SUCCEEDED, poll());
        assertEquals(1, shown().length);
        Notification n = shown()[0].getNotification();
        assertEquals("new", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("b3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("lcn_notify", n.getChannelId());
        assertEquals(WorkInfo.State.SUCCEEDED, poll());
        assertEquals(1, shown().length);
    }

    @Test public void tapOpensThePage() throws Exception {
        keyWithBaseline("k1");
        api.add("k1", item(2, "rel", "me.html?tab=2", false));
        api.add("k1", item(3, "abs", "https://other.example/x", false));
        api.add("k1", item(4, "none", null, false));
        poll();
        ActivityController<MainActivity> onTop = Robolectric.buildActivity(MainActivity.class).setup();
        String[] pages = new String[5];
        for (StatusBarNotification s : shown()) pages[s.getId()] = pageOf(s.getNotification(), onTop);
        assertEquals(Arrays.asList("https://app.example/lcc/me.html?tab=2", "https://other.example/x", HOME),
                Arrays.asList(pages).subList(2, 5));

        nm.cancelAll();
        // Items 5 to 8 arrive in one poll and give a single summary whose title carries the count
        // 4, whose text is the newest title t8, and which opens the notification tab of me.html.
        for (int id = 5; id <= 8; id++) api.add("k1", item(id, "t" + id, null, false));
        poll();
        assertEquals(1, shown().length);
        Notification sum = shown()[0].getNotification();
        assertEquals("你有 4 条新消息", sum.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("t8", sum.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("https://app.example/lcc/me.html#notif", pageOf(sum, onTop));
    }

    @Test public void rejectedKeyIsClearedWithItsNotifications() throws Exception {
        keyWithBaseline("k1");
        api.add("k1", item(2, "new", null, false));
        poll();
        assertEquals(1, shown().length);
        // Every request now gets 403; the poll still succeeds, the stored key becomes empty and
        // the posted notification is removed.
        api.status = 403;
        assertEquals(WorkInfo.State.SUCCEEDED, poll());
        assertEquals("", apiKey());
        assertEquals(0, shown().length);
    }

    @Test public void failedResponsesRetryAndErrcodeShowsNothing() throws Exception {
        keyWithBaseline("k1");
        // A 500 and then a non-JSON body each leave the work ENQUEUED for retry, while a nonzero
        // errcode succeeds and shows nothing.
        api.status = 500;
        assertEquals(WorkInfo.State.ENQUEUED, poll());
        api.status = 200;
        api.body = "<html>busy</html>";
        assertEquals(WorkInfo.State.ENQUEUED, poll());
        api.body = "{\"errcode\":1,\"data\":{\"list\":[" + item(2, "new", null, false) + "]}}";
        assertEquals(WorkInfo.State.SUCCEEDED, poll());
        assertEquals(0, shown().length);
    }

    @Test public void notificationsOffShowNothingButMoveBaseline() throws Exception {
        keyWithBaseline("k1");
        api.add("k1", item(2, "new", null, false));
        // With notifications off the poll still moves the baseline past item 2, so turning them
        // back on shows nothing.
        shadowOf(nm).setNotificationsEnabled(false);
        assertEquals(WorkInfo.State.SUCCEEDED, poll());
        assertEquals(0, shown().length);
        shadowOf(nm).setNotificationsEnabled(true);
        poll();
        assertEquals(0, shown().length);
    }

    @Test public void onlyAChangedKeyResetsBaseline() throws Exception {
        keyWithBaseline("k1");
        api.add("k1", item(2, "new", null, false));
        // Saving the same key again keeps the baseline, so item 2 still shows; a different key
        // starts a new baseline at its newest item 9.
        NotifyWorker.saveKey(ctx, "k1");
        poll();
        assertEquals(1, shown().length);

        nm.cancelAll();
        api.add("k2", item(9, "other", null, false));
        NotifyWorker.saveKey(ctx, "k2");
        poll();
        assertEquals(0, shown().length);
    }
}
