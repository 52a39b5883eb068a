/*
 * Tests the notice list: pinning and unpinning through tbltop and tbluntop, and the
 * supplier-facing quo_notice list. The notice helper stores numbered notices with titles 公告1, 公告2
 * and so on, given status, pin flag and bill date. top reads the stored pin flag after each click.
 * At most five notices stay pinned, and pinning a new one unpins the oldest. The supplier list is
 * filtered by the biztype parameter.
 */
package kd.scm.sou.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import stub.Driver;
import stub.FormView;

class SouNoticeListTest {
	/**
	 * Counter for bill numbers and titles; the first notice of each test is N-1 with title 公告1.
	 */
	private int count;

	@BeforeEach
	void setUp() {
		Driver.start();
	}

	/** A stored notice: billstatus, istop, the day of its bill date, then other changes. */
	private Object notice(String status, boolean top, int day, Object... changes) {
		// billdate is built as a January 2030 date; day 3 gives "2030-01-03".
		DynamicObject notice = Driver.bill("sou_notice", "billno", "N-" + (++count), "noticetitle", "公告" + count, "billstatus", status,
				"istop", top, "billdate", String.format("2030-01-%02d", day));
		for (int i = 0; i < changes.length; i += 2) {
			notice.set((String) changes[i], changes[i + 1]);
		}
		return Driver.save(notice).getPkValue();
	}

	private static String click(FormView list, String item, Object... pks) {
		list.select(pks);
		list.click(item);
		return list.shown().get(list.shown().size() - 1).toString();
	}

	/**
	 * Reads the stored pin flag, so the checks see what the click saved, not the list row.
	 */
	private static boolean top(Object pk) {
		return Driver.load("sou_notice", pk).getBoolean("istop");
	}

	@Test
	void oneAuditedNoticeIsPinnedAtATimeAtMostFiveTheOldestReplacedAndUnpinnedAgain() {
		// Five pinned notices on days 2 to 6 fill the limit, and oldest (公告1) has the earliest
		// date.
		Object oldest = notice("C", true, 2);
		for (int day = 3; day <= 6; day++) {
			notice("C", true, day);
		}
		Object fresh = notice("C", false, 9);
		Object draft = notice("A", false, 9);
		FormView list = FormView.openList("sou_notice", null);
		// Pinning accepts one notice at a time; then only audited ones, and only ones not yet
		// pinned.
		assertEquals("tip: 置顶操作只允许置顶一条。", click(list, "tbltop", fresh, draft));
		assertEquals("tip: 非审核状态不允许置顶。", click(list, "tbltop", draft));
		assertEquals("tip: 公告已置顶，不需要再执行置顶操作。", click(list, "tbltop", oldest));
		// fresh takes the place of the oldest pinned notice, whose title is named in the tip.
		assertEquals("tip: 置顶替换 : 公告1", click(list, "tbltop", fresh));
		assertTrue(top(fresh));
		assertFalse(top(oldest));
		// The pinned count stays at five after the swap.
		assertEquals(5, list.rows().stream().filter(n -> n.getBoolean("istop")).count());

		// Unpinning also takes one notice, and it must currently be pinned.
		assertEquals("tip: 取消置顶操作只允许取消一条。", click(list, "tbluntop", fresh, oldest));
		assertEquals("tip: 公告未置顶，不需要执行取消操作。", click(list, "tbluntop", oldest));
		list.select(fresh);
		list.click("tbluntop");
		assertFalse(top(fresh));
	}

	@Test
	void theSupplierNoticeListShowsAuditedPublicNoticesOfTheGivenBusinessTypes() {
		// Of these five, only the audited notices of biztype 1 and 2 with the default supscope are
		// listed; biztype 3, billstatus B and supscope 2 are left out.
		Object inquiry = notice("C", false, 1, "biztype", "1");
		Object bid = notice("C", false, 1, "biztype", "2");
		notice("C", false, 1, "biztype", "3");
		notice("B", false, 1, "biztype", "1");
		notice("C", false, 1, "biztype", "1", "supscope", "2");
		FormView list = FormView.openList("quo_notice", Map.of("biztype", "1,2"));
		// The rows come in creation order, the inquiry notice before the bid notice.
		assertEquals(List.of(inquiry, bid), list.rows().stream().map(DynamicObject::getPkValue).toList());
	}
}
