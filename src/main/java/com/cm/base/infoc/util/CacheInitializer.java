/*
 * Holds the shared cache database that ReportClient reads and writes from several threads.
 */
package com.cm.base.infoc.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 缓存数据库：一张表 cache（id, record），每行一条 JSON 记录
 */
public final class CacheInitializer {
	public static final String TABLE = "cache";

	public static SQLiteDatabase database;

	public static synchronized void init(Context context) {
		// Calling init again keeps the open database, even when a different context is passed.
		if (database == null) {
			database = context.openOrCreateDatabase("kinfoc_cache.db", Context.MODE_PRIVATE, null);
			// AUTOINCREMENT ids always grow and are never reused, which upload's "id <= lastId"
			// delete depends on.
			database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, record TEXT)");
		}
	}
}
