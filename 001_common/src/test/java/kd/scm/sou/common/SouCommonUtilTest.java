/*
 * Checks two SouCommonUtil helpers on stub records. dealQuoteSupplier, per the assertions, starts
 * a new quote round on an inquiry for the picked suppliers. getUnitInfo reads a measure unit's
 * name, precision and rounding mode into a map.
 */
package kd.scm.sou.common;

import static stub.Driver.bill;
import static stub.Driver.row;
import static stub.Driver.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import stub.Driver;

class SouCommonUtilTest {

	@Test
	void dealQuoteSupplierDeselectsReplacedRowsAndAddsTheNextRoundOfEachPickedSupplier() {
		Driver.reset();
		DynamicObject s1 = record("bd_supplier", "number", "S1");
		DynamicObject s2 = record("bd_supplier", "number", "S2");
		DynamicObject s3 = record("bd_supplier", "number", "S3");
		Date end = new Date(1_800_000_000_000L);
		DynamicObject inquiry = bill("sou_inquiry", "enddate", end);
		// S1 already has a row at count 2 and S2 one at count 1; S3 has one with both statuses
		// "C". Only S1 is picked, taken from an entrysupplier row of another inquiry.
		DynamicObject old1 = row(inquiry, "entryentity", "supplier", s1, "entrycount", 2, "canshow", true);
		DynamicObject old2 = row(inquiry, "entryentity", "supplier", s2, "entrycount", 1, "canshow", true);
		DynamicObject old3 = row(inquiry, "entryentity", "supplier", s3, "entrycount", 1, "canshow", true,
				"supentrystatus", "C", "supplierbizstatus", "C");
		DynamicObject picked = row(bill("sou_inquiry"), "entrysupplier", "suppliernumber", s1);

		// Round "3" and count 3 are passed; the result is keyed by the picked supplier's id as a
		// string.
		Map<String, DynamicObject> result = SouCommonUtil.dealQuoteSupplier(inquiry, List.of(picked), "3", 3);

		assertEquals(List.of(String.valueOf(s1.getPkValue())), List.copyOf(result.keySet()));
		// S1's old row is hidden because it is replaced, and S2's untouched row stays shown. S3's
		// row, with status "C", is hidden too even though S3 was not picked.
		assertEquals(false, old1.getBoolean("canshow"));
		assertEquals(true, old2.getBoolean("canshow"));
		assertEquals(false, old3.getBoolean("canshow"));
		DynamicObjectCollection rows = inquiry.getDynamicObjectCollection("entryentity");
		// Exactly one row is added at the end (index 3), for S1, and it takes the inquiry's
		// enddate as its deadline.
		assertEquals(4, rows.size());
		DynamicObject added = rows.get(3);
		assertEquals(s1.getPkValue(), added.get("supplier_id"));
		assertEquals("3", added.getString("entryturns"));
		assertEquals(3, added.getInt("entrycount"));
		assertEquals(end, added.getDate("deadline"));
		assertEquals(true, added.getBoolean("canshow"));
	}

	@Test
	void getUnitInfoGivesTheUnitsPrecisionAndRoundingMode() {
		Driver.reset();
		// The unit has precision 3 and precisionaccount 2; the name and precision 3 come back,
		// with FLOOR as the rounding mode.
		DynamicObject unit = record("bd_measureunits", "number", "kg", "name", "千克", "precision", 3, "precisionaccount", 2);

		Map<String, Object> info = SouCommonUtil.getUnitInfo((Long) unit.getPkValue());

		// The three values are joined into one string so a single assertion checks all of them.
		assertEquals("千克 3 FLOOR", info.get("name") + " " + info.get("precision") + " " + info.get("roundingMode"));
	}
}
