/*
 * Tests SouBidBillUtil's awarding of a bid bill on records built with the stub driver: setbidBill
 * for whole-bill quotes and confirmBidEntryQuote for per-row quotes. Each test builds the bill,
 * saves it, runs the call and then checks the rankings, supplier statuses, totals and profit. The
 * assertions expect the profit to be the bill's sumtaxamount minus the awarded amount.
 */
package kd.scm.sou.common;

import static stub.Driver.bill;
import static stub.Driver.row;
import static stub.Driver.save;
import static stub.Driver.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stub.Driver;

class SouBidBillUtilTest {
	private DynamicObject s1;
	private DynamicObject s2;

	/**
	 * Runs before every test, so each test starts from a reset driver with two new suppliers.
	 */
	@BeforeEach
	void setUp() {
		Driver.reset();
		s1 = record("bd_supplier", "number", "S1", "name", "Supplier 1");
		s2 = record("bd_supplier", "number", "S2", "name", "Supplier 2");
	}

	/**
	 * Quote dates are a fixed base instant plus whole minutes, so which quote is later depends on
	 * the argument and not on the clock; at(3) is 180,000 ms after at(0).
	 */
	private static Date at(int minute) {
		return new Date(1_700_000_000_000L + minute * 60_000L);
	}

	private static BigDecimal dec(String v) {
		return new BigDecimal(v);
	}

	@Test
	void setbidBillRanksEachSuppliersLatestQuoteAndAwardsTheLowest() {
		DynamicObject bid = bill("sou_bidbill", "billno", "BID-1", "sumtaxamount", dec("1000"), "open3", true, "open4", true);
		row(bid, "supquoentry", "entrysupplier", s2);
		row(bid, "supquoentry", "entrysupplier", s1);
		row(bid, "quoentry", "quotesupplier", s1, "quoteamount", dec("800"), "quotedate", at(1));
		row(bid, "quoentry", "quotesupplier", s2, "quoteamount", dec("870"), "quotedate", at(2));
		// S1's second quote (850, minute 3) is higher than its first (800, minute 1). The
		// assertions expect 850, so only each supplier's latest quote counts, and 850 still beats
		// S2's 870.
		row(bid, "quoentry", "quotesupplier", s1, "quoteamount", dec("850"), "quotedate", at(3));
		save(bid);

		SouBidBillUtil.setbidBill(bid);

		// supquoentry was filled with S2 first, so index 0 is S2 (ranking 2, status G) and index 1
		// is S1 (ranking 1, status F).
		DynamicObjectCollection sups = bid.getDynamicObjectCollection("supquoentry");
		assertEquals(2, sups.get(0).getInt("ranking"));
		assertEquals(0, dec("870").compareTo(sups.get(0).getBigDecimal("supamount")));
		assertEquals("G", sups.get(0).getString("supentrystatus"));
		assertEquals(1, sups.get(1).getInt("ranking"));
		assertEquals(0, dec("850").compareTo(sups.get(1).getBigDecimal("supamount")));
		assertEquals("F", sups.get(1).getString("supentrystatus"));
		assertEquals(s1.getPkValue(), bid.get("supplier_id"));
		assertEquals(0, dec("850").compareTo(bid.getBigDecimal("bidamount")));
		// Profit is 1000 − 850 = 150.
		assertEquals(0, dec("150").compareTo(bid.getBigDecimal("bidprofit")));
		assertEquals(2, bid.getInt("bidnum"));
		// The same primary key is loaded as quo_bidbill, and its first-place fields are expected
		// to carry the winner and its amount.
		DynamicObject hall = BusinessDataServiceHelper.loadSingle(bid.getPkValue(), "quo_bidbill");
		assertEquals(s1.getPkValue(), hall.get("supplier1_id"));
		assertEquals(0, dec("850").compareTo(hall.getBigDecimal("amount1")));
	}

	@Test
	void confirmBidEntryQuoteAwardsEachRowAndTotalsEverySuppliersWinningRows() {
		// Per-row case: the rows have qty 2, 3 and 1, and S2 quotes nothing on row 3.
		DynamicObject bid = bill("sou_bidbill", "billno", "BID-2", "sumtaxamount", dec("100"), "quotemode", "2");
		DynamicObject r1 = row(bid, "materialentry", "qty", dec("2"));
		DynamicObject r2 = row(bid, "materialentry", "qty", dec("3"));
		DynamicObject r3 = row(bid, "materialentry", "qty", dec("1"));
		row(bid, "supquoentry", "entrysupplier", s1);
		row(bid, "supquoentry", "entrysupplier", s2);
		save(bid);
		// Quotes are added after the save, and each one points at its material row by that row's
		// primary key.
		quote(bid, r1, s1, "10", at(1));
		quote(bid, r1, s2, "12", at(2));
		quote(bid, r2, s1, "11", at(3));
		quote(bid, r2, s2, "9", at(4));
		quote(bid, r3, s1, "5", at(5));

		SouBidBillUtil.confirmBidEntryQuote(bid, true);

		// Row 1 goes to S1 (10 < 12) and row 2 to S2 (9 < 11); row 3 has only S1's quote.
		assertEquals(0, dec("10").compareTo(r1.getBigDecimal("wintaxprice")));
		assertEquals(0, dec("9").compareTo(r2.getBigDecimal("wintaxprice")));
		DynamicObjectCollection sups = bid.getDynamicObjectCollection("supquoentry");
		// S1 wins rows 1 and 3: 10 x 2 + 5 x 1; S2 wins row 2: 9 x 3.
		assertEquals(0, dec("25").compareTo(sups.get(0).getBigDecimal("supamount")));
		assertEquals(0, dec("27").compareTo(sups.get(1).getBigDecimal("supamount")));
		assertEquals("E", sups.get(0).getString("supentrystatus"));
		// 52 = 25 + 27, and the profit is 100 − 52 = 48.
		assertEquals(0, dec("52").compareTo(bid.getBigDecimal("bidamount")));
		assertEquals(0, dec("48").compareTo(bid.getBigDecimal("bidprofit")));
		assertEquals(2, bid.getInt("bidnum"));
	}

	/**
	 * Adds one row quote for a supplier, with the same value as tax price and price; quoteamount
	 * is the price times the row's qty, e.g. 9 × 3 = 27.
	 */
	private static void quote(DynamicObject bid, DynamicObject materialRow, DynamicObject supplier, String taxPrice, Date date) {
		BigDecimal price = dec(taxPrice);
		row(bid, "quoentry", "materialrowid", String.valueOf(materialRow.getPkValue()), "quotesupplier", supplier,
				"quotetaxprice", price, "quoteprice", price, "quoteamount", price.multiply(materialRow.getBigDecimal("qty")),
				"quotedate", date);
	}
}
