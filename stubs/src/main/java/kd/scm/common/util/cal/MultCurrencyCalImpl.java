// Stand-in for the vendor SCM library's MultCurrencyCalImpl: currency conversion by an exchange rate.
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MultCurrencyCalImpl {
	private MultCurrencyCalImpl() {
	}

	/**
	 * The amount in the other currency, rounded half up to scale. quotation "1" is an indirect quote (the amount is
	 * divided by the rate); any other value is a direct quote (multiplied).
	 */
	public static BigDecimal convertByExrate(BigDecimal amount, BigDecimal exrate, int scale, String quotation) {
		if ("1".equals(quotation)) {
			return amount.divide(exrate, scale, RoundingMode.HALF_UP);
		}
		return amount.multiply(exrate).setScale(scale, RoundingMode.HALF_UP);
	}
}
