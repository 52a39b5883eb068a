/*
 * Tests the award bill `sou_bidbillcfm` through its toolbar items: bid audit, and the contract,
 * order, deposit-return, terminate and track-up jobs. Each test seeds a bid bill with
 * `BidAwardData`, opens it, clicks an item, and then checks the shown message, the child form that
 * opened, or the stored bills. Several tests need the order audit first, then confirm in the child
 * dialog, before the push jobs accept the bill. The `locked` helper probes the per-bill `bidaudit`
 * mutex, showing that it is held only while the confirm dialog is open.
 */
package kd.scm.sou.formplugin.edit;

import kd.scm.sou.formplugin.BaseData;
import static kd.scm.sou.formplugin.BaseData.S1;
import static kd.scm.sou.formplugin.BaseData.S2;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.sou.formplugin.BidAwardData;
import stub.Driver;
import stub.FormView;
import stub.Messages;
import stub.Settings;

/** The award bill (sou_bidbillcfm) and its jobs. */
class SouBidBillCfmEditTest {
	@BeforeEach
	void setUp() {
		Driver.start();
	}

	private static String last(FormView view) {
		return view.shown().get(view.shown().size() - 1).toString();
	}

	private static boolean locked(DynamicObject bill) {
		// `require` reports whether the lock could be taken; a failure means someone else holds
		// it, which is why the result is negated below.
		boolean free = MutexHelper.require("sou_bidbillcfm", String.valueOf(bill.getPkValue()), "bidaudit", new StringBuilder());
		// Releases the lock again so that the probe itself does not block a later bid audit on the
		// same bill.
		MutexHelper.release("sou_bidbillcfm", "bidaudit", String.valueOf(bill.getPkValue()));
		return !free;
	}

	@Test
	void anAwardedBillMakesTheContractOfItsWinner() {
		DynamicObject bill = BidAwardData.bidBill();
		FormView cfm = Driver.openBill("sou_bidbillcfm", bill.getPkValue());
		cfm.click("bar_bidaudit");
		// Confirming the audit dialog is what awards the bill; the contract push follows only
		// after it.
		Driver.child(cfm).click("confirm");
		cfm.click("bar_tocontract");

		// Takes the single contract in the store, with no filter.
		DynamicObject contract = QueryServiceHelper.queryOne("conm_purcontract", "billno,supplier", null);
		assertEquals(S1, contract.getLong("supplier"));
		assertEquals("message: " + bill.getString("billno") + "，生成合同编号：" + contract.getString("billno"), last(cfm));
	}

	@Test
	void bidAuditLocksAwardsAndSendsTheResults() {
		Settings.set("api.oldmsg", "true");
		DynamicObject bill = BidAwardData.bidBill();
		FormView cfm = Driver.openBill("sou_bidbillcfm", bill.getPkValue());
		cfm.click("bar_bidaudit");
		FormView dialog = Driver.child(cfm);
		assertEquals("sou_bidconfirm", dialog.getEntityId());
		// The bid-audit lock is held while the confirm dialog is open and released once it is
		// confirmed.
		assertTrue(locked(bill));
		dialog.click("confirm");

		assertFalse(locked(bill));
		assertEquals("E", cfm.getModel().getValue("bidstatus"));
		// Two result notices are sent; the first says the winner's result and goes to one user id.
		assertEquals(List.of("竞价结果通知", "竞价结果通知"), Messages.sent().stream().map(m -> m.getTitle()).collect(Collectors.toList()));
		assertTrue(Messages.sent().get(0).getContent().startsWith("竞价查询单（项目名称：钢材竞价，"));
		assertTrue(Messages.sent().get(0).getContent().contains("结果状态为已中标"));
		assertEquals(List.of(2000000000131L), Messages.sent().get(0).getUserIds());

		// With quote mode "2", bid audit opens the per-line confirm dialog instead.
		bill = BidAwardData.bidBill("quotemode", "2");
		cfm = Driver.openBill("sou_bidbillcfm", bill.getPkValue());
		cfm.click("bar_bidaudit");
		assertEquals("sou_bidconfirmbyentry", Driver.child(cfm).getEntityId());
	}

	@Test
	void bidAuditRefusals() {
		FormView cfm = Driver.openBill("sou_bidbillcfm", BidAwardData.bidBill("bidstatus", "C").getPkValue());
		cfm.click("bar_bidaudit");
		// A bill whose bid status is C is refused before any dialog opens.
		assertEquals("error: 不是评标中，无法定标", last(cfm));
		cfm = Driver.openBill("sou_bidbillcfm", BidAwardData.bidBill("autoconfirm", true).getPkValue());
		cfm.click("bar_bidaudit");
		assertEquals("error: 自动定标的项目不允许手动定标审批", last(cfm));
		assertTrue(cfm.children().isEmpty());
		// another user holds the bill's bid-audit lock
		DynamicObject held = BidAwardData.bidBill();
		// The lock is taken here and never released, so the click below finds it held.
		MutexHelper.require("sou_bidbillcfm", String.valueOf(held.getPkValue()), "bidaudit", new StringBuilder());
		cfm = Driver.openBill("sou_bidbillcfm", held.getPkValue());
		cfm.click("bar_bidaudit");
		assertEquals("error: 数据已被锁定，请稍后再试。", last(cfm));
		assertTrue(cfm.children().isEmpty());
	}

	@Test
	void buttonsFollowTheIntegrationSettings() {
		DynamicObject bill = BidAwardData.bidBill();
		FormView cfm = Driver.openBill("sou_bidbillcfm", bill.getPkValue());
		// With no integration settings, all three push items are hidden.
		assertEquals(List.of(false, false, false), List.of(cfm.visible("bar_toorder"), cfm.visible("baritemap"), cfm.visible("bar_tocontract")));
		Settings.set("api.eas", "true");
		Settings.set("api.cqscm", "true");
		Settings.set("api.xkscm", "true");
		cfm = Driver.openBill("sou_bidbillcfm", bill.getPkValue());
		// With the three settings on, the order and `baritemap` items show, but the contract item
		// stays hidden.
		assertEquals(List.of(true, true, false), List.of(cfm.visible("bar_toorder"), cfm.visible("baritemap"), cfm.visible("bar_tocontract")));
	}

	@Test
	void returnCashReturnsTheTickedSuppliersDeposits() {
		// An awarded bill (bid status E) with a deposit of 100.
		DynamicObject bill = BidAwardData.bidBill("bidstatus", "E", "cashdeposit", new BigDecimal("100"));
		FormView cfm = Driver.openBill("sou_bidbillcfm", bill.getPkValue());
		cfm.click("bar_returncash");
		FormView dialog = Driver.child(cfm);
		assertEquals(3, dialog.getModel().getEntryRowCount("entryentity"));
		// Finds S2's row by supplier id rather than by position, because the dialog's row order is
		// not assumed.
		int s2 = dialog.getModel().getEntryEntity("entryentity").stream().map(r -> r.getLong("supplier_id")).collect(Collectors.toList()).indexOf(S2);
		dialog.getModel().setValue("depositstatus", true, s2);
		dialog.click("btnok");
		assertTrue(dialog.isClosed());
		List<DynamicObject> sups = Driver.load("sou_bidbill", bill.getPkValue()).getDynamicObjectCollection("supquoentry");
		assertNull(sups.get(0).getDate("supreturndate"));
		// Only S2, the second supplier row of the stored bid bill, gets a return date.
		assertNotNull(sups.get(1).getDate("supreturndate"));

		cfm = Driver.openBill("sou_bidbillcfm", BidAwardData.bidBill("cashdeposit", new BigDecimal("100")).getPkValue());
		cfm.click("bar_returncash");
		// A bill that has not been awarded is refused a deposit return.
		assertEquals("error: 未定标，无法退保证金", last(cfm));
	}

	@Test
	void terminateOpensTheExceptionDialogUnlessEnded() {
		FormView cfm = Driver.openBill("sou_bidbillcfm", BidAwardData.bidBill().getPkValue());
		cfm.click("bar_terminate");
		assertEquals("sou_exception", Driver.child(cfm).getEntityId());
		cfm = Driver.openBill("sou_bidbillcfm", BidAwardData.bidBill("bidstatus", "G").getPkValue());
		cfm.click("bar_terminate");
		// A bill in bid status G opens no exception dialog.
		assertTrue(cfm.children().isEmpty());
	}

	@Test
	void toOrderPushesTheWonRowsOnce() {
		DynamicObject bill = BidAwardData.bidBill();
		FormView cfm = Driver.openBill("sou_bidbillcfm", bill.getPkValue());
		cfm.click("bar_toorder");
		// Before the bid audit, the order push fails and names the bill, saying it is not awarded.
		assertEquals("message: 采购订单生成失败。\n单据编号为" + bill.getString("billno") + "不是已定标状态。\n", last(cfm));

		cfm.click("bar_bidaudit");
		Driver.child(cfm).click("confirm");
		// Reopens the bill after the audit so that the push runs on a newly loaded form.
		cfm = Driver.openBill("sou_bidbillcfm", bill.getPkValue());
		cfm.click("bar_toorder");
		DynamicObject order = QueryServiceHelper.queryOne("pm_purorderbill", "id,billno", new QFilter[] { new QFilter("billentry.srcbillid", "=", bill.getPkValue()) });
		assertEquals("message: 生成成功。\n竞价单号：" + bill.getString("billno") + "生成的采购订单单据编号：" + order.getString("billno") + " ;\n", last(cfm));
		DynamicObject stored = Driver.load("sou_bidbill", bill.getPkValue());
		// After a successful push, the bid status becomes F and the first material line records
		// the order number.
		assertEquals("F", stored.getString("bidstatus"));
		assertEquals(order.getString("billno"), stored.getDynamicObjectCollection("materialentry").get(0).getString("pobillno"));

		cfm = Driver.openBill("sou_bidbillcfm", bill.getPkValue());
		cfm.click("bar_toorder");
		// A second push is refused and names the order made before, so no second order is created.
		assertTrue(last(cfm).contains("已经生成订单" + order.getString("billno")));
	}

	@Test
	void trackUpOpensTheTrackerWithTheBillAndItsNotices() {
		DynamicObject bill = BidAwardData.bidBill();
		DynamicObject notice = Driver.record("sou_notice", "billno", "N-1");
		Driver.record("botp_link", "srcentity", "sou_bidbill", "srcbillid", bill.getPkValue(), "tentity", "sou_notice", "tbillid", notice.getPkValue());
		FormView cfm = Driver.openBill("sou_bidbillcfm", bill.getPkValue());
		cfm.click("bar_trackup");
		// The tracker is the last form opened, and its `param` maps each entity to its ids: the
		// bill and the notice linked to it through `botp_link`.
		Map<String, Object> param = cfm.forms().get(cfm.forms().size() - 1).getCustomParam("param");
		assertEquals(Map.of("sou_bidbill", List.of(bill.getPkValue()), "sou_notice", List.of(notice.getPkValue())), param);
	}
}
