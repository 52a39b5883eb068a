/*
 * Tests the award-bill list (sou_bidbillcfm) through the Driver and FormView helpers. Two bills
 * built by BidAwardData are listed in creation order, and a draft sou_bidbill record is left out.
 * The award button refuses a two-row selection. Confirming one bill with supplier S2 sets its
 * bidstatus to E and sends two messages, and the bill's bidaudit mutex can then be taken again. A
 * lock held beforehand on the other bill makes the same button show a lock error and open no
 * second dialog.
 */
package kd.scm.sou.formplugin.list;

import kd.scm.sou.formplugin.BaseData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.MutexHelper;
import kd.scm.sou.formplugin.BidAwardData;
import stub.Driver;
import stub.FormView;
import stub.Messages;
import stub.Settings;

/** The list of award bills (sou_bidbillcfm). */
class SouBidBillCfmListTest {
	@BeforeEach
	void setUp() {
		Driver.start();
	}

	@Test
	void awardsTheSelectedBillAndReleasesItsLock() {
		Settings.set("api.oldmsg", "true");
		DynamicObject bill = BidAwardData.bidBill();
		DynamicObject other = BidAwardData.bidBill();
		// A draft record of the same entity; the row assertion below proves the list filters it
		// out, since only the two built bills appear.
		Driver.record("sou_bidbill", "billno", "DRAFT", "billstatus", "A");
		FormView list = FormView.openList("sou_bidbillcfm", null);
		assertEquals(List.of(bill.getPkValue(), other.getPkValue()), list.rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
		list.select(bill.getPkValue(), other.getPkValue());
		list.click("tblbidaudit");
		// The award button needs exactly one selected row, so the two-row selection ends in this
		// message and no dialog.
		assertEquals("message: 有且只能选择一行分录操作。", list.shown().get(list.shown().size() - 1).toString());

		list.select(bill.getPkValue());
		list.click("tblbidaudit");
		FormView dialog = Driver.child(list);
		dialog.getModel().setValue("supplier", BaseData.S2);
		dialog.click("confirm");
		assertEquals("E", Driver.load("sou_bidbill", bill.getPkValue()).getString("bidstatus"));
		assertEquals(2, Messages.sent().size());
		assertTrue(Messages.sent().get(0).getContent().startsWith("竞价查询单（项目名称：钢材竞价，"));
		// require returning true shows the confirm left no bidaudit lock on the awarded bill.
		assertTrue(MutexHelper.require("sou_bidbillcfm", bill.getPkValue(), "bidaudit", true, new StringBuilder()));

		// another user holds the other bill's lock: no confirmation page opens
		MutexHelper.require("sou_bidbillcfm", other.getPkValue(), "bidaudit", true, new StringBuilder());
		list.select(other.getPkValue());
		list.click("tblbidaudit");
		assertEquals("error: 数据已被锁定，请稍后再试。", list.shown().get(list.shown().size() - 1).toString());
		// Only the dialog from the first award exists, so the lock error stopped the second click
		// before any page opened.
		assertEquals(1, list.children().size());
	}
}
