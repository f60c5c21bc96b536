/*
 * Static entry point for event reporting that works through the shared ReportConfig and
 * ReportClient singletons. init stores the app key, common params and cache limit, and gives the
 * client its context. The first time that context is available, it registers receivers, sets an
 * hourly alarm and schedules uploads. It then attaches the one lifecycle tracker. report wraps a
 * table name and field values in a ReportRecord and hands it to ReportClient.addRecord, unless the
 * client's reportState is CLOSED. The callback and its enabled flag live here as static state that
 * ActivityLifecycleTracker reads.
 */
package com.cm.base.infoc;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.cm.base.infoc.base.ActivityLifecycleTracker;
import com.cm.base.infoc.base.ReportClient;
import com.cm.base.infoc.base.ReportConfig;
import com.cm.base.infoc.model.ReportCallback;
import com.cm.base.infoc.model.ReportRecord;
import com.cm.base.infoc.model.ReportScope;
import com.cm.base.infoc.model.ReportState;
import com.cm.base.infoc.util.CacheInitializer;
import com.cm.base.infoc.util.Logger;
import com.cm.base.infoc.util.ReportUtils;

public class Kinfoc {
    private static String version = "3.0.1";

    /**
     * reportScope and retryCount are only read through getters and never assigned here.
     */
    private static ReportScope reportScope = ReportScope.All;
    private static int retryCount = 7;
    /**
     * 是否回调
     */
    private static boolean callbackEnabled = true;

    /**
     * Set by init and exposed through getReportCallback; this class never invokes it.
     */
    private static ReportCallback reportCallback;

    private static String sdkResumeEvent = "sdk_onResume";
    private static String sdkPauseEvent = "sdk_onPause";

    /**
     * Held statically so init's unregister-then-register always acts on the same instance.
     */
    private static final ActivityLifecycleTracker tracker = new ActivityLifecycleTracker();

    public static String getVersion() {
        return version;
    }

    public static void setLogEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    /**
     * 向所有上报数据追加某些公有字段，效果同 init 初始化时传入 commonParams 字段一致。
     */
    public static void addCommonParams(Context context, final ContentValues params) {
        // 事件上报的公共参数
        if (params == null) {
            return;
        }

        ReportConfig config = ReportConfig.getInstance();
        // putAll merges into the map that init installed, and a repeated key takes the new value.
        config.commonParams.putAll(params);
    }

    public static void init(Application context, String appKey, ContentValues commonParams, int cacheLimit,
                            ReportCallback callback) {
        // Callbacks follow the last init: a null callback switches them off, and
        // ActivityLifecycleTracker then skips its pause record.
        callbackEnabled = callback != null;
        reportCallback = callback;

        ReportConfig config = ReportConfig.getInstance();
        config.appKey = appKey;
        // This replaces the whole map, so params added earlier through addCommonParams are lost on
        // a later init. Null becomes an empty map so that putAll has a target.
        config.commonParams = commonParams != null ? commonParams : new ContentValues();
        config.cacheLimit = cacheLimit;
        config.initialized = true;

        // 初始化 ReportClient
        ReportClient client = ReportClient.getInstance();
        // getBaseContext of the Application; if it is null, the auto-post setup below is skipped.
        client.context = context.getBaseContext();

        CacheInitializer.init(context.getBaseContext());

        // 初始化自动上报
        if (client.context != null && client.handler == null && client.autoPostEnabled) {
            // The handler is assigned before the try, so later init calls never repeat the
            // receiver and alarm setup. This holds even when a step inside the try throws.
            client.handler = new Handler(client.context.getMainLooper());
            try {
                Logger.log("initAutoPoster");
                // The same receiver is registered three times, with separate filters for
                // connectivity changes, locale changes and the alarm action sent below.
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                client.context.registerReceiver(client.autoPostReceiver, filter);

                IntentFilter filter1 = new IntentFilter();
                filter1.addAction(Intent.ACTION_LOCALE_CHANGED);
                client.context.registerReceiver(client.autoPostReceiver, filter1);

                IntentFilter filter2 = new IntentFilter();
                filter2.addAction("com.cm.base.infoc.kinfoc.ActivityTimer");
                client.context.registerReceiver(client.autoPostReceiver, filter2);

                Intent intent = new Intent();
                intent.setAction("com.cm.base.infoc.kinfoc.ActivityTimer");
                // Uses request code 0 and no flags, and its action matches the receiver's third
                // filter.
                PendingIntent operation = PendingIntent.getBroadcast(client.context, 0, intent, 0);
                AlarmManager am = (AlarmManager) client.context.getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    // This is an RTC alarm, first at init + 12,000 ms and then every hour. It does
                    // not wake the device.
                    am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 12000, AlarmManager.INTERVAL_HOUR, operation);
                }

                client.scheduleUpload();

            } catch (Exception e) {
                // A failure part way through is only logged, and any receivers or alarm set before
                // it stay in place.
                Logger.log(e);
            }
        }

        // The one tracker is registered once, however often init is called.
        context.unregisterActivityLifecycleCallbacks(tracker);
        context.registerActivityLifecycleCallbacks(tracker);
    }

    /**
     * 事件上报
     *
     * @param tableName             上报表名
     * @param specifyParams         上报字段
     * @param shouldPostImmediately true 时记录类型为 4，否则为 1
     */
    public static void report(final String tableName, final ContentValues specifyParams, boolean shouldPostImmediately) {
        ReportClient client = ReportClient.getInstance();
        // While the state is CLOSED, records are dropped rather than queued, and they are not
        // recovered when setReportState reopens reporting.
        if (client.reportState == ReportState.CLOSED) {
            Logger.log("上报被关闭");
            return;
        }

        Logger.log("上报数据：tableName:" + tableName);

        ReportRecord record = new ReportRecord();
        if (shouldPostImmediately) {
            record.type = 4;
        } else {
            record.type = 1;
        }
        // specifyParams is stored as given, and a null map is not rejected here.
        record.values = specifyParams;
        record.tableName = tableName;

        client.addRecord(record);
    }

    public static String getSessionId() {
        return ReportClient.getInstance().sessionId;
    }

    public static void setSessionId(String sessionId) {
        // ActivityLifecycleTracker overwrites this again when a resume comes more than 30 seconds
        // after the last pause.
        ReportClient.getInstance().sessionId = sessionId;
    }

    public static ReportScope getReportScope() {
        return reportScope;
    }

    public static int getRetryCount() {
        return retryCount;
    }

    public static int getCacheLimit() {
        return ReportConfig.getInstance().cacheLimit;
    }

    public static ReportState getReportState() {
        return ReportClient.getInstance().reportState;
    }

    public static void setReportState(Context context, ReportState reportState) {
        Logger.log("setReportState:" + reportState.toString());

        ReportClient client = ReportClient.getInstance();
        // An unchanged state returns early, so only the first log line is written.
        if (reportState == client.reportState) {
            return;
        }

        client.reportState = reportState;

        Logger.log("KinfocClient 开关状态：" + reportState.toString());
    }

    public static ReportCallback getReportCallback() {
        return reportCallback;
    }

    public static boolean isCallbackEnabled() {
        return callbackEnabled;
    }

    public static boolean isAutoPost() {
        return ReportClient.getInstance().autoPostEnabled;
    }

    @Deprecated
    public static void reportWithKey(String tableName, String keyValueList, boolean immediate) {
        // ReportUtils.toContentValues turns keyValueList into fields, and the call then goes
        // through report, so the CLOSED check applies.
        ContentValues values = ReportUtils.toContentValues(keyValueList);
        report(tableName, values, immediate);
    }
}
