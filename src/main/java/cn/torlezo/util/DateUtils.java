/*
 * Gives the current time in milliseconds and formats a date with a pattern.
 */
package cn.torlezo.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	/**
	 * 当前时间戳(毫秒)
	 */
	public static long getTimestamp() {
		return System.currentTimeMillis();
	}

	public static String getStringFromDate(Date date, String format) {
		// A new SimpleDateFormat is made on each call; that class is not thread-safe, so callers
		// never share one.
		return new SimpleDateFormat(format).format(date);
	}
}
