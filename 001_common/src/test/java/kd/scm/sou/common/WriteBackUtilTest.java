/*
 * Checks WriteBackUtil.writeBackBill on a stored quote. For each listed entry id it adds ("audit")
 * or subtracts ("delete") the given quantity on the named field of the named entry, and unlisted
 * rows keep their value. Results are read back from storage through compared.
 */
package kd.scm.sou.common;

import static stub.Driver.bill;
import static stub.Driver.row;
import static stub.Driver.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stub.Driver;

class WriteBackUtilTest {

	@Test
	void auditAddsAndDeleteSubtractsTheComparedQuantityOfTheListedRowsOnly() {
		Driver.reset();
		DynamicObject quote = bill("sou_quote", "billno", "Q-1");
		DynamicObject r1 = row(quote, "materialentry", "qty", new BigDecimal("10"), "sumcompareqty", new BigDecimal("1"));
		row(quote, "materialentry", "qty", new BigDecimal("5"));
		save(quote);
		// pros names the entry and the field to write; qtys is keyed by the row id as a string.
		Map<String, List<String>> pros = Collections.singletonMap("materialentry", List.of("sumcompareqty"));
		List<Long> ids = List.of((Long) r1.getPkValue());
		Map<String, BigDecimal> qtys = Collections.singletonMap(String.valueOf(r1.getPkValue()), new BigDecimal("4"));

		WriteBackUtil.writeBackBill("sou_quote", pros, ids, qtys, "audit");
		// Audit gives 1 + 4 = 5, and delete brings it back to 1; the unlisted second row reads 0
		// throughout.
		assertEquals(List.of("5", "0"), compared(quote));

		WriteBackUtil.writeBackBill("sou_quote", pros, ids, qtys, "delete");
		assertEquals(List.of("1", "0"), compared(quote));
	}

	@Test
	void auditSkipsTheRowsAlreadyFullyComparedAndKeepsThem() {
		Driver.reset();
		DynamicObject quote = bill("sou_quote", "billno", "Q-2");
		// r1 is already compared in full (3 of 3), so adding 1 would exceed its qty. The expected
		// 3 means it is skipped, while r2 goes from 0 to 1.
		DynamicObject r1 = row(quote, "materialentry", "qty", new BigDecimal("3"), "sumcompareqty", new BigDecimal("3"));
		DynamicObject r2 = row(quote, "materialentry", "qty", new BigDecimal("8"));
		save(quote);

		WriteBackUtil.writeBackBill("sou_quote", Collections.singletonMap("materialentry", List.of("sumcompareqty")),
				List.of((Long) r1.getPkValue(), (Long) r2.getPkValue()),
				Map.of(String.valueOf(r1.getPkValue()), BigDecimal.ONE, String.valueOf(r2.getPkValue()), BigDecimal.ONE), "audit");

		assertEquals(List.of("3", "1"), compared(quote));
	}

	/**
	 * Reloads the bill and formats each value without trailing zeros, so a stored 5.00 and a
	 * stored 5 both become the string "5".
	 */
	private static List<String> compared(DynamicObject quote) {
		DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(quote.getPkValue(), "sou_quote")
				.getDynamicObjectCollection("materialentry");
		return rows.stream().map(r -> r.getBigDecimal("sumcompareqty").stripTrailingZeros().toPlainString()).toList();
	}
}
