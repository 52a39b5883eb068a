/*
 * Tests quote submit against the quote's inquiry and lines. setUp seeds a currency, a supplier and
 * two audited inquiries that differ only in bizstatus: A for INQ-OPEN and B for INQ-SHUT. quote()
 * builds a saved quote for one inquiry from line() rows, and one batch submit checks every quote.
 */
package kd.scm.sou.opplugin;

import static kd.scm.sou.opplugin.OpFixtures.days;
import static kd.scm.sou.opplugin.OpFixtures.messages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static stub.Driver.bill;
import static stub.Driver.record;
import static stub.Driver.row;
import static stub.Driver.save;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import stub.Driver;

class SouQuoSubmitValidatorTest {
	private DynamicObject cny;
	private DynamicObject supplier;

	@BeforeEach
	void setUp() {
		Driver.reset();
		cny = record("bd_currency", "number", "CNY");
		supplier = record("bd_supplier", "name", "S1");
		record("sou_inquiry", "billno", "INQ-OPEN", "billstatus", "C", "bizstatus", "A", "enddate", days(2));
		record("sou_inquiry", "billno", "INQ-SHUT", "billstatus", "C", "bizstatus", "B", "enddate", days(2));
	}

	private DynamicObject quote(String inquiryNo, boolean whole, Object[]... lines) {
		// totalinquiry marks a whole-order inquiry, where every line must carry a price.
		DynamicObject quote = bill("sou_quote", "supplier", supplier, "inquiryno", inquiryNo, "totalinquiry", whole, "taxtype", "1");
		for (Object[] line : lines) {
			row(quote, "materialentry", line);
		}
		return save(quote);
	}

	private Object[] line(String taxPrice, boolean currency, String taxRate) {
		// Without a currency the line gets no quotecurr and a zero exrate, which yields both
		// noCurrency messages.
		return new Object[] { "taxprice", new BigDecimal(taxPrice), "quotecurr", currency ? cny : null,
				"exrate", currency ? BigDecimal.ONE : BigDecimal.ZERO, "taxrate", new BigDecimal(taxRate) };
	}

	@Test
	void submitChecksEveryQuoteOfTheBatchAgainstTheInquiryAndItsLines() {
		DynamicObject refused = quote("INQ-SHUT", false, line("10", true, "13"));
		DynamicObject ok = quote("INQ-OPEN", false, line("10", true, "13"));
		// The second line has a price of 0, so the whole-order rule refuses this quote.
		DynamicObject partial = quote("INQ-OPEN", true, line("10", true, "13"), line("0", true, "13"));
		DynamicObject noCurrency = quote("INQ-OPEN", false, line("10", false, "13"));
		DynamicObject unpriced = quote("INQ-OPEN", false, line("0", true, "13"));
		DynamicObject untaxed = quote("INQ-OPEN", false, line("10", true, "0"));

		OperationResult result = Driver.operate("submit", "sou_quote", refused.getPkValue(), ok.getPkValue(), partial.getPkValue(),
				noCurrency.getPkValue(), unpriced.getPkValue(), untaxed.getPkValue());

		Map<Object, List<String>> messages = messages(result);
		// The bizstatus B of INQ-SHUT refuses this quote before its lines are looked at.
		assertEquals(List.of("询价单不是待报价状态，不能报价。"), messages.get(refused.getPkValue()));
		assertFalse(messages.containsKey(ok.getPkValue()));
		assertEquals(List.of("询价单是整单询价，必须对全部商品进行报价。"), messages.get(partial.getPkValue()));
		// All line faults of one quote come as a single message, with one \n-ended line per fault.
		assertEquals(List.of("第1行报价币别为空\n第1行汇率为空,请与采购商联系维护汇率关系\n"), messages.get(noCurrency.getPkValue()));
		assertEquals(List.of("请至少对一个商品进行有效报价。"), messages.get(unpriced.getPkValue()));
		assertEquals(List.of("商品明细分录有商品未填税率(税率为0)或报价：\n第1行税率为空(税率为0)\n"), messages.get(untaxed.getPkValue()));
		// untaxed gets a message but still succeeds and reaches B, so its zero tax rate does not
		// block submit, unlike the other faults.
		assertEquals(List.of(ok.getPkValue(), untaxed.getPkValue()), result.getSuccessPkIds());
		assertEquals("B", Driver.load("sou_quote", untaxed.getPkValue()).getString("billstatus"));
	}
}
