// Stand-in for the vendor SCM library's MultCurrencyCalImpl: currency conversion by an exchange rate, and the
// calculator of a bill whose entry rows are quoted in their own currency (row "quotecurr") and turned into the header
// currency ("curr") by the row's rate "exrate" and quote type "entryquotation".
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;

public class MultCurrencyCalImpl {
	private static final String[] SUMS = { "sumtax", "sumamount", "sumtaxamount" };
	private static final Set<String> RATE_FIELDS = new HashSet<>(Arrays.asList("quotecurr", "exrate", "entryquotation"));

	/** Whether the caller lets a change start a calculation (callers turn it off while the calculator writes). */
	private boolean needChange = true;

	public boolean isNeedChange() {
		return needChange;
	}

	public void needChange(boolean needChange) {
		this.needChange = needChange;
	}

	/**
	 * After a field of the current row changed: the row's price, discount, tax and amount chain as CalImpl works it,
	 * rounded to the precisions of the row's currency (else the header's); then the header totals sumtax, sumamount and
	 * sumtaxamount in the header currency (Cal4MultCurrencyObj.calAndGetSum). A new currency, rate or quote type of a
	 * row changes only the totals; other fields change nothing.
	 */
	public void proChanged(IDataModel model, String entryKey, String changedField) {
		DynamicObjectCollection rows = model.getEntryEntity(entryKey);
		DataEntityPropertyCollection rowProps = rows.getDynamicObjectType().getProperties();
		int row = model.getEntryCurrentRowIndex(entryKey);
		if (row < 0 || !rowProps.containsKey(changedField)) {
			return;
		}
		if (CalImpl.ROW_FIELDS.contains(changedField)) {
			DynamicObject current = rows.get(row);
			DynamicObject curr = rowProps.containsKey("quotecurr") ? current.getDynamicObject("quotecurr") : null;
			Map<String, BigDecimal> values = curr == null ? CalImpl.calRow(model, current, changedField)
					: CalImpl.calRow(model, current, changedField, curr);
			for (Map.Entry<String, BigDecimal> e : values.entrySet()) {
				if (!e.getKey().equals(changedField) && rowProps.containsKey(e.getKey())) {
					model.setValue(e.getKey(), e.getValue(), row);
				}
			}
		} else if (!RATE_FIELDS.contains(changedField)) {
			return;
		}
		BigDecimal[] sums = new Cal4MultCurrencyObj().calAndGetSum(model.getDataEntity(true), entryKey, "exrate", "entryquotation");
		DataEntityPropertyCollection headProps = model.getDataEntityType().getProperties();
		for (int i = 0; i < SUMS.length; i++) {
			if (headProps.containsKey(SUMS[i])) {
				model.setValue(SUMS[i], sums[i]);
			}
		}
	}

	/** The amount at a direct quote (multiplied by the rate), rounded half up to scale. */
	public static BigDecimal convertByExrate(BigDecimal amount, BigDecimal exrate, int scale) {
		return convertByExrate(amount, exrate, scale, "0");
	}

	/**
	 * The amount (without tax) of a row by the tax type: "2" (price entered, tax outside) qty * price; "1" (tax price
	 * entered, tax outside) qty * taxprice / (1 + rate); "3" (tax inside the price) qty * taxprice * (1 - rate). The
	 * rate is a percentage. props names the row's "qty", "price", "taxprice" and "taxrate" fields.
	 */
	public static BigDecimal calAmount(DynamicObject row, String taxType, Map<String, String> props, int scale) {
		BigDecimal qty = num(row, props.get("qty"));
		BigDecimal rate = num(row, props.get("taxrate")).movePointLeft(2);
		if ("2".equals(taxType)) {
			return qty.multiply(num(row, props.get("price"))).setScale(scale, RoundingMode.HALF_UP);
		}
		BigDecimal taxAmount = qty.multiply(num(row, props.get("taxprice")));
		if ("3".equals(taxType)) {
			return taxAmount.multiply(BigDecimal.ONE.subtract(rate)).setScale(scale, RoundingMode.HALF_UP);
		}
		return taxAmount.divide(BigDecimal.ONE.add(rate), scale, RoundingMode.HALF_UP);
	}

	/** The tax amount (with tax) of a row by the tax type: "2" qty * price * (1 + rate); else qty * taxprice. */
	public static BigDecimal calTaxAmount(DynamicObject row, String taxType, Map<String, String> props, int scale) {
		BigDecimal qty = num(row, props.get("qty"));
		if ("2".equals(taxType)) {
			BigDecimal rate = num(row, props.get("taxrate")).movePointLeft(2);
			return qty.multiply(num(row, props.get("price"))).multiply(BigDecimal.ONE.add(rate)).setScale(scale, RoundingMode.HALF_UP);
		}
		return qty.multiply(num(row, props.get("taxprice"))).setScale(scale, RoundingMode.HALF_UP);
	}

	/** calAmount of the row's fields qty, price, taxprice and taxrate with the suffix. */
	public static BigDecimal calAmount(DynamicObject row, String taxType, String suffix, int scale) {
		return calAmount(row, taxType, props("", suffix), scale);
	}

	/** calTaxAmount of the row's fields qty, price, taxprice and taxrate with the suffix. */
	public static BigDecimal calTaxAmount(DynamicObject row, String taxType, String suffix, int scale) {
		return calTaxAmount(row, taxType, props("", suffix), scale);
	}

	/** calAmount of the row's confirmed fields cfmqty, cfmprice, cfmtaxprice and cfmtaxrate with the suffix. */
	public static BigDecimal calCfmAmount(DynamicObject row, String taxType, String suffix, int scale) {
		return calAmount(row, taxType, props("cfm", suffix), scale);
	}

	/** calTaxAmount of the row's confirmed fields with the suffix. */
	public static BigDecimal calCfmTaxAmount(DynamicObject row, String taxType, String suffix, int scale) {
		return calTaxAmount(row, taxType, props("cfm", suffix), scale);
	}

	private static Map<String, String> props(String prefix, String suffix) {
		Map<String, String> props = new java.util.HashMap<>();
		for (String key : new String[] { "qty", "price", "taxprice", "taxrate" }) {
			props.put(key, prefix + key + suffix);
		}
		return props;
	}

	private static BigDecimal num(DynamicObject row, String key) {
		Object value = key == null ? null : row.get(key);
		return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString());
	}

	/**
	 * The amount in the other currency, rounded half up to scale. quotation "1" is an indirect quote (the amount is
	 * divided by the rate); any other value is a direct quote (multiplied).
	 */
	public static BigDecimal convertByExrate(BigDecimal amount, BigDecimal exrate, int scale, String quotation) {
		if ("1".equals(quotation)) {
			return amount.divide(exrate, scale, RoundingMode.HALF_UP);
		}
		return amount.multiply(exrate).setScale(scale, RoundingMode.HALF_UP);
	}
}
