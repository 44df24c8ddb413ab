// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The repository's date strings: "yyyyMMddHHmmss"; shorter forms ("yyyyMMdd", "yyyyMMddHHmm") are read too.
 */
public class ISODate {

	private static final String FORMAT = "yyyyMMddHHmmss";

	/**
	 * Formats a date as a repository date string.
	 */
	public static String parseDate(Date date, TimeZone timeZone) {
		if (date == null)
			return null;
		SimpleDateFormat fmt = new SimpleDateFormat(FORMAT);
		fmt.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
		return fmt.format(date);
	}

	/**
	 * Reads a repository date string; separators are ignored. Null or empty gives null.
	 */
	public static Date toDate(String iso, TimeZone timeZone) {
		if (iso == null)
			return null;
		String digits = iso.replaceAll("[^0-9]", "");
		if (digits.length() == 0)
			return null;
		if (digits.length() > FORMAT.length())
			digits = digits.substring(0, FORMAT.length());
		SimpleDateFormat fmt = new SimpleDateFormat(FORMAT.substring(0, digits.length()));
		fmt.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
		fmt.setLenient(false);
		try {
			return fmt.parse(digits);
		}
		catch (ParseException ex) {
			throw new IllegalArgumentException("Not a date: " + iso, ex);
		}
	}

	/**
	 * The current time as a repository date string.
	 */
	public static String now(TimeZone timeZone) {
		return parseDate(new Date(), timeZone);
	}
}
