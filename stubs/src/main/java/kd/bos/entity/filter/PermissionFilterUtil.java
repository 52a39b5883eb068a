// Stand-in for the host platform's PermissionFilterUtil: the filters that limit a list to what the current user may
// see: the bills of the orgs where the user holds the view permission on the entity under the app.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;

public class PermissionFilterUtil {
	private PermissionFilterUtil() {
	}

	public static List<QFilter> getListPermissionFilters(MainEntityType type, boolean withOrg, String appId, Object filterContext,
			UserService userService) {
		QFilter grant = new QFilter("user", "=", RequestContext.get().getCurrUserId()).and("app", "=", appId)
				.and("entity", "=", type.getName()).and("permitem", "=", "47150e89000000ac");
		List<Long> orgs = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("perm_grant", "org", new QFilter[] { grant })) {
			orgs.add(row.getLong("org"));
		}
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter(type.getMainOrg(), "in", orgs));
		return filters;
	}
}
