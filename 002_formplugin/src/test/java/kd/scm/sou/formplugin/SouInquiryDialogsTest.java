/*
 * Tests the three dialogs an inquiry bill opens: the end-date change (`alertdate`), the new
 * quoting round (`turns`) and termination (`terminate`). Each test builds an inquiry and its
 * quotes through `stub.Driver`, clicks a toolbar item on the saved bill, works the child dialog,
 * and then reloads the stored bills to check what the dialog wrote. `setUp` turns on the
 * `ApiConfigUtil.OLD_MSG` setting before each test, and the notice checks read `Messages.sent()`.
 * The helpers build inquiries with two material lines and per-supplier quotes, so the tests differ
 * only in supplier rows, rounds and statuses.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.BaseData.S1;
import static kd.scm.sou.formplugin.BaseData.S2;
import static kd.scm.sou.formplugin.BaseData.S3;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stub.Driver.record;
import static stub.Driver.row;
import static stub.Driver.save;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.common.util.ApiConfigUtil;
import stub.Driver;
import stub.FormView;
import stub.Messages;
import stub.Settings;

class SouInquiryDialogsTest {

	@BeforeEach
	void setUp() {
		Driver.start();
		Settings.set(ApiConfigUtil.OLD_MSG, "true");
	}

	/**
	 * Drops the milliseconds of now and adds n whole days, using a long multiplier so that large n
	 * cannot overflow int; for example, days(3) is the current second plus 259,200,000 ms.
	 */
	static Date days(int days) {
		return new Date(System.currentTimeMillis() / 1000 * 1000 + days * 86_400_000L);
	}

	/**
	 * Builds an audited inquiry numbered `INQ-1` with two material lines and an end date three
	 * days ahead; it is not saved, so callers add rows and then call `save`.
	 */
	private static DynamicObject inquiry(String bizstatus, String turns) {
		DynamicObject inquiry = Driver.bill("sou_inquiry", "billno", "INQ-1", "org", Driver.DEFAULT_ORG, "billstatus", "C", "bizstatus", bizstatus, "supscope", "2",
				"turns", turns, "enddate", days(3), "creator", Driver.DEFAULT_USER);
		row(inquiry, "materialentry", "material", 2000000000081L);
		row(inquiry, "materialentry", "material", 2000000000082L);
		return inquiry;
	}

	/**
	 * Builds and saves a quote for `INQ-1` from one supplier in the given round, with one material
	 * row in entry status A and the given total as `sumtaxamount`.
	 */
	private static DynamicObject quote(long supplier, String billstatus, String turns, String amount) {
		DynamicObject quote = Driver.bill("sou_quote", "inquiryno", "INQ-1", "supplier", supplier, "billstatus", billstatus, "turns", turns,
				"sumtaxamount", new BigDecimal(amount), "enddate", days(3));
		row(quote, "materialentry", "entrystatus", "A");
		return save(quote);
	}

	/** Opens the inquiry, clicks the item and gives the dialog it opened. */
	private static FormView dialog(DynamicObject inquiry, String item) {
		// Reopens the inquiry by primary key, so the dialog works on the stored bill rather than
		// on the object passed in.
		FormView view = Driver.openBill("sou_inquiry", inquiry.getPkValue());
		view.click(item);
		return Driver.child(view);
	}

	private static String last(FormView view) {
		// Assumes the view has shown at least one message; on an empty list the index is -1 and
		// the call throws.
		return view.shown().get(view.shown().size() - 1).toString();
	}

	private static List<Object> ids(List<DynamicObject> objs) {
		return objs.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
	}

	private static List<Object> column(List<DynamicObject> rows, String field) {
		return rows.stream().map(r -> r.get(field)).collect(Collectors.toList());
	}

	@Test
	void alertDateMovesTheEndDateOfTheInquiryItsRoundNoticesAndQuotes() {
		Date old = days(3);
		Date changed = days(10);
		Date earlierRound = days(1);
		Date otherDue = days(5);
		// A round-2 inquiry whose supplier S1 has a round-1 row and a round-2 row; only the
		// round-2 rows hold the old end date.
		DynamicObject inquiry = inquiry("A", "2");
		inquiry.set("enddate", old);
		row(inquiry, "entryentity", "supplier", S1, "entryturns", "1", "deadline", earlierRound);
		row(inquiry, "entryentity", "supplier", S1, "entryturns", "2", "deadline", old);
		row(inquiry, "entrylog", "turns_log", "2", "logdeadline", old);
		save(inquiry);
		// Two linked notices: `notice` is due at the old end date and `otherNotice` at another
		// date, to show that only the matching one is moved.
		DynamicObject notice = record("sou_notice", "duedate", old, "billdate", old);
		DynamicObject otherNotice = record("sou_notice", "duedate", otherDue, "billdate", old);
		for (DynamicObject n : List.of(notice, otherNotice)) {
			record("botp_link", "srcentity", "sou_inquiry", "srcbillid", inquiry.getPkValue(), "tentity", "sou_notice", "tbillid", n.getPkValue());
		}
		DynamicObject current = quote(S1, "C", "2", "100");
		DynamicObject earlier = quote(S1, "C", "1", "100");

		FormView dialog = dialog(inquiry, "alertdate");
		// The dialog opens with the inquiry's current end date as its source date.
		assertEquals(old, dialog.getModel().getValue("srcdate"));
		dialog.getModel().setValue("alertdate", changed);
		dialog.click("btnok");

		assertEquals("message: 变更时间成功。", last(dialog));
		assertTrue(dialog.isClosed());
		DynamicObject saved = Driver.load("sou_inquiry", inquiry.getPkValue());
		assertEquals(changed, saved.getDate("enddate"));
		// Only the current round's supplier deadline moves; the round-1 deadline keeps its earlier
		// value.
		assertEquals(List.of(earlierRound, changed), column(saved.getDynamicObjectCollection("entryentity"), "deadline"));
		assertEquals(changed, saved.getDynamicObjectCollection("entrylog").get(0).getDate("logdeadline"));
		assertEquals(changed, Driver.load("sou_notice", notice.getPkValue()).getDate("duedate"));
		assertEquals(otherDue, Driver.load("sou_notice", otherNotice.getPkValue()).getDate("duedate"));
		// Only the quote of the current round 2 gets the new end date; the round-1 quote keeps its
		// own.
		assertEquals(changed, Driver.load("sou_quote", current.getPkValue()).getDate("enddate"));
		assertEquals(earlier.getDate("enddate"), Driver.load("sou_quote", earlier.getPkValue()).getDate("enddate"));
		// The parent inquiry form is updated as well, without being reopened.
		assertEquals(changed, dialog.getParent().getModel().getValue("enddate"));
	}

	/** An opened inquiry of round 1 with three suppliers. */
	private static DynamicObject openedInquiry() {
		DynamicObject inquiry = inquiry("B", "1");
		for (long supplier : new long[] { S1, S2, S3 }) {
			// All three suppliers are in round 1, visible, and quoted once.
			row(inquiry, "entryentity", "supplier", supplier, "entryturns", "1", "entrycount", 1, "canshow", true, "deadline", days(3));
		}
		save(inquiry);
		return inquiry;
	}

	/** An opened inquiry of round 1 with three suppliers, S1 and S2 having audited quotes, S2 the cheaper. */
	private static DynamicObject quotedInquiry() {
		DynamicObject inquiry = openedInquiry();
		quote(S1, "C", "1", "1000");
		quote(S2, "C", "1", "900");
		// S3's quote has bill status A instead of C, so it counts as unaudited.
		quote(S3, "A", "1", "800");
		return inquiry;
	}

	@Test
	void turnsListsTheSuppliersWhoQuotedCheapestFirst() {
		FormView dialog = dialog(quotedInquiry(), "turns");

		List<DynamicObject> rows = dialog.getModel().getEntryEntity("entrysupplier");
		// Sorted by quoted total, cheapest first: S2 (900) comes before S1 (1000), and S3, whose
		// quote is unaudited, comes last despite its 800.
		assertEquals(List.of(S2, S1, S3), column(rows, "suppliernumber_id"));
		assertEquals(List.of("B", "B", "A"), column(rows, "supplierbizstatus"));
		assertEquals(0, new BigDecimal("900").compareTo(rows.get(0).getBigDecimal("taxamount")));
		// The dialog proposes the next round, one above the inquiry's round 1.
		assertEquals("2", dialog.getModel().getValue("turns"));
	}

	@Test
	void turnsKeepsEqualQuotesInOrderAndAChangedSupplierBringsOnlyItsOwnAmount() {
		DynamicObject inquiry = openedInquiry();
		quote(S1, "C", "1", "900");
		quote(S2, "C", "1", "900");
		FormView dialog = dialog(inquiry, "turns");
		// With equal totals of 900, the suppliers keep their inquiry order S1, S2, S3.
		assertEquals(List.of(S1, S2, S3), column(dialog.getModel().getEntryEntity("entrysupplier"), "suppliernumber_id"));

		// After row 0 is switched to S3, it takes S3's status and no amount, not the 900 the row
		// showed before.
		dialog.getModel().setValue("suppliernumber", S3, 0);
		assertEquals("A", dialog.getModel().getValue("supplierbizstatus", 0));
		assertNull(dialog.getModel().getValue("taxamount", 0));
	}

	@Test
	void turnsStartsANewRoundForTheChosenSuppliersAndLines() {
		DynamicObject inquiry = quotedInquiry();
		List<DynamicObject> lines = inquiry.getDynamicObjectCollection("materialentry");
		DynamicObject line = lines.get(1);
		FormView dialog = dialog(inquiry, "turns");
		DynamicObject other = record("bd_supplier", "number", "S004", "name", "Other");
		dialog.click("newentry");
		// The supplier picker for a new row 3 offers only the supplier not yet listed.
		assertEquals(List.of(other.getPkValue()), ids(dialog.pick("suppliernumber", 3)));
		dialog.click("deleteentry");
		dialog.click("newmaterial");
		assertEquals(ids(lines), ids(dialog.pick("inquiryentry", 0)));
		dialog.getModel().setValue("inquiryentry", line.getPkValue(), 0);
		assertEquals(List.of(lines.get(0).getPkValue()), ids(dialog.pick("inquiryentry", 0)));

		Date end = days(7);
		dialog.getModel().setValue("enddate", end);
		dialog.getModel().setValue("note", "价格偏高");
		// Selects rows 0 and 1, which after sorting are S2 and S1.
		dialog.<EntryGrid>getControl("entrysupplier").selectRows(new int[] { 0, 1 }, 0);
		dialog.<AttachmentPanel>getControl("attachmentpanel").upload(Map.of("uid", "u1", "name", "spec.pdf", "size", 10, "url", "tmp/spec.pdf"));
		dialog.click("bar_confirm");

		DynamicObject saved = Driver.load("sou_inquiry", inquiry.getPkValue());
		assertEquals("A", saved.getString("bizstatus"));
		assertEquals("2", saved.getString("turns"));
		assertEquals(end, saved.getDate("enddate"));
		List<DynamicObject> sups = saved.getDynamicObjectCollection("entryentity");
		// The two chosen suppliers get new rows appended in selection order, S2 then S1, behind
		// their round-1 rows.
		assertEquals(List.of(S1, S2, S3, S2, S1), column(sups, "supplier_id"));
		// Their round-1 rows are hidden, while S3's row stays visible because S3 was not chosen.
		assertEquals(List.of(false, false, true, true, true), column(sups, "canshow"));
		assertEquals(List.of("1", "1", "1", "2", "2"), column(sups, "entryturns"));
		// S1's new row counts its second entry.
		assertEquals(2, sups.get(4).getInt("entrycount"));
		// Only the chosen material line is marked with the new round; the other keeps an empty
		// value.
		assertEquals(List.of("", "2"), column(saved.getDynamicObjectCollection("materialentry"), "newestturns"));
		DynamicObject log = saved.getDynamicObjectCollection("entrylog").get(0);
		assertEquals(List.of("2", "价格偏高"), List.of(log.getString("turns_log"), log.getString("lognote")));
		assertEquals("spec.pdf", kd.bos.servicehelper.AttachmentServiceHelper.getAttachments("sou_inquiry", inquiry.getPkValue(), "attachmentpanel").get(0).get("name"));
		MessageInfo message = Messages.sent().get(0);
		assertEquals("询价单已生效，请及时报价。", message.getTitle());
		// The effective notice goes to these two user ids, compared as a set so that their order
		// does not matter.
		assertEquals(Set.of(2000000000131L, 2000000000132L), Set.copyOf(message.getUserIds()));
	}

	@Test
	void turnsNeedsAFutureEndDateASupplierAReasonAndTheSuppliersRight() {
		FormView dialog = dialog(quotedInquiry(), "turns");
		dialog.getModel().setValue("enddate", days(-1));
		dialog.click("bar_confirm");
		// The checks run in order, end date first; each click stops at the first failing rule and
		// shows it as a tip.
		assertEquals("tip: 报价截止时间必须大于当前时间。", last(dialog));
		dialog.getModel().setValue("enddate", days(7));
		dialog.click("bar_confirm");
		assertEquals("tip: 请选择供应商进行重新报价。", last(dialog));
		dialog.<EntryGrid>getControl("entrysupplier").selectRows(0, true);
		dialog.click("bar_confirm");
		assertEquals("tip: 原因说明不能为空。", last(dialog));
		dialog.getModel().setValue("note", "价格偏高");
		record("bd_supplier", "number", "S004", "name", "无权限供应商");
		dialog.click("newentry");
		// Picks the only offered supplier for the new row 3, which is the record created just
		// above.
		dialog.getModel().setValue("suppliernumber", dialog.pick("suppliernumber", 3).get(0).getPkValue(), 3);
		dialog.<EntryGrid>getControl("entrysupplier").selectRows(3, true);
		dialog.click("bar_confirm");
		// The permission error names the supplier and the 1-based grid row 4.
		assertEquals("error: 参与供应商第4行：无权限供应商，没有默认采购组织的询价查询权限。\n", last(dialog));
		// The refused confirm saved nothing: the stored inquiry is still in round 1.
		assertEquals("1", Driver.load("sou_inquiry", dialog.getModel().getValue("billid")).getString("turns"));
	}

	@Test
	void terminateEndsTheInquiryAndTheLastRowOfEachSupplierAndTellsTheQuotingSuppliers() {
		DynamicObject inquiry = inquiry("A", "2");
		inquiry.set("supscope", "1");
		// This material line points to source bill 91, entry 92, matching the `botp_link` row
		// created below, which termination must remove.
		row(inquiry, "materialentry", "srcbillid", "91", "srcentryid", "92");
		row(inquiry, "entryentity", "supplier", S1, "entryturns", "1", "entrycount", 1, "supplierbizstatus", "B");
		row(inquiry, "entryentity", "supplier", S1, "entryturns", "2", "entrycount", 2, "supplierbizstatus", "A");
		row(inquiry, "entryentity", "supplier", S2, "entryturns", "1", "entrycount", 1, "supplierbizstatus", "A");
		save(inquiry);
		// Two `quo_quote` bills, one per user id: the first is audited (C) and the second is not
		// (A); `bizpartner` is set to the user id minus 10.
		for (long user : new long[] { 2000000000131L, 2000000000132L }) {
			DynamicObject quote = Driver.bill("quo_quote", "inquiryno", "INQ-1", "billstatus", user == 2000000000131L ? "C" : "A",
					"bizpartner", user - 10, "creator", user, "modifier", user);
			row(quote, "materialentry", "entrystatus", "A");
			save(quote);
		}

		Driver.record("botp_link", "srcentity", "pm_purapplybill", "srcbillid", 91L, "srcentryid", 92L, "tentity", "sou_inquiry", "tbillid", inquiry.getPkValue());
		Settings.set(ApiConfigUtil.EAS, "true");

		FormView dialog = dialog(inquiry, "terminate");
		dialog.getModel().setValue("suggestion", "需求取消");
		dialog.click("btnok");
		// OK first asks for confirmation; the work happens only after the answer Yes.
		assertEquals("confirm: 确认终止？", last(dialog));
		dialog.answer(MessageBoxResult.Yes);

		assertTrue(dialog.isClosed());
		DynamicObject saved = Driver.load("sou_inquiry", inquiry.getPkValue());
		assertEquals("E", saved.getString("bizstatus"));
		// The link from the requisition, the only `botp_link` row in the store, is gone.
		assertTrue(QueryServiceHelper.query("botp_link", "id", null).isEmpty());
		// Only the last row of each supplier is ended: S1's round-1 row keeps B, while S1's
		// round-2 row and S2's only row become E.
		assertEquals(List.of("B", "E", "E"), column(saved.getDynamicObjectCollection("entryentity"), "supplierbizstatus"));
		assertEquals("需求取消", saved.getString("terminate"));
		assertEquals(Driver.DEFAULT_USER, saved.get("decider_id"));
		assertTrue(saved.getDate("decidedate") != null);
		assertEquals("E", dialog.getParent().getModel().getValue("bizstatus"));
		MessageInfo message = Messages.sent().get(0);
		assertEquals("询价终止通知", message.getTitle());
		assertEquals("您的询价单INQ-1已由采购方终止，请知悉。", message.getContent());
		// The termination notice reaches only the user of the audited quote.
		assertEquals(List.of(2000000000131L), message.getUserIds());
	}

	@Test
	void terminateDoesNothingOnNoAndRefusesAnEndedInquiry() {
		DynamicObject open = save(inquiry("A", "1"));
		// Opens the termination dialog directly, passing the inquiry id as the `inquiryBillId`
		// custom parameter.
		FormView dialog = Driver.openForm("sou_inquiryend", Map.of("inquiryBillId", open.getPkValue()));
		dialog.click("btnok");
		dialog.answer(MessageBoxResult.No);
		// Answering No leaves the dialog open and the inquiry unchanged.
		assertFalse(dialog.isClosed());
		assertEquals("A", Driver.load("sou_inquiry", open.getPkValue()).getString("bizstatus"));

		DynamicObject ended = inquiry("E", "1");
		ended.set("billno", "INQ-2");
		save(ended);
		dialog = Driver.openForm("sou_inquiryend", Map.of("inquiryBillId", ended.getPkValue()));
		dialog.click("btnok");
		dialog.answer(MessageBoxResult.Yes);
		// An inquiry already in status E is refused after the Yes answer, writes no decision date
		// and sends no notice.
		assertEquals("error: 已终止，无需终止", last(dialog));
		assertNull(Driver.load("sou_inquiry", ended.getPkValue()).get("decidedate"));
		assertTrue(Messages.sent().isEmpty());
	}
}
