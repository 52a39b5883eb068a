/*
 * Exercises the compare bill edit form on a fixture that CompareBillData.open provides, in which
 * suppliers S1 and S2 have quoted. Tests change values on the open view, click toolbar items or
 * run operations, and then check the material rows, the quote rows, the newest message or a child
 * view. column finds a supplier's price column by its caption, and adopted renders the quote rows
 * as one string. Several tests change stored records and then run the refresh operation so that
 * the form reloads them.
 */
package kd.scm.sou.formplugin.edit;

import kd.scm.sou.formplugin.BaseData;
import static kd.scm.sou.formplugin.CompareBillData.last;
import static kd.scm.sou.formplugin.BaseData.S1;
import static kd.scm.sou.formplugin.BaseData.S2;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.field.FieldEdit;
import kd.scm.sou.formplugin.CompareBillData;
import kd.scm.sou.formplugin.CompareToolData;
import stub.Driver;
import stub.FormView;

class SouCompareBillEditTest {

	@BeforeEach
	void setUp() {
		Driver.start();
	}

	/** The price a supplier's column shows on a row. */
	private static String column(FormView view, String supplierName, int row) {
		// Searches the four quote columns for one whose caption matches the name, and returns that
		// row's value rounded HALF_UP to two places; it returns null when no caption matches.
		for (String key : new String[] { "supquote1", "supquote2", "supquote3", "supquote4" }) {
			FieldEdit edit = view.getControl(key);
			if (edit.getCaption() != null && supplierName.equals(edit.getCaption().getLocaleValue())) {
				return ((BigDecimal) view.getModel().getValue(key, row)).setScale(2, RoundingMode.HALF_UP).toPlainString();
			}
		}
		return null;
	}

	private static String adopted(FormView view) {
		// Renders each quote row as supplierId=adoptamount/isadopt joined by spaces; setScale(2)
		// without a rounding mode throws ArithmeticException if an amount has more than two
		// decimals.
		return view.getModel().getEntryEntity("quoentry").stream()
				.map(r -> r.get("entrysupplier_id") + "=" + r.getBigDecimal("adoptamount").setScale(2) + "/" + r.getString("isadopt")).collect(Collectors.joining(" "));
	}

	@Test
	void opensWithTheQuotingSuppliersColumnsTheOrderButtonAndTheInquiryAttachments() {
		FormView view = CompareBillData.open();
		// Stores an attachment against the inquiry's key as a string; refresh then loads it into
		// the inquiry attachment panel.
		Driver.record("bos_attachment", "formid", "sou_inquiry", "interid", String.valueOf(CompareToolData.inquiry.getPkValue()), "attachkey", "attachmentpanel",
				"name", "图纸.pdf");
		view.invokeOperation("refresh");
		// Row 0 shows 11.30 and 10.50 in the two suppliers' columns, and row 1 shows 22.60 and
		// 27.12.
		assertEquals("11.30 10.50", column(view, "华东五金有限公司", 0) + " " + column(view, "南方电子科技有限公司", 0));
		assertEquals("22.60 27.12", column(view, "华东五金有限公司", 1) + " " + column(view, "南方电子科技有限公司", 1));
		// bar_pusheas is hidden while baritemap stays visible.
		assertEquals("false true", view.visible("bar_pusheas") + " " + view.visible("baritemap"));
		assertEquals("图纸.pdf", ((AttachmentPanel) view.getControl("inquiryattachpanel")).getBoundData().get(0).get("name"));
	}

	@Test
	void aChangedSupplierBringsItsQuoteAndThePickerOffersOnlyTheQuotingSuppliers() {
		FormView view = CompareBillData.open();
		// Sorting the keys makes the check independent of picker order; only the two quoting
		// suppliers are offered.
		assertEquals(S1 + "," + S2, view.pick("supplier", 0).stream().map(s -> String.valueOf(s.getPkValue())).sorted().collect(Collectors.joining(",")));
		view.getModel().setValue("supplier", S1, 0);
		DynamicObject row = view.getModel().getEntryEntity("materialentry").get(0);
		// Choosing S1 copies its quote into row 0: net 10.00, gross 11.30, rate 13 and amount
		// 113.00.
		assertEquals("10.00 11.30 13 113.00", row.getBigDecimal("price").setScale(2) + " " + row.getBigDecimal("taxprice").setScale(2) + " "
				+ row.getBigDecimal("taxrate").intValue() + " " + row.getBigDecimal("taxamount").setScale(2));
		assertEquals(CompareToolData.V13, row.get("taxrateid_id"));
		// S1 is then adopted ("1", 226.00) and S2 is not ("2", 0.00).
		assertEquals(S1 + "=226.00/1 " + S2 + "=0.00/2", adopted(view));
	}

	@Test
	void aChangedSupplierBringsItsQuoteWhenTheBillHadNoQuoteNumbers() {
		DynamicObject bill = CompareBillData.bill(CompareBillData.open());
		// With every quote number blanked and the bill stored again, a supplier change still
		// brings its prices.
		bill.getDynamicObjectCollection("quoentry").forEach(r -> r.set("quobillno", ""));
		FormView view = Driver.openBill("sou_compare", Driver.save(bill).getPkValue());
		view.getModel().setValue("supplier", S1, 0);
		assertEquals("10.00 11.30", view.getModel().getEntryEntity("materialentry").get(0).getBigDecimal("price").setScale(2) + " "
				+ view.getModel().getEntryEntity("materialentry").get(0).getBigDecimal("taxprice").setScale(2));
	}

	@Test
	void aPriceChangeGivesTheUnitPricesInTheBillCurrency() {
		FormView view = CompareBillData.open();
		view.getModel().setValue("taxprice", new BigDecimal("20"), 1);
		DynamicObject row = view.getModel().getEntryEntity("materialentry").get(1);
		// After tax price 20 on row 1, includeunittax holds the same 20.00 and excludeunittax
		// matches the net price.
		assertEquals("20.00 " + row.getBigDecimal("price").setScale(2, RoundingMode.HALF_UP), row.getBigDecimal("includeunittax").setScale(2, RoundingMode.HALF_UP) + " "
				+ row.getBigDecimal("excludeunittax").setScale(2, RoundingMode.HALF_UP));
		assertEquals("17.70 100.00", row.getBigDecimal("price").setScale(2, RoundingMode.HALF_UP) + " " + row.getBigDecimal("taxamount").setScale(2));
		// With entryquotation "1" and no exchange rate, a new tax price of 30 leaves
		// includeunittax at 0.
		view.getModel().setValue("entryquotation", "1", 1);
		view.getModel().setValue("exrate", null, 1);
		view.getModel().setValue("taxprice", new BigDecimal("30"), 1);
		assertEquals("30.00 0.00", row.getBigDecimal("taxprice").setScale(2) + " " + row.getBigDecimal("includeunittax").setScale(2));
	}

	@Test
	void submitRefusesTooMuchAndConfirmsAPotentialSupplierAndOrdersNeedALiveInquiry() {
		FormView view = CompareBillData.open("controlqty", "2");
		// With controlqty "2", a confirmed quantity of 11 fails submit with a tip naming M001; 10
		// passes.
		view.getModel().setValue("qty", 11, 0);
		view.click("bar_submit");
		assertEquals("tip: 物料M001的确认数量之和不能超过询价数量，请调整。", last(view));
		view.getModel().setValue("qty", 10, 0);

		// Marking S2's stored supplier_status as 1 and refreshing makes submit first ask a confirm
		// about row 1; Yes completes it to status B.
		DynamicObject s2 = Driver.load("bd_supplier", S2);
		s2.set("supplier_status", 1);
		Driver.save(s2);
		view.invokeOperation("refresh");
		view.click("bar_submit");
		assertTrue(last(view).startsWith("confirm: " + view.getModel().getValue("billno") + ":物料分录第1行供应商为潜在供应商"), last(view));
		view.answer(MessageBoxResult.Yes);
		assertEquals("B", CompareBillData.bill(view).getString("billstatus"));
		// baritemap refuses the same row with an error.
		view.click("baritemap");
		assertTrue(last(view).startsWith("error: " + view.getModel().getValue("billno") + ":物料分录第1行供应商为潜在供应商，认证为正式供应商"), last(view));

		// The result notice needs an awarded inquiry; after the inquiry is set to bizstatus E,
		// tocontract shows an error, and the operation itself gives the terminated-inquiry
		// message.
		view.click("bar_push1");
		assertEquals("message: 比价单关联的询价单项目状态不是已定标，不能发布结果公告。", last(view));
		DynamicObject inquiry = Driver.load("sou_inquiry", CompareToolData.inquiry.getPkValue());
		inquiry.set("bizstatus", "E");
		Driver.save(inquiry);
		view.click("tocontract");
		assertTrue(last(view).startsWith("error: "), last(view));
		view.invokeOperation("tocontract");
		assertEquals("message: 该询价单已经终止，不允许生成下游单据。", last(view));
	}

	@Test
	void quoteDetailShowsEverySuppliersQuotesPerLine() {
		FormView view = CompareBillData.open();
		view.click("bar_quotedetail");
		FormView detail = Driver.child(view);
		// The quote detail child shows both supplier names, and row 1's 27.12 appears after row
		// 0's 11.30.
		String html = ((RichTextEditor) detail.getControl("richtexteditorap")).getText();
		assertTrue(html.contains("华东五金有限公司") && html.contains("南方电子科技有限公司"), html);
		assertTrue(html.indexOf("10.50") > 0 && html.indexOf("11.30") > 0 && html.indexOf("27.12") > html.indexOf("11.30"), html);
	}

	@Test
	void rebuildsTheBillByTheLowestPrice() {
		FormView view = CompareBillData.open();
		// After adoptprice, the stored bill has S1 on both material lines.
		view.click("adoptprice");
		DynamicObject bill = CompareBillData.bill(view);
		assertEquals(S1 + " " + S1, bill.getDynamicObjectCollection("materialentry").stream().map(r -> String.valueOf(r.get("supplier_id")))
				.collect(Collectors.joining(" ")));
	}
}
