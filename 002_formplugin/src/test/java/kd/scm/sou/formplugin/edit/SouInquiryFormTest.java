/*
 * Drives the inquiry bill form through the stub Driver and FormView and checks the form's
 * behaviour. It covers new-bill defaults, line amounts, picker limits, confirmation prompts,
 * header resets, the save/submit/audit path, copying and import. Before each test, setUp starts
 * the driver and opens an unsaved inquiry, so every test works on that bill through view and
 * model. The helpers turn dates, picked rows and the latest shown message into values the
 * assertions can compare. The other test classes in the package import the constants and the
 * static helpers days and ids from here.
 */
package kd.scm.sou.formplugin.edit;

import kd.scm.sou.formplugin.BaseData;
import static kd.scm.sou.formplugin.BaseData.S1;
import static kd.scm.sou.formplugin.BaseData.S2;
import static kd.scm.sou.formplugin.BaseData.S3;
import static kd.scm.sou.formplugin.BaseData.CNY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import stub.Driver;
import stub.FormView;

class SouInquiryFormTest {
	/**
	 * Primary keys the tests set and expect. SouQuoteEditTest reuses SCREW, USD and VAT13.
	 */
	static final long USD = 2000000000012L;
	static final long PCS = 2000000000041L;
	static final long BOX = 2000000000042L;
	static final long SCREW = 2000000000081L;
	static final long SERVICE = 2000000000082L;
	static final long VAT13 = 2000000000031L;

	private FormView view;
	private IDataModel model;

	@BeforeEach
	void setUp() {
		Driver.start();
		// A null key opens a new, unsaved inquiry. Later tests pass a saved key to open a stored
		// bill instead.
		view = Driver.openBill("sou_inquiry", null);
		model = view.getModel();
	}

	/**
	 * Gives a moment this many whole days from now. The long literal makes the multiply long, so
	 * days(30) is 2,592,000,000 ms and does not overflow int. days(-1) is 24 hours ago.
	 */
	static Date days(int days) {
		return new Date(System.currentTimeMillis() + days * 86_400_000L);
	}

	/**
	 * Keeps the picker's order, so the result compares directly with List.of of expected keys.
	 */
	static List<Object> ids(List<DynamicObject> objs) {
		return objs.stream().map(DynamicObject::getPkValue).toList();
	}

	/**
	 * Gives the text of the newest message or form the view recorded. It throws when nothing has
	 * been shown, because size() - 1 is then -1.
	 */
	private String last() {
		return view.shown().get(view.shown().size() - 1).toString();
	}

	@Test
	void aNewInquiryGetsOrgCurrencyRateTableRateDateAndPurchaser() {
		// Each of these header fields is filled as soon as the bill opens, before any user input.
		assertEquals(Driver.DEFAULT_ORG, model.getValue("org_id"));
		assertEquals(CNY, model.getValue("loccurr_id"));
		assertEquals(2000000000021L, model.getValue("exchtype_id"));
		assertNotNull(model.getValue("ratedate"));
		assertEquals(2000000000092L, model.getValue("person_id"));
		assertEquals("13800000000", model.getValue("phone"));
		assertEquals(2000000000071L, model.getValue("businesstype_id"));
	}

	@Test
	void materialLinesFillFromTheMaterialAndComputeAmountsTotalsAndBaseQuantity() {
		// newentry adds a line that already has the default line type.
		view.click("newentry");
		assertEquals(2000000000061L, model.getValue("linetype_id", 0));
		model.setValue("material", SCREW, 0);
		assertEquals(PCS, model.getValue("unit_id", 0));
		assertEquals("螺丝", model.getValue("materialnametext", 0));
		model.setValue("qty", new BigDecimal("10"), 0);
		model.setValue("taxrateid", VAT13, 0);
		model.setValue("taxprice", new BigDecimal("113"), 0);
		model.setValue("dctrate", new BigDecimal("10"), 0);
		// Worked example: qty 10 × tax price 113 = 1130, less the 10% discount gives 1017. At 13%,
		// 1017 / 1.13 = 900, so tax is 117. With only one line, the header total equals that line.
		assertEquals(0, new BigDecimal("1017").compareTo((BigDecimal) model.getValue("taxamount", 0)));
		assertEquals(0, new BigDecimal("117").compareTo((BigDecimal) model.getValue("tax", 0)));
		assertEquals(0, new BigDecimal("1017").compareTo((BigDecimal) model.getValue("sumtaxamount")));
		// Switching the unit to BOX makes basicqty 100 for qty 10, so the base data converts one
		// box to ten base units.
		model.setValue("unit", BOX, 0);
		assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) model.getValue("basicqty", 0)));

		// The unit picker offers only the units of the line's material.
		assertEquals(List.of(PCS, BOX), ids(view.pick("unit", 0)));
		view.click("newentry");
		// Row 1 has no material yet, so the picker returns null and a tip is shown instead.
		assertNull(view.pick("unit", 1));
		assertEquals("tip: 请先选择物料信息", last());
		model.setValue("qty", new BigDecimal("20"), 0);
		view.click("newentry");
		view.click("deleteentry");
		// Three rows exist before deleteentry. One is removed, and the screw line stays at row 0.
		assertEquals(2, model.getEntryRowCount("materialentry"));
		assertEquals(SCREW, model.getValue("material_id", 0));
	}

	@Test
	void lineAndBusinessTypesLimitPickersAndABusinessTypeChangeAsksToClearTheLines() {
		view.click("newentry");
		// A service line type limits the material picker to SERVICE. Switching back to the other
		// type clears a material that no longer fits.
		model.setValue("linetype", 2000000000062L, 0);
		assertEquals(List.of(SERVICE), ids(view.pick("material", 0)));
		model.setValue("material", SERVICE, 0);
		model.setValue("linetype", 2000000000061L, 0);
		assertNull(model.getValue("material", 0));

		// Changing the business type only asks for confirmation. Cancel puts the old type back and
		// leaves the lines untouched.
		model.setValue("businesstype", null);
		assertEquals("confirm: “业务类型”切换，将清除当前单据物料明细信息，是否确认切换？", last());
		view.answer(MessageBoxResult.Cancel);
		assertEquals(2000000000071L, model.getValue("businesstype_id"));
		model.setValue("material", SCREW, 0);
		model.setValue("businesstype", null);
		// OK clears the lines to one empty row. With no business type left, the line type picker
		// refuses and shows a tip.
		view.answer(MessageBoxResult.OK);
		assertEquals(1, model.getEntryRowCount("materialentry"));
		assertNull(model.getValue("material", 0));
		assertNull(view.pick("linetype", 0));
		assertEquals("tip: 请先选择业务类型。", last());
	}

	@Test
	void openingABillNamesItsLinesAndLocksItsTypesWhenALineComesFromASourceBill() {
		DynamicObject inquiry = Driver.bill("sou_inquiry", "billno", "INQ-1");
		Driver.row(inquiry, "materialentry", "material", SCREW);
		// The second line carries a source entry id and its own name.
		Driver.row(inquiry, "materialentry", "material", SCREW, "materialnametext", "Own name", "srcentryid", "77");
		Driver.save(inquiry);

		FormView opened = Driver.openBill("sou_inquiry", inquiry.getPkValue());

		// On open, a line without a name gets the material's name, while the sourced line keeps
		// its own. A sourced line also locks both type fields.
		assertEquals("螺丝", opened.getModel().getValue("materialnametext", 0));
		assertEquals("Own name", opened.getModel().getValue("materialnametext", 1));
		assertEquals(false, opened.enabled("businesstype"));
		assertEquals(false, opened.enabled("billtype"));
	}

	@Test
	void suppliersPickersScopeAndContact() {
		view.click("newsupplier");
		// The supplier picker leaves out S1, which row 0 already holds.
		model.setValue("supplier", S1, 0);
		assertEquals(List.of(S2, S3), ids(view.pick("supplier", 0)));
		// Switching the scope away and back empties the supplier entries.
		model.setValue("supscope", "2");
		model.setValue("supscope", "1");
		assertEquals(0, model.getEntryRowCount("entryentity"));

		model.setValue("supcontacter", 2000000000141L);
		assertEquals("13900000001", model.getValue("supphone"));
		assertEquals("sup1@example.com", model.getValue("supemail"));

		// Row -1 picks the header field. A newly added business person does not join the picker's
		// results.
		assertEquals(List.of(2000000000092L), ids(view.pick("person", -1)));
		Driver.record("pur_bizperson", "number", "BP009", "name", "Other group");
		assertEquals(List.of(2000000000092L), ids(view.pick("person", -1)));
	}

	@Test
	void headerChangesResetPhoneRateDateAndAdoptRules() {
		model.setValue("person", null);
		assertNull(model.getValue("phone"));
		model.setValue("person", 2000000000092L);
		assertEquals("13800000000", model.getValue("phone"));
		// Back-dating the rate date and then changing the currency moves the date back to today.
		// The exchange-rate table does the same below.
		model.setValue("ratedate", days(-30));
		model.setValue("curr", USD);
		assertNotEquals(null, model.getValue("ratedate"));
		assertEquals(true, ((Date) model.getValue("ratedate")).after(days(-1)));
		model.setValue("ratedate", days(-30));
		model.setValue("exchtype", Driver.record("bd_exratetable", "number", "ERT-02"));
		assertEquals(true, ((Date) model.getValue("ratedate")).after(days(-1)));

		// Turning total inquiry off removes option 3 from the adopt rules and resets a chosen 3 to
		// 1.
		model.setValue("totalinquiry", true);
		model.setValue("adoptrule", "3");
		model.setValue("totalinquiry", false);
		List<ComboItem> items = ((ComboEdit) view.getControl("adoptrule")).getComboItems();
		assertEquals(List.of("1", "2"), items.stream().map(ComboItem::getValue).toList());
		assertEquals("1", model.getValue("adoptrule"));
	}

	/**
	 * The fields the save below needs: an end date, a delivery date, scope 2 with one supplier,
	 * and one screw line of qty 10.
	 */
	private void fillValidInquiry() {
		model.setValue("enddate", days(3));
		model.setValue("delidate", days(9));
		model.setValue("supscope", "2");
		view.click("newentry");
		model.setValue("material", SCREW, 0);
		model.setValue("qty", BigDecimal.TEN, 0);
		view.click("newsupplier");
		model.setValue("supplier", S1, 0);
	}

	@Test
	void saveSubmitAuditShowStatusesTabAndReplenishButtonAndACopyClearsTheSuppliers() {
		fillValidInquiry();
		view.click("bar_save");
		assertEquals("success: 保存成功", last());
		assertNotNull(model.getValue("billno"));
		view.click("bar_submit");
		// Submit sets status B in the model. The audit result is read back from storage as C.
		assertEquals("B", model.getValue("billstatus"));
		view.click("bar_audit");
		assertEquals("C", Driver.load("sou_inquiry", model.getDataEntity().getPkValue()).getString("billstatus"));
		assertEquals("atab", ((Tab) view.getControl("status_tabap")).getCurrentTab());
		// A submitted quote from S1 against this inquiry. With it, the reopened bill shows
		// replenishsupplier until the end date has passed.
		DynamicObject quote = Driver.bill("sou_quote", "inquiryno", model.getValue("billno"), "supplier", S1);
		Driver.row(quote, "materialentry", "taxprice", BigDecimal.TEN, "taxrate", BigDecimal.TEN, "quotecurr", CNY, "exrate", BigDecimal.ONE);
		assertEquals("提交成功", Driver.operate("submit", "sou_quote", Driver.save(quote).getPkValue()).getMessage());

		Object pk = model.getDataEntity().getPkValue();
		assertEquals(true, Driver.openBill("sou_inquiry", pk).visible("replenishsupplier"));
		DynamicObject late = Driver.load("sou_inquiry", pk);
		late.set("enddate", days(-1));
		Driver.save(late);
		assertEquals(false, Driver.openBill("sou_inquiry", pk).visible("replenishsupplier"));

		// The copy keeps the material line but drops the suppliers. It starts at status A with an
		// empty bill number.
		view.click("bar_copy");
		assertEquals(0, model.getEntryRowCount("entryentity"));
		assertEquals(1, model.getEntryRowCount("materialentry"));
		assertEquals("A", model.getValue("billstatus"));
		assertEquals("", model.getValue("billno"));
	}

	@Test
	void quoteIsRefusedWithTheQuoteServicesMessage() {
		fillValidInquiry();
		view.click("bar_save");
		// A saved but not audited inquiry is refused a quote, and the quote service's message is
		// shown.
		view.click("quote");
		assertEquals("tip: 询价单不是待报价状态，不能报价。", last());
	}

	@Test
	void importedLinesGetTheirUnitAndTheRateIsLookedUp() {
		// importData runs the lambda as an import on the model. Afterwards the line gets its unit
		// and name, the default rate table comes back, and the imported rate 1 is replaced by the
		// looked-up 7.1.
		view.importData(m -> {
			m.setValue("curr", USD);
			m.setValue("exchrate", BigDecimal.ONE);
			m.setValue("exchtype", null);
			m.createNewEntryRow("materialentry");
			m.setValue("material", SCREW, 0);
		});
		assertEquals(PCS, model.getValue("unit_id", 0));
		assertEquals("螺丝", model.getValue("materialnametext", 0));
		assertEquals(2000000000021L, model.getValue("exchtype_id"));
		assertEquals(0, new BigDecimal("7.1").compareTo((BigDecimal) model.getValue("exchrate")));
		assertEquals("0", model.getValue("quotation"));

		FormView unrated = Driver.openBill("sou_inquiry", null);
		// A null imported rate is looked up the same way.
		unrated.importData(m -> {
			m.setValue("curr", USD);
			m.setValue("exchrate", null);
		});
		assertEquals(0, new BigDecimal("7.1").compareTo((BigDecimal) unrated.getModel().getValue("exchrate")));
	}
}
