/*
 * Helpers for turning "k=v" strings into ContentValues and for making session ids.
 */
package com.cm.base.infoc.util;

import android.content.ContentValues;

import java.util.UUID;

public final class ReportUtils {

	/**
	 * "k1=v1&k2=v2" 转为 ContentValues
	 */
	public static ContentValues toContentValues(String keyValueList) {
		ContentValues values = new ContentValues();
		// Pairs without "=" are skipped, and the split is at the first "=" only: "a=1&b&c=x=y"
		// gives a→1 and c→x=y; a repeated key keeps its last value.
		for (String pair : keyValueList.split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2) {
				values.put(keyValue[0], keyValue[1]);
			}
		}
		return values;
	}

	/**
	 * A random UUID string is new on every call.
	 */
	public static String newSessionId() {
		return UUID.randomUUID().toString();
	}
}
