/*
 * Tests the compare-bill list (sou_compare): toolbar visibility, pushing a compare bill to
 * purchase orders, and tracing linked bills up and down. It also checks the guards on the push and
 * result-notice buttons. CompareBillData.open() supplies the compare bill. The traced bills reach
 * the tracker as a map from entity to key list in the "param" custom parameter. An org without
 * view permission in the selection suppresses the whole trace and opens no form.
 */
package kd.scm.sou.formplugin.list;

import static kd.scm.sou.formplugin.CompareBillData.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.sou.formplugin.CompareBillData;
import stub.Driver;
import stub.FormView;
import stub.Query;

class SouCompareBillListTest {

	@BeforeEach
	void setUp() {
		Driver.start();
	}

	/**
	 * The last form the view opened; callers read its id and "param" map right after a click.
	 */
	private static FormShowParameter lastForm(FormView view) {
		return view.forms().get(view.forms().size() - 1);
	}

	@Test
	void pushesTheSelectedBillsToOrdersAndTracesThemUpAndDown() {
		Object pk = CompareBillData.open().getModel().getDataEntity().getPkValue();
		FormView list = FormView.openList("sou_compare", Map.of());
		// Without the souApplyBotp setting, tbltoorder is hidden and baritemap is visible.
		assertEquals("false true", list.visible("tbltoorder") + " " + list.visible("baritemap"));
		list.select(pk);
		list.click("baritemap");
		// last(list) is passed as the failure message so a wrong outcome shows what the list
		// displayed.
		assertTrue(last(list).startsWith("message: 生成采购订单成功"), last(list));
		// The push from baritemap created two pm_purorderbill records.
		assertEquals(2, Query.load("pm_purorderbill", new QFilter[0], "id").size());
		list.click("tbltraceorder");
		// Tracing orders passes both created orders under pm_purorderbill.
		assertEquals(2, ((List<?>) ((Map<?, ?>) lastForm(list).getCustomParams().get("param")).get("pm_purorderbill")).size());
		list.click("tbltrackup");
		Map<?, ?> param = (Map<?, ?>) lastForm(list).getCustomParams().get("param");
		// Tracing up lists two source quotes and one inquiry.
		assertEquals("sou_lookuptracker 2 1", lastForm(list).getFormId() + " " + ((List<?>) param.get("sou_quote")).size() + " "
				+ ((List<?>) param.get("sou_inquiry")).size());

		// a bill of an org where the user may not view orders withholds the orders for the whole selection
		Object other = Driver.record("sou_compare", "billno", "CMP-X", "org", Driver.record("bos_org", "number", "1002", "name", "其他组织")).getPkValue();
		// A link row ties the second compare bill to an order so that the trace has something to
		// withhold.
		Driver.record("botp_link", "srcentity", "sou_compare", "srcbillid", other, "tentity", "pm_purorderbill", "tbillid",
				Driver.record("pm_purorderbill", "billno", "PO-X").getPkValue());
		// Stores the form count so the check below proves the refused trace opened no tracker.
		int forms = list.forms().size();
		list.select(pk, other);
		list.click("tbltraceorder");
		assertEquals("tip: 搜索到了关联的【采购订单】，但您未被授予查看权", last(list));
		assertEquals(forms, list.forms().size());
	}

	@Test
	void refusesAPushOfMixedInquiriesOrDraftsAndAResultNoticeBeforeTheAward() {
		// souApplyBotp set to Y switches the list to the tblpush buttons and makes tbltraceorder
		// visible.
		Driver.record("pur_updateparamconfig", "paramkey", "souApplyBotp", "paramvalue", "Y");
		Object pk = CompareBillData.open().getModel().getDataEntity().getPkValue();
		Object other = Driver.record("sou_compare", "billno", "CMP-X", "inquiryno", "INQ-2", "org", Driver.DEFAULT_ORG, "billstatus", "C").getPkValue();
		FormView list = FormView.openList("sou_compare", Map.of());
		assertEquals(true, list.visible("tbltraceorder"));
		list.select(pk);
		list.click("tblpush");
		// The bill from CompareBillData.open() is not yet audited, so the push is refused until
		// submit and audit run.
		assertEquals("error: 您所选择的单据，单据状态不是“已审核”，请重新选择。", last(list));
		Driver.operate("submit", "sou_compare", pk);
		Driver.operate("audit", "sou_compare", pk);
		list.select(pk, other);
		list.click("tblpush");
		// other has a different inquiryno, so the two rows come from different inquiries and the
		// push is refused.
		assertEquals("error: 您所选择的分录包含不同询价来源，请重新选择。", last(list));
		list.select(pk);
		list.click("tblpush1");
		// The result notice needs the linked inquiry to be awarded, which this one is not.
		assertEquals("message: 比价单关联的询价单项目状态不是已定标，不能发布结果公告。", last(list));
	}
}
