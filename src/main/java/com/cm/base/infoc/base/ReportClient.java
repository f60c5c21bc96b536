/*
 * Reported records go through an async queue to saveRecord, which stores each one as a JSON line
 * in the SQLite cache table. A type 4 record, or reaching ReportConfig.cacheLimit, starts an
 * upload on a new thread. upload posts every cached line to reportUrl and deletes the sent rows
 * only when the server answers 200. Broadcasts pair an upload with CacheCheckRunnable, so leftover
 * rows get a JobScheduler job. CacheInitializer.init, ReportConfig and context must all be set
 * before records or uploads arrive.
 */
package com.cm.base.infoc.base;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.cm.base.infoc.Kinfoc;
import com.cm.base.infoc.callback.OnFinished;
import com.cm.base.infoc.model.ReportRecord;
import com.cm.base.infoc.model.ReportState;
import com.cm.base.infoc.util.CacheInitializer;
import com.cm.base.infoc.util.Logger;

/**
 * 上报客户端：记录经异步队列写入缓存，再由上报线程发往收集服务器
 */
public final class ReportClient {
	/**
	 * Built when the class loads, so the queue and its consumer exist before any caller reaches
	 * getInstance.
	 */
	private static final ReportClient instance = new ReportClient();

	/**
	 * A fixed id means each scheduleUpload replaces the pending job instead of adding another.
	 */
	private static final int JOB_ID = 1001;

	/**
	 * 60 × 60 × 1000 = 3,600,000 ms, one hour.
	 */
	private static final long UPLOAD_INTERVAL = 60 * 60 * 1000;

	/**
	 * scheduleUpload dereferences this, so it must be set before any upload can end with
	 * CacheCheckRunnable.
	 */
	public Context context;
	public Handler handler;
	public boolean autoPostEnabled = true;
	public ReportState reportState = ReportState.OPEN;
	/**
	 * Written into every record's "sessionid"; while null, org.json's put drops that key from the
	 * JSON.
	 */
	public String sessionId;
	public long resumeTime;
	public long pauseTime;

	/**
	 * 网络变化、语言变化与定时广播时上报缓存
	 */
	public final BroadcastReceiver autoPostReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.log("autoPost:" + intent.getAction());
			// The finisher checks the cache after the upload, so rows left behind become a
			// scheduled job.
			uploadCache(new CacheCheckRunnable(ReportClient.this));
		}
	};

	private final AsyncQueue<ReportRecord> queue;

	private ReportClient() {
		AsyncQueue.ConsumerHolder<ReportRecord> holder = new AsyncQueue.ConsumerHolder<>();
		// Every record offered to the queue ends up in saveRecord.
		holder.consumer = this::saveRecord;
		queue = holder.build();
	}

	public static ReportClient getInstance() {
		return instance;
	}

	public void addRecord(ReportRecord record) {
		queue.offer(record);
	}

	/**
	 * 在队列线程上：回调，写入缓存，需要时上报
	 */
	private void saveRecord(ReportRecord record) {
		ReportConfig config = ReportConfig.getInstance();
		// Records that arrive before initialisation are logged and dropped, not kept for later.
		if (!config.initialized) {
			Logger.logError("未初始化，丢弃数据:" + record.tableName);
			return;
		}
		// The callback runs before the record is stored, so it also sees records whose storage
		// then fails.
		if (Kinfoc.isCallbackEnabled()) {
			Kinfoc.getReportCallback().onReport(record);
		}
		try {
			JSONObject json = new JSONObject();
			json.put("table", record.tableName);
			json.put("type", record.type);
			json.put("appkey", config.appKey);
			json.put("sessionid", sessionId);
			json.put("time", System.currentTimeMillis());
			// Common params are merged after the fixed keys and record values last, so a record's
			// own key wins: common channel=test with record channel=own sends "own".
			for (ContentValues values : new ContentValues[] {config.commonParams, record.values}) {
				if (values != null) {
					for (String key : values.keySet()) {
						json.put(key, values.get(key));
					}
				}
			}
			ContentValues row = new ContentValues();
			row.put("record", json.toString());
			CacheInitializer.database.insert(CacheInitializer.TABLE, null, row);
		} catch (Exception e) {
			Logger.log(e);
			return;
		}
		// With cacheLimit 3, the third stored record makes the count 3 ≥ 3 and triggers an upload;
		// a type 4 record uploads whatever the count.
		if (record.type == 4 || cachedCount() >= config.cacheLimit) {
			uploadCache(null);
		}
	}

	/**
	 * Package-private so CacheCheckRunnable can read the row count.
	 */
	long cachedCount() {
		return DatabaseUtils.queryNumEntries(CacheInitializer.database, CacheInitializer.TABLE);
	}

	/**
	 * 在新线程上发出全部缓存，收集服务器返回 200 后才删除
	 */
	public void uploadCache(final OnFinished onFinished) {
		// Each call starts its own thread; upload being synchronized makes concurrent calls run
		// one after another.
		new Thread(() -> upload(onFinished)).start();
	}

	/**
	 * Holding the lock means a waiting upload reads the table only after the previous one has
	 * deleted its rows, so the same rows are not sent twice.
	 */
	private synchronized void upload(OnFinished onFinished) {
		SQLiteDatabase database = CacheInitializer.database;
		StringBuilder body = new StringBuilder();
		// Stays -1 only when the table is empty, in which case no request is made.
		long lastId = -1;
		try {
			// Ordering by id makes lastId the largest id that was sent, and the body lists records
			// oldest first.
			try (Cursor cursor = database.rawQuery("SELECT id, record FROM " + CacheInitializer.TABLE + " ORDER BY id", null)) {
				while (cursor.moveToNext()) {
					lastId = cursor.getLong(0);
					body.append(cursor.getString(1)).append('\n');
				}
			}
			// Rows inserted after the query have larger ids, so the later delete leaves them
			// cached.
			if (lastId >= 0) {
				HttpURLConnection connection = (HttpURLConnection) new URL(ReportConfig.getInstance().reportUrl).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				// 15 s to connect and 15 s to read; a timeout lands in the catch and keeps the
				// rows.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.toString().getBytes(StandardCharsets.UTF_8));
				}
				int code = connection.getResponseCode();
				connection.disconnect();
				Logger.log("上报结果:" + code);
				// Any other status, or any exception, leaves every row for the next upload.
				if (code == 200) {
					database.delete(CacheInitializer.TABLE, "id <= ?", new String[] {String.valueOf(lastId)});
				}
			}
		} catch (Exception e) {
			Logger.log(e);
		}
		// Called on the upload thread whether the attempt succeeded, failed or sent nothing.
		if (onFinished != null) {
			onFinished.onFinished();
		}
	}

	/**
	 * 需要网络时约一小时后执行 MyJobService；N 起为单次任务，由 MyJobService 重新安排
	 */
	public void scheduleUpload() {
		// The job can run only when some network is available.
		JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, MyJobService.class))
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		// From N on, a one-shot job runs after at least an hour; earlier versions get a job that
		// repeats every hour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			builder.setMinimumLatency(UPLOAD_INTERVAL);
		} else {
			builder.setPeriodic(UPLOAD_INTERVAL);
		}
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		scheduler.schedule(builder.build());
	}
}
