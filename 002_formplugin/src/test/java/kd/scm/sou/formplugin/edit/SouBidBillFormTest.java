/*
 * Exercises the bid bill form end to end through the stub driver: each test opens a new or stored
 * sou_bidbill, drives it with value changes, clicks and message-box answers, then checks the
 * newest message or opened form. The helpers read the newest entries of the view's shown() and
 * forms() lists. bidBill stores a bill with in-order enrol, open and result dates that callers may
 * override. click opens a fresh view on a stored bill so that every check starts from saved data.
 * Amount checks go through cmp, so the scale of the stored decimals does not matter.
 */
package kd.scm.sou.formplugin.edit;

import kd.scm.sou.formplugin.BaseData;
import static kd.scm.sou.formplugin.edit.SouInquiryFormTest.BOX;
import static kd.scm.sou.formplugin.edit.SouInquiryFormTest.PCS;
import static kd.scm.sou.formplugin.BaseData.S1;
import static kd.scm.sou.formplugin.edit.SouInquiryFormTest.SCREW;
import static kd.scm.sou.formplugin.edit.SouInquiryFormTest.VAT13;
import static kd.scm.sou.formplugin.edit.SouInquiryFormTest.days;
import static kd.scm.sou.formplugin.edit.SouInquiryFormTest.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stub.Driver.record;
import static stub.Driver.row;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import stub.Driver;
import stub.FormView;

class SouBidBillFormTest {
	/**
	 * Set in setUp for each test; one test replaces both with a view on a stored bill.
	 */
	private FormView view;
	private IDataModel model;

	@BeforeEach
	void setUp() {
		Driver.start();
		// A null primary key opens an unsaved, new bill.
		view = Driver.openBill("sou_bidbill", null);
		model = view.getModel();
	}

	/**
	 * Returns the newest shown message as text; if nothing was shown, get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	private static String last(FormView view) {
		return view.shown().get(view.shown().size() - 1).toString();
	}

	/**
	 * Returns the parameter of the form opened last; with no forms opened this throws just as last
	 * does.
	 */
	private static FormShowParameter form(FormView view) {
		return view.forms().get(view.forms().size() - 1);
	}

	/**
	 * compareTo ignores scale, so cmp("1000", 1000.00) gives 0; a null actual throws
	 * NullPointerException and a non-BigDecimal throws ClassCastException.
	 */
	private static int cmp(String expected, Object actual) {
		return new BigDecimal(expected).compareTo((BigDecimal) actual);
	}

	/** A stored bid bill with the given values. */
	static DynamicObject bidBill(Object... values) {
		// The nanoTime suffix keeps bill numbers apart between calls; the defaults are an audited
		// status C and dates one, two and three days ahead.
		DynamicObject bill = Driver.bill("sou_bidbill", "billno", "BID-" + System.nanoTime(), "org", Driver.DEFAULT_ORG, "billstatus", "C",
				"enrolldate", days(1), "opendate", days(2), "resultdate", days(3));
		// values are name/value pairs applied after the defaults, so they override them; an odd
		// count throws ArrayIndexOutOfBoundsException on the missing value.
		for (int i = 0; i < values.length; i += 2) {
			bill.set((String) values[i], values[i + 1]);
		}
		return Driver.save(bill);
	}

	private static FormView click(DynamicObject bill, String item) {
		// Opening by primary key reloads the stored bill, so the click sees only saved values.
		FormView view = Driver.openBill("sou_bidbill", bill.getPkValue());
		view.click(item);
		return view;
	}

	@Test
	void aNewBidBillGetsPurchaserTaxTypesRateTableAndFilteredPickers() {
		assertEquals(2000000000092L, model.getValue("person_id"));
		assertEquals("13800000000", model.getValue("phone"));
		List<ComboItem> items = ((ComboEdit) view.getControl("taxtype")).getComboItems();
		// The tax type combo keeps just the values "1" and "2".
		assertEquals(List.of("1", "2"), items.stream().map(ComboItem::getValue).toList());
		assertEquals(2000000000021L, model.getValue("exchtype_id"));
		assertNotNull(model.getValue("ratedate"));

		// An extra org record exists, yet the org picker still returns only the default org.
		record("bos_org", "number", "9009");
		assertEquals(List.of(Driver.DEFAULT_ORG), ids(view.pick("org", -1)));
		view.click("newsupplier");
		view.showPicker("entrysupplier", 0);
		assertEquals("true", form(view).getCustomParam("setSupStatusShowAll"));
		assertNotNull(form(view).getCustomParam("groupStandard"));
		view.click("newentry");
		view.showPicker("material", 0);
		assertNotNull(form(view).getCustomParam("groupStandard"));
		// The unit picker gives null and a tip until a material is set; afterwards it offers that
		// material's PCS and BOX units.
		assertNull(view.pick("unit", 0));
		assertEquals("tip: 请先选择物料信息", last(view));
		model.setValue("material", SCREW, 0);
		assertEquals(List.of(PCS, BOX), ids(view.pick("unit", 0)));
	}

	@Test
	void linesComputeAmountsAndTotalsAndTheCeilingFollowsTheTotal() {
		view.click("newentry");
		model.setValue("material", SCREW, 0);
		model.setValue("qty", BigDecimal.TEN, 0);
		model.setValue("taxrateid", VAT13, 0);
		model.setValue("taxprice", new BigDecimal("113"), 0);
		// Trace: tax price 113 at VAT13 is 100 net per unit, and 10 units give amount 1000 and
		// tax-inclusive total 1130; the ceiling maxamount takes the same 1130.
		assertEquals(0, cmp("1000", model.getValue("amount", 0)));
		assertEquals(0, cmp("1130", model.getValue("sumtaxamount")));
		assertEquals(0, cmp("1130", model.getValue("maxamount")));
		// A typed tax of 1200 is not kept; the line shows its computed tax 1130 − 1000 = 130.
		model.setValue("tax", new BigDecimal("1200"), 0);
		assertEquals(0, cmp("130", model.getValue("tax", 0)));

		view.click("newentry");
		model.setValue("material", SCREW, 1);
		model.setValue("qty", BigDecimal.ONE, 1);
		model.setValue("taxprice", new BigDecimal("100"), 1);
		// The second line adds 1 × 100, so the ceiling rises to 1130 + 100 = 1230.
		assertEquals(0, cmp("1230", model.getValue("maxamount")));
		// Deleting the current (second) line takes the total and the ceiling back to 1130.
		view.click("deleteentry");
		assertEquals(0, cmp("1130", model.getValue("sumtaxamount")));
		assertEquals(0, cmp("1130", model.getValue("maxamount")));

		// Imported rows get their unit filled and their amounts computed: 2 × 50 = 100, which
		// brings the ceiling back to 1230.
		view.importData(m -> {
			m.createNewEntryRow("materialentry");
			m.setValue("material", SCREW, 1);
			m.setValue("qty", new BigDecimal("2"), 1);
			m.setValue("taxprice", new BigDecimal("50"), 1);
		});
		assertEquals(PCS, model.getValue("unit_id", 1));
		assertEquals(0, cmp("100", model.getValue("taxamount", 1)));
		assertEquals(0, cmp("1230", model.getValue("maxamount")));
	}

	@Test
	void taxTypeChangesAskReductionsOverAHundredAndDuplicateSuppliersAreRefused() {
		DynamicObject bill = bidBill();
		// Adds a priced line and saves again before reopening, so the tax type change below has a
		// stored price to clear.
		row(bill, "materialentry", "qty", BigDecimal.ONE, "taxprice", new BigDecimal("100"), "taxamount", new BigDecimal("100"));
		view = Driver.openBill("sou_bidbill", Driver.save(bill).getPkValue());
		model = view.getModel();
		model.setValue("taxtype", "2");
		assertEquals("confirm: 切换计税类型会清空当前分录价格，是否继续？", last(view));
		// Answering No puts taxtype back to "1" and leaves the price untouched; Yes keeps "2" and
		// zeroes the line's price and amount.
		view.answer(MessageBoxResult.No);
		assertEquals("1", model.getValue("taxtype"));
		assertEquals(0, cmp("100", model.getValue("taxprice", 0)));
		model.setValue("taxtype", "2");
		view.answer(MessageBoxResult.Yes);
		assertEquals("2", model.getValue("taxtype"));
		assertEquals(0, cmp("0", model.getValue("taxprice", 0)));
		assertEquals(0, cmp("0", model.getValue("taxamount", 0)));

		model.setValue("reducetype", "A");
		// With reducetype "A", 120 and then exactly 100 are each refused with a tip, and the field
		// is reset to 0.
		model.setValue("reducepct", new BigDecimal("120"));
		assertEquals("tip: 降价方式为按比例时，降价幅度不能超过100", last(view));
		model.setValue("reducepct", new BigDecimal("100"));
		assertEquals("tip: 降价方式为按比例时，降价幅度不能等于100", last(view));
		assertEquals(0, cmp("0", model.getValue("reducepct")));

		view.click("newsupplier");
		model.setValue("entrysupplier", S1, 0);
		view.click("newsupplier");
		// Entering S1 a second time shows a confirm and clears the duplicate cell.
		model.setValue("entrysupplier", S1, 1);
		assertEquals("confirm: 不允许有相同的供应商录入", last(view));
		assertNull(model.getValue("entrysupplier", 1));
	}

	@Test
	void saveSubmitAuditAndStartShowTheStatusTabAndACopyClearsTheResults() {
		// The dates are set in enrol, open, result order before saving.
		model.setValue("enrolldate", days(1));
		model.setValue("opendate", days(2));
		model.setValue("resultdate", days(3));
		view.click("newentry");
		model.setValue("material", SCREW, 0);
		view.click("bar_save");
		assertEquals("success: 保存成功", last(view));
		assertEquals(Driver.DEFAULT_USER, model.getValue("creator_id"));
		assertNotNull(model.getValue("createtime"));
		view.click("bar_submit");
		view.click("bar_audit");
		// Audit is checked on the stored bill; the status tab then shows atab, and bidstart moves
		// it to ctab.
		assertEquals("C", Driver.load("sou_bidbill", model.getDataEntity().getPkValue()).getString("billstatus"));
		assertEquals("atab", ((Tab) view.getControl("status_tabap")).getCurrentTab());
		view.click("bidstart");
		assertEquals("ctab", ((Tab) view.getControl("status_tabap")).getCurrentTab());

		// By the time another bill has been opened, this bill, whose enrolment date has passed,
		// has stored bidstatus B.
		DynamicObject late = bidBill("enrolldate", days(-1));
		// A started bill with a count, a supplier, an amount and a row in each of the three
		// entries, which the copy below must clear.
		DynamicObject run = bidBill("bidstatus", "C", "bidnum", 4, "supplier", S1, "bidamount", BigDecimal.TEN);
		row(run, "materialentry", "material", SCREW, "winprice", BigDecimal.TEN);
		row(run, "supquoentry", "entrysupplier", S1);
		row(run, "quoentry", "quotesupplier", S1);
		Driver.save(run);
		FormView copied = Driver.openBill("sou_bidbill", run.getPkValue());
		assertEquals("B", Driver.load("sou_bidbill", late.getPkValue()).getString("bidstatus"));
		assertEquals(false, copied.visible("gtab"));
		// The copy keeps the one material line but drops both quote entries, the win price, the
		// count, the supplier and the bill number.
		copied.click("bar_copy");
		IDataModel copy = copied.getModel();
		assertEquals(0, copy.getEntryRowCount("supquoentry") + copy.getEntryRowCount("quoentry"));
		assertEquals(1, copy.getEntryRowCount("materialentry"));
		assertNull(copy.getValue("winprice", 0));
		assertEquals(0, copy.getDataEntity().getInt("bidnum"));
		assertNull(copy.getValue("supplier"));
		assertEquals("", copy.getValue("billno"));
	}

	@Test
	void theBidHallOpensOnlyForAnAuditedBillPastExamination() {
		// An unaudited bill is refused with an error, and no form is opened.
		FormView refused = click(bidBill("billstatus", "B", "bidstatus", "C", "quotemode", "1"), "bidhall");
		assertEquals("error: 审核状态的竞价发布单才能进入竞价大厅", last(refused));
		assertTrue(refused.forms().isEmpty());
		assertEquals("message: 项目状态为报名中或报名截止，无法进入竞价大厅。\n请先进行资质审核、收保证金，以及竞价启动后方能进入竞价大厅。",
				last(click(bidBill("bidstatus", "A"), "bidhall")));
		assertEquals("message: 项目状态为已资审，无法进入竞价大厅。\n请先收取保证金或者竞价启动后方能进入竞价大厅。", last(click(bidBill("bidstatus", "I"), "bidhall")));
		assertEquals("message: 自动定标的项目在定标前不能查看竞价大厅。\n自动定标的项目在定标前不能查看竞价大厅。",
				last(click(bidBill("bidstatus", "C", "autoconfirm", true), "bidhall")));
		// the hall opens on the bill, which has its currency
		DynamicObject whole = bidBill("bidstatus", "C", "quotemode", "1", "curr", 2000000000011L);
		// quotemode "1" opens sou_bidhall with the bill id as bidBillId; quotemode "2" opens
		// sou_bidhallbyentry instead.
		FormShowParameter hall = form(click(whole, "bidhall"));
		assertEquals("sou_bidhall", hall.getFormId());
		assertEquals(whole.getPkValue(), hall.getCustomParam("bidBillId"));
		assertEquals("sou_bidhallbyentry", form(click(bidBill("bidstatus", "D", "quotemode", "2", "curr", 2000000000011L), "bidhall")).getFormId());
	}

	@Test
	void trackDownShowsTheConfirmBillAndTheNoticesOfAnAuditedBill() {
		// Without an audited status, track-down shows an error.
		assertEquals("error: 当前竞价项目不是审核状态，无下游环节", last(click(bidBill("billstatus", "B"), "mytrackdown")));
		DynamicObject bill = bidBill();
		Object notice = record("sou_notice", "billno", "NTC-1", "billdate", days(0)).getPkValue();
		// A link record makes the notice a downstream bill of this one.
		record("botp_link", "srcentity", "sou_bidbill", "srcbillid", bill.getPkValue(), "tentity", "sou_notice", "tbillid", notice);
		FormShowParameter shown = form(click(bill, "mytrackdown"));
		assertEquals("sou_lookuptracker", shown.getFormId());
		// The tracker parameter maps sou_bidbillcfm to this bill's own key and sou_notice to the
		// linked notice.
		assertEquals(Map.of("sou_bidbillcfm", List.of(bill.getPkValue()), "sou_notice", List.of(notice)), shown.getCustomParam("param"));
	}
}
