/*
 * Formats the current time, or a given time in milliseconds, with SimpleDateFormat patterns in the
 * default time zone.
 */
package com.dallanex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间格式工具
 */
public class TimeUtil {
	/** yyyyMMdd */
	public static String date8() {
		return date("yyyyMMdd", System.currentTimeMillis());
	}

	/** HHmmss */
	public static String time6() {
		return date("HHmmss", System.currentTimeMillis());
	}

	public static String date(String pattern, long millis) {
		// A new SimpleDateFormat is built on every call, so no formatter instance is shared
		// between callers.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
}
