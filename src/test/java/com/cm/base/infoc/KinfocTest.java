/*
 * Tests the reporting library with Robolectric against a local HttpServer that stands in for the
 * collector. Each POST body goes into posts, and the server answers with the status held in
 * answer, so a test can make uploads fail. The helpers poll, because records are stored and
 * uploaded on background threads. setUp resets the singletons, because every test reuses them
 * within one process.
 */
package com.cm.base.infoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cm.base.infoc.base.MyJobService;
import com.cm.base.infoc.base.ReportClient;
import com.cm.base.infoc.base.ReportConfig;
import com.cm.base.infoc.model.ReportCallback;
import com.cm.base.infoc.model.ReportRecord;
import com.cm.base.infoc.model.ReportState;
import com.cm.base.infoc.util.CacheInitializer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KinfocTest {
    /**
     * Filled from the server's thread and read by the tests with a timeout.
     */
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    private final BlockingQueue<ReportRecord> records = new LinkedBlockingQueue<>();
    /**
     * Volatile because the server thread reads it while the test thread changes it.
     */
    private volatile int answer = 200;
    private HttpServer collector;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The collector: each POST body is kept, and answered with `answer`.
        collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        collector.createContext("/", exchange -> {
            // The status is read before the body, so it is the value set when the request arrived.
            int code = answer;
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        collector.start();
        ReportConfig.getInstance().reportUrl = "http://127.0.0.1:" + collector.getAddress().getPort() + "/";
        // Each test is a new app in the same process: forget the last app's context and cache.
        ReportConfig.getInstance().initialized = false;
        ReportClient client = ReportClient.getInstance();
        client.context = null;
        client.handler = null;
        client.sessionId = null;
        client.pauseTime = 0;
        // Clearing this makes CacheInitializer.init open a database for the new app instead of
        // keeping the last test's.
        CacheInitializer.database = null;
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        collector.stop(0);
    }

    private void init(int cacheLimit, ReportCallback callback) {
        Kinfoc.init(app, "key1", values("channel", "test"), cacheLimit, callback);
    }

    private static ContentValues values(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }

    /**
     * Fails when no upload arrives within 15 seconds.
     */
    private String nextPost() throws InterruptedException {
        String post = posts.poll(15, TimeUnit.SECONDS);
        assertNotNull("nothing reached the collector", post);
        return post;
    }

    /**
     * Returns the oldest record in the upload, since upload sends rows in id order.
     */
    private static JSONObject firstLine(String post) throws Exception {
        return new JSONObject(post.split("\n")[0]);
    }

    /**
     * Polls up to 150 × 100 ms = 15 s for the row count, then asserts it.
     */
    private void awaitCached(long count) throws InterruptedException {
        for (int i = 0; i < 150 && cached() != count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, cached());
    }

    private static long cached() {
        return DatabaseUtils.queryNumEntries(CacheInitializer.database, CacheInitializer.TABLE);
    }

    /**
     * Idles the main looper on each pass so work posted there can finish the job; then requires
     * the job to have asked for a reschedule.
     */
    private void awaitJobFinished(MyJobService service) throws InterruptedException {
        for (int i = 0; i < 150 && !shadowOf(service).getIsJobFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
    }

    @Test
    public void initRegistersBroadcastsAlarmJobAndTracker() {
        // Cache limit 50 distinguishes the set value from the default of 30.
        init(50, null);
        assertEquals(50, Kinfoc.getCacheLimit());
        assertTrue(Kinfoc.isAutoPost());
        for (String action : new String[] {ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_LOCALE_CHANGED,
                "com.cm.base.infoc.kinfoc.ActivityTimer"}) {
            assertTrue(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
        }
        // Init must leave a one-hour repeating RTC alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(MyJobService.class.getName(),
                app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getService().getClassName());
        // Creating and resuming an activity is what produces a session id.
        Robolectric.buildActivity(Activity.class).setup();
        assertNotNull(Kinfoc.getSessionId());
    }

    @Test
    public void reportsWaitForCacheLimitThenReachCollector() throws Exception {
        // With limit 3, two records must stay cached, and the third must send all three.
        init(3, null);
        Kinfoc.setSessionId("s1");
        Kinfoc.report("t", values("n", "1"), false);
        Kinfoc.report("t", values("n", "2"), false);
        awaitCached(2);
        assertTrue(posts.isEmpty());
        Kinfoc.report("t", values("n", "3"), false);
        String post = nextPost();
        // Three newline-separated JSON lines, one per record.
        assertEquals(3, post.split("\n").length);
        JSONObject sent = firstLine(post);
        assertEquals("key1", sent.getString("appkey"));
        assertEquals("s1", sent.getString("sessionid"));
        assertEquals("test", sent.getString("channel"));
        // The first line is n=1, because rows go out oldest first.
        assertEquals("1", sent.getString("n"));
        // After the 200 answer, the sent rows are deleted.
        awaitCached(0);
    }

    @Test
    public void immediateReportGoesAtOnceAndStaysCachedOnFailure() throws Exception {
        init(30, null);
        // A 500 answer leaves the first immediate record in the cache.
        answer = 500;
        Kinfoc.report("now", values("n", "1"), true);
        assertEquals(1, nextPost().split("\n").length);
        answer = 200;
        Kinfoc.report("now", values("n", "2"), true);
        String post = nextPost();
        // The second upload carries the record kept from the failed attempt plus the new one.
        assertEquals(2, post.split("\n").length);
        // An immediate report is stored with type 4.
        assertEquals(4, firstLine(post).getInt("type"));
        awaitCached(0);
    }

    @Test
    public void reportWithKeySendsEachPair() throws Exception {
        init(30, null);
        // The string splits into two keys, and both reach the collector.
        Kinfoc.reportWithKey("kv", "a=1&b=2", true);
        JSONObject sent = firstLine(nextPost());
        assertEquals("1", sent.getString("a"));
        assertEquals("2", sent.getString("b"));
    }

    @Test
    public void addedCommonParamsGoWithRecordsWhoseOwnValuesWin() throws Exception {
        // Init with null common params, then add them afterwards.
        Kinfoc.init(app, "key1", null, 30, null);
        Kinfoc.addCommonParams(app, values("uid", "u7"));
        Kinfoc.addCommonParams(app, values("channel", "test"));
        Kinfoc.report("t", values("channel", "own"), true);
        JSONObject sent = firstLine(nextPost());
        assertEquals("u7", sent.getString("uid"));
        // The record's own channel overrides the common one.
        assertEquals("own", sent.getString("channel"));
    }

    @Test
    public void closedStateDropsReportsUntilOpenAgain() throws Exception {
        init(30, null);
        Kinfoc.setReportState(app, ReportState.CLOSED);
        // Reported while closed, this record is never cached, so the later upload has one line.
        Kinfoc.report("dropped", null, true);
        Kinfoc.setReportState(app, ReportState.OPEN);
        Kinfoc.report("kept", null, true);
        String post = nextPost();
        assertEquals(1, post.split("\n").length);
        assertEquals("kept", firstLine(post).getString("table"));
    }

    @Test
    public void pauseRecordsTheVisitAndUploadsTheCache() throws Exception {
        init(30, records::add);
        // Cached only, because the limit is 30 and the record is not immediate.
        Kinfoc.report("before", null, false);
        awaitCached(1);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        String session = Kinfoc.getSessionId();
        assertNotNull(session);
        // Pausing must both upload the cache and queue a type 7 visit record.
        activity.pause();
        assertTrue(nextPost().contains("\"before\""));
        // The callback sees the records in the order they were queued.
        assertEquals("before", records.poll(15, TimeUnit.SECONDS).tableName);
        ReportRecord visit = records.poll(15, TimeUnit.SECONDS);
        assertEquals(7, visit.type);
        assertEquals("86", visit.tableName);
        assertEquals("android.app.Activity", visit.values.getAsString("activity_name"));
        ReportClient client = ReportClient.getInstance();
        // The visit carries the client's own resumeTime and pauseTime values.
        assertEquals(client.resumeTime, (long) visit.values.getAsLong("resume_time"));
        assertEquals(client.pauseTime, (long) visit.values.getAsLong("pause_time"));
        // Resuming again must keep the same session id.
        activity.resume();
        assertEquals(session, Kinfoc.getSessionId());
    }

    @Test
    public void callbacksFollowTheLastInitAndOnePauseMakesOneRecord() throws Exception {
        init(30, null);
        // No callback is set here; the first immediate upload must not contain a "86" record.
        Robolectric.buildActivity(Activity.class).setup().pause();
        Kinfoc.report("after", null, true);
        assertFalse(nextPost().contains("\"86\""));
        // A second init replaces the callback, so from here on records reach the records queue.
        init(30, records::add);
        Robolectric.buildActivity(Activity.class).setup().pause();
        Kinfoc.report("after", null, true);
        // The second pause yields exactly one "86" record, ahead of "after".
        assertEquals("86", records.poll(15, TimeUnit.SECONDS).tableName);
        assertEquals("after", records.poll(15, TimeUnit.SECONDS).tableName);
    }

    @Test
    public void jobUploadsCacheAndSchedulesItselfAgain() throws Exception {
        init(30, null);
        Kinfoc.report("queued", null, false);
        awaitCached(1);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Clears the job init scheduled, so a single pending job afterwards proves the service
        // scheduled itself.
        scheduler.cancelAll();
        MyJobService service = Robolectric.buildService(MyJobService.class).create().get();
        // true means the job keeps running on another thread.
        assertTrue(service.onStartJob(null));
        assertTrue(nextPost().contains("\"queued\""));
        awaitJobFinished(service);
        assertEquals(1, scheduler.getAllPendingJobs().size());
    }

    @Test
    public void jobBeforeInitAsksForRescheduleAndSendsNothing() throws Exception {
        // Without init, the job must still finish, ask for a reschedule and send nothing.
        MyJobService service = Robolectric.buildService(MyJobService.class).create().get();
        service.onStartJob(null);
        awaitJobFinished(service);
        assertTrue(posts.isEmpty());
    }

    @Test
    public void connectivityBroadcastUploadsCache() throws Exception {
        init(30, null);
        Kinfoc.report("queued", null, false);
        awaitCached(1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the broadcast, so the receiver starts the upload thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nextPost().contains("\"queued\""));
    }
}
