/*
 * Tests the two bid hall forms, opened by bill id: the whole-bill hall (sou_bidhall) and the
 * per-line hall (sou_bidhallbyentry). Tests read labels, entry columns, charts and countdown
 * controls from the open hall. They change the stored bill behind it, then fire the countdowns
 * with end() to make the hall reload or close bidding. lineBill turns a BidAwardData bill into a
 * per-line bill and is also used by SouBidExceptionAndEntryAwardTest.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.BaseData.S1;
import static kd.scm.sou.formplugin.BaseData.S2;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import stub.Driver;
import stub.FormView;

/** The bid halls: the whole bill (sou_bidhall) and by line (sou_bidhallbyentry). */
class SouBidHallTest {
	@BeforeEach
	void setUp() {
		Driver.start();
	}

	private static String label(FormView view, String key) {
		return ((Label) view.getControl(key)).getText();
	}

	private static FormView hall(String form, DynamicObject bill) {
		// The halls find their bill only through the bidBillId parameter.
		return Driver.openForm(form, Map.of("bidBillId", bill.getPkValue()));
	}

	private static List<Object> column(FormView view, String entry, String field) {
		// The raw values of one field over all rows of an entry, in row order.
		return view.getModel().getEntryEntity(entry).stream().map(r -> r.get(field)).collect(Collectors.toList());
	}

	/** A bill quoted by line: S1 90 then S2 85 on the first row, S1 70 on the second. */
	static DynamicObject lineBill(Object... values) {
		// Switches to per-line quoting (quotemode 2) and drops the whole-bill quotes. Each quote
		// is {supplier, material row index, tax price, minutes ago}. The price is ten less than
		// the tax price and the amount is the tax price times the row's qty; S1's 90 on row 0
		// gives a price of 80, for example.
		DynamicObject bill = BidAwardData.bidBill(values);
		bill.set("quotemode", "2");
		bill.getDynamicObjectCollection("quoentry").clear();
		List<DynamicObject> rows = bill.getDynamicObjectCollection("materialentry");
		for (Object[] q : new Object[][] { { S1, 0, "90", -20 }, { S2, 0, "85", -15 }, { S1, 1, "70", -10 } }) {
			DynamicObject row = rows.get((Integer) q[1]);
			BigDecimal price = new BigDecimal((String) q[2]);
			Driver.row(bill, "quoentry", "quotesupplier", q[0], "quotematerial", row.get("material_id"), "materialrowid", String.valueOf(row.getPkValue()),
					"quotetaxprice", price, "quoteprice", price.subtract(BigDecimal.TEN),
					"quoteamount", price.multiply(row.getBigDecimal("qty")), "quotedate", BidAwardData.minutes((Integer) q[3]));
		}
		return Driver.save(bill);
	}

	@Test
	void theHallShowsTheBidAndClosesBiddingWhenTimeRunsOut() {
		// Opened 10 minutes ago with a 60-minute bid time; the hall shows 49 minutes left and
		// offers terminate but not start.
		DynamicObject bill = BidAwardData.bidBill("bidstatus", "C", "opendate", BidAwardData.minutes(-10));
		FormView hall = hall("sou_bidhall", bill);
		assertEquals("钢材竞价（发起方：默认采购组织）", label(hall, "title"));
		assertEquals("当前状态：竞价中", label(hall, "bidstatus"));
		assertEquals(List.of(false, true), List.of(hall.visible("tblstart"), hall.visible("tblterminate")));
		assertEquals("49", label(hall, "minutes"));
		assertEquals(List.of("60分钟", "按比例(%)", "不限"), List.of(label(hall, "bidtime"), label(hall, "reducetype"), label(hall, "bidcount")));
		assertEquals(3, column(hall, "entryentity", "quoteamt").size());
		PointLineChart chart = hall.getControl("tendencychart");
		assertEquals(3, chart.getXAxis().getCategorys().length);
		assertEquals(3, chart.getSeries().get(0).getData().size());

		hall.click("tblviewall");
		assertEquals(3, Driver.child(hall).getModel().getEntryRowCount("entryentity"));

		DynamicObject stored = Driver.load("sou_bidbill", bill.getPkValue());
		// A fourth quote is saved straight to the store; the open hall only shows it after its
		// refresh countdown has fired five times, after which that countdown's duration is 1.
		BidAwardData.quote(stored, S2, "860", 0);
		Driver.save(stored);
		CountDown tick = hall.getControl("autorefresh_cd");
		for (int i = 0; i < 5; i++) {
			tick.end();
		}
		assertEquals(4, column(hall, "entryentity", "quoteamt").size());
		assertEquals(1, tick.getDuration());

		stored = Driver.load("sou_bidbill", bill.getPkValue());
		// Moving the opening 70 minutes back puts the 60-minute bid time in the past. Ending
		// countdownap then closes bidding: status D, bidnum 2, the third supplier row E, and the
		// status label updated in place.
		stored.set("opendate", BidAwardData.minutes(-70));
		Driver.save(stored);
		((CountDown) hall.getControl("countdownap")).end();
		stored = Driver.load("sou_bidbill", bill.getPkValue());
		assertEquals(List.of("D", 2), List.of(stored.getString("bidstatus"), stored.getInt("bidnum")));
		assertEquals("E", stored.getDynamicObjectCollection("supquoentry").get(2).getString("supentrystatus"));
		assertEquals("当前状态：评标中", label(hall, "bidstatus"));
	}

	/** Both halls restart a paused bill ("bidstart" reads the status field "bidstatus") and name the currency's sign. */
	@Test
	void bidStartRestartsAPausedBill() {
		for (String form : new String[] { "sou_bidhall", "sou_bidhallbyentry" }) {
			// A paused bill with 600,000 ms (10 minutes) left and reduce type B, which the hall
			// labels 按金额(¥).
			Object[] values = { "bidstatus", "H", "bidrestoftime", 600_000L, "pausetime", BidAwardData.minutes(-5), "reducetype", "B" };
			DynamicObject bill = "sou_bidhall".equals(form) ? BidAwardData.bidBill(values) : lineBill(values);
			FormView hall = hall(form, bill);
			assertEquals("按金额(¥)", label(hall, "reducetype"), form);
			assertTrue(((CountDown) hall.getControl("countdownap")).isPaused());
			// Starting stores C with a pausestarttime and resumes the countdown; a second start
			// finds the bill no longer paused and is refused.
			hall.click("tblstart");
			DynamicObject stored = Driver.load("sou_bidbill", bill.getPkValue());
			assertEquals("C", stored.getString("bidstatus"), form);
			assertNotNull(stored.getDate("pausestarttime"));
			assertFalse(((CountDown) hall.getControl("countdownap")).isPaused());
			hall.click("tblstart");
			assertEquals("error: 不是暂停状态的无需启动。", hall.shown().get(hall.shown().size() - 1).toString());
		}
	}

	@Test
	void theHallByLineShowsLatestPricesAndDrawsTheSelectedLine() {
		DynamicObject bill = lineBill("bidstatus", "C", "opendate", BidAwardData.minutes(-10));
		FormView hall = hall("sou_bidhallbyentry", bill);
		// On row 0, S2's 85 is the later quote, so it replaces S1's 90 as the latest price; row 1
		// shows 70. All three quotes appear in the past-quote list.
		assertEquals(0, new BigDecimal("85").compareTo((BigDecimal) column(hall, "currquoentity", "currlatestprice").get(0)));
		assertEquals(0, new BigDecimal("70").compareTo((BigDecimal) column(hall, "currquoentity", "currlatestprice").get(1)));
		assertEquals(3, hall.getModel().getEntryRowCount("pastquoentity"));
		assertEquals("按行项目", label(hall, "quotemode"));
		// The line chart stays hidden until a row of currquoentity is selected; selecting it draws
		// that row's material with one point per quote time.
		assertEquals(Boolean.FALSE, hall.visible("entrychart"));

		((EntryGrid) hall.getControl("currquoentity")).userSelectRows(0);
		PointLineChart chart = hall.getControl("entrychart");
		assertEquals(Boolean.TRUE, hall.visible("entrychart"));
		assertEquals("螺丝", chart.getSeries().get(0).getName());
		assertEquals(3, chart.getXAxis().getCategorys().length);
		// the row's quotes at the three quote times; at the last it has none and keeps its previous price
		assertEquals(List.of(90, 85, 85), chart.getSeries().get(0).getData().stream().map(v -> ((BigDecimal) v).intValue()).collect(Collectors.toList()));
		assertArrayEquals(new int[] { 0 }, ((EntryGrid) hall.getControl("currquoentity")).getSelectRows());
	}
}
