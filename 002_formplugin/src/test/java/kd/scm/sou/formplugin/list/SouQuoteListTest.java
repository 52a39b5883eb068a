/*
 * Tests that the quote list shows every purchaser-entered quote (origin 2) even as a draft.
 * Supplier quotes (origin 1) appear only when audited and then opened (bizstatus B or E) or
 * manually opened (opentype 2). Comparing sets makes the check independent of row order.
 */
package kd.scm.sou.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import stub.Driver;
import stub.FormView;

class SouQuoteListTest {
	/**
	 * Stores a quote with only the four fields the filter reads and returns its key.
	 */
	private static Object quote(String origin, String billstatus, String bizstatus, String opentype) {
		return Driver.record("sou_quote", "origin", origin, "billstatus", billstatus, "bizstatus", bizstatus, "opentype", opentype).getPkValue();
	}

	@Test
	void theListShowsPurchaserQuotesAndOnlyOpenedOrManuallyOpenedAuditedSupplierQuotes() {
		Driver.start();
		FormView list = FormView.openList("sou_quote", null);
		Object entered = quote("2", "A", "A", "4");
		Object opened = quote("1", "C", "B", "4");
		Object ended = quote("1", "C", "E", "4");
		Object manual = quote("1", "C", "A", "2");
		// An audited supplier quote with bizstatus A and opentype 4 is not yet visible.
		quote("1", "C", "A", "4");
		// Unaudited supplier quotes stay hidden even when manually opened.
		quote("1", "B", "B", "2");
		assertEquals(Set.of(entered, opened, ended, manual), list.rows().stream().map(r -> r.getPkValue()).collect(Collectors.toSet()));
	}
}
