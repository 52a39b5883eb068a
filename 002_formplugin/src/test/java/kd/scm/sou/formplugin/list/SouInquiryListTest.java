/*
 * Tests the inquiry list (sou_inquiry): row order and the checks that each toolbar button makes on
 * the selected inquiry before opening its dialog. The inquiry helper stores audited inquiries with
 * status A and numbers INQ-1, INQ-2 and so on. click returns the last message shown, and form
 * gives the last form opened. Related compare, quote, notice, contract and link records are added
 * with record or bill to reach each refusal. Then a valid inquiry shows the expected form and
 * parameters.
 */
package kd.scm.sou.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static stub.Driver.record;
import static stub.Driver.row;
import static stub.Driver.save;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import stub.Driver;
import stub.FormView;

class SouInquiryListTest {
	/**
	 * The list opened in setUp; every click in a test goes through this one view.
	 */
	private FormView list;
	/**
	 * Bill-number counter; JUnit makes a new instance per test, so numbering restarts at INQ-1 in
	 * each test.
	 */
	private int count;

	@BeforeEach
	void setUp() {
		Driver.start();
		list = FormView.openList("sou_inquiry", null);
	}

	/**
	 * int days times a long literal is computed in long; days(3) is three days after now.
	 */
	private static Date days(int days) {
		return new Date(System.currentTimeMillis() + days * 86_400_000L);
	}

	/** A stored, audited inquiry awaiting quotes, changed by the given values. */
	private DynamicObject inquiry(Object... changes) {
		// Defaults: audited, bizstatus A (awaiting quotes), opentype 2, turn 1 and a quote end
		// date three days ahead.
		DynamicObject inquiry = Driver.bill("sou_inquiry", "billno", "INQ-" + (++count), "org", Driver.DEFAULT_ORG, "billstatus", "C",
				"bizstatus", "A", "opentype", "2", "turns", "1", "enddate", days(3));
		// changes are name/value pairs applied over the defaults before saving.
		for (int i = 0; i < changes.length; i += 2) {
			inquiry.set((String) changes[i], changes[i + 1]);
		}
		return save(inquiry);
	}

	/** Selects the inquiry, clicks the item and gives what the list showed last. */
	private String click(DynamicObject inquiry, String item) {
		// Selects only this inquiry, so every helper click has exactly one row selected.
		list.select(inquiry.getPkValue());
		list.click(item);
		return list.shown().get(list.shown().size() - 1).toString();
	}

	/**
	 * The latest form the list opened, used after clicks that pass their checks.
	 */
	private FormShowParameter form() {
		return list.forms().get(list.forms().size() - 1);
	}

	@Test
	void theListShowsTheNewestFirstAndQuotesOneAvailableInquiry() {
		DynamicObject first = inquiry("billstatus", "A");
		DynamicObject second = inquiry();
		// The newest inquiry comes first, so second, created last, heads the rows.
		assertEquals(List.of(second.getPkValue(), first.getPkValue()), list.rows().stream().map(DynamicObject::getPkValue).toList());

		list.select(first.getPkValue(), second.getPkValue());
		list.click("tblquote");
		// Proxy quoting accepts only one inquiry, so two rows give this tip.
		assertEquals("tip: 一次只能选择一张询价单代理报价。", list.shown().get(list.shown().size() - 1).toString());
		// first is a draft (billstatus A) and so is not taken as awaiting quotes.
		assertEquals("tip: 询价单不是待报价状态，不能报价。", click(first, "tblquote"));
		// An empty selection makes the date button ask for data to be chosen.
		list.select();
		list.click("tblalertdate");
		assertEquals("tip: 请选择要执行的数据。", list.shown().get(list.shown().size() - 1).toString());
	}

	@Test
	void alertDateTurnsAndTerminateCheckTheSelectedInquiryBeforeOpeningTheirDialogs() {
		// A time change needs bizstatus A; B is refused.
		assertEquals("message: 询价单项目状态为报价中的才能变更时间。", click(inquiry("bizstatus", "B"), "tblalertdate"));
		// With opentype 3, two quotes and a passed end date, opening counts as in progress and the
		// end date is locked.
		assertEquals("message: 系统正在执行开标，不允许变更报价截止时间。",
				click(inquiry("opentype", "3", "supquonum", 2, "enddate", days(-1)), "tblalertdate"));
		click(inquiry(), "tblalertdate");
		assertEquals("sou_alertdate", form().getFormId());

		// More turns need bizstatus B; the default A is refused.
		assertEquals("message: 询价单项目状态为已开标的才能多轮报价。", click(inquiry(), "tblturns"));
		// Turn 20 is the limit, so no further turn is allowed.
		assertEquals("message: 该询价单的报价轮次是第20轮，不允许再进行多轮报价。", click(inquiry("bizstatus", "B", "turns", "20"), "tblturns"));
		DynamicObject compared = inquiry("bizstatus", "B");
		// A compare bill carrying the inquiry's number blocks further turns until it is deleted.
		record("sou_compare", "billno", "CMP-1", "inquiryno", compared.getString("billno"));
		assertEquals("message: 该询价单已生成比价单CMP-1,请先删除比价单再进行多轮报价。", click(compared, "tblturns"));
		click(inquiry("bizstatus", "B", "turns", "3"), "tblturns");
		// From turn 3 the next turn is passed to the dialog as the string "4".
		assertEquals("4", form().getCustomParam("turns"));

		// bizstatus D (executed) and E (terminated) both refuse termination, each with its own
		// message.
		assertEquals("message: 项目已执行，不能终止。", click(inquiry("bizstatus", "D"), "tblterminate"));
		assertEquals("message: 项目已终止，无需终止。", click(inquiry("bizstatus", "E"), "tblterminate"));
		DynamicObject ordered = inquiry("bizstatus", "C");
		DynamicObject compare = record("sou_compare", "inquiryno", ordered.getString("billno"));
		// A contract whose entry names the compare bill as its source gives that compare bill a
		// downstream bill, which blocks termination.
		DynamicObject contract = Driver.bill("conm_purcontract");
		row(contract, "billentry", "srcbillid", compare.getPkValue());
		save(contract);
		assertEquals("message: 比价单已有下游单据，不能终止。", click(ordered, "tblterminate"));
		DynamicObject open = inquiry();
		click(open, "tblterminate");
		assertEquals("sou_inquiryend", form().getFormId());
		// The termination dialog receives the inquiry key as inquiryBillId.
		assertEquals(open.getPkValue(), form().getCustomParam("inquiryBillId"));
	}

	@Test
	void compareAndCompareResultCheckTheSelectedInquiry() {
		// Comparison checks run in order: audited, opened, not terminated, no submitted compare,
		// quotes exist, end date passed.
		assertEquals("error: 询价单未审核，无法比价。", click(inquiry("billstatus", "B"), "tblcompare"));
		assertEquals("error: 询价单未开标，不能进行比价", click(inquiry(), "tblcompare"));
		assertEquals("error: 项目已终止，无法比价。", click(inquiry("bizstatus", "E"), "tblcompare"));
		DynamicObject submitted = inquiry("bizstatus", "B");
		record("sou_compare", "inquiryno", submitted.getString("billno"), "billstatus", "B");
		// A submitted compare bill (billstatus B) for the inquiry blocks a new comparison.
		assertEquals("error: 已生成已提交的比价单，无法比价。", click(submitted, "tblcompare"));
		assertEquals("error: 没有供应商报价，无法比价。", click(inquiry("bizstatus", "B"), "tblcompare"));
		DynamicObject early = inquiry("bizstatus", "B");
		record("sou_quote", "inquiryno", early.getString("billno"));
		assertEquals("error: 报价截止时间未到，无法比价", click(early, "tblcompare"));
		DynamicObject drafted = inquiry("bizstatus", "B", "enddate", days(-1));
		record("sou_quote", "inquiryno", drafted.getString("billno"));
		record("sou_compare", "inquiryno", drafted.getString("billno"));
		// A saved compare bill only asks for confirmation, and answering Yes opens
		// sou_comparetool.
		assertEquals("confirm: 询价单" + drafted.getString("billno") + "已生成保存的比价单，是否继续？", click(drafted, "tblcompare"));
		list.answer(MessageBoxResult.Yes);
		assertEquals("sou_comparetool", form().getFormId());

		assertEquals("message: 询价单还没有审核，查看不了比价结果。", click(inquiry("billstatus", "B"), "tblcompareresult"));
		DynamicObject awarded = inquiry("bizstatus", "C");
		// An awarded inquiry without a compare bill has no result to show.
		assertEquals("message: 不存在此询价单的比价单。", click(awarded, "tblcompareresult"));
		DynamicObject result = record("sou_compare", "inquiryno", awarded.getString("billno"), "billstatus", "C");
		click(awarded, "tblcompareresult");
		assertEquals("sou_compare", form().getFormId());
		// The result opens as a bill form on the audited compare bill found by inquiry number.
		assertEquals(result.getPkValue(), ((kd.bos.bill.BillShowParameter) form()).getPkId());
	}

	@Test
	void trackDownShowsTheLinkedBillsOfOpenedInquiries() {
		// opentype 4 with an audited quote still counts as unopened, so tracking down is refused.
		DynamicObject hidden = inquiry("opentype", "4");
		record("sou_quote", "inquiryno", hidden.getString("billno"), "billstatus", "C");
		assertEquals("message: 询价单[" + hidden.getString("billno") + "]未开标，不能下查单据,请重新选择。", click(hidden, "tblmytrackdown"));
		// An opened inquiry with no link rows gives the no-data tip.
		assertEquals("tip: 没有关联数据。", click(inquiry("bizstatus", "B"), "tblmytrackdown"));
		DynamicObject noticed = inquiry("bizstatus", "B");
		DynamicObject notice = record("sou_notice", "billno", "NT-1");
		record("botp_link", "srcentity", "sou_inquiry", "srcbillid", noticed.getPkValue(), "tentity", "sou_notice", "tbillid", notice.getPkValue());
		click(noticed, "tblmytrackdown");
		assertEquals("sou_lookuptracker", form().getFormId());
		// The link row's target is passed to the tracker as a map from entity to key list.
		assertEquals(java.util.Map.of("sou_notice", List.of(notice.getPkValue())), form().getCustomParam("param"));

		// an inquiry of an org where the user may not view the linked bills withholds them for the whole selection
		DynamicObject elsewhere = inquiry("bizstatus", "B", "org", record("bos_org", "number", "1002", "name", "其他组织"));
		record("botp_link", "srcentity", "sou_inquiry", "srcbillid", elsewhere.getPkValue(), "tentity", "sou_notice", "tbillid",
				record("sou_notice", "billno", "NT-2").getPkValue());
		list.select(noticed.getPkValue(), elsewhere.getPkValue());
		list.click("tblmytrackdown");
		// Permission errors for three target entities come back joined, and the whole selection is
		// withheld.
		assertEquals("error: 您没有[报价查询]的[查询]操作的功能权限，您没有[公告管理]的[查询]操作的功能权限，您没有[比价单]的[查询]操作的功能权限",
				list.shown().get(list.shown().size() - 1).toString());
	}
}
