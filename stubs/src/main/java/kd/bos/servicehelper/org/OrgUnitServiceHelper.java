// Stand-in for the host platform's OrgUnitServiceHelper: the company (legal entity) an org belongs to, from the
// org's "company" field (bos_org); an org without one is its own company.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {
	private OrgUnitServiceHelper() {
	}

	/** {"id", "number", "name"} of the org's company; empty when the org does not exist. The flags are accepted. */
	public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean onlyCompany, Boolean includeSelf) {
		Map<String, Object> company = new HashMap<>();
		DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
		if (org == null) {
			return company;
		}
		DynamicObject comp = org.getDynamicObject("company") == null ? org : org.getDynamicObject("company");
		company.put("id", comp.getLong("id"));
		company.put("number", comp.getString("number"));
		company.put("name", comp.getString("name"));
		return company;
	}
}
