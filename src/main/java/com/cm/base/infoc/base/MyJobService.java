/*
 * JobService whose AsyncTask asks ReportClient to upload cached data, then finishes the job from
 * the upload callback. onStartJob returns true, so the job stays open until jobFinished runs.
 * onStopJob cancels the task and asks for a reschedule.
 */
package com.cm.base.infoc.base;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Build;

import com.cm.base.infoc.callback.OnFinished;
import com.cm.base.infoc.util.Logger;

/**
 * Job Schedule，API 21 起支持
 */

@TargetApi(21)
public class MyJobService extends JobService {
	private UploadTask uploadTask;

	@Override
	public boolean onStartJob(JobParameters params) {
		Logger.log("onStartJob");

		uploadTask = new UploadTask();
		uploadTask.execute(params);

		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		Logger.log("onStopJob");
		if (uploadTask != null) {
			uploadTask.cancel(true);
		}
		return true;
	}

	final class UploadTask extends AsyncTask<JobParameters, Integer, Void> {
		@Override
		final protected Void doInBackground(JobParameters... params) {
			return uploadCachedData(params);
		}

		private Void uploadCachedData(JobParameters... params) {
			final ReportClient client = ReportClient.getInstance();
			if (client.context == null) {
				Logger.logError("初始化失败，关闭jobschedule");
				// Without a client context the job ends at once and asks to be rescheduled.
				jobFinished(params[0], true);
				return null;
			}
			Logger.log("jobschedule事件检查缓存数据");
			client.uploadCache(new OnFinished() {
				@Override
				final public void onFinished() {
					Logger.log("jobschedule执行上报完成");
					// From API 24, the job ends with a reschedule request and the client schedules
					// another upload. Earlier versions end without one.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						jobFinished(params[0], true);
						client.scheduleUpload();
					} else {
						jobFinished(params[0], false);
					}
				}
			});

			return null;
		}
	}
}
