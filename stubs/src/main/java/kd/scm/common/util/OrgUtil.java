// Stand-in for the vendor SCM library's OrgUtil: the orgs in which the current user holds a permission on an entity
// (in the entity's app), from the grants of perm_grant; settling orgs are those with a base currency.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUtil {
	private static final String VIEW = "47150e89000000ac";

	private OrgUtil() {
	}

	/** The orgs where the current user may view the entity (in the entity's app). */
	public static List<Long> getAllPurViewPermissionOrgs(String entity) {
		return orgs(grants(entity).and("permitem", "=", VIEW));
	}

	/** The orgs where the current user holds any permission item on the entity (in the entity's app). */
	public static List<Long> getAllPurPermssionOrgs(String entity) {
		return orgs(grants(entity));
	}

	/** The orgs where the current user holds a permission on the entity and which settle, having a base currency. */
	public static List<Long> getAllSettlePermssionOrgs(String entity) {
		QFilter settling = new QFilter("id", "in", getAllPurPermssionOrgs(entity)).and("basecurrency", "!=", 0L);
		List<Long> orgs = new ArrayList<>();
		for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[] { settling })) {
			orgs.add(org.getLong("id"));
		}
		return orgs;
	}

	private static QFilter grants(String entity) {
		return new QFilter("user", "=", Long.valueOf(RequestContext.get().getUserId()))
				.and("app", "=", EntityMetadataCache.getDataEntityType(entity).getAppId()).and("entity", "=", entity);
	}

	private static List<Long> orgs(QFilter filter) {
		Set<Long> orgs = new LinkedHashSet<>();
		for (DynamicObject row : QueryServiceHelper.query("perm_grant", "org", new QFilter[] { filter })) {
			orgs.add(row.getLong("org"));
		}
		return new ArrayList<>(orgs);
	}

	/**
	 * The orgs of function toType that serve the org of function fromType: for an accounting org, the org's company
	 * (the org itself when it has none).
	 */
	public static List<Long> getToOrg(String fromType, String toType, Long orgId) {
		List<Long> orgs = new ArrayList<>();
		DynamicObject org = orgId == null ? null : QueryServiceHelper.queryOne("bos_org", "id,company", new QFilter[] { new QFilter("id", "=", orgId) });
		if (org != null) {
			orgs.add(org.getLong("company") != 0L ? org.getLong("company") : org.getLong("id"));
		}
		return orgs;
	}
}
