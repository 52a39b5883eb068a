// Stand-in for the host platform's PermissionService: data rules of operations; the stand-in's users have none.
package kd.bos.permission.api;

import kd.bos.orm.query.QFilter;

public interface PermissionService {
	/** The filter of the data rule of the operation, or null when no rule applies. */
	QFilter getOperationRuleFilter(String appId, String entityNum, String operateKey, long userId);
}
