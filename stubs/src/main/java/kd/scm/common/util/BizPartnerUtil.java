// Stand-in for the vendor SCM library's BizPartnerUtil: suppliers' business partners and the partners' users. A
// supplier's partner is its "bizpartner" reference (bd_supplier); the users of a partner are the records of
// bos_bizpartneruser (bizpartner, user, isadmin, enable "1"/"0").
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizPartnerUtil {
	private BizPartnerUtil() {
	}

	/** The business partner id of the supplier, or null when there is no such supplier. */
	public static Long getBizPartnerBySupplier(long supplierId) {
		DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "bizpartner",
				new QFilter[] { new QFilter("id", "=", supplierId) });
		return supplier == null ? null : supplier.getLong("bizpartner");
	}

	/** The users of the partners. */
	public static List<Long> getSupUserIdsByBizPartner(Set<Long> bizPartnerIds) {
		return users(new QFilter("bizpartner", "in", bizPartnerIds));
	}

	/** The enabled users of the partners. */
	public static List<Long> getSupEnableUserIdsByBizPartner(Set<Long> bizPartnerIds) {
		return users(new QFilter("bizpartner", "in", bizPartnerIds).and("enable", "=", "1"));
	}

	/** The administrators of the partners. */
	public static List<Long> getAdminSupUserIdsByBizPartner(Set<Long> bizPartnerIds) {
		return users(new QFilter("bizpartner", "in", bizPartnerIds).and("isadmin", "=", Boolean.TRUE));
	}

	/** The enabled administrators of the partners. */
	public static List<Long> getEnableAdminSupUserIdsByBizPartner(Set<Long> bizPartnerIds) {
		return users(new QFilter("bizpartner", "in", bizPartnerIds).and("enable", "=", "1").and("isadmin", "=", Boolean.TRUE));
	}

	private static List<Long> users(QFilter filter) {
		Set<Long> ids = new LinkedHashSet<>();
		for (DynamicObject row : QueryServiceHelper.query("bos_bizpartneruser", "user", new QFilter[] { filter })) {
			ids.add(row.getLong("user"));
		}
		return new ArrayList<>(ids);
	}
}
