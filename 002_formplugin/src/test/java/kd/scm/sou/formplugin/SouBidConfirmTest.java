/*
 * Drives the award dialogs through the stub forms: award opens the award bill on a stored bid
 * bill, clicks bar_bidaudit and returns the dialog that opens. The first test awards to a chosen
 * supplier and checks how the amount is split over the material rows. The second checks the
 * confirm box for a supplier whose status was changed, and the refusal when no supplier is chosen.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.BaseData.S1;
import static kd.scm.sou.formplugin.BaseData.S2;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import stub.Driver;
import stub.FormView;

/** The award dialogs of a bid bill: the whole bill (sou_bidconfirm) and per line (sou_bidconfirmbyentry). */
class SouBidConfirmTest {
	@BeforeEach
	void setUp() {
		Driver.start();
	}

	/** The award dialog the award bill opens on "bidaudit". */
	static FormView award(DynamicObject bill) {
		// The award bill is opened on the bid bill's own primary key.
		FormView cfm = Driver.openBill("sou_bidbillcfm", bill.getPkValue());
		cfm.click("bar_bidaudit");
		return Driver.child(cfm);
	}

	@Test
	void awardsTheWholeBillToTheCheapestQuoter() {
		DynamicObject bill = BidAwardData.bidBill("open3", true);
		FormView dialog = award(bill);
		// S1's latest quote, 880, is the lowest, so S1 is proposed.
		assertEquals(S1, dialog.getModel().getDataEntity().getLong("supplier_id"));
		assertEquals(0, new BigDecimal("880").compareTo((BigDecimal) dialog.getModel().getValue("amount")));
		// The pick list holds only S1 and S2; S3 never quoted.
		assertEquals(List.of(S1, S2), dialog.pick("supplier", -1).stream().map(s -> s.getLong("id")).collect(Collectors.toList()));
		// Choosing S2 sets the amount to S2's own quote, 950.
		dialog.getModel().setValue("supplier", S2);
		assertEquals(0, new BigDecimal("950").compareTo((BigDecimal) dialog.getModel().getValue("amount")));
		dialog.click("confirm");

		assertTrue(dialog.isClosed());
		DynamicObject cfm = Driver.load("sou_bidbillcfm", bill.getPkValue());
		assertEquals(List.of("E", S2, S2), List.of(cfm.getString("bidstatus"), cfm.getLong("supplier_id"), cfm.getLong("supplier1_id")));
		// Profit is 1000 − 950 = 50.
		assertEquals(0, new BigDecimal("50").compareTo(cfm.getBigDecimal("bidprofit")));
		// Per supplier row: S1 lost (G), S2 won (F), and S3 keeps D.
		assertEquals(List.of("G", "F", "D"), cfm.getDynamicObjectCollection("entryentity1").stream().map(r -> r.getString("supentrystatus")).collect(Collectors.toList()));
		// 950 split by tax amount: the last row 400/1000 of it, the first the rest; win tax price = amount / qty
		DynamicObject first = cfm.getDynamicObjectCollection("entryentity").get(0);
		DynamicObject second = cfm.getDynamicObjectCollection("entryentity").get(1);
		assertEquals(0, new BigDecimal("380").compareTo(second.getBigDecimal("winamount")));
		// The first row gets 950 − 380 = 570, and 570 / 10 = 57.
		assertEquals(0, new BigDecimal("57").compareTo(first.getBigDecimal("wintaxprice")));
		// winprice is the tax price over 1.13: 57 / 1.13 = 50.4425 at four places.
		assertEquals(0, new BigDecimal("50.4425").compareTo(first.getBigDecimal("winprice")));
		assertEquals(S2, first.getLong("winsupplier_id"));
	}

	@Test
	void aPotentialSupplierAsksFirstAndNoSupplierIsRefused() {
		DynamicObject bill = BidAwardData.bidBill();
		DynamicObject s1 = Driver.load("bd_supplier", S1);
		// S1's supplier_status is set to 1 before the dialog opens.
		s1.set("supplier_status", 1L);
		Driver.save(s1);
		FormView dialog = award(bill);
		dialog.click("confirm");
		// Confirming shows a confirm box first; answering Yes completes the award with bidstatus
		// E.
		assertEquals("confirm", dialog.shown().get(dialog.shown().size() - 1).kind);
		dialog.answer(MessageBoxResult.Yes);
		assertEquals("E", Driver.load("sou_bidbill", bill.getPkValue()).getString("bidstatus"));

		FormView empty = award(BidAwardData.bidBill());
		// With the supplier cleared, confirming shows a message and leaves the dialog open.
		empty.getModel().setValue("supplier", null);
		empty.click("confirm");
		assertEquals("message: 请选择一个供应商", empty.shown().get(empty.shown().size() - 1).toString());
		assertFalse(empty.isClosed());
	}
}
