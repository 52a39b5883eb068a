/*
 * Tests the scheduled tasks that open inquiries and start bid bills once their dates pass, each
 * run once through Driver.runTask. An inquiry moves from bizstatus A to B only when its opentype
 * is 1 or 3 and its end date has passed. A bid bill moves to bidstatus C only when it is audited,
 * due and has no cash deposit, whether it was at A or B.
 */
package kd.scm.sou.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static stub.Driver.bill;
import static stub.Driver.record;
import static stub.Driver.row;
import static stub.Driver.save;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import stub.Driver;

class AutoOpenTasksTest {

	@BeforeEach
	void setUp() {
		Driver.reset();
	}

	/**
	 * int hours times a long literal is computed in long; hours(-1) is one hour before now.
	 */
	private static Date hours(int hours) {
		return new Date(System.currentTimeMillis() + hours * 3_600_000L);
	}

	/**
	 * Builds an audited inquiry whose entry was quoted five hours ago and saves an audited quote
	 * with one entry in status A for it. The quote is saved before the inquiry.
	 */
	private static DynamicObject inquiry(String billno, String opentype, Date enddate) {
		DynamicObject inquiry = bill("sou_inquiry", "billno", billno, "billstatus", "C", "opentype", opentype, "enddate", enddate);
		row(inquiry, "entryentity", "quotedate", hours(-5));
		DynamicObject quote = bill("sou_quote", "billstatus", "C", "inquiryno", billno);
		row(quote, "materialentry", "entrystatus", "A");
		save(quote);
		return save(inquiry);
	}

	@Test
	void inquiryTaskOpensTheDueAutoOpenInquiries() {
		// Both auto-open types (1 and 3) are due an hour ago, one inquiry is due in an hour and
		// one has manual opentype 2.
		DynamicObject visible = inquiry("INQ-1", "1", hours(-1));
		DynamicObject hidden = inquiry("INQ-2", "3", hours(-1));
		DynamicObject notDue = inquiry("INQ-3", "1", hours(1));
		DynamicObject manual = inquiry("INQ-4", "2", hours(-1));

		Driver.runTask(SouInqueryAutoOpenTask.class.getName(), null);

		assertEquals("B", Driver.load("sou_inquiry", visible.getPkValue()).getString("bizstatus"));
		assertEquals("B", Driver.load("sou_inquiry", hidden.getPkValue()).getString("bizstatus"));
		assertEquals("A", Driver.load("sou_inquiry", notDue.getPkValue()).getString("bizstatus"));
		assertEquals("A", Driver.load("sou_inquiry", manual.getPkValue()).getString("bizstatus"));
	}

	@Test
	void bidBillTaskStartsTheDueBidBillsWithoutDeposit() {
		// Shared fields of a due bill: audited, bidstatus A, checktype 3 and opening an hour ago;
		// each record call stores a new bill from them.
		Object[] due = { "billstatus", "C", "bidstatus", "A", "checktype", "3", "opendate", hours(-1) };
		DynamicObject enrolling = record("sou_bidbill", due);
		DynamicObject closed = record("sou_bidbill", due);
		// A bill already at B is still started by the task.
		closed.set("bidstatus", "B");
		save(closed);
		DynamicObject deposit = record("sou_bidbill", due);
		// A cash deposit of 100 keeps the bill at A.
		deposit.set("cashdeposit", new BigDecimal("100"));
		save(deposit);
		DynamicObject notDue = record("sou_bidbill", due);
		notDue.set("opendate", hours(1));
		save(notDue);
		DynamicObject unaudited = record("sou_bidbill", due);
		// billstatus B (not audited) keeps the bill at A even though it is due.
		unaudited.set("billstatus", "B");
		save(unaudited);

		Driver.runTask(SouBidBillAutoOpenTask.class.getName(), null);

		assertEquals("C", Driver.load("sou_bidbill", enrolling.getPkValue()).getString("bidstatus"));
		assertEquals("C", Driver.load("sou_bidbill", closed.getPkValue()).getString("bidstatus"));
		assertEquals("A", Driver.load("sou_bidbill", deposit.getPkValue()).getString("bidstatus"));
		assertEquals("A", Driver.load("sou_bidbill", notDue.getPkValue()).getString("bidstatus"));
		assertEquals("A", Driver.load("sou_bidbill", unaudited.getPkValue()).getString("bidstatus"));
	}
}
