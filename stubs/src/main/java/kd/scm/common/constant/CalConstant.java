// Stand-in for the vendor SCM library's CalConstant: numbers the calculations use.
package kd.scm.common.constant;

import java.math.BigDecimal;

public class CalConstant {
	public static final BigDecimal BIGDECIMAL_ONE = BigDecimal.ONE;
	public static final BigDecimal BIGDECIMAL_ONEHUNDRED = new BigDecimal(100);

	private CalConstant() {
	}
}
