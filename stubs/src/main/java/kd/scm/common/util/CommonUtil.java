// Stand-in for the vendor SCM library's CommonUtil: value conversions.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CommonUtil {
	private CommonUtil() {
	}

	/** The value as a BigDecimal: null or a blank string gives zero, a number or numeric string its value. */
	public static BigDecimal getBigDecimalPro(Object value) {
		if (value == null) {
			return BigDecimal.ZERO;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		String text = value.toString().trim();
		return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
	}

	/** The values (ids as strings or numbers) as Longs. */
	public static List<Long> stringObjList2longObjList(List<Object> values) {
		List<Long> list = new ArrayList<>();
		for (Object value : values) {
			list.add(Long.valueOf(String.valueOf(value).trim()));
		}
		return list;
	}

	/** The ids (Longs, numbers or numeric strings) as Longs. */
	public static List<Long> getLongList(List<Object> values) {
		return stringObjList2longObjList(values);
	}

	/** The values joined with commas. */
	public static String objs2str(Object[] values) {
		java.util.StringJoiner text = new java.util.StringJoiner(",");
		for (Object value : values) {
			text.add(String.valueOf(value));
		}
		return text.toString();
	}

	/** The parts of the text between the separators, as strings. */
	public static Object[] str2objs(String text, String separator) {
		return text == null || text.isEmpty() ? new Object[0] : text.split(java.util.regex.Pattern.quote(separator));
	}

	/** The numbers joined by commas. */
	public static String integerList2str(List<Integer> values) {
		StringBuilder text = new StringBuilder();
		for (Integer value : values) {
			text.append(text.length() == 0 ? "" : ",").append(value);
		}
		return text.toString();
	}
}
