// Part of the host stand-in: value conversions shared by DynamicObject, filters and queries.
package stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {
	private Values() {
	}

	public static BigDecimal decimal(Object v) {
		if (v == null || v instanceof String && ((String) v).trim().isEmpty()) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		return new BigDecimal(String.valueOf(v).trim());
	}

	public static long toLong(Object v) {
		if (v instanceof DynamicObject) {
			return toLong(((DynamicObject) v).getPkValue());
		}
		BigDecimal d = decimal(v);
		return d == null ? 0L : d.longValue();
	}

	public static boolean toBoolean(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
	}

	public static String string(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) v).getPkValue());
		}
		if (v instanceof LocaleString) {
			return ((LocaleString) v).getLocaleValue();
		}
		return v.toString();
	}

	/** The value a filter or a query column sees: a referenced object by its id, an enum by its value. */
	public static Object plain(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		if (v instanceof Enum || v instanceof LocaleString) {
			return v.toString();
		}
		return v;
	}

	private static boolean numeric(Object v) {
		return v instanceof Number || v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?");
	}

	/** Compares across Long/Integer/String ids, decimals, dates and booleans; null and blank text are equal. */
	public static int compare(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		// As the database does, a blank text compared with a number is 0.
		if (a instanceof Number && b instanceof String && ((String) b).trim().isEmpty()) {
			b = 0;
		} else if (b instanceof Number && a instanceof String && ((String) a).trim().isEmpty()) {
			a = 0;
		}
		if ((a instanceof Number || b instanceof Number) && numeric(a) && numeric(b)) {
			return decimal(a).compareTo(decimal(b));
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(toBoolean(a), toBoolean(b));
		}
		String sa = a == null ? "" : string(a).trim();
		String sb = b == null ? "" : string(b).trim();
		return sa.compareTo(sb);
	}

	public static boolean same(Object a, Object b) {
		if (a == null && b == null) {
			return true;
		}
		if ((a == null || b == null) && (numeric(a) || numeric(b) || a instanceof Date || b instanceof Date)) {
			return false;
		}
		return compare(a, b) == 0;
	}

	/** A date from a Date, epoch milliseconds, or text "yyyy-MM-dd[ HH:mm:ss]" or as a Date prints itself. */
	public static Date date(Object v) {
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		String text = v.toString().trim();
		try {
			if (text.matches("[A-Z][a-z]{2} [A-Z][a-z]{2} \\d\\d \\d\\d:\\d\\d:\\d\\d \\S+ \\d{4}")) {
				String local = text.substring(0, 20) + text.substring(text.length() - 4);
				return new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", java.util.Locale.US).parse(local);
			}
			return text.isEmpty() ? null : new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException(text, e);
		}
	}

	public static Object copy(Object v) {
		return v instanceof Date ? new Date(((Date) v).getTime()) : v;
	}
}
