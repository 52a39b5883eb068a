// Replacement of the quote module's auto-fill service (IQuoteAutoFillService), answering from the store: on an inquiry
// that fills prices automatically ("isautofillprice"), a supplier's quote takes the prices of the supplier's latest
// other quote on the same inquiry.
package stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class QuoteAutoFillService {
	private static final String[] COPIED = { "quotecurr", "exrate", "entryquotation", "taxrateid", "taxrate", "price", "taxprice" };

	private QuoteAutoFillService() {
	}

	/** getAutoFillNoMap(List inquiries): number -> round of the given inquiries that fill prices automatically. */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getAutoFillNoMap(Object[] args) {
		Map<String, String> numbers = new HashMap<>();
		for (DynamicObject inquiry : (List<DynamicObject>) args[0]) {
			if (inquiry.getBoolean("isautofillprice")) {
				numbers.put(inquiry.getString("billno"), inquiry.getString("turns"));
			}
		}
		return numbers;
	}

	/**
	 * autoFillLastPriceMap(List quotes, Map inquiry numbers, Long supplier): each quote of one of those inquiries takes,
	 * on each row, the currency, rate, tax rate and prices of the matching row (same source row "srcentryid", else
	 * same material) of the supplier's latest other quote on the inquiry; its amounts follow from the prices and the
	 * row's qty, rounded to the amount precision of the row's currency. Gives back the quotes.
	 */
	@SuppressWarnings("unchecked")
	public static List<DynamicObject> autoFillLastPriceMap(Object[] args) {
		List<DynamicObject> quotes = (List<DynamicObject>) args[0];
		Map<String, String> numbers = (Map<String, String>) args[1];
		for (DynamicObject quote : quotes) {
			if (numbers == null || !numbers.containsKey(quote.getString("inquiryno"))) {
				continue;
			}
			QFilter filter = new QFilter("inquiryno", "=", quote.getString("inquiryno")).and("supplier", "=", args[2])
					.and("id", "!=", quote.getPkValue() == null ? 0L : quote.getPkValue());
			DynamicObject[] earlier = BusinessDataServiceHelper.load("sou_quote", "id", new QFilter[] { filter }, "id desc");
			if (earlier.length == 0) {
				continue;
			}
			Map<String, DynamicObject> lastRows = new HashMap<>();
			for (DynamicObject row : Store.get("sou_quote", earlier[0].getPkValue()).getDynamicObjectCollection("materialentry")) {
				lastRows.put(key(row), row);
			}
			for (DynamicObject row : quote.getDynamicObjectCollection("materialentry")) {
				DynamicObject last = lastRows.get(key(row));
				if (last != null) {
					fill(quote, row, last);
				}
			}
		}
		return quotes;
	}

	private static String key(DynamicObject row) {
		String src = row.getString("srcentryid");
		return src == null || src.trim().isEmpty() ? "material:" + row.getLong("material_id") : src;
	}

	private static void fill(DynamicObject quote, DynamicObject row, DynamicObject last) {
		for (String field : COPIED) {
			row.set(field, last.get(field));
		}
		DynamicObject curr = row.getDynamicObject("quotecurr") != null ? row.getDynamicObject("quotecurr") : quote.getDynamicObject("curr");
		int scale = curr == null ? 2 : curr.getInt("amtprecision");
		BigDecimal amount = row.getBigDecimal("price").multiply(row.getBigDecimal("qty")).setScale(scale, RoundingMode.HALF_UP);
		BigDecimal taxamount = row.getBigDecimal("taxprice").multiply(row.getBigDecimal("qty")).setScale(scale, RoundingMode.HALF_UP);
		row.set("amount", amount);
		row.set("taxamount", taxamount);
		row.set("tax", taxamount.subtract(amount));
	}
}
