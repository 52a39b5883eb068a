/*
 * Exercises the dialog actions on a stored inquiry: change end date, more turns, add suppliers,
 * compare, compare result, terminate and track-down. inquiry stores an audited bill awaiting
 * quotes with one S1 supplier row, with given fields overridden; click opens a fresh view on it
 * and clicks one item. Most tests first walk through the refusals in order, each with its own
 * message, and end by checking the form parameters of the dialog that opens.
 */
package kd.scm.sou.formplugin.edit;

import kd.scm.sou.formplugin.BaseData;
import static kd.scm.sou.formplugin.BaseData.S1;
import static kd.scm.sou.formplugin.edit.SouInquiryFormTest.days;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stub.Driver.record;
import static stub.Driver.row;
import static stub.Driver.save;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import stub.Driver;
import stub.FormView;

class SouInquiryDialogOpsTest {
	/**
	 * Numbers bills INQ-1, INQ-2 and so on; JUnit 5 creates a new test instance per test by
	 * default, so the count restarts in each test.
	 */
	private int count;

	@BeforeEach
	void setUp() {
		Driver.start();
	}

	/** A stored, audited inquiry awaiting quotes, changed by the given values. */
	private DynamicObject inquiry(Object... changes) {
		// Defaults: audited (C), bizstatus A, opentype "2", supscope "2", turn "1" and an end date
		// three days ahead.
		DynamicObject inquiry = Driver.bill("sou_inquiry", "billno", "INQ-" + (++count), "org", Driver.DEFAULT_ORG, "billstatus", "C",
				"bizstatus", "A", "opentype", "2", "supscope", "2", "turns", "1", "enddate", days(3));
		row(inquiry, "entryentity", "supplier", S1, "entryturns", "1");
		// Name/value pairs applied after the defaults; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < changes.length; i += 2) {
			inquiry.set((String) changes[i], changes[i + 1]);
		}
		return save(inquiry);
	}

	/** Opens the inquiry, clicks the item and gives what the form showed last. */
	private static FormView click(DynamicObject inquiry, String item) {
		// A new view per call, so each check sees only the stored values.
		FormView view = Driver.openBill("sou_inquiry", inquiry.getPkValue());
		view.click(item);
		return view;
	}

	private static String last(FormView view) {
		return view.shown().get(view.shown().size() - 1).toString();
	}

	private static FormShowParameter form(FormView view) {
		return view.forms().get(view.forms().size() - 1);
	}

	@Test
	void alertDateChecksOpeningThenOpensTheDialogWithTheEndDate() {
		// An opened inquiry is refused; opentype "1" with a quote and a passed end date is refused
		// because opening is running.
		assertEquals("message: 询价单已开标，不能变更时间", last(click(inquiry("bizstatus", "B"), "alertdate")));
		assertEquals("message: 系统正在执行开标，不允许变更报价截止时间。",
				last(click(inquiry("opentype", "1", "supquonum", 1, "enddate", days(-1)), "alertdate")));
		DynamicObject ok = inquiry();
		FormShowParameter shown = form(click(ok, "alertdate"));
		assertEquals("sou_alertdate", shown.getFormId());
		assertEquals(ok.getPkValue(), shown.getCustomParam("billid"));
		// The dialog receives the end date as epoch milliseconds.
		assertEquals(ok.getDate("enddate").getTime(), (Long) shown.getCustomParam("enddate"));
	}

	@Test
	void turnsNeedAnOpenedInquiryBelowTheLastRoundWithoutCompareBills() {
		// A not-opened inquiry is refused, and so is turn 20.
		assertEquals("message: 询价单项目状态为已开标的才能多轮报价。", last(click(inquiry(), "turns")));
		assertEquals("message: 该询价单的报价轮次是第20轮，不允许再进行多轮报价。", last(click(inquiry("bizstatus", "B", "turns", "20"), "turns")));
		DynamicObject compared = inquiry("bizstatus", "B");
		record("sou_compare", "billno", "CMP-1", "inquiryno", compared.getString("billno"));
		// An existing compare bill for the inquiry is named in the refusal.
		assertEquals("message: 该询价单已生成比价单CMP-1,请先删除比价单再进行多轮报价。", last(click(compared, "turns")));
		FormShowParameter shown = form(click(inquiry("bizstatus", "B"), "turns"));
		assertEquals("sou_inquiryturns", shown.getFormId());
		// From turn "1" the dialog is given the next turn, "2".
		assertEquals("2", shown.getCustomParam("turns"));
	}

	@Test
	void replenishingSuppliersNeedsAnInquiryAwaitingQuotes() {
		FormView refused = click(inquiry("bizstatus", "B"), "replenishsupplier");
		assertEquals("error: 项目状态不是待报价，不允许补充供应商", last(refused));
		// The refusal opens no form; an inquiry awaiting quotes passes its entry's supplier S1 to
		// the dialog.
		assertTrue(refused.forms().isEmpty());
		FormShowParameter shown = form(click(inquiry(), "replenishsupplier"));
		assertEquals("sou_inquirysupplier", shown.getFormId());
		assertEquals(List.of(S1), shown.getCustomParam("supplierIds"));
	}

	@Test
	void compareChecksStatusesAndCompareBillsAndConfirmsOverDrafts() {
		// Checks run in this order: unaudited, terminated (E), not opened (A), audited compare
		// bill present, and no quotes with opentype "1".
		assertEquals("error: 询价单未审核，不能进行比价", last(click(inquiry("billstatus", "A"), "compare")));
		assertEquals("error: 项目已终止，无法比价。", last(click(inquiry("bizstatus", "E"), "compare")));
		assertEquals("error: 询价单未开标，不能进行比价", last(click(inquiry(), "compare")));
		DynamicObject audited = inquiry("bizstatus", "B");
		record("sou_compare", "inquiryno", audited.getString("billno"), "billstatus", "C");
		assertEquals("error: 已生成已审核的比价单，无法比价。", last(click(audited, "compare")));
		assertEquals("error: 没有供应商报价，无法比价。", last(click(inquiry("bizstatus", "B", "opentype", "1"), "compare")));

		// A saved but unaudited compare bill leads to a confirm, and Yes opens the compare tool
		// with the inquiry's key.
		DynamicObject drafted = inquiry("bizstatus", "B", "enddate", days(-1));
		record("sou_compare", "inquiryno", drafted.getString("billno"));
		FormView view = click(drafted, "compare");
		assertEquals("confirm: 询价单" + drafted.getString("billno") + "已生成保存的比价单，是否继续？", last(view));
		view.answer(MessageBoxResult.Yes);
		assertEquals("sou_comparetool", form(view).getFormId());
		assertEquals(drafted.getPkValue(), form(view).getCustomParam("inquiryBillId"));
	}

	@Test
	void compareResultOpensTheAuditedCompareBill() {
		// An unaudited inquiry, then one without a compare bill, are refused; otherwise the stored
		// compare bill opens by its key.
		assertEquals("message: 询价单还没有审核，查看不了比价结果。", last(click(inquiry("billstatus", "B"), "compareresult")));
		DynamicObject awarded = inquiry("bizstatus", "C");
		assertEquals("message: 不存在此询价单的比价单。", last(click(awarded, "compareresult")));
		DynamicObject compare = record("sou_compare", "inquiryno", awarded.getString("billno"), "billstatus", "C");
		FormShowParameter shown = form(click(awarded, "compareresult"));
		assertEquals("sou_compare", shown.getFormId());
		assertEquals(compare.getPkValue(), ((BillShowParameter) shown).getPkId());
	}

	@Test
	void terminateIsRefusedOnceExecutedOrOrderedAndOtherwiseOpensTheDialog() {
		// bizstatus D and E are refused at once.
		assertEquals("message: 项目已执行，不能终止。", last(click(inquiry("bizstatus", "D"), "terminate")));
		assertEquals("message: 项目已终止，无需终止。", last(click(inquiry("bizstatus", "E"), "terminate")));
		DynamicObject ordered = inquiry("bizstatus", "C");
		DynamicObject compare = record("sou_compare", "inquiryno", ordered.getString("billno"), "billstatus", "C");
		DynamicObject order = Driver.bill("pm_purorderbill");
		// An order line whose srcbillid is the compare bill's key counts as a downstream bill and
		// blocks termination.
		row(order, "billentry", "srcbillid", compare.getPkValue());
		save(order);
		assertEquals("message: 比价单已有下游单据，不能终止。", last(click(ordered, "terminate")));
		DynamicObject open = inquiry();
		FormShowParameter shown = form(click(open, "terminate"));
		// Otherwise the end dialog opens with the inquiry number.
		assertEquals("sou_inquiryend", shown.getFormId());
		assertEquals(open.getString("billno"), shown.getCustomParam("inquiryno"));
	}

	@Test
	void trackDownShowsTheAuditedQuotesOfAnOpenedInquiry() {
		// An unaudited inquiry has no linked data.
		assertEquals("tip: 没有关联数据。", last(click(inquiry("billstatus", "B"), "mytrackdown")));
		DynamicObject hidden = inquiry("opentype", "3");
		record("sou_quote", "inquiryno", hidden.getString("billno"), "billstatus", "C");
		// With opentype "3" and bizstatus A, an audited quote is still not shown.
		assertEquals("tip: 询价单未开标，不能下查单据。", last(click(hidden, "mytrackdown")));
		// An opened inquiry without quotes has no linked data.
		assertEquals("tip: 没有关联数据。", last(click(inquiry("bizstatus", "B"), "mytrackdown")));
		DynamicObject quoted = inquiry("bizstatus", "B");
		DynamicObject quote = record("sou_quote", "inquiryno", quoted.getString("billno"), "billstatus", "C");
		FormShowParameter shown = form(click(quoted, "mytrackdown"));
		assertEquals("sou_lookuptracker", shown.getFormId());
		// The tracker parameter lists only the audited quote under sou_quote.
		assertEquals(Map.of("sou_quote", List.of(quote.getPkValue())), shown.getCustomParam("param"));
	}
}
