// Stand-in for the vendor SCM library's CalImpl: the price, discount, tax and amount chain of the current row of an
// entry, by the bill's tax type (header "taxtype", TaxTypeEnum), and the header totals. Row fields: qty, price,
// taxprice, taxrateid (bd_taxrate), taxrate (a percentage), dctrate (a percentage), dctamount, amount, tax, taxamount;
// header totals: sumqty, sumamount, sumtax, sumtaxamount. Fields a bill lacks are left out. Prices are rounded to the
// header currency's priceprecision, amounts to its amtprecision.
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.common.enums.TaxTypeEnum;

public class CalImpl implements ICal {
	private static final BigDecimal HUNDRED = new BigDecimal(100);
	private static final int RATE_SCALE = 10;
	/** Row field -> header total. */
	private static final String[][] SUMS = { { "qty", "sumqty" }, { "amount", "sumamount" }, { "tax", "sumtax" },
			{ "taxamount", "sumtaxamount" } };
	static final Set<String> ROW_FIELDS = new HashSet<>(Arrays.asList("qty", "price", "taxprice", "taxrateid",
			"taxrate", "dctrate", "dctamount", "amount", "tax", "taxamount"));

	/** Set while this calculator writes, so the change events of its own writes are not calculated again. */
	private boolean calculating;

	@Override
	public void proChanged(IDataModel model, String entryKey, String changedField) {
		if (calculating || !ROW_FIELDS.contains(changedField)) {
			return;
		}
		DynamicObjectCollection rows = model.getEntryEntity(entryKey);
		DataEntityPropertyCollection rowProps = rows.getDynamicObjectType().getProperties();
		int row = model.getEntryCurrentRowIndex(entryKey);
		if (!rowProps.containsKey(changedField) || row < 0 || row >= rows.size()) {
			return;
		}
		calculating = true;
		try {
			Map<String, BigDecimal> values = calRow(model, rows.get(row), changedField);
			for (Map.Entry<String, BigDecimal> e : values.entrySet()) {
				if (!e.getKey().equals(changedField) && rowProps.containsKey(e.getKey())) {
					model.setValue(e.getKey(), e.getValue(), row);
				}
			}
			sum(model, entryKey);
		} finally {
			calculating = false;
		}
	}

	@Override
	public void calSumQty(IDataModel model, String entryKey) {
		boolean outer = calculating;
		calculating = true;
		try {
			sum(model, entryKey);
		} finally {
			calculating = outer;
		}
	}

	static void sum(IDataModel model, String entryKey) {
		DataEntityPropertyCollection headProps = model.getDataEntityType().getProperties();
		DynamicObjectCollection rows = model.getEntryEntity(entryKey);
		DataEntityPropertyCollection rowProps = rows.getDynamicObjectType().getProperties();
		for (String[] pair : SUMS) {
			if (rowProps.containsKey(pair[0]) && headProps.containsKey(pair[1])) {
				BigDecimal total = BigDecimal.ZERO;
				for (DynamicObject r : rows) {
					total = total.add(r.getBigDecimal(pair[0]));
				}
				model.setValue(pair[1], total);
			}
		}
	}

	/** The row's values after the change (the changed field keeps what the user entered). */
	static Map<String, BigDecimal> calRow(IDataModel model, DynamicObject row, String changed) {
		boolean hasCurr = model.getDataEntityType().getProperties().containsKey("curr") && model.getValue("curr") instanceof DynamicObject;
		return calRow(model, row, changed, hasCurr ? (DynamicObject) model.getValue("curr") : null);
	}

	/** The same, rounded to the precisions of the given currency (none: prices 10, amounts 2 places). */
	static Map<String, BigDecimal> calRow(IDataModel model, DynamicObject row, String changed, DynamicObject curr) {
		int priceScale = 10;
		int amtScale = 2;
		DataEntityPropertyCollection headProps = model.getDataEntityType().getProperties();
		if (curr != null) {
			priceScale = curr.getInt("priceprecision");
			amtScale = curr.getInt("amtprecision");
		}
		String taxType = headProps.containsKey("taxtype") ? (String) model.getValue("taxtype") : null;
		boolean priceEntered = TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType);
		boolean inPrice = TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType);

		BigDecimal qty = row.getBigDecimal("qty");
		BigDecimal price = row.getBigDecimal("price");
		BigDecimal taxprice = row.getBigDecimal("taxprice");
		BigDecimal taxrate = row.getBigDecimal("taxrate");
		if ("taxrateid".equals(changed)) {
			DynamicObject taxRateObj = row.getDynamicObject("taxrateid");
			taxrate = taxRateObj == null ? BigDecimal.ZERO : taxRateObj.getBigDecimal("taxrate");
		}
		BigDecimal dctrate = row.getBigDecimal("dctrate");
		BigDecimal dctamount = row.getBigDecimal("dctamount");
		BigDecimal amount = row.getBigDecimal("amount");
		BigDecimal tax = row.getBigDecimal("tax");
		BigDecimal taxamount = row.getBigDecimal("taxamount");
		BigDecimal rate = taxrate.divide(HUNDRED, RATE_SCALE, RoundingMode.HALF_UP);
		// taxprice = price * factor (tax outside the price) or price / factor (tax inside it)
		BigDecimal factor = inPrice ? BigDecimal.ONE.subtract(rate) : BigDecimal.ONE.add(rate);
		BigDecimal netQty = qty.multiply(BigDecimal.ONE.subtract(dctrate.divide(HUNDRED, RATE_SCALE, RoundingMode.HALF_UP)));

		switch (changed) {
			case "tax":
				// The user's tax: the entered side stays, the other side follows.
				if (priceEntered) {
					taxamount = amount.add(tax);
				} else {
					amount = taxamount.subtract(tax);
				}
				break;
			case "amount":
			case "taxamount":
				if ("amount".equals(changed)) {
					taxamount = inPrice ? divide(amount, factor, amtScale) : amount.multiply(factor).setScale(amtScale, RoundingMode.HALF_UP);
				} else {
					amount = inPrice ? taxamount.multiply(factor).setScale(amtScale, RoundingMode.HALF_UP) : divide(taxamount, factor, amtScale);
				}
				tax = taxamount.subtract(amount);
				if (netQty.signum() != 0) {
					if (priceEntered) {
						price = divide(amount, netQty, priceScale);
						taxprice = price.multiply(factor).setScale(priceScale, RoundingMode.HALF_UP);
					} else {
						taxprice = divide(taxamount, netQty, priceScale);
						price = fromTaxPrice(taxprice, factor, inPrice, priceScale);
					}
				}
				BigDecimal gross = (priceEntered ? price : taxprice).multiply(qty).setScale(amtScale, RoundingMode.HALF_UP);
				dctamount = gross.subtract(priceEntered ? amount : taxamount);
				break;
			default:
				if ("price".equals(changed) || (priceEntered && !"taxprice".equals(changed))) {
					taxprice = inPrice ? divide(price, factor, priceScale) : price.multiply(factor).setScale(priceScale, RoundingMode.HALF_UP);
				} else {
					price = fromTaxPrice(taxprice, factor, inPrice, priceScale);
				}
				BigDecimal base = (priceEntered ? price : taxprice).multiply(qty).setScale(amtScale, RoundingMode.HALF_UP);
				if ("dctamount".equals(changed)) {
					dctrate = base.signum() == 0 ? BigDecimal.ZERO : dctamount.multiply(HUNDRED).divide(base, 6, RoundingMode.HALF_UP);
				} else {
					dctamount = base.multiply(dctrate).divide(HUNDRED, amtScale, RoundingMode.HALF_UP);
				}
				BigDecimal net = base.subtract(dctamount);
				if (priceEntered) {
					amount = net;
					tax = amount.multiply(rate).setScale(amtScale, RoundingMode.HALF_UP);
					taxamount = amount.add(tax);
				} else {
					taxamount = net;
					tax = inPrice ? taxamount.multiply(rate).setScale(amtScale, RoundingMode.HALF_UP)
							: taxamount.subtract(divide(taxamount, factor, amtScale));
					amount = taxamount.subtract(tax);
				}
				break;
		}
		Map<String, BigDecimal> values = new LinkedHashMap<>();
		values.put("taxrate", taxrate);
		values.put("price", price);
		values.put("taxprice", taxprice);
		values.put("dctrate", dctrate);
		values.put("dctamount", dctamount);
		values.put("amount", amount);
		values.put("tax", tax);
		values.put("taxamount", taxamount);
		return values;
	}

	private static BigDecimal fromTaxPrice(BigDecimal taxprice, BigDecimal factor, boolean inPrice, int scale) {
		return inPrice ? taxprice.multiply(factor).setScale(scale, RoundingMode.HALF_UP) : divide(taxprice, factor, scale);
	}

	private static BigDecimal divide(BigDecimal a, BigDecimal b, int scale) {
		return b.signum() == 0 ? BigDecimal.ZERO.setScale(scale) : a.divide(b, scale, RoundingMode.HALF_UP);
	}
}
