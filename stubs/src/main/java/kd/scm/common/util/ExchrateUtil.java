// Stand-in for the vendor SCM library's ExchrateUtil: the base currency and exchange-rate table of an org, from the
// accounting data of the org's company (see BaseDataServiceHelper.getBaseAccountingInfo).
package kd.scm.common.util;

import java.util.Map;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ExchrateUtil {
	private ExchrateUtil() {
	}

	/** {"baseCurrencyID", "exchangeRateTableID"} of the org's company, or null when it has no base currency. */
	public static Map<String, Long> getCurrencyAndExRateTable(Long org) {
		Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(org, Boolean.FALSE, Boolean.TRUE);
		if (company == null || company.get("id") == null) {
			return null;
		}
		return BaseDataServiceHelper.getBaseAccountingInfo((Long) company.get("id"));
	}
}
