/*
 * saveRecord copies the record's table, type and values into one JSON line.
 */
package com.cm.base.infoc.model;

import android.content.ContentValues;

/**
 * 一条上报记录，type 1 普通，4 立即上报，7 页面停留
 */
public class ReportRecord {
	public int type;
	public ContentValues values;
	public String tableName;
}
