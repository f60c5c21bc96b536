/*
 * Tracks foreground sessions on the shared ReportClient. On resume it stamps resumeTime and starts
 * a new session id when more than 30 seconds have passed since pauseTime. On pause it stamps
 * pauseTime and, if Kinfoc callbacks are enabled, queues a type 7 record for table "86" with both
 * times and the activity name. It then asks the client to upload cached data.
 */
package com.cm.base.infoc.base;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;

import com.cm.base.infoc.Kinfoc;
import com.cm.base.infoc.model.ReportRecord;
import com.cm.base.infoc.util.Logger;
import com.cm.base.infoc.util.ReportUtils;

/**
 * 生命周期回调
 */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
	private long pausedAt;

	/**
	 * 用户可见
	 */
	@Override
	public final void onActivityResumed(Activity activity) {

		Logger.log(" onActivityResumed name:" + activity.getLocalClassName());

		ReportClient client = ReportClient.getInstance();
		// 距上次 pause 超过 30 秒时重新生成 sessionId
		final String activityName = activity.getLocalClassName();

		Logger.log("======== onResume name:" + activityName);
		client.resumeTime = System.currentTimeMillis();
		// Example: a pause at 100,000 ms and a resume at 131,000 ms give 31,000 > 30,000, so a new
		// id is made. A resume at 130,000 ms keeps the old id.
		if (client.resumeTime - client.pauseTime > 30 * 1000) {
			client.sessionId = ReportUtils.newSessionId();
			Logger.log("setSessionid:" + client.sessionId);
		}
	}

	@Override
	public final void onActivityPaused(Activity activity) {

		Logger.log(" onActivityPaused name:" + activity.getLocalClassName());

		pausedAt = System.currentTimeMillis();

		ReportClient client = ReportClient.getInstance();
		final String activityName = activity.getLocalClassName();

		Logger.log("======== onPause name:" + activityName);

		client.pauseTime = System.currentTimeMillis();

		if (Kinfoc.isCallbackEnabled()) {
			ContentValues values = new ContentValues();
			// resumeTime is the latest resume of any activity, not necessarily this one's.
			values.put("resume_time", client.resumeTime);
			values.put("pause_time", client.pauseTime);
			values.put("activity_name", activityName);

			ReportRecord record = new ReportRecord();
			record.type = 7;
			record.values = values;
			record.tableName = "86";

			ReportClient.getInstance().addRecord(record);
		}

		// 检查缓存数据
		Logger.log("onPause 事件尝试检查缓存数据:" + activityName);
		// This runs whether or not the record above was added.
		client.uploadCache(new CacheCheckRunnable(client));
	}

	@Override
	public final void onActivityDestroyed(Activity activity) {
	}

	@Override
	public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public final void onActivityStarted(Activity activity) {
	}

	@Override
	public final void onActivityStopped(Activity activity) {
	}

	@Override
	public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
}
