/*
 * Exercises the compare bill's downstream actions against records the stub store keeps: pushes to
 * purchase orders and contracts, the up and down traces, the hyperlinks and the BOTP push check.
 * Tests build the bill through CompareBillData, click a toolbar item, and then count the stored
 * target records or read the newest message and form parameter. When a conversion rule is
 * recorded, the click opens a rule picker, which pickRule answers by choosing its first row. Audit
 * is done with Driver.operate, followed by refresh so that the view sees the stored status.
 */
package kd.scm.sou.formplugin.edit;

import kd.scm.sou.formplugin.BaseData;
import static kd.scm.sou.formplugin.CompareBillData.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.scm.sou.formplugin.CompareBillData;
import kd.scm.sou.formplugin.CompareToolData;
import stub.Driver;
import stub.FormView;
import stub.Query;

/** The compare bill's downstream jobs: orders, contracts, traces, links and the BOTP push check. */
class SouCompareBillPushTest {

	@BeforeEach
	void setUp() {
		Driver.start();
	}

	/**
	 * Loads every stored record of the entity with no filter, selecting only id.
	 */
	private static List<DynamicObject> all(String entity) {
		return Query.load(entity, new QFilter[0], "id");
	}

	/**
	 * The form opened last; throws IndexOutOfBoundsException if none was opened.
	 */
	private static FormShowParameter lastForm(FormView view) {
		return view.forms().get(view.forms().size() - 1);
	}

	/** The user picks the first rule in the rule picker the view opened. */
	private static void pickRule(FormView view) {
		// The child must be the BOTP rule list; the first row is picked and confirmed with btnok.
		FormView picker = Driver.child(view);
		assertEquals("pur_botp_list", picker.getEntityId());
		((EntryGrid) picker.getControl("entryentity")).rowClick(0);
		picker.click("btnok");
	}

	@Test
	void pushesTheLinesToOrdersOnceAndTracesThem() {
		FormView view = CompareBillData.open();
		String billNo = (String) view.getModel().getValue("billno");
		// Before any push, the order trace has nothing to show.
		view.click("bar_traceorder");
		assertEquals("tip: 没有关联数据。", last(view));
		view.click("baritemap");
		List<DynamicObject> orders = all("pm_purorderbill");
		// The push makes two orders, each line records its own order number, and the inquiry moves
		// to bizstatus D.
		assertEquals(2, orders.size());
		DynamicObject bill = CompareBillData.bill(view);
		String po1 = bill.getDynamicObjectCollection("materialentry").get(0).getString("pobillno");
		String po2 = bill.getDynamicObjectCollection("materialentry").get(1).getString("pobillno");
		assertTrue(!po1.isEmpty() && !po1.equals(po2) && last(view).startsWith("message: 生成采购订单成功\n比价单：" + billNo + ",生成采购订单如下"), last(view));
		assertEquals("D", Driver.load("sou_inquiry", CompareToolData.inquiry.getPkValue()).getString("bizstatus"));

		// A second push is refused with the existing order numbers; the trace then opens the
		// tracker with both orders.
		view.click("baritemap");
		assertTrue(last(view).startsWith("message: 采购订单生成失败。\n比价单：" + billNo + "，已经生成订单："), last(view));
		view.click("bar_traceorder");
		assertEquals("sou_lookuptracker", lastForm(view).getFormId());
		assertEquals(2, ((List<?>) ((Map<?, ?>) lastForm(view).getCustomParams().get("param")).get("pm_purorderbill")).size());
	}

	@Test
	void aMultiCurrencyPushKeepsTheBillsOwnCurrencyAndRate() {
		FormView view = CompareBillData.open();
		DynamicObject bill = CompareBillData.bill(view);
		// The bill's exchange rate is read before row 1 is given another currency and rate 7, so
		// the header can be checked unchanged after the push.
		Object rate = bill.get("exchrate");
		bill.getDynamicObjectCollection("materialentry").get(1).set("quotecurr", 2000000000012L);
		bill.getDynamicObjectCollection("materialentry").get(1).set("exrate", new BigDecimal("7"));
		Driver.save(bill);
		view.invokeOperation("refresh");
		view.click("baritemap");
		assertEquals(2, all("pm_purorderbill").size());
		bill = CompareBillData.bill(view);
		assertEquals(BaseData.CNY + " " + rate, bill.get("curr_id") + " " + bill.get("exchrate"));
	}

	@Test
	void pushesByTheRuleChosenInThePicker() {
		CompareToolData.create();
		// Each quote line gets a source bill id before the enabled request-to-order rule is
		// recorded; after that, baritemap opens the rule picker.
		for (DynamicObject quote : new DynamicObject[] { CompareToolData.quote1, CompareToolData.quote2 }) {
			DynamicObject stored = Driver.load("sou_quote", quote.getPkValue());
			stored.getDynamicObjectCollection("materialentry").forEach(r -> r.set("srcbillid", "EAS-PR-1"));
			Driver.save(stored);
		}
		Driver.record("botp_convertrule", "number", "PR-PO", "name", "采购申请生成订单", "srctype", "request", "targetbilltype", "order", "enable", true);
		FormView view = CompareBillData.make();
		view.click("baritemap");
		pickRule(view);
		assertTrue(last(view).startsWith("message: 生成采购订单成功"), last(view));
		assertEquals(2, all("pm_purorderbill").size());
	}

	@Test
	void makesContractsThroughTheFlowAndItsJobAfterTheChecks() {
		FormView view = CompareBillData.open();
		Object pk = view.getModel().getDataEntity().getPkValue();
		String billNo = (String) view.getModel().getValue("billno");
		view.click("tocontract");
		// An unaudited bill is refused by number; trim drops any trailing whitespace in the
		// message.
		assertEquals("message: 采购合同生成失败。\n单据" + billNo + "未审核，不能生成采购合同。", last(view).trim());
		// Submit then audit, in that order, followed by refresh so the view reads the audited
		// bill.
		Driver.operate("submit", "sou_compare", pk);
		Driver.operate("audit", "sou_compare", pk);
		view.invokeOperation("refresh");
		view.click("tocontract");
		List<DynamicObject> contracts = all("conm_purcontract");
		assertEquals(2, contracts.size());
		// Two contracts are stored, and the message lists both of their numbers.
		assertEquals("message: " + billNo + "，生成合同编号：" + contracts.get(0).getString("billno") + "、" + contracts.get(1).getString("billno"), last(view));
		FormView shown = Driver.child(view);
		// The child view reopens this compare bill by its key.
		assertEquals("sou_compare " + pk, shown.getEntityId() + " " + ((BillShowParameter) shown.getFormShowParameter()).getPkId());
		// A repeated click reports that contracts already exist and makes no new ones.
		view.click("tocontract");
		assertTrue(last(view).contains("单据" + billNo + "已经生成采购合同，无需再次生成。"), last(view));
	}

	@Test
	void makesContractsByTheChosenRule() {
		FormView view = CompareBillData.open();
		Object pk = view.getModel().getDataEntity().getPkValue();
		Driver.operate("submit", "sou_compare", pk);
		Driver.operate("audit", "sou_compare", pk);
		view.invokeOperation("refresh");
		// With a compare-to-contract rule recorded, tocontract goes through the picker and still
		// stores two contracts.
		Driver.record("botp_convertrule", "number", "CMP-CON", "name", "比价单生成合同", "srctype", "sou_compare", "targetbilltype", "contract", "enable", true);
		view.click("tocontract");
		pickRule(view);
		assertEquals(2, all("conm_purcontract").size());
		assertTrue(last(view).startsWith("message: " + view.getModel().getValue("billno") + "，生成合同编号："), last(view));
	}

	@Test
	void tracesUpAndLinksOpenTheQuoteAndTheLastCompareBill() {
		CompareToolData.create();
		// An earlier audited compare bill, dated five days back with the same material, is what
		// the material hyperlink should open.
		DynamicObject earlier = Driver.bill("sou_compare", "billno", "CMP-0", "inquiryno", "INQ-0", "org", Driver.DEFAULT_ORG, "billstatus", "C",
				"billdate", CompareToolData.days(-5), "curr", BaseData.CNY);
		Driver.row(earlier, "materialentry", "material", CompareToolData.M1, "taxprice", new BigDecimal("9.50"), "quotecurr", BaseData.CNY, "exrate", 1);
		Driver.save(earlier);
		FormView view = CompareBillData.make();
		view.click("bar_trackup");
		Map<?, ?> param = (Map<?, ?>) lastForm(view).getCustomParams().get("param");
		// The up-trace lists the two quotes and the single inquiry.
		assertEquals("sou_lookuptracker 2 1", lastForm(view).getFormId() + " " + ((List<?>) param.get("sou_quote")).size() + " " + ((List<?>) param.get("sou_inquiry")).size());

		((EntryGrid) view.getControl("quoentry")).hyperLinkClick("quobillno", 0);
		DynamicObject row = view.getModel().getEntryEntity("quoentry").get(0);
		DynamicObject quote = Driver.load("sou_quote", ((BillShowParameter) lastForm(view)).getPkId());
		assertEquals("sou_quote " + row.getString("quobillno"), lastForm(view).getFormId() + " " + quote.getString("billno"));
		((EntryGrid) view.getControl("materialentry")).hyperLinkClick("material", 0);
		assertEquals("sou_compare " + earlier.getPkValue(), lastForm(view).getFormId() + " " + ((BillShowParameter) lastForm(view)).getPkId());
		// The earlier bill opens read-only (VIEW) in a new main tab.
		assertEquals("VIEW MainNewTabPage", lastForm(view).getStatus() + " " + lastForm(view).getOpenStyle().getShowType());
	}

	@Test
	void theBotpPushShowsItsTraceByTheParameterAndRefusesADraft() {
		// With souApplyBotp set to Y, the trace item is visible, and a push from an unaudited bill
		// is refused.
		Driver.record("pur_updateparamconfig", "paramkey", "souApplyBotp", "paramvalue", "Y");
		FormView view = CompareBillData.open();
		assertEquals(true, view.visible("bar_traceorder"));
		view.click("bar_push");
		assertEquals("error: 您所选择的单据，单据状态不是“已审核”，请重新选择。", last(view));
	}
}
