// Stand-in for the vendor SCM library's SouBidHallUtil: quote order and the time left of a bid bill. Bidding lasts
// "bidtime" minutes from "opendate"; a pause stores the time left in "bidrestoftime" (ms) and sets "pausetime"; a
// restart sets "pausestarttime", from which the stored time left runs down again.
package kd.scm.common.util;

import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BidStatusEnum;

public class SouBidHallUtil {
	private SouBidHallUtil() {
	}

	/** Sorts the quote rows in place by "quotedate": -1 newest first, otherwise oldest first; rows without a date last. */
	public static void sortByQuoteDate(DynamicObjectCollection quotes, int direction) {
		if (quotes == null) {
			return;
		}
		Comparator<Date> byDate = direction == -1 ? Comparator.reverseOrder() : Comparator.naturalOrder();
		quotes.sort(Comparator.comparing(q -> q.getDate("quotedate"), Comparator.nullsLast(byDate)));
	}

	/** The bidding time left in milliseconds, never below 0. */
	public static long getRestOfTime(DynamicObject bidBill) {
		long rest;
		if (BidStatusEnum.PAUSED.getVal().equals(bidBill.getString("bidstatus"))) {
			rest = bidBill.getLong("bidrestoftime");
		} else if (bidBill.getDate("pausetime") == null) {
			rest = bidBill.getInt("bidtime") * 60L * 1000L;
			Date openDate = bidBill.getDate("opendate");
			if (openDate != null) {
				rest -= TimeServiceHelper.now().getTime() - openDate.getTime();
			}
		} else {
			rest = bidBill.getLong("bidrestoftime");
			Date restart = bidBill.getDate("pausestarttime");
			if (restart != null) {
				rest -= TimeServiceHelper.now().getTime() - restart.getTime();
			}
		}
		return Math.max(0L, rest);
	}
}
