// Stand-in for the host platform's PermissionServiceHelper: permissions are data, the grants of the platform entity
// perm_grant (user, org, app, entity, permitem).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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

	/** The orgs in which the user holds the permission item on the entity. */
	public static List<Long> getAllPermissionOrgs(Long userId, String entityNum, String permItemId) {
		QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entityNum).and("permitem", "=", permItemId);
		Set<Long> orgs = new LinkedHashSet<>();
		QueryServiceHelper.query("perm_grant", "org", new QFilter[] { filter }).forEach(g -> orgs.add(g.getLong("org")));
		return new ArrayList<>(orgs);
	}

	private static QFilter grant(Long userId, String appId, String entityNum, String permItemId) {
		return new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entityNum)
				.and("permitem", "=", permItemId);
	}
}
