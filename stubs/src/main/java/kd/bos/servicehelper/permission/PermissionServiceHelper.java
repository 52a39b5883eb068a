// Stand-in for the host platform's PermissionServiceHelper: permissions are data, the grants of the platform entity
// perm_grant (user, org, app, entity, permitem).
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
	private PermissionServiceHelper() {
	}

	/** 1 when the user holds the permission item on the entity of the app in the org, else 0. */
	public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
		QFilter filter = grant(userId, appId, entityNum, permItemId).and("org", "=", orgId);
		return QueryServiceHelper.exists("perm_grant", new QFilter[] { filter }) ? 1 : 0;
	}

	/** Whether the user holds the permission item on the entity of the app in any org. */
	public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
		return QueryServiceHelper.exists("perm_grant", new QFilter[] { grant(userId, appId, entityNum, permItemId) });
	}

	private static QFilter grant(Long userId, String appId, String entityNum, String permItemId) {
		return new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entityNum)
				.and("permitem", "=", permItemId);
	}
}
