/*
 * Tests the supplier-replenishment dialog of a stored inquiry, and the lookup tracker form.
 * replenish saves an audited inquiry that has S1 as its one supplier, opens it, and returns the
 * child dialog. The tests pick suppliers in that dialog, confirm, close it, and then read the
 * parent inquiry's supplier rows. The tracker test opens sou_lookuptracker with a map of form ids
 * to record keys. It then checks which child forms open and when the tracker closes itself.
 */
package kd.scm.sou.formplugin.edit;

import kd.scm.sou.formplugin.BaseData;
import static kd.scm.sou.formplugin.BaseData.S1;
import static kd.scm.sou.formplugin.BaseData.S2;
import static kd.scm.sou.formplugin.BaseData.S3;
import static kd.scm.sou.formplugin.edit.SouInquiryFormTest.days;
import static kd.scm.sou.formplugin.edit.SouInquiryFormTest.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import kd.bos.list.ListShowParameter;
import stub.Driver;
import stub.FormView;

class SouInquirySupplierAndTrackerTest {
	@BeforeEach
	void setUp() {
		Driver.start();
	}

	/** The supplier dialog of a stored inquiry awaiting quotes from S1, opened from the inquiry. */
	private static FormView replenish() {
		// Status C and an end date three days ahead keep replenishsupplier available.
		// SouInquiryFormTest shows the button hidden once the end date has passed.
		DynamicObject inquiry = Driver.bill("sou_inquiry", "billno", "INQ-1", "org", Driver.DEFAULT_ORG, "billstatus", "C", "bizstatus", "A",
				"supscope", "2", "turns", "1", "enddate", days(3));
		row(inquiry, "entryentity", "supplier", S1, "entryturns", "1", "canshow", true);
		FormView view = Driver.openBill("sou_inquiry", save(inquiry).getPkValue());
		view.click("replenishsupplier");
		// Driver.child returns the dialog that the click opened from the inquiry.
		return Driver.child(view);
	}

	private static String last(FormView view) {
		return view.shown().get(view.shown().size() - 1).toString();
	}

	@Test
	void replenishingAddsThePickedSuppliersToTheInquiry() {
		FormView dialog = replenish();
		dialog.click("newentry");
		// In the dialog, newentry opens the list picker form.
		assertEquals("form: bos_listf7", last(dialog));
		// S1 is already on the inquiry, so the picker leaves it out. On row 1 it also leaves out
		// S2, which row 0 took.
		assertEquals(List.of(S2, S3), ids(dialog.pick("suppliernumber", 0)));
		dialog.getModel().setValue("suppliernumber", S2, 0);
		dialog.click("newentry");
		assertEquals(List.of(S3), ids(dialog.pick("suppliernumber", 1)));
		// Removes the empty second row, so only S2 is confirmed.
		dialog.click("deleteentry");
		dialog.click("btnok");
		// Closing the dialog hands its rows to the parent. The new row gets turn 1, canshow, and
		// the inquiry's end date as its deadline.
		Driver.close(dialog, null);

		FormView inquiry = dialog.getParent();
		List<DynamicObject> rows = inquiry.getModel().getEntryEntity("entryentity");
		assertEquals(List.of(S1, S2), rows.stream().map(r -> r.get("supplier_id")).toList());
		assertEquals("1", rows.get(1).getString("entryturns"));
		assertTrue(rows.get(1).getBoolean("canshow"));
		assertEquals(inquiry.getModel().getValue("enddate"), rows.get(1).getDate("deadline"));
	}

	@Test
	void replenishingIsRefusedForASupplierWithoutTheRightToSeeInquiries() {
		FormView dialog = replenish();
		// A new supplier record without rights to see the default org's inquiries. btnok reports
		// it by row number, and after closing, the inquiry still has its one supplier.
		DynamicObject other = record("bd_supplier", "number", "S004", "name", "无权限供应商");
		dialog.click("newentry");
		dialog.getModel().setValue("suppliernumber", other.getPkValue(), 0);
		dialog.click("btnok");
		assertEquals("error: 参与供应商第1行：无权限供应商，没有默认采购组织的询价查询权限。\n", last(dialog));
		Driver.close(dialog, null);
		assertEquals(1, dialog.getParent().getModel().getEntryRowCount("entryentity"));
	}

	@Test
	void theTrackerOpensOneBillInATabAndSeveralInAListAndClosesWithItsTabs() {
		DynamicObject order = record("pm_purorderbill", "billno", "PO-1");
		DynamicObject contract = record("conm_purcontract", "billno", "CT-1");
		DynamicObject c1 = record("sou_compare", "billno", "CMP-1");
		DynamicObject c2 = record("sou_compare", "billno", "CMP-2");
		// A form id with one key opens that bill in the tabbills tab. A form id with several keys
		// opens a list filtered to those keys. The permMsg text is shown first as a tip.
		FormView tracker = Driver.openForm("sou_lookuptracker", Map.of("param",
				Map.of("pm_purorderbill", List.of(order.getPkValue()), "sou_compare", List.of(c1.getPkValue(), c2.getPkValue())), "permMsg", "没有权限"));
		assertEquals("tip: 没有权限", tracker.shown().get(0).toString());
		BillShowParameter tab = (BillShowParameter) tracker.forms().stream().filter(f -> f instanceof BillShowParameter).findFirst().get();
		assertEquals(List.of("pm_purorderbill", order.getPkValue(), "tabbills"), List.of(tab.getFormId(), tab.getPkId(), tab.getOpenStyle().getTargetKey()));
		assertEquals("PO-1", Driver.child(tracker).getModel().getValue("billno"));
		ListShowParameter list = (ListShowParameter) tracker.forms().stream().filter(f -> f instanceof ListShowParameter).findFirst().get();
		assertEquals("sou_compare", list.getBillFormId());
		assertEquals(List.of(c1.getPkValue(), c2.getPkValue()), List.of((Object[]) list.getListFilterParameter().getFilter().getValue()));

		tracker = Driver.openForm("sou_lookuptracker", Map.of("param",
				Map.of("pm_purorderbill", List.of(order.getPkValue()), "conm_purcontract", List.of(contract.getPkValue()))));
		// The tracker stays open until the last of its child forms is closed.
		Driver.close(tracker.children().get(0), null);
		assertFalse(tracker.isClosed());
		Driver.close(tracker.children().get(1), null);
		assertTrue(tracker.isClosed());
	}
}
