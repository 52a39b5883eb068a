// Stand-in for the vendor SCM library's DateUtil: date formatting.
package kd.scm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	private DateUtil() {
	}

	/** The date in the pattern (SimpleDateFormat), or null for no date. */
	public static String date2str(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}
}
