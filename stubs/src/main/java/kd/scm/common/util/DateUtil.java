// Stand-in for the vendor SCM library's DateUtil: date formatting.
package kd.scm.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	private DateUtil() {
	}

	/** The date in the pattern (SimpleDateFormat; null: "yyyy-MM-dd"), or null for no date. */
	public static String date2str(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern == null ? "yyyy-MM-dd" : pattern).format(date);
	}

	/** The text as a date in the pattern (null: "yyyy-MM-dd HH:mm:ss", else "yyyy-MM-dd"), or null. */
	public static Date string2date(String text, String pattern) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		String[] patterns = pattern != null ? new String[] { pattern } : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };
		for (String p : patterns) {
			try {
				return new SimpleDateFormat(p).parse(text.trim());
			} catch (java.text.ParseException e) {
				// the next pattern
			}
		}
		return null;
	}

	/** The start of the day months before the date. */
	public static Date getPreviousSomeMonth(Date date, int months) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MONTH, -months);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/** getPreviousSomeMonth as "yyyy-MM-dd". */
	public static String getPreviousSomeMonthStingDate(Date date, int months) {
		return new SimpleDateFormat("yyyy-MM-dd").format(getPreviousSomeMonth(date, months));
	}

	/** The last moment of the date's day. */
	public static Date getFormatDateEndMaxDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}
}
