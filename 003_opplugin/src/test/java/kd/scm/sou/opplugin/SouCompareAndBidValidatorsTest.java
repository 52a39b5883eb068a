/*
 * Tests the submit and unaudit checks of compare bills and the submit checks of bid bills. Each
 * test seeds bills through stub.Driver, runs one batch operation over all their pks and groups the
 * result's errors by pk with OpFixtures.messages. A passing bill must reach its new billstatus
 * with no message. Each failing bill breaks one rule and must get exactly the listed message.
 */
package kd.scm.sou.opplugin;

import static kd.scm.sou.opplugin.OpFixtures.days;
import static kd.scm.sou.opplugin.OpFixtures.messages;
import static kd.scm.sou.opplugin.OpFixtures.supplier;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static stub.Driver.record;
import static stub.Driver.row;
import static stub.Driver.save;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import stub.Driver;

class SouCompareAndBidValidatorsTest {

	@BeforeEach
	void setUp() {
		Driver.reset();
		// Compare bills find their inquiry by inquiryno. bizstatus E marks INQ-END as terminated,
		// while INQ-OPEN with B is not.
		record("sou_inquiry", "billno", "INQ-END", "bizstatus", "E");
		record("sou_inquiry", "billno", "INQ-OPEN", "bizstatus", "B");
	}

	@Test
	void compareSubmitRefusesATerminatedInquiryAndAnInvertedValidity() {
		DynamicObject ok = record("sou_compare", "inquiryno", "INQ-OPEN", "datefrom", days(1), "dateto", days(2));
		DynamicObject terminated = record("sou_compare", "inquiryno", "INQ-END");
		// A datefrom of days(3) against a dateto of days(2) puts the validity end before its
		// start, which is the only fault of this bill.
		DynamicObject inverted = record("sou_compare", "inquiryno", "INQ-OPEN", "datefrom", days(3), "dateto", days(2));

		Map<Object, List<String>> messages = messages(Driver.operate("submit", "sou_compare",
				ok.getPkValue(), terminated.getPkValue(), inverted.getPkValue()));

		assertEquals("B", Driver.load("sou_compare", ok.getPkValue()).getString("billstatus"));
		assertEquals(List.of("该询价单已经终止，不允许提交"), messages.get(terminated.getPkValue()));
		assertEquals(List.of("价格有效期至不能早于价格有效期从"), messages.get(inverted.getPkValue()));
	}

	@Test
	void compareUnauditRefusesASupplyListAndATerminatedInquiry() {
		DynamicObject ok = record("sou_compare", "billstatus", "C", "inquiryno", "INQ-OPEN");
		// One row with isupdateasinfo true is enough to refuse unaudit, even though the other row
		// is false.
		DynamicObject listed = Driver.bill("sou_compare", "billstatus", "C", "inquiryno", "INQ-OPEN");
		row(listed, "materialentry", "isupdateasinfo", false);
		row(listed, "materialentry", "isupdateasinfo", true);
		save(listed);
		DynamicObject terminated = record("sou_compare", "billstatus", "C", "inquiryno", "INQ-END");

		Map<Object, List<String>> messages = messages(Driver.operate("unaudit", "sou_compare",
				ok.getPkValue(), listed.getPkValue(), terminated.getPkValue()));

		// Unaudit returns a passing compare bill from C to A.
		assertEquals("A", Driver.load("sou_compare", ok.getPkValue()).getString("billstatus"));
		assertEquals(List.of("已生成供货清单，不允许反审核"), messages.get(listed.getPkValue()));
		assertEquals(List.of("该询价单已经终止，不允许反审核"), messages.get(terminated.getPkValue()));
	}

	@Test
	void bidSubmitChecksDatesSupplierCountAndSupplierPermissions() {
		DynamicObject org = OpFixtures.org();
		// These values pass every bid check. Each variant below changes one or two of them, and
		// the date variants also switch biztype to "1".
		Object[] base = { "org", org, "enrolldate", days(2), "resultdate", days(5), "delidate1", days(6), "biztype", "2", "bidnumber", 1 };
		DynamicObject ok = Driver.bill("sou_bidbill", base);
		row(ok, "supquoentry", "entrysupplier", supplier("S1", org, "quo_bidbill", true));
		save(ok);
		DynamicObject late = record("sou_bidbill", base);
		late.set("biztype", "1");
		late.set("enrolldate", days(-1));
		save(late);
		DynamicObject early = record("sou_bidbill", base);
		early.set("biztype", "1");
		early.set("delidate1", days(4));
		save(early);
		DynamicObject unpublished = record("sou_bidbill", base);
		unpublished.set("biztype", "1");
		// Without a resultdate this bill still passes and reaches B, and no delivery-date fault is
		// raised.
		unpublished.set("resultdate", null);
		save(unpublished);
		DynamicObject few = Driver.bill("sou_bidbill", base);
		// A bidnumber of 2 asks for at least two suppliers, while only one row is added.
		few.set("bidnumber", 2);
		row(few, "supquoentry", "entrysupplier", supplier("S2", org, "quo_bidbill", true));
		save(few);
		DynamicObject unpermitted = Driver.bill("sou_bidbill", base);
		// S3 holds the query permission of quo_inquiry, not of quo_bidbill, so the bid check
		// refuses it and names its row, supplier and org.
		row(unpermitted, "supquoentry", "entrysupplier", supplier("S3", org, "quo_inquiry", true));
		save(unpermitted);

		Map<Object, List<String>> messages = messages(Driver.operate("submit", "sou_bidbill",
				ok.getPkValue(), late.getPkValue(), early.getPkValue(), few.getPkValue(), unpermitted.getPkValue(), unpublished.getPkValue()));

		assertFalse(messages.containsKey(ok.getPkValue()));
		assertEquals("B", Driver.load("sou_bidbill", ok.getPkValue()).getString("billstatus"));
		assertEquals("B", Driver.load("sou_bidbill", unpublished.getPkValue()).getString("billstatus"));
		assertEquals(List.of("报名截止时间不能小于当前时间。"), messages.get(late.getPkValue()));
		assertEquals(List.of("交货日期应大于公布结果时间"), messages.get(early.getPkValue()));
		assertEquals(List.of("参与供应商不应小于2家"), messages.get(few.getPkValue()));
		assertEquals(List.of("参与供应商第1行：S3，没有Org 1的竞价查询权限。"), messages.get(unpermitted.getPkValue()));
	}
}
