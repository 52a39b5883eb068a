/*
 * Tests the submit, audit, unaudit and openbid checks of inquiries. inquiry() builds a sou_inquiry
 * that passes the checks of its status and overrides chosen fields, so that each bill breaks one
 * rule. ids() gathers their pks for a single Driver.operate batch, and OpFixtures.messages groups
 * the errors by pk. Passing bills must move on in status and be the only successes. Failing bills
 * keep their status and get their messages in the listed order.
 */
package kd.scm.sou.opplugin;

import static kd.scm.sou.opplugin.OpFixtures.days;
import static kd.scm.sou.opplugin.OpFixtures.messages;
import static kd.scm.sou.opplugin.OpFixtures.supplier;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static stub.Driver.bill;
import static stub.Driver.record;
import static stub.Driver.row;
import static stub.Driver.save;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import stub.Driver;

class SouInquiryValidatorsTest {
	/**
	 * Shared by every inquiry and supplier of a test; the permission messages name it as Org 1.
	 */
	private DynamicObject org;
	private DynamicObject unit;

	@BeforeEach
	void setUp() {
		Driver.reset();
		org = OpFixtures.org();
		// An enabled unit for the one default material row, so unit checks pass unless a test adds
		// rows.
		unit = record("bd_measureunits", "name", "pcs");
	}

	/** An inquiry that passes every check of its status, changed by the given values. */
	private DynamicObject inquiry(String billstatus, Object... changes) {
		// The defaults keep enddate days(3) before delidate days(5) and datefrom days(1) before
		// dateto days(30). supscope "1" and supcurrtype "1" spare the bill the supplier and
		// exchange-rate requirements that "2" brings.
		DynamicObject inquiry = bill("sou_inquiry", "billno", "INQ", "billstatus", billstatus, "org", org, "enddate", days(3),
				"datefrom", days(1), "dateto", days(30), "delidate", days(5), "supscope", "1", "supcurrtype", "1", "opentype", "2");
		row(inquiry, "materialentry", "unit", unit);
		// changes holds name and value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException. Each pair overwrites a default.
		for (int i = 0; i < changes.length; i += 2) {
			inquiry.set((String) changes[i], changes[i + 1]);
		}
		return save(inquiry);
	}

	private static Object[] ids(DynamicObject... bills) {
		Object[] ids = new Object[bills.length];
		for (int i = 0; i < bills.length; i++) {
			ids[i] = bills[i].getPkValue();
		}
		return ids;
	}

	@Test
	void submitChecksDatesScopeRateUnitsAndSupplierPermissions() {
		DynamicObject ok = inquiry("A", "supscope", "2");
		row(ok, "entryentity", "supplier", supplier("S1", org, "quo_inquiry", true));
		save(ok);
		DynamicObject past = inquiry("A", "enddate", days(-1));
		DynamicObject range = inquiry("A", "datefrom", days(9), "dateto", days(2));
		DynamicObject early = inquiry("A", "delidate", days(2));
		// supscope "2" with no supplier row; ok differs from this bill only by its permitted
		// supplier.
		DynamicObject noSupplier = inquiry("A", "supscope", "2");
		DynamicObject noRate = inquiry("A", "supcurrtype", "2");
		DynamicObject unpermitted = inquiry("A", "supscope", "2");
		row(unpermitted, "entryentity", "supplier", supplier("S2", org, "quo_inquiry", false));
		save(unpermitted);
		DynamicObject units = inquiry("A");
		// Row 2 holds a disabled unit and row 3 an id that matches no unit, giving one message
		// each in row order.
		row(units, "materialentry", "unit", record("bd_measureunits", "enable", "0"));
		row(units, "materialentry", "unit", 999L);
		save(units);

		OperationResult result = Driver.operate("submit", "sou_inquiry", ids(ok, past, range, early, noSupplier, noRate, unpermitted, units));

		Map<Object, List<String>> messages = messages(result);
		assertFalse(messages.containsKey(ok.getPkValue()));
		assertEquals("B", Driver.load("sou_inquiry", ok.getPkValue()).getString("billstatus"));
		assertEquals(List.of("报价截止时间不能小于当前时间。"), messages.get(past.getPkValue()));
		assertEquals(List.of("价格有效期至不能早于价格有效期从"), messages.get(range.getPkValue()));
		assertEquals(List.of("交货日期应晚于报价截止时间"), messages.get(early.getPkValue()));
		assertEquals(List.of("询价范围为：指定供应商时，参与供应商不能为空"), messages.get(noSupplier.getPkValue()));
		assertEquals(List.of("汇率表：不按照询价单结算币别报价时，汇率表不允许为空", "汇率日期：不按照询价单结算币别报价时，汇率日期不允许为空"),
				messages.get(noRate.getPkValue()));
		assertEquals(List.of("参与供应商第1行：S2，没有Org 1的询价查询权限。"), messages.get(unpermitted.getPkValue()));
		assertEquals(List.of("物料明细第行2，计量单位已被禁用。", "物料明细第3行，没有这个计量单位。"), messages.get(units.getPkValue()));
		assertEquals("A", Driver.load("sou_inquiry", past.getPkValue()).getString("billstatus"));
		// Only ok succeeds, since every other bill fails a blocking check.
		assertEquals(List.of(ok.getPkValue()), result.getSuccessPkIds());
	}

	@Test
	void auditChecksSubmittedInquiries() {
		// Audit repeats the date and supplier-scope checks on submitted bills and moves a passing
		// one to C.
		DynamicObject ok = inquiry("B");
		DynamicObject past = inquiry("B", "enddate", days(-1));
		DynamicObject range = inquiry("B", "datefrom", days(9), "dateto", days(2));
		DynamicObject early = inquiry("B", "delidate", days(2));
		DynamicObject noSupplier = inquiry("B", "supscope", "2");

		Map<Object, List<String>> messages = messages(Driver.operate("audit", "sou_inquiry", ids(ok, past, range, early, noSupplier)));

		assertEquals("C", Driver.load("sou_inquiry", ok.getPkValue()).getString("billstatus"));
		assertEquals(List.of("报价截止时间不能小于当前时间。"), messages.get(past.getPkValue()));
		assertEquals(List.of("价格有效期至不能早于价格有效期从"), messages.get(range.getPkValue()));
		assertEquals(List.of("交货日期应晚于报价截止时间"), messages.get(early.getPkValue()));
		assertEquals(List.of("询价范围为：指定供应商时，参与供应商不能为空"), messages.get(noSupplier.getPkValue()));
	}

	@Test
	void unauditIsRefusedOnceASupplierQuotedOrADownstreamBillExists() {
		DynamicObject ok = inquiry("C");
		DynamicObject quoted = inquiry("C");
		// A quotedate on a supplier row marks that supplier as having quoted.
		row(quoted, "entryentity", "quotedate", days(-1));
		save(quoted);
		DynamicObject pushed = inquiry("C");
		// A botp_link from this inquiry to a compare bill counts as a downstream bill.
		record("botp_link", "srcentity", "sou_inquiry", "srcbillid", pushed.getPkValue(), "tentity", "sou_compare", "tbillid", 1L);

		Map<Object, List<String>> messages = messages(Driver.operate("unaudit", "sou_inquiry", ids(ok, quoted, pushed)));

		assertEquals("A", Driver.load("sou_inquiry", ok.getPkValue()).getString("billstatus"));
		assertEquals(List.of("已有供应商报价，不允许反审核"), messages.get(quoted.getPkValue()));
		assertEquals(List.of("存在下游单据，不允许反审核。"), messages.get(pushed.getPkValue()));
	}

	@Test
	void openBidGivesEveryReasonInOneMessageAndOpensAPassingInquiry() {
		// ok is audited, past its enddate and quoted, and the sou_quote below finds it by its
		// billno INQ. noValidQuote uses INQ-2, so no quote matches it.
		DynamicObject ok = inquiry("C", "enddate", days(-1));
		row(ok, "entryentity", "quotedate", days(-2));
		save(ok);
		DynamicObject quote = bill("sou_quote", "org", org, "billstatus", "C", "inquiryno", "INQ");
		row(quote, "materialentry", "entrystatus", "A");
		save(quote);
		DynamicObject terminated = inquiry("C", "bizstatus", "E");
		// Status A, bizstatus B and the default future enddate break three rules at once, which
		// openbid joins into one message separated by 、.
		DynamicObject many = inquiry("A", "bizstatus", "B");
		// opentype "3" makes the bill open automatically at enddate, so manual opening is refused.
		DynamicObject auto = inquiry("C", "opentype", "3");
		row(auto, "entryentity", "quotedate", days(-2));
		save(auto);
		DynamicObject unquoted = inquiry("C", "enddate", days(-1));
		DynamicObject noValidQuote = inquiry("C", "enddate", days(-1), "billno", "INQ-2");
		row(noValidQuote, "entryentity", "quotedate", days(-2));
		save(noValidQuote);

		Map<Object, List<String>> messages = messages(
				Driver.operate("openbid", "sou_inquiry", ids(ok, terminated, many, auto, unquoted, noValidQuote)));

		assertFalse(messages.containsKey(ok.getPkValue()));
		// openbid sets bizstatus to B, the same state that makes many refused as already opened.
		assertEquals("B", Driver.load("sou_inquiry", ok.getPkValue()).getString("bizstatus"));
		assertEquals(List.of("项目已终止，不能开标"), messages.get(terminated.getPkValue()));
		assertEquals(List.of("项目未审核、项目已开标，无需重复开标、未到报价截止时间，不能开标"), messages.get(many.getPkValue()));
		assertEquals(List.of("报价截止时间到达后会自动开标，不需要手动开标"), messages.get(auto.getPkValue()));
		assertEquals(List.of("没有供应商报价，不允许开标。"), messages.get(unquoted.getPkValue()));
		assertEquals(List.of("没有有效的报价单，不允许开标。"), messages.get(noValidQuote.getPkValue()));
	}
}
