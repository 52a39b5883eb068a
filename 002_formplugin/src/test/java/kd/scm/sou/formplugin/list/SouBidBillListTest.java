/*
 * Tests the bid-bill list (sou_bidbill) and its toolbar buttons. Each case stores bills through
 * bidBill, selects rows and clicks an item. It then checks either the last message shown or the
 * last form the list opened, including the custom parameters passed to it. Opening a list also
 * moves bills whose enrolment date has passed from bidstatus A to B. The downstream tracker
 * withholds all linked bills when any selected bill's org lacks view permission.
 */
package kd.scm.sou.formplugin.list;

import kd.scm.sou.formplugin.BaseData;
import static kd.scm.sou.formplugin.BaseData.S1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stub.Driver.row;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import stub.Driver;
import stub.FormView;

class SouBidBillListTest {

	private FormView list;

	@BeforeEach
	void setUp() {
		Driver.start();
		list = FormView.openList("sou_bidbill", null);
	}

	/**
	 * int days times a long literal is computed in long, so large offsets don't overflow; days(-1)
	 * is one day before now.
	 */
	private static Date days(int days) {
		return new Date(System.currentTimeMillis() + days * 86_400_000L);
	}

	/** A stored, audited bid bill past its enrolment, with one supplier of the given status, changed by the values. */
	private static DynamicObject bidBill(String supplierStatus, Object... values) {
		// Defaults: audited (billstatus C), bidstatus B, checktype 1, enrolment closed yesterday,
		// opening tomorrow and result in two days. The nanoTime suffix keeps bill numbers distinct
		// within a test.
		DynamicObject bill = Driver.bill("sou_bidbill", "billno", "BID-" + System.nanoTime(), "org", Driver.DEFAULT_ORG, "billstatus", "C",
				"bidstatus", "B", "checktype", "1", "enrolldate", days(-1), "opendate", days(1), "resultdate", days(2));
		row(bill, "supquoentry", "entrysupplier", S1, "supentrystatus", supplierStatus);
		// Values are name/value pairs applied after the supplier row, so they override the
		// defaults; an odd count fails on values[i + 1].
		for (int i = 0; i < values.length; i += 2) {
			bill.set((String) values[i], values[i + 1]);
		}
		return Driver.save(bill);
	}

	/**
	 * Selects the given keys, clicks and returns the newest entry of shown(), so the click must
	 * have shown something.
	 */
	private String click(String item, Object... pks) {
		list.select(pks);
		list.click(item);
		return list.shown().get(list.shown().size() - 1).toString();
	}

	/**
	 * The form most recently opened by the list; tests compare it right after a click that should
	 * open a dialog.
	 */
	private FormShowParameter form() {
		return list.forms().get(list.forms().size() - 1);
	}

	@Test
	void theBidHallOpensForOneAuditedBillOnly() {
		// the hall opens on the bill, which has its currency
		DynamicObject open = bidBill("B", "bidstatus", "C", "quotemode", "1", "curr", 2000000000011L);
		DynamicObject draft = bidBill("B", "bidstatus", "C", "quotemode", "1", "billstatus", "A");
		// Two selected bills are refused with the one-row message before any status is checked.
		assertEquals("message: 有且只能选择一行分录操作。", click("tblbidhall", open.getPkValue(), draft.getPkValue()));
		assertEquals("error: 审核状态的竞价发布单才能进入竞价大厅", click("tblbidhall", draft.getPkValue()));
		// Neither refused click opened a form, so forms() stays empty until the audited bill is
		// chosen.
		assertTrue(list.forms().isEmpty());
		click("tblbidhall", open.getPkValue());
		assertEquals("sou_bidhall", form().getFormId());
		assertEquals(open.getPkValue(), form().getCustomParam("bidBillId"));
	}

	@Test
	void theListMovesExpiredEnrolmentsAndOpensTheDatesQualifyDepositAndTrackerDialogs() {
		// Enrolment ended yesterday but bidstatus is still A; opening another list below is what
		// moves it to B.
		DynamicObject late = bidBill("A", "bidstatus", "A");
		FormView.openList("sou_bidbill", null);
		assertEquals("B", Driver.load("sou_bidbill", late.getPkValue()).getString("bidstatus"));

		click("tblbidalertdate", late.getPkValue());
		assertEquals("sou_bidalertdate", form().getFormId());
		assertEquals(late.getPkValue(), form().getCustomParam("billid"));
		click("tblsupaudit", late.getPkValue());
		assertEquals("sou_qualify", form().getFormId());
		// checktype 3 means the qualification check is waived, so a tip replaces the sou_qualify
		// dialog.
		assertEquals("tip: 资格免审，无须审查", click("tblsupaudit", bidBill("A", "checktype", "3").getPkValue()));
		DynamicObject examined = bidBill("B", "cashdeposit", new BigDecimal("100"));
		click("tblbidcash", examined.getPkValue());
		assertEquals("sou_rcvdeposit", form().getFormId());
		assertEquals(examined.getPkValue(), form().getCustomParam("bidBillId"));
		// late has no cashdeposit set, so the deposit button shows a zero-deposit tip instead of
		// sou_rcvdeposit.
		assertEquals("tip: 保证金为零，无须收保证金", click("tblbidcash", late.getPkValue()));

		// Only audited bills (billstatus C) have downstream steps; billstatus B gives this error.
		assertEquals("error: 当前竞价项目不是审核状态，无下游环节", click("tblmytrackdown", bidBill("B", "billstatus", "B").getPkValue()));
		click("tblmytrackdown", late.getPkValue());
		assertEquals("sou_lookuptracker", form().getFormId());
		// The tracker receives a map from target entity to the list of linked bill keys.
		assertEquals(Map.of("sou_bidbillcfm", List.of(late.getPkValue())), form().getCustomParam("param"));
		// a bill of an org where the user may not view the downstream bills withholds them for the whole selection
		DynamicObject elsewhere = bidBill("B", "org", Driver.record("bos_org", "number", "1002", "name", "其他组织"));
		// Permission errors for both downstream entities come back joined in one message, and no
		// tracker opens for either bill.
		assertEquals("error: 您没有[竞价定标]的[查询]操作的功能权限，您没有[公告管理]的[查询]操作的功能权限",
				click("tblmytrackdown", late.getPkValue(), elsewhere.getPkValue()));
	}
}
