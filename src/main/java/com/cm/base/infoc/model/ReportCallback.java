/*
 * Called from saveRecord on the queue thread, before the record is cached.
 */
package com.cm.base.infoc.model;

/**
 * 每条被接收的记录都会回调
 */
public interface ReportCallback {
	void onReport(ReportRecord record);
}
