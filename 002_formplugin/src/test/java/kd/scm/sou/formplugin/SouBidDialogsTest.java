/*
 * Tests the bid bill's dialogs: changing dates (bidalertdate), qualifying suppliers (supaudit),
 * receiving deposits (bidcash) and the read-only attachment form. Each test builds and saves a bid
 * bill through bidBill. It opens the bill in the stub Driver, clicks a toolbar item and takes the
 * child dialog with Driver.child. It then checks either the last message the form showed or the
 * values reloaded from the store. setUp calls Driver.start before every test, and every helper
 * depends on it.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.BaseData.S1;
import static kd.scm.sou.formplugin.BaseData.S2;
import static kd.scm.sou.formplugin.BaseData.S3;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stub.Driver.record;
import static stub.Driver.row;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Tab;
import stub.Driver;
import stub.FormView;

class SouBidDialogsTest {

	@BeforeEach
	void setUp() {
		// Runs before each test; every Driver call below (bill, save, openBill, child, load)
		// assumes the driver has been started here.
		Driver.start();
	}

	static Date hours(int hours) {
		// Cuts the current time down to whole seconds, then shifts it by whole hours. Two calls in
		// the same second therefore give equal dates, so hours(24) written into the dialog can
		// later be compared with assertEquals against the date read back. The long literal keeps
		// hours * 3_600_000 from overflowing int; hours(-72), for example, is 259,200,000 ms
		// earlier.
		return new Date(System.currentTimeMillis() / 1000 * 1000 + hours * 3_600_000L);
	}

	/** A stored, audited bid bill with the given values and suppliers (supplier id, status ...). */
	static DynamicObject bidBill(Object[] values, Object... suppliers) {
		// The defaults make a bill that passes every check: audited (billstatus C), bidstatus B,
		// checktype 1, and dates in the order enrolment -72h < open -48h < result -24h < delivery
		// +120h. The nanoTime suffix keeps bill numbers distinct between calls.
		DynamicObject bill = Driver.bill("sou_bidbill", "billno", "BID-" + System.nanoTime(), "org", Driver.DEFAULT_ORG, "billstatus", "C",
				"enrolldate", hours(-72), "opendate", hours(-48), "resultdate", hours(-24), "delidate1", hours(120), "bidstatus", "B", "checktype", "1");
		// values are field/value pairs set after the defaults, so they override them; an
		// odd-length array throws ArrayIndexOutOfBoundsException on the missing value.
		for (int i = 0; i < values.length; i += 2) {
			bill.set((String) values[i], values[i + 1]);
		}
		// Each (supplier id, status) pair adds one supquoentry row in argument order; the tests
		// index the saved rows by this order.
		for (int i = 0; i < suppliers.length; i += 2) {
			row(bill, "supquoentry", "entrysupplier", suppliers[i], "supentrystatus", suppliers[i + 1]);
		}
		return Driver.save(bill);
	}

	/** Opens the bill, clicks the item and gives what the form showed last. */
	private static String refused(DynamicObject bill, String item) {
		FormView view = Driver.openBill("sou_bidbill", bill.getPkValue());
		view.click(item);
		return last(view);
	}

	private static String last(FormView view) {
		// The newest entry in the view's shown list, as text such as "tip: ..." or "message: ...";
		// an empty list throws IndexOutOfBoundsException.
		return view.shown().get(view.shown().size() - 1).toString();
	}

	private static DynamicObjectCollection suppliers(DynamicObject bill) {
		// Reloads from the store instead of using the caller's object, so assertions see only what
		// the dialog actually saved.
		return Driver.load("sou_bidbill", bill.getPkValue()).getDynamicObjectCollection("supquoentry");
	}

	/** The change-date dialog of the bill, its values changed (field, value ...), confirmed; what it showed last. */
	private static String changeDates(FormView view, Object... changes) {
		// Each call opens a fresh change-date dialog from the bill view, so one view can be reused
		// for many attempts in a row.
		view.click("bidalertdate");
		FormView dialog = Driver.child(view);
		for (int i = 0; i < changes.length; i += 2) {
			dialog.getModel().setValue((String) changes[i], changes[i + 1]);
		}
		dialog.click("btnok");
		return last(dialog);
	}

	@Test
	void changeDatesLocksByStatusChecksOrderAndFutureThenWritesDatesStatusAndNotices() {
		assertEquals("tip: 项目当前状态不符合变更时间的状态条件", refused(bidBill(new Object[] { "bidstatus", "G" }), "bidalertdate"));
		FormView examined = Driver.openBill("sou_bidbill", bidBill(new Object[] { "bidstatus", "I" }).getPkValue());
		examined.click("bidalertdate");
		assertEquals(false, Driver.child(examined).enabled("opendate"));
		assertNull(Driver.child(examined).enabled("resultdate"));
		FormView confirmed = Driver.openBill("sou_bidbill", bidBill(new Object[] { "bidstatus", "E" }).getPkValue());
		confirmed.click("bidalertdate");
		assertEquals(false, Driver.child(confirmed).enabled("resultdate"));

		DynamicObject bill = bidBill(new Object[0]);
		FormView view = Driver.openBill("sou_bidbill", bill.getPkValue());
		// Each attempt changes one field against the defaults. An empty enrolldate is rejected;
		// -60h is in the past; +1h is not before the opening at -48h. opendate -30h is in the
		// past; resultdate -50h is before the opening at -48h; -12h is in the past. delidate1 -30h
		// is before the result at -24h; -12h is in the past.
		assertEquals("tip: 请填写变更后时间", changeDates(view, "enrolldate", null));
		assertEquals("tip: 报名截止时间的变更后时间应大于当前时间，请重新选择", changeDates(view, "enrolldate", hours(-60)));
		assertEquals("tip: 预计竞价开始时间的变更后时间应大于报名截止时间，请重新选择", changeDates(view, "enrolldate", hours(1)));
		assertEquals("tip: 预计竞价开始时间的变更后时间应大于当前时间，请重新选择", changeDates(view, "opendate", hours(-30)));
		assertEquals("tip: 预计公布结果的变更后时间应大于预计竞价开始时间，请重新选择", changeDates(view, "resultdate", hours(-50)));
		assertEquals("tip: 预计公布结果的变更后时间应大于当前时间，请重新选择", changeDates(view, "resultdate", hours(-12)));
		assertEquals("tip: 交货的变更后时间应大于预计公布结果时间，请重新选择", changeDates(view, "delidate1", hours(-30)));
		assertEquals("tip: 交货的变更后时间应大于当前时间，请重新选择", changeDates(view, "delidate1", hours(-12)));

		// A notice linked to the bill through a botp_link row. The successful change copies the
		// new enrolment date into the notice's duedate.
		DynamicObject notice = record("sou_notice", "billno", "NTC-1", "billdate", hours(0));
		record("botp_link", "srcentity", "sou_bidbill", "srcbillid", bill.getPkValue(), "tentity", "sou_notice", "tbillid", notice.getPkValue());
		assertEquals("message: 变更时间成功。",
				changeDates(view, "enrolldate", hours(24), "opendate", hours(48), "resultdate", hours(72), "delidate1", hours(96)));
		// Success closes the dialog, stores the new dates and sets bidstatus back to A, both in
		// the store and in the already open bill view.
		assertTrue(Driver.child(view).isClosed());
		DynamicObject saved = Driver.load("sou_bidbill", bill.getPkValue());
		assertEquals(hours(24), saved.getDate("enrolldate"));
		assertEquals(hours(96), saved.getDate("delidate1"));
		assertEquals("A", saved.getString("bidstatus"));
		assertEquals("A", view.getModel().getValue("bidstatus"));
		assertEquals(hours(24), Driver.load("sou_notice", notice.getPkValue()).getDate("duedate"));
	}

	@Test
	void qualifyingIsRefusedByCheckTypeStatusAndSuppliers() {
		// Each bill breaks exactly one condition, and the message names it: check type 3,
		// bidstatus A with enrolment still open, check type 2 outside bidding or evaluation, no
		// suppliers, and no supplier in status A.
		assertEquals("tip: 资格免审，无须审查", refused(bidBill(new Object[] { "checktype", "3" }, S1, "A"), "supaudit"));
		assertEquals("tip: 不是报名截止的竞价单不允许资审",
				refused(bidBill(new Object[] { "bidstatus", "A", "enrolldate", hours(1) }, S1, "A"), "supaudit"));
		assertEquals("tip: 资格后审只能在竞价中或评标中进行", refused(bidBill(new Object[] { "checktype", "2" }, S1, "A"), "supaudit"));
		assertEquals("tip: 无供应商报名，不允许资审", refused(bidBill(new Object[0]), "supaudit"));
		assertEquals("tip: 没有可资审的供应商，请检查参与供应商是否为待资审状态。", refused(bidBill(new Object[0], S1, "B"), "supaudit"));
	}

	@Test
	void qualifyingApprovesAndRefusesTheListedSuppliersAndMarksTheBillExamined() {
		// Only suppliers in status A (S1, S2) are offered, listed S2 first, each proposed as A.
		// Row 0 (S2) is set to C and row 1 (S1) to B. S3, already B, is left as it was, so the
		// stored rows in S1, S2, S3 order read B, C, B.
		DynamicObject bill = bidBill(new Object[] { "bidstatus", "A" }, S1, "A", S2, "A", S3, "B");
		FormView view = Driver.openBill("sou_bidbill", bill.getPkValue());
		view.click("supaudit");
		FormView dialog = Driver.child(view);
		IDataModel rows = dialog.getModel();
		assertEquals(List.of(S2, S1), List.of(rows.getValue("supplier_id", 0), rows.getValue("supplier_id", 1)));
		assertEquals("A", rows.getValue("qualifyresult", 0));
		rows.setValue("qualifyresult", "C", 0);
		rows.setValue("qualifyresult", "B", 1);
		dialog.click("btnok");

		assertTrue(dialog.isClosed());
		DynamicObjectCollection saved = suppliers(bill);
		assertEquals(List.of("B", "C", "B"), saved.stream().map(r -> r.getString("supentrystatus")).toList());
		// Confirming stamps the current user and the date on the reviewed rows, marks the bill
		// examined (I) and switches the bill view's status tab to itab.
		assertEquals(Driver.DEFAULT_USER, saved.get(0).getLong("supaudit_id"));
		assertNotNull(saved.get(1).getDate("supauditdate"));
		assertEquals("I", Driver.load("sou_bidbill", bill.getPkValue()).getString("bidstatus"));
		assertEquals("itab", ((Tab) view.getControl("status_tabap")).getCurrentTab());
	}

	@Test
	void receivingDepositsIsRefusedWithoutSuppliersStatusAmountOrExaminedSuppliers() {
		// A non-zero deposit, so the zero-deposit refusal cannot be what stops these bills.
		Object[] owed = { "cashdeposit", new BigDecimal("500") };
		assertEquals("tip: 请在供应商报名以后再收保证金", refused(bidBill(owed), "bidcash"));
		// Each bill fails one condition in turn: no suppliers, bidstatus C, a zero deposit, and a
		// supplier still in status A rather than B.
		assertEquals("tip: 不是报名中，报名截止和已资审的竞价单不允许收保证金", refused(bidBill(new Object[] { "bidstatus", "C" }, S1, "B"), "bidcash"));
		assertEquals("tip: 保证金为零，无须收保证金", refused(bidBill(new Object[0], S1, "B"), "bidcash"));
		assertEquals("tip: 供应商当前状态不是资审通过，无法收保证金", refused(bidBill(owed, S1, "A"), "bidcash"));
	}

	@Test
	void receivingDepositsMarksTickedSuppliersPaidAndClearsTheUnticked() {
		// S1 and S2 passed qualification (B), and S2 already has a payment date; S3 is still A.
		DynamicObject bill = bidBill(new Object[] { "bidstatus", "I", "cashdeposit", new BigDecimal("500") }, S1, "B", S2, "B", S3, "A");
		bill.getDynamicObjectCollection("supquoentry").get(1).set("suppaydate", hours(-1));
		Driver.save(bill);
		FormView view = Driver.openBill("sou_bidbill", bill.getPkValue());
		view.click("bidcash");
		FormView dialog = Driver.child(view);
		IDataModel rows = dialog.getModel();
		// S3 is not offered. S2, already paid, comes first and is pre-ticked. Unticking S2 and
		// ticking S1 leaves S1 paid (D, with user and date) and S2 back at B with its payment date
		// cleared.
		assertEquals(List.of(S2, S1), List.of(rows.getValue("supplier_id", 0), rows.getValue("supplier_id", 1)));
		assertEquals(true, rows.getValue("depositstatus", 0));
		rows.setValue("depositstatus", false, 0);
		rows.setValue("depositstatus", true, 1);
		dialog.click("btnok");

		assertTrue(dialog.isClosed());
		DynamicObjectCollection saved = suppliers(bill);
		assertEquals(List.of("D", "B", "A"), saved.stream().map(r -> r.getString("supentrystatus")).toList());
		assertEquals(Driver.DEFAULT_USER, saved.get(0).getLong("suppay_id"));
		assertNotNull(saved.get(0).getDate("suppaydate"));
		assertNull(saved.get(1).getDate("suppaydate"));
	}

	@Test
	void theAttachmentFormListsEachSuppliersFilesAndRemark() {
		DynamicObject bill = bidBill(new Object[0]);
		// S1 gets a remark and two attachments; S2 gets neither.
		DynamicObject first = row(bill, "supquoentry", "entrysupplier", S1, "supremark", "see files");
		row(first, "attachment", "fbasedataid", record("bos_attachment", "name", "a.pdf"));
		row(first, "attachment", "fbasedataid", record("bos_attachment", "name", "b.doc"));
		row(bill, "supquoentry", "entrysupplier", S2);
		Driver.save(bill);

		FormView view = Driver.openForm("sou_bidbillattach", Map.of("bidBillId", bill.getPkValue()));
		DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
		assertEquals(List.of(S1, S2), rows.stream().map(r -> r.getLong("supplier_id")).toList());
		// File names are joined with a ';' after each one, and a supplier without files shows an
		// empty string.
		assertEquals("a.pdf;b.doc;", rows.get(0).getString("filename"));
		assertEquals("see files", rows.get(0).getString("remark"));
		assertEquals(2, rows.get(0).getDynamicObjectCollection("attachment").size());
		assertEquals("", rows.get(1).getString("filename"));
	}
}
