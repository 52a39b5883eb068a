/*
 * Tests the task that moves due bid bills to evaluation and awards bills marked autoconfirm. It is
 * run once through Driver.runTask over four bills from BidAwardData. Only auto, with autoconfirm
 * and the open3 and open4 flags, reaches E with winner S1 at a total of 880. The first entry is
 * won at tax price 52.8 for 528, and the supplier rows become F, G and G. Three messages are sent.
 * The winning supplier and amount are copied to the quo_bidbill record that shares the bill's key.
 */
package kd.scm.sou.formplugin.task;

import kd.scm.sou.formplugin.BaseData;
import static kd.scm.sou.formplugin.BaseData.S1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.sou.formplugin.BidAwardData;
import stub.Driver;
import stub.Messages;
import stub.Settings;

class SouBidBillAutoConfirmTaskTest {
	@BeforeEach
	void setUp() {
		Driver.start();
	}

	@Test
	void dueBillsGoToEvaluationAndAutoConfirmBillsGetTheirWinner() {
		// The same api.oldmsg setting as the award-list test, under which Messages.sent() records
		// the notices.
		Settings.set("api.oldmsg", "true");
		DynamicObject due = BidAwardData.bidBill("bidstatus", "C");
		DynamicObject auto = BidAwardData.bidBill("bidstatus", "C", "autoconfirm", true, "open3", true, "open4", true);
		// Opened ten minutes ago, this autoconfirm bill stays at C.
		DynamicObject running = BidAwardData.bidBill("bidstatus", "C", "autoconfirm", true, "opendate", BidAwardData.minutes(-10));
		// A zero sumtaxamount keeps this autoconfirm bill from being awarded; it ends at D like
		// the plain due bill.
		DynamicObject noTotal = BidAwardData.bidBill("autoconfirm", true, "sumtaxamount", BigDecimal.ZERO);
		Driver.runTask(SouBidBillAutoConfirmTask.class.getName(), null);

		assertEquals(List.of("D", "E", "C", "D"), List.of(due, auto, running, noTotal).stream()
				.map(b -> Driver.load("sou_bidbill", b.getPkValue()).getString("bidstatus")).collect(Collectors.toList()));
		DynamicObject won = Driver.load("sou_bidbill", auto.getPkValue());
		assertEquals(S1, won.getLong("supplier_id"));
		// compareTo is used so that 880 and 880.00 count as equal whatever their scale.
		assertEquals(0, new BigDecimal("880").compareTo(won.getBigDecimal("bidamount")));
		DynamicObject first = won.getDynamicObjectCollection("materialentry").get(0);
		assertEquals(0, new BigDecimal("52.8").compareTo(first.getBigDecimal("wintaxprice")));
		assertEquals(0, new BigDecimal("528").compareTo(first.getBigDecimal("winamount")));
		assertEquals(S1, first.getLong("winsupplier_id"));
		// The winning supplier row becomes F and both others G.
		assertEquals(List.of("F", "G", "G"), won.getDynamicObjectCollection("supquoentry").stream().map(r -> r.getString("supentrystatus")).collect(Collectors.toList()));
		assertEquals(3, Messages.sent().size());
		assertTrue(Messages.sent().get(0).getContent().startsWith("竞价查询单（项目名称：钢材竞价，"));
		DynamicObject hall = Driver.load("quo_bidbill", auto.getPkValue());
		// stripTrailingZeros and toPlainString print 880 with no trailing zeros, matching the
		// expected text.
		assertEquals(S1 + " 880", hall.getLong("supplier1_id") + " " + hall.getBigDecimal("amount1").stripTrailingZeros().toPlainString());
	}
}
