/*
 * Formats epoch milliseconds as a UTC timestamp, with a new SimpleDateFormat on each call because
 * that class is not thread-safe.
 */
package com.pelnobex.campusm.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateHelper
{
	//ISO 8601 in UTC, e.g. 2026-12-12T07:46:00Z
	public static String getTimeStamp(long millis)
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}
}
