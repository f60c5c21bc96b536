/*
 * Process-wide settings that saveRecord and upload read on their worker threads.
 */
package com.cm.base.infoc.base;

import android.content.ContentValues;

/**
 * 上报配置，由 Kinfoc.init 写入
 */
public final class ReportConfig {
	private static final ReportConfig instance = new ReportConfig();

	public String appKey;
	/**
	 * Starts empty; each record copies its entries before the record's own values.
	 */
	public ContentValues commonParams = new ContentValues();
	/**
	 * saveRecord uploads once the cached row count reaches this number.
	 */
	public int cacheLimit = 30;
	/**
	 * saveRecord drops records while this is false.
	 */
	public boolean initialized;
	/**
	 * 收集服务器地址，由应用在上报前设置
	 */
	public String reportUrl;

	public static ReportConfig getInstance() {
		return instance;
	}
}
