// Stand-in for the vendor SCM library's Cal4MultCurrencyObj: calculations on a bill object whose entry rows are quoted
// in their own currency and turned into the bill's currency ("curr") by each row's rate and quote type.
package kd.scm.common.util.cal;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Cal4MultCurrencyObj {
	/**
	 * The bill's totals {tax, amount, tax-inclusive amount} in its currency: each row's tax, amount and taxamount
	 * turned by the row's rate (exrateKey) and quote type (quotationKey, MultCurrencyCalImpl.convertByExrate), rounded
	 * to the currency's amount precision (2 without a currency). A row without a rate adds nothing.
	 */
	public BigDecimal[] calAndGetSum(DynamicObject bill, String entryKey, String exrateKey, String quotationKey) {
		DynamicObject curr = bill.getDynamicObject("curr");
		int scale = curr == null ? 2 : curr.getInt("amtprecision");
		BigDecimal[] sums = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
		String[] fields = { "tax", "amount", "taxamount" };
		for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
			BigDecimal exrate = row.getBigDecimal(exrateKey);
			if (exrate == null || exrate.signum() == 0) {
				continue;
			}
			for (int i = 0; i < fields.length; i++) {
				sums[i] = sums[i].add(MultCurrencyCalImpl.convertByExrate(row.getBigDecimal(fields[i]), exrate, scale, row.getString(quotationKey)));
			}
		}
		return sums;
	}

	/** The currency with this id, or null. */
	public DynamicObject getCurrency(long currId) {
		return currId == 0L ? null : BusinessDataServiceHelper.loadSingle(currId, "bd_currency");
	}

	/**
	 * Works out each row's amount, tax amount and tax from its quantity, prices and tax rate by the bill's tax type
	 * (MultCurrencyCalImpl.calAmount/calTaxAmount), rounded to the amount precision of the row's currency (else the
	 * bill's, else 2).
	 */
	public void calByQty(DynamicObject bill, String entryKey) {
		String taxType = bill.getString("taxtype");
		DynamicObject billCurr = bill.getDynamicObject("curr");
		for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
			DynamicObject curr = row.getDynamicObject("quotecurr") != null ? row.getDynamicObject("quotecurr") : billCurr;
			int scale = curr == null ? 2 : curr.getInt("amtprecision");
			BigDecimal amount = MultCurrencyCalImpl.calAmount(row, taxType, "", scale);
			BigDecimal taxAmount = MultCurrencyCalImpl.calTaxAmount(row, taxType, "", scale);
			row.set("amount", amount);
			row.set("taxamount", taxAmount);
			row.set("tax", taxAmount.subtract(amount));
		}
	}
}
