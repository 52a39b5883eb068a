/*
 * Checks the three cases of verifyCompareResult: billstatus "B" is refused; billstatus "C" with
 * bizstatus "B" is refused with a different message; "C" with "C" passes. Success is the string
 * "true" or "false" under the key "succed".
 */
package kd.scm.sou.common;

import static stub.Driver.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SouInquiryUtilTest {

	@Test
	void verifyCompareResultNeedsAnAuditedInquiryPastItsBidding() {
		Map<String, Object> unaudited = SouInquiryUtil.verifyCompareResult(bill("sou_inquiry", "billstatus", "B", "bizstatus", "C"));
		assertEquals("false", unaudited.get("succed"));
		assertEquals("询价单还没有审核，查看不了比价结果。", unaudited.get("message"));

		Map<String, Object> opened = SouInquiryUtil.verifyCompareResult(bill("sou_inquiry", "billstatus", "C", "bizstatus", "B"));
		assertEquals("false", opened.get("succed"));
		assertEquals("询价单还没有定标，无法查看比价结果。", opened.get("message"));

		assertEquals("true", SouInquiryUtil.verifyCompareResult(bill("sou_inquiry", "billstatus", "C", "bizstatus", "C")).get("succed"));
	}
}
