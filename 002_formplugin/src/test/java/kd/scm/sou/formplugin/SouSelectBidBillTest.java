/*
 * Tests the bid-hall project picker `sou_selectbidbill`. It seeds bid bills that differ in bid
 * status, bill status, open time and buyer, then checks which ones the picker lists and in what
 * order. It also checks which hall form a billno link opens and the refusal shown for a bill that
 * cannot enter a hall.
 */
package kd.scm.sou.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import stub.Driver;
import stub.FormView;

/** The bid hall project picker. */
class SouSelectBidBillTest {
	@BeforeEach
	void setUp() {
		Driver.start();
	}

	@Test
	void listsTheVisibleBillsNewestFirstAndOpensTheirHall() {
		// Bills opened 10, 5 and 1 minutes ago, so that newest first puts `closed`, then `byLine`,
		// then `whole`.
		DynamicObject whole = BidAwardData.bidBill("bidstatus", "C", "opendate", BidAwardData.minutes(-10));
		DynamicObject byLine = SouBidHallTest.lineBill("bidstatus", "C", "opendate", BidAwardData.minutes(-5));
		DynamicObject closed = BidAwardData.bidBill("bidstatus", "B", "opendate", BidAwardData.minutes(-1));
		// These three bills are absent from the list: one has bid status A, one has bill status B,
		// and one belongs to a buyer from another operator group.
		BidAwardData.bidBill("bidstatus", "A");
		BidAwardData.bidBill("billstatus", "B");
		DynamicObject group = Driver.record("bd_operatorgroup", "number", "CGZ02", "name", "采购二组");
		DynamicObject other = Driver.record("pur_bizperson", "number", "BP002", "name", "他组", "group", group.getPkValue(), "enable", "1", "status", "C");
		BidAwardData.bidBill("bidstatus", "C", "person", other.getPkValue());
		FormView picker = Driver.openForm("sou_selectbidbill", Map.of());
		assertEquals(List.of(closed.getPkValue(), byLine.getPkValue(), whole.getPkValue()), picker.getModel().getEntryEntity("entryentity").stream()
				.map(r -> r.getLong("bidbillid")).collect(Collectors.toList()));
		assertEquals(2000000000092L, picker.getModel().getEntryEntity("entryentity").get(0).getLong("person_id"));
		EntryGrid grid = picker.getControl("entryentity");
		// Row 1 is the per-line bill and opens `sou_bidhallbyentry`; row 2 is the whole bill and
		// opens `sou_bidhall`.
		grid.hyperLinkClick("billno", 1);
		grid.hyperLinkClick("billno", 2);
		assertEquals(List.of("sou_bidhallbyentry", "sou_bidhall"), picker.forms().stream().map(f -> f.getFormId()).collect(Collectors.toList()));
		// Row 0, the bill with bid status B, opens no hall and shows a refusal instead.
		grid.hyperLinkClick("billno", 0);
		assertEquals("message: 项目状态为报名中，报名截止或已资审的无法进入竞价大厅。", picker.shown().get(picker.shown().size() - 1).toString());
	}
}
