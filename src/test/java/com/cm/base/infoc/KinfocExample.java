/*
 * Runs the library end to end as a host app would, against a collector whose URL comes from the
 * "collector" system property. It sets reportUrl before init, then makes two cached reports and
 * one immediate report. It resumes and pauses an activity, waits five seconds for the background
 * threads, and finally runs MyJobService by hand to upload the rest.
 */
package com.cm.base.infoc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;

import com.cm.base.infoc.base.MyJobService;
import com.cm.base.infoc.base.ReportConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, run by the README:
 * mvn test -Dtest=KinfocExample -Dcollector=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner.class)
public class KinfocExample {

    @Test
    public void run() throws Exception {
        // Must come before any upload, because upload reads the URL each time it runs.
        ReportConfig.getInstance().reportUrl = System.getProperty("collector", "http://127.0.0.1:8080/");
        Application app = RuntimeEnvironment.getApplication();
        ContentValues common = new ContentValues();
        common.put("channel", "example");
        Kinfoc.init(app, "example-key", common, 30, record ->
                System.out.println("callback: table " + record.tableName + ", type " + record.type + ", " + record.values));
        System.out.println("init: reporting to " + ReportConfig.getInstance().reportUrl);

        ContentValues click = new ContentValues();
        click.put("button", "start");
        Kinfoc.report("click", click, false);
        Kinfoc.reportWithKey("level", "level=3&score=120", false);
        // The immediate report uploads the two cached records with it.
        Kinfoc.report("purchase", click, true);
        System.out.println("reported click and level (cached), purchase (immediate)");

        Robolectric.buildActivity(Activity.class).setup().pause();
        System.out.println("activity resumed and paused, session " + Kinfoc.getSessionId());
        // A fixed wait that lets the queue and upload threads finish before the job runs.
        Thread.sleep(5000);

        MyJobService job = Robolectric.buildService(MyJobService.class).create().get();
        // A null JobParameters is passed because the shadow records the outcome itself.
        job.onStartJob(null);
        // Idles the main looper on each pass so work posted there runs; the loop has no time
        // limit.
        while (!shadowOf(job).getIsJobFinished()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("MyJobService uploaded the cache, reschedule: " + shadowOf(job).getIsRescheduleNeeded());
    }
}
