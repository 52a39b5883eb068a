// Stand-in for the host platform's BaseDataServiceHelper: unit conversion (bd_multimeasureunit for a material's own
// units, else bd_measureunitconv: 1 srcmuid = numerator / denominator desmuid), exchange rates (bd_exrate: in table
// exctable, 1 orgcur = excval cur from effectdate to expirydate; quotetype true means the rate is an indirect quote,
// the amount being divided by it) and the accounting data of a company (bos_org basecurrency, exratetable).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
	private static final int SCALE = 10;

	private BaseDataServiceHelper() {
	}

	/**
	 * qty of unit srcUnitId in the base unit baseUnitId, rounded half up to the base unit's precision; null when no
	 * conversion between the two units is known.
	 */
	public static BigDecimal getDesmuCount(Long materialId, Long srcUnitId, BigDecimal qty, Long baseUnitId) {
		BigDecimal factor = factor(materialId, srcUnitId, baseUnitId);
		if (factor == null) {
			return null;
		}
		BigDecimal result = (qty == null ? BigDecimal.ZERO : qty).multiply(factor);
		DynamicObject baseUnit = BusinessDataServiceHelper.loadSingle(baseUnitId, "bd_measureunits");
		return baseUnit == null ? result : result.setScale(baseUnit.getInt("precision"), RoundingMode.HALF_UP);
	}

	/** How many base units one source unit makes. */
	private static BigDecimal factor(Long materialId, Long srcUnitId, Long baseUnitId) {
		if (srcUnitId == null || baseUnitId == null || srcUnitId.longValue() == 0L || baseUnitId.longValue() == 0L) {
			return null;
		}
		if (srcUnitId.equals(baseUnitId)) {
			return BigDecimal.ONE;
		}
		DynamicObject own = QueryServiceHelper.queryOne("bd_multimeasureunit", "numerator,denominator",
				new QFilter[] { new QFilter("materialid", "=", materialId).and("measureunitid", "=", srcUnitId) });
		if (own != null) {
			return ratio(own.getBigDecimal("numerator"), own.getBigDecimal("denominator"));
		}
		DynamicObject conv = QueryServiceHelper.queryOne("bd_measureunitconv", "numerator,denominator",
				new QFilter[] { new QFilter("srcmuid", "=", srcUnitId).and("desmuid", "=", baseUnitId) });
		if (conv != null) {
			return ratio(conv.getBigDecimal("numerator"), conv.getBigDecimal("denominator"));
		}
		conv = QueryServiceHelper.queryOne("bd_measureunitconv", "numerator,denominator",
				new QFilter[] { new QFilter("srcmuid", "=", baseUnitId).and("desmuid", "=", srcUnitId) });
		return conv == null ? null : ratio(conv.getBigDecimal("denominator"), conv.getBigDecimal("numerator"));
	}

	private static BigDecimal ratio(BigDecimal numerator, BigDecimal denominator) {
		return numerator.divide(denominator, SCALE, RoundingMode.HALF_UP);
	}

	/**
	 * The rate that turns an amount in curr into locCurr on the date, from the rate table: {"exchangeRate",
	 * "quoteType"} (quoteType true: divide by the rate, false: multiply). A rate stored the other way round (locCurr
	 * to curr) serves with the opposite quote type. Null when the table has no rate in force.
	 */
	public static Map<String, Object> getExchangeRateMap(Long locCurr, Long curr, Long rateTable, Date date) {
		DynamicObject rate = rate(rateTable, curr, locCurr, date);
		boolean reverse = rate == null;
		if (reverse) {
			rate = rate(rateTable, locCurr, curr, date);
		}
		if (rate == null) {
			return null;
		}
		Map<String, Object> map = new HashMap<>();
		map.put("exchangeRate", rate.getBigDecimal("excval"));
		map.put("quoteType", Boolean.valueOf(rate.getBoolean("quotetype") != reverse));
		return map;
	}

	/** The latest rate from one currency to another that is in force on the date. */
	private static DynamicObject rate(Long table, Long from, Long to, Date date) {
		QFilter filter = new QFilter("exctable", "=", table).and("orgcur", "=", from).and("cur", "=", to)
				.and("effectdate", "<=", date);
		DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval,quotetype,expirydate",
				new QFilter[] { filter }, "effectdate desc");
		for (DynamicObject rate : rates) {
			if (rate.getDate("expirydate") == null || !rate.getDate("expirydate").before(date)) {
				return rate;
			}
		}
		return null;
	}

	/**
	 * The accounting data of a company: {"baseCurrencyID", "exchangeRateTableID"} (0 when no table is set); null when
	 * the company does not exist or has no base currency.
	 */
	public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
		DynamicObject company = BusinessDataServiceHelper.loadSingle(companyId, "bos_org");
		if (company == null || company.getDynamicObject("basecurrency") == null) {
			return null;
		}
		Map<String, Long> map = new HashMap<>();
		map.put("baseCurrencyID", company.getLong("basecurrency_id"));
		map.put("exchangeRateTableID", company.getLong("exratetable_id"));
		return map;
	}

	/** The rate that multiplies an amount in srcCurr into destCurr on the date by the rate table (an indirect quote
	 * turned into its inverse); null when the table has no rate in force. */
	public static BigDecimal getExchangeRate(long rateTable, long srcCurr, long destCurr, Date date) {
		Map<String, Object> rate = getExchangeRateMap(destCurr, srcCurr, rateTable, date);
		if (rate == null) {
			return null;
		}
		BigDecimal value = (BigDecimal) rate.get("exchangeRate");
		return Boolean.TRUE.equals(rate.get("quoteType")) ? BigDecimal.ONE.divide(value, SCALE, RoundingMode.HALF_UP) : value;
	}
}
