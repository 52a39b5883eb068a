// Stand-in for the vendor SCM library's CalculateUtils: unit prices from amounts; rates are percentages, results
// rounded half up to the given scale.
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CalculateUtils {
	private static final BigDecimal HUNDRED = new BigDecimal(100);

	private CalculateUtils() {
	}

	/** The tax-inclusive unit price of a tax-inclusive amount: amount / (qty * (1 - dctrate%)); zero for no quantity. */
	public static BigDecimal calTaxPrice(BigDecimal taxAmount, BigDecimal qty, BigDecimal dctrate, int scale) {
		BigDecimal netQty = qty.multiply(BigDecimal.ONE.subtract(rate(dctrate)));
		return netQty.signum() == 0 ? BigDecimal.ZERO : taxAmount.divide(netQty, scale, RoundingMode.HALF_UP);
	}

	/** The price without tax when the tax is outside it: taxPrice / (1 + taxRate%). */
	public static BigDecimal calPrice(BigDecimal taxPrice, BigDecimal taxRate, int scale) {
		return taxPrice.divide(BigDecimal.ONE.add(rate(taxRate)), scale, RoundingMode.HALF_UP);
	}

	/** The price without tax when the tax is inside it: taxPrice * (1 - taxRate%). */
	public static BigDecimal calPriceIsPriceInTax(BigDecimal taxRate, BigDecimal taxPrice, int scale) {
		return taxPrice.multiply(BigDecimal.ONE.subtract(rate(taxRate))).setScale(scale, RoundingMode.HALF_UP);
	}

	private static BigDecimal rate(BigDecimal percent) {
		return percent == null ? BigDecimal.ZERO : percent.divide(HUNDRED, 10, RoundingMode.HALF_UP);
	}
}
