/*
 * Tests the quote bill form against a stored inquiry and an earlier quote: supplier and contact
 * pickers, fields filled on choosing a supplier, line and header amounts across currencies, and
 * when quoteunaudit shows. The quote helper saves a one-line CNY quote on INQ-1 and applies the
 * given field changes before saving. assertAmount compares with compareTo, so the scale of a
 * decimal does not matter.
 */
package kd.scm.sou.formplugin.edit;

import kd.scm.sou.formplugin.BaseData;
import static kd.scm.sou.formplugin.BaseData.CNY;
import static kd.scm.sou.formplugin.BaseData.S1;
import static kd.scm.sou.formplugin.BaseData.S2;
import static kd.scm.sou.formplugin.BaseData.S3;
import static kd.scm.sou.formplugin.edit.SouInquiryFormTest.SCREW;
import static kd.scm.sou.formplugin.edit.SouInquiryFormTest.USD;
import static kd.scm.sou.formplugin.edit.SouInquiryFormTest.VAT13;
import static kd.scm.sou.formplugin.edit.SouInquiryFormTest.days;
import static kd.scm.sou.formplugin.edit.SouInquiryFormTest.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static stub.Driver.row;
import static stub.Driver.save;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import stub.Driver;
import stub.FormView;

class SouQuoteEditTest {
	@BeforeEach
	void setUp() {
		Driver.start();
	}

	/** A stored quote on inquiry INQ-1 with one line, changed by the given values. */
	private static DynamicObject quote(String srcEntryId, Object... changes) {
		DynamicObject quote = Driver.bill("sou_quote", "org", Driver.DEFAULT_ORG, "inquiryno", "INQ-1", "curr", CNY, "origin", "2");
		row(quote, "materialentry", "material", SCREW, "qty", 10, "srcentryid", srcEntryId, "quotecurr", CNY, "exrate", 1);
		// changes holds key/value pairs. An odd count throws ArrayIndexOutOfBoundsException on the
		// last key.
		for (int i = 0; i < changes.length; i += 2) {
			quote.set((String) changes[i], changes[i + 1]);
		}
		return save(quote);
	}

	private static void assertAmount(String expected, Object actual) {
		// compareTo ignores scale, so "200" matches 200.00. The message shows both values.
		assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
	}

	@Test
	void enteringAQuoteFillsFromTheSupplierAndInquiryAndComputesInTheLineCurrency() {
		// Round 2 of the inquiry. S1's round-2 row is still open. S2 has only a past round, and
		// S3's row has entry status C, so only S1 stays pickable. isautofillprice lets the earlier
		// quote's prices fill the new one.
		DynamicObject inquiry = Driver.bill("sou_inquiry", "billno", "INQ-1", "billstatus", "C", "supscope", "2", "turns", "2",
				"isautofillprice", true);
		DynamicObject line = row(inquiry, "materialentry", "material", SCREW, "qty", 10);
		row(inquiry, "entryentity", "supplier", S1, "entrycount", 1, "deadline", days(-1));
		row(inquiry, "entryentity", "supplier", S1, "entrycount", 2, "deadline", days(2));
		row(inquiry, "entryentity", "supplier", S2, "entrycount", 1, "deadline", days(-1));
		row(inquiry, "entryentity", "supplier", S3, "entrycount", 2, "deadline", days(2), "supentrystatus", "C");
		save(inquiry);
		String src = line.getString("id");
		DynamicObject earlier = Driver.bill("sou_quote", "inquiryno", "INQ-1", "supplier", S1, "curr", CNY);
		row(earlier, "materialentry", "material", SCREW, "qty", 10, "srcentryid", src, "quotecurr", USD, "exrate", new BigDecimal("7.1"),
				"taxrateid", VAT13, "taxrate", 13, "price", 10, "taxprice", new BigDecimal("11.3"));
		save(earlier);

		FormView view = Driver.openBill("sou_quote", quote(src).getPkValue());
		IDataModel model = view.getModel();
		// The contact picker refuses until a supplier is chosen.
		assertNull(view.pick("contacter", -1));
		assertEquals("error: 请选择供应商。", view.shown().get(view.shown().size() - 1).toString());
		assertEquals(List.of(S1), ids(view.pick("supplier", -1)));

		// Choosing S1 fills the partner, round "2" and count 2. From S1's earlier quote it takes
		// USD and 11.3, so the line tax amount is 11.3 × 10 = 113.
		model.setValue("supplier", S1);
		assertEquals(2000000000121L, model.getValue("bizpartner_id"));
		assertEquals("2", model.getValue("turns"));
		assertEquals(2, model.getValue("turnscount"));
		assertEquals(USD, model.getValue("quotecurr_id", 0));
		assertAmount("11.3", model.getValue("taxprice", 0));
		assertAmount("113", model.getValue("taxamount", 0));
		assertEquals(List.of(2000000000141L), ids(view.pick("contacter", -1)));

		// At 13%, 22.6 gives price 20, amount 200, tax 26 and tax amount 226. The header totals
		// use rate 7.1: 226 × 7.1 = 1604.60, 200 × 7.1 = 1420, and 26 × 7.1 = 184.60.
		model.setValue("taxprice", new BigDecimal("22.6"), 0);
		assertAmount("200", model.getValue("amount", 0));
		assertAmount("26", model.getValue("tax", 0));
		assertAmount("1604.60", model.getValue("sumtaxamount"));
		assertAmount("1420", model.getValue("sumamount"));
		assertAmount("184.60", model.getValue("sumtax"));

		// A CNY line gets rate 1, so the header totals equal the line values.
		model.setValue("quotecurr", CNY, 0);
		assertAmount("1", model.getValue("exrate", 0));
		assertAmount("226", model.getValue("sumtaxamount"));
		assertAmount("26", model.getValue("sumtax"));
	}

	@Test
	void quoteUnauditShowsForAnAuditedPurchaserQuoteWhoseFirstLineIsOpen() {
		// The draft keeps status A. Audit and unaudit report refusals that name the bill number.
		DynamicObject draft = quote("", "billno", "QUO-9");
		FormView refused = Driver.openBill("sou_quote", draft.getPkValue());
		refused.click("bar_submit");
		refused.click("bar_audit");
		assertEquals("error: QUO-9：单据不是已提交状态，不能审核。", refused.shown().get(refused.shown().size() - 1).toString());
		refused.click("bar_unaudit");
		assertEquals("error: QUO-9：单据不是已审核状态，不能反审核。", refused.shown().get(refused.shown().size() - 1).toString());
		assertEquals("A", Driver.load("sou_quote", draft.getPkValue()).getString("billstatus"));

		FormView view = Driver.openBill("sou_quote", quote("", "billstatus", "B").getPkValue());
		// visible gives null while the button's visibility is unset. Only audit of the status-B
		// quote turns it on, and a second submit is then refused.
		assertNull(view.visible("quoteunaudit"));
		view.click("bar_audit");
		assertEquals(Boolean.TRUE, view.visible("quoteunaudit"));
		view.click("bar_submit");
		assertEquals("error: " + view.getModel().getValue("billno") + "：单据已提交或已审核，不能提交。", view.shown().get(view.shown().size() - 1).toString().split("\n")[0]);

		// Origin 1, or a first line with entry status B, leaves the button unset after opening.
		assertNull(Driver.openBill("sou_quote", quote("", "billstatus", "C", "origin", "1").getPkValue()).visible("quoteunaudit"));
		DynamicObject closedLine = quote("", "billstatus", "C");
		closedLine.getDynamicObjectCollection("materialentry").get(0).set("entrystatus", "B");
		assertNull(Driver.openBill("sou_quote", save(closedLine).getPkValue()).visible("quoteunaudit"));
	}
}
