// Stand-in for the host platform's CodeRuleServiceHelper: the code rule service: the next number of an entity
// (stub.Store's numbers running per entity in the run).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import stub.Store;

public class CodeRuleServiceHelper {
	private CodeRuleServiceHelper() {
	}

	public static String getNumber(String entityId, DynamicObject bill, String orgId) {
		return Store.nextNumber(entityId);
	}
}
