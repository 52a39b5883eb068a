// Stand-in for the vendor SCM library's AbstractBidHall: the base of the bid hall pages. It listens to the
// count-downs "countdownap" (bidding time left) and "autorefresh_cd" (the refresh tick), arms the tick when the page
// opens, shows the time left and tells whether the bill changed since the page last showed it.
package kd.scm.common.plugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.cache.AppCache;
import kd.bos.cache.IAppCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.SouBidHallUtil;

public abstract class AbstractBidHall extends AbstractFormPlugin implements CountDownListener {
	private static final String REST_COUNTDOWN = "countdownap";
	private static final String REFRESH_COUNTDOWN = "autorefresh_cd";
	private static final String STAMP = "billStamp";

	@Override
	public void initialize() {
		super.initialize();
		for (String key : new String[] { REST_COUNTDOWN, REFRESH_COUNTDOWN }) {
			CountDown countDown = getControl(key);
			if (countDown != null) {
				countDown.addCountDownListener(this);
			}
		}
	}

	/** Arms the refresh tick at one second once the page has its data. */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		CountDown refresh = getControl(REFRESH_COUNTDOWN);
		if (refresh != null) {
			refresh.setDuration(1);
		}
	}

	/** The bid bill the page shows. */
	protected abstract DynamicObject getSouBidBill();

	/**
	 * The bill to show again: always when forced, otherwise only when its status, quotes, pauses or its restart
	 * mark in the app cache changed since the page last showed it; else null.
	 */
	protected DynamicObject needFresh(boolean force) {
		DynamicObject bill = getSouBidBill();
		DynamicObjectCollection quotes = bill.getDynamicObjectCollection("quoentry");
		Date latest = null;
		for (DynamicObject quote : quotes) {
			Date date = quote.getDate("quotedate");
			latest = latest == null || date != null && date.after(latest) ? date : latest;
		}
		String stamp = bill.getString("bidstatus") + "|" + quotes.size() + "|" + time(latest) + "|"
				+ time(bill.getDate("pausetime")) + "|" + time(bill.getDate("pausestarttime")) + "|"
				+ time(getAppCache().get(String.valueOf(bill.getPkValue()), Date.class));
		boolean changed = !stamp.equals(getPageCache().get(STAMP));
		getPageCache().put(STAMP, stamp);
		return force || changed ? bill : null;
	}

	private static long time(Date date) {
		return date == null ? 0L : date.getTime();
	}

	/** Shows the bidding time left (labels "hours", "minutes", "seconds") and arms "countdownap" with it; a paused
	 * bill or one without time left keeps the count-down paused. */
	protected void setRestOfTime(DynamicObject bill) {
		long rest = SouBidHallUtil.getRestOfTime(bill);
		long seconds = rest / 1000;
		setText("hours", seconds / 3600 % 24);
		setText("minutes", seconds / 60 % 60);
		setText("seconds", seconds % 60);
		CountDown countDown = getControl(REST_COUNTDOWN);
		if (countDown != null) {
			countDown.setDuration((int) seconds);
			if (rest == 0 || BidStatusEnum.PAUSED.getVal().equals(bill.getString("bidstatus"))) {
				countDown.pause();
			}
		}
	}

	private void setText(String key, long value) {
		Label label = getControl(key);
		if (label != null) {
			label.setText(String.valueOf(value));
		}
	}

	/** The bid rules of the bill; the vendor base shows none of its own, its subclasses show theirs. */
	protected void setBidRuleInfo(DynamicObject bill) {
	}

	/** The cache the halls of the sourcing app share. */
	protected IAppCache getAppCache() {
		return AppCache.get("sou");
	}
}
