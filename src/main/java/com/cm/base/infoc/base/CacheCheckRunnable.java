/*
 * Runs after an upload attempt, used with uploadCache, and schedules a network-requiring job only
 * if rows are still cached (failed upload or records added meanwhile).
 */
package com.cm.base.infoc.base;

import com.cm.base.infoc.callback.OnFinished;

/**
 * 上报结束后仍有缓存时，安排上报任务，待有网络时发出
 */
public final class CacheCheckRunnable implements OnFinished {
	private final ReportClient client;

	public CacheCheckRunnable(ReportClient client) {
		this.client = client;
	}

	@Override
	public void onFinished() {
		if (client.cachedCount() > 0) {
			client.scheduleUpload();
		}
	}
}
