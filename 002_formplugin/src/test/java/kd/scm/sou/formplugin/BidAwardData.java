/*
 * Builds the stored bid bill that the award tests share, using the fixed ids from BaseData, and
 * makes whole-bill quotes at times relative to now. Extra head values given to bidBill override
 * the defaults before the rows are added. The bill is saved once before the quotes are added and
 * again after.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.BaseData.S1;
import static kd.scm.sou.formplugin.BaseData.S2;
import static kd.scm.sou.formplugin.BaseData.S3;
import static kd.scm.sou.formplugin.BaseData.CNY;
import static stub.Driver.row;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import stub.Driver;

/** A stored, audited bid bill in evaluation: two material rows (tax amounts 600 and 400 of 1000), suppliers S1..S3
 * enrolled with their users, S1 quoting 900 then 880, S2 quoting 950, S3 not quoting. */
public final class BidAwardData {

	private BidAwardData() {
	}

	/**
	 * The current time cut to whole seconds (/1000*1000 drops the milliseconds), plus the minutes;
	 * negative minutes lie in the past.
	 */
	public static Date minutes(int minutes) {
		return new Date(System.currentTimeMillis() / 1000 * 1000 + minutes * 60_000L);
	}

	public static DynamicObject bidBill(Object... values) {
		DynamicObject bill = Driver.bill("sou_bidbill", "billno", "BID-" + System.nanoTime(), "name", "钢材竞价", "org", Driver.DEFAULT_ORG,
				"billstatus", "C", "bidstatus", "D", "curr", CNY, "sumtaxamount", new BigDecimal("1000"), "quotemode", "1", "taxtype", "1",
				"opendate", minutes(-120), "bidtime", 60, "reducetype", "A", "checktype", "1", "person", 2000000000092L);
		// values holds field, value pairs; an odd count makes values[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < values.length; i += 2) {
			bill.set((String) values[i], values[i + 1]);
		}
		// 10 × 60 = 600 and 5 × 80 = 400 make the 1000 of sumtaxamount. Each price is the tax
		// price over 1.13, e.g. 60 / 1.13 = 53.0973.
		row(bill, "materialentry", "material", 2000000000081L, "unit", 2000000000041L, "qty", new BigDecimal("10"),
				"price", new BigDecimal("53.0973"), "taxprice", new BigDecimal("60"), "taxrate", new BigDecimal("13"), "taxamount", new BigDecimal("600"));
		row(bill, "materialentry", "material", 2000000000082L, "unit", 2000000000041L, "qty", new BigDecimal("5"),
				"price", new BigDecimal("70.7965"), "taxprice", new BigDecimal("80"), "taxrate", new BigDecimal("13"), "taxamount", new BigDecimal("400"));
		// Each pair is a supplier id and its enrollment user id.
		long[][] suppliers = { { S1, 2000000000131L }, { S2, 2000000000132L }, { S3, 2000000000133L } };
		for (long[] s : suppliers) {
			row(bill, "supquoentry", "entrysupplier", s[0], "supentrystatus", "D", "supenroll", s[1], "suppaydate", minutes(-600));
		}
		Driver.save(bill);
		// Quotes come at −50, −40 and −30 minutes, so S1's 880 comes after its 900 and is its
		// latest quote.
		quote(bill, S1, "900", -50);
		quote(bill, S2, "950", -40);
		quote(bill, S1, "880", -30);
		return Driver.save(bill);
	}

	/** A whole-bill quote of the supplier, made minutes from now. */
	public static DynamicObject quote(DynamicObject bill, long supplier, String amount, int minutes) {
		return row(bill, "quoentry", "quotesupplier", supplier, "quoteamount", new BigDecimal(amount), "quotedate", minutes(minutes));
	}
}
