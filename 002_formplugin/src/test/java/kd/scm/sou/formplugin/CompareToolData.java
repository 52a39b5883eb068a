/*
 * Builds the inquiry INQ-1 and the two supplier quotes that the compare assistant tests read. They
 * are held in static fields so the tests can reach them after create. create must run before
 * quote, because line reads the material rows of the stored inquiry.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.BaseData.S1;
import static kd.scm.sou.formplugin.BaseData.S2;
import static kd.scm.sou.formplugin.BaseData.CNY;
import static stub.Driver.row;
import static stub.Driver.save;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import stub.Driver;

/** An opened inquiry "INQ-1" of two lines (M001 x 10, M002 x 5) with the audited quotes of two suppliers. */
public final class CompareToolData {
	public static final long M1 = 2000000000081L;
	public static final long M2 = 2000000000082L;
	public static final long V13 = 2000000000031L;
	/** The default user's purchaser, of his group. */
	public static final long PERSON = 2000000000092L;
	public static DynamicObject inquiry;
	public static DynamicObject quote1;
	public static DynamicObject quote2;

	private CompareToolData() {
	}

	/**
	 * Now, from TimeServiceHelper, plus n days of 86,400,000 ms each; days(-1) is one day earlier.
	 */
	public static Date days(int n) {
		return new Date(TimeServiceHelper.now().getTime() + n * 86400000L);
	}

	/**
	 * S1 quotes 11.30 (10 + 13%) and 22.60, S2 10.50 (tax free) and 27.12: the lowest tax price is S2's on line 1 and
	 * S1's on line 2, the lowest price S1's on both.
	 */
	public static void create(Object... inquiryChanges) {
		// An audited inquiry with bizstatus "B" and an enddate a day ago. The given changes are
		// applied after the rows are added, just before the save.
		DynamicObject bill = Driver.bill("sou_inquiry", "billno", "INQ-1", "org", Driver.DEFAULT_ORG, "billstatus", "C", "bizstatus", "B",
				"inquirytitle", "螺丝采购", "person", PERSON, "curr", CNY, "taxtype", "1", "adoptrule", "1", "supscope", "1", "enddate", days(-1));
		row(bill, "entryentity", "supplier", S1);
		row(bill, "entryentity", "supplier", S2);
		row(bill, "materialentry", "material", M1, "qty", 10);
		row(bill, "materialentry", "material", M2, "qty", 5);
		for (int i = 0; i < inquiryChanges.length; i += 2) {
			bill.set((String) inquiryChanges[i], inquiryChanges[i + 1]);
		}
		// inquiry is set before the quotes are made, because line takes each quote row's qty,
		// material and source id from it.
		inquiry = save(bill);
		// S1 totals 10 × 11.30 + 5 × 22.60 = 226; S2 totals 10 × 10.50 + 5 × 27.12 = 240.6.
		quote1 = quote("QUO-1", S1, "10", "13", "11.30", "20", "13", "22.60");
		quote2 = quote("QUO-2", S2, "10.50", "0", "10.50", "24", "13", "27.12");
	}

	/**
	 * Makes an audited two-line quote on INQ-1; p, r and tp are each line's price, tax rate and
	 * tax price. sumtaxamount is set to the sum of the lines' tax amounts.
	 */
	public static DynamicObject quote(String no, long supplier, String p1, String r1, String tp1, String p2, String r2, String tp2) {
		DynamicObject quote = Driver.bill("sou_quote", "billno", no, "inquiryno", "INQ-1", "org", Driver.DEFAULT_ORG, "billstatus", "C",
				"bizstatus", "B", "supplier", supplier, "curr", CNY, "taxtype", "1", "auditdate", days(-1));
		BigDecimal sum = line(quote, 0, p1, r1, tp1).add(line(quote, 1, p2, r2, tp2));
		quote.set("sumtaxamount", sum);
		return save(quote);
	}

	/**
	 * Adds one quote line, copying qty and material from the inquiry line at index; amount = qty ×
	 * price and taxamount = qty × tax price. A rate of "0" leaves taxrateid null, otherwise V13 is
	 * used. srcentryid holds the inquiry line's id as a string, which ties the quote line to it.
	 */
	private static BigDecimal line(DynamicObject quote, int index, String price, String rate, String taxPrice) {
		DynamicObject src = inquiry.getDynamicObjectCollection("materialentry").get(index);
		BigDecimal qty = src.getBigDecimal("qty");
		BigDecimal taxAmount = qty.multiply(new BigDecimal(taxPrice));
		row(quote, "materialentry", "material", src.get("material_id"), "qty", qty, "price", new BigDecimal(price), "taxprice", new BigDecimal(taxPrice),
				"taxrate", new BigDecimal(rate), "taxrateid", "0".equals(rate) ? null : V13, "amount", qty.multiply(new BigDecimal(price)),
				"taxamount", taxAmount, "quotecurr", CNY, "exrate", BigDecimal.ONE, "entrystatus", "A", "srcentryid", String.valueOf(src.getPkValue()));
		return taxAmount;
	}
}
