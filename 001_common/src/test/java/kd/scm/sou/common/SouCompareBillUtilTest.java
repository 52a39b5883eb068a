/*
 * Checks SouCompareBillUtil.setAdoptInfo. Each quote line's adoptamount becomes the sum of its
 * supplier's material lines, tax amount times exchange rate, rounded to the currency's
 * amtprecision. isadopt marks whether the supplier has any such line.
 */
package kd.scm.sou.common;

import static stub.Driver.bill;
import static stub.Driver.row;
import static stub.Driver.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import stub.Driver;

class SouCompareBillUtilTest {

	@Test
	void setAdoptInfoSumsEachSuppliersConvertedAmountsAndMarksAdoption() {
		Driver.reset();
		DynamicObject cny = record("bd_currency", "number", "CNY", "amtprecision", 2);
		DynamicObject s1 = record("bd_supplier", "number", "S1");
		DynamicObject s2 = record("bd_supplier", "number", "S2");
		DynamicObject compare = bill("sou_compare", "curr", cny);
		// S1's lines give 100 × 1 = 100 and 50.005 × 2 = 100.010, so the expected total is 200.01
		// at two places.
		row(compare, "materialentry", "supplier", s1, "taxamount", new BigDecimal("100"), "exrate", BigDecimal.ONE, "entryquotation", "0");
		row(compare, "materialentry", "supplier", s1, "taxamount", new BigDecimal("50.005"), "exrate", new BigDecimal("2"), "entryquotation", "0");
		DynamicObject q1 = row(compare, "quoentry", "entrysupplier", s1);
		// S2 has no material line, so its preset 9 is expected to drop to zero and its isadopt to
		// become "2".
		DynamicObject q2 = row(compare, "quoentry", "entrysupplier", s2, "adoptamount", new BigDecimal("9"));

		SouCompareBillUtil.setAdoptInfo(compare.getDynamicObjectCollection("materialentry"),
				compare.getDynamicObjectCollection("quoentry"), compare);

		assertEquals(0, new BigDecimal("200.01").compareTo(q1.getBigDecimal("adoptamount")));
		assertEquals("1", q1.getString("isadopt"));
		assertEquals(0, BigDecimal.ZERO.compareTo(q2.getBigDecimal("adoptamount")));
		assertEquals("2", q2.getString("isadopt"));
	}
}
