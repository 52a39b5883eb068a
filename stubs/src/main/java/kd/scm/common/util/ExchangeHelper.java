// Stand-in for the vendor SCM library's ExchangeHelper: exchange rates by the rate table of an accounting org.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class ExchangeHelper {
	private ExchangeHelper() {
	}

	/**
	 * The factor that turns an amount in srcCurr into destCurr by the rate table of the org (today's rate; an indirect
	 * quote turned into its inverse); 1 for the same currency, null when the org has no table or the table no rate.
	 */
	public static BigDecimal getExChangeRateByOrg(Long destCurr, Long srcCurr, Long orgId) {
		if (destCurr.equals(srcCurr)) {
			return BigDecimal.ONE;
		}
		DynamicObject org = orgId == null || orgId == 0L ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
		if (org == null || org.getLong("exratetable_id") == 0L) {
			return null;
		}
		Map<String, Object> rate = BaseDataServiceHelper.getExchangeRateMap(destCurr, srcCurr, org.getLong("exratetable_id"), TimeServiceHelper.now());
		if (rate == null) {
			return null;
		}
		BigDecimal value = (BigDecimal) rate.get("exchangeRate");
		return Boolean.TRUE.equals(rate.get("quoteType")) ? BigDecimal.ONE.divide(value, 10, RoundingMode.HALF_UP) : value;
	}
}
