// Stand-in for the vendor SCM library's CommonUtil: value conversions.
package kd.scm.common.util;

import java.math.BigDecimal;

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
}
