/*
 * Tests the exception dialog (sou_exception) and per-line awarding (sou_bidbillcfm with its
 * bar_bidaudit dialog). Bills come from BidAwardData and SouBidHallTest.lineBill. One bill is
 * walked through pause, restart, end and terminate, with the stored bidstatus checked after each
 * step. The award test sets the award target per row in the dialog, confirms, and reads the stored
 * award bill back.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.BaseData.S1;
import static kd.scm.sou.formplugin.BaseData.S2;
import static kd.scm.sou.formplugin.BaseData.S3;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import stub.Driver;
import stub.FormView;
import stub.Settings;

/** The exception dialog (sou_exception), the award per line (sou_bidconfirmbyentry). */
class SouBidExceptionAndEntryAwardTest {
	@BeforeEach
	void setUp() {
		Driver.start();
	}

	private static String last(FormView view) {
		return view.shown().get(view.shown().size() - 1).toString();
	}

	/** The exception dialog of the bill with the result chosen and confirmed; the dialog. */
	private static FormView handle(DynamicObject bill, String result) {
		// Opens a new dialog for the bill, picks the result, writes the suggestion "处理" + result
		// and confirms. The dialog is returned so the caller can check whether it closed or what
		// it showed last.
		FormView dialog = Driver.openForm("sou_exception", Map.of("bidBillId", bill.getPkValue()));
		dialog.getModel().setValue("result", result);
		dialog.getModel().setValue("suggestion", "处理" + result);
		dialog.click("btnok");
		return dialog;
	}

	private static String status(DynamicObject bill) {
		return Driver.load("sou_bidbill", bill.getPkValue()).getString("bidstatus");
	}

	@Test
	void exceptionsPauseRestartEndAndTerminate() {
		// A bill in bidding (C) that opened 10 minutes ago.
		DynamicObject bill = BidAwardData.bidBill("bidstatus", "C", "opendate", BidAwardData.minutes(-10));
		FormView dialog = Driver.openForm("sou_exception", Map.of("bidBillId", bill.getPkValue()));
		// A running bill offers results A, B and C.
		assertEquals(List.of("A", "B", "C"), ((ComboEdit) dialog.getControl("result")).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));

		// The result is left at its default. The bill is paused (H), the suggestion is stored in
		// terminate, pauseamt is 880, and more than 49 minutes are kept in bidrestoftime.
		dialog.getModel().setValue("suggestion", "处理A");
		dialog.click("btnok");
		assertTrue(dialog.isClosed());
		DynamicObject paused = Driver.load("sou_bidbill", bill.getPkValue());
		assertEquals(List.of("H", "处理A"), List.of(paused.getString("bidstatus"), paused.getString("terminate")));
		assertEquals(0, new BigDecimal("880").compareTo(paused.getBigDecimal("pauseamt")));
		assertTrue(paused.getLong("bidrestoftime") > 49 * 60_000L);
		// B (end bidding) is refused while the bill is paused.
		assertEquals("error: 只有竞价中的单据，才能结束竞价", last(handle(bill, "B")));
		dialog = Driver.openForm("sou_exception", Map.of("bidBillId", bill.getPkValue()));
		// A paused bill offers B, C and D instead. This time confirming without a result is
		// rejected, and D restarts the bill (back to C).
		assertEquals(List.of("B", "C", "D"), ((ComboEdit) dialog.getControl("result")).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
		dialog.click("btnok");
		assertEquals("error: 请填写处理结果", last(dialog));
		handle(bill, "D");
		assertEquals("C", status(bill));
		// Ending the restarted bill moves it to evaluation (D) and sets the third supplier row to
		// E.
		handle(bill, "B");
		assertEquals("D", status(bill));
		assertEquals("E", Driver.load("sou_bidbill", bill.getPkValue()).getDynamicObjectCollection("supquoentry").get(2).getString("supentrystatus"));

		Driver.record("pm_purorderbill", "billno", "PO-1", "billentry", null);
		// A bill with a purchase order whose entry points back to it through srcbillid cannot be
		// terminated; a bill with status F is refused as already executed.
		DynamicObject ordered = BidAwardData.bidBill("bidstatus", "E");
		DynamicObject order = Driver.bill("pm_purorderbill", "billno", "PO-2");
		Driver.row(order, "billentry", "srcbillid", ordered.getPkValue());
		Driver.save(order);
		assertEquals("message: 竞价定标单已有下游单据，不能终止。", last(handle(ordered, "C")));
		assertEquals("error: 已执行，无需终止", last(handle(BidAwardData.bidBill("bidstatus", "F"), "C")));
		// With the EAS setting on, the bill gets a material row from purchase request 91, entry
		// 92, and two links from that request (entries 92 and 93). Termination sets status G and
		// removes only the link whose entry appears on the bill, leaving 93.
		Settings.set(ApiConfigUtil.EAS, "true");
		DynamicObject stored = Driver.load("sou_bidbill", bill.getPkValue());
		Driver.row(stored, "materialentry", "srcbillid", "91", "srcentryid", "92");
		Driver.save(stored);
		for (long entry : new long[] { 92L, 93L }) {
			Driver.record("botp_link", "srcentity", "pm_purapplybill", "srcbillid", 91L, "srcentryid", entry, "tentity", "sou_bidbill", "tbillid", bill.getPkValue());
		}
		assertTrue(handle(bill, "C").isClosed());
		assertEquals("G", status(bill));
		assertEquals(List.of(93L), QueryServiceHelper.query("botp_link", "srcentryid", null).stream().map(r -> r.getLong("srcentryid")).collect(Collectors.toList()));
		assertEquals("error: 已终止，无需终止", last(handle(bill, "C")));
	}

	@Test
	void awardsPerLine() {
		// A bill in evaluation quoted per line, plus one extra supplier row in status D.
		DynamicObject bill = SouBidHallTest.lineBill("bidstatus", "D");
		Driver.row(bill, "supquoentry", "supentrystatus", "D");
		Driver.save(bill);
		FormView cfm = Driver.openBill("sou_bidbillcfm", bill.getPkValue());
		cfm.click("bar_bidaudit");
		FormView dialog = Driver.child(cfm);
		// The award target offers "1" followed by each supplier id. Each row starts at its lowest
		// quote: S2 (85) on row 0 and S1 (70) on row 1.
		assertEquals(List.of("1", String.valueOf(S1), String.valueOf(S2), String.valueOf(S3)),
				((ComboEdit) dialog.getControl("awardobj")).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
		assertEquals(List.of(String.valueOf(S2), String.valueOf(S1)), dialog.getModel().getEntryEntity("entryentity").stream()
				.map(r -> r.getString("awardobj")).collect(Collectors.toList()));
		// Switching row 0 to S1 loads S1's quote of 90 for that row; "1" on row 1 leaves that row
		// without a winner (stored as 0).
		dialog.getModel().setValue("awardobj", String.valueOf(S1), 0);
		assertEquals(0, new BigDecimal("90").compareTo((BigDecimal) dialog.getModel().getValue("quoprice", 0)));
		dialog.getModel().setValue("awardobj", "1", 1);
		dialog.click("confirm");

		DynamicObject stored = Driver.load("sou_bidbillcfm", bill.getPkValue());
		DynamicObject first = stored.getDynamicObjectCollection("entryentity").get(0);
		// Row 0 stores tax price 90 and price 80, and bidamount is 900. The bill becomes E, and
		// the supplier rows become F and G.
		assertEquals(List.of(S1, 0L), stored.getDynamicObjectCollection("entryentity").stream().map(r -> r.getLong("winsupplier_id")).collect(Collectors.toList()));
		assertEquals(List.of(0, 0, 0), List.of(new BigDecimal("90").compareTo(first.getBigDecimal("wintaxprice")),
				new BigDecimal("80").compareTo(first.getBigDecimal("winprice")), new BigDecimal("900").compareTo(stored.getBigDecimal("bidamount"))));
		assertEquals(List.of("E", "F", "G"), List.of(stored.getString("bidstatus"),
				stored.getDynamicObjectCollection("entryentity1").get(0).getString("supentrystatus"), stored.getDynamicObjectCollection("entryentity1").get(1).getString("supentrystatus")));
		assertTrue(dialog.isClosed());

		bill = SouBidHallTest.lineBill("bidstatus", "D");
		cfm = Driver.openBill("sou_bidbillcfm", bill.getPkValue());
		cfm.click("bar_bidaudit");
		dialog = Driver.child(cfm);
		// With "1" on every row no supplier is picked, so confirming is refused.
		dialog.getModel().setValue("awardobj", "1", 0);
		dialog.getModel().setValue("awardobj", "1", 1);
		dialog.click("confirm");
		assertEquals("message: 请选择一个供应商", last(dialog));
	}
}
