// Stand-in for the vendor SCM library's GroupStandardUtil: picks the classification standard ("group standard") that
// groups the records of a supplier or material picker, and hands it to the list as its custom parameter
// "groupStandard" (the id of the standard). Standards are the records of bd_suppliergroupstandard and
// bd_materialgroupstandard; the default one (isdefault) is used, for materials the one of the given app first.
package kd.scm.common.sdk.sdkutil;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GroupStandardUtil {
	private GroupStandardUtil() {
	}

	public static void getSupplierGroupStandard(ListShowParameter parameter) {
		setStandard(parameter, QueryServiceHelper.queryOne("bd_suppliergroupstandard", "id",
				new QFilter[] { new QFilter("isdefault", "=", Boolean.TRUE) }));
	}

	public static void getMaterialGroupStandard(ListShowParameter parameter, String appNumber) {
		DynamicObject standard = QueryServiceHelper.queryOne("bd_materialgroupstandard", "id",
				new QFilter[] { new QFilter("app", "=", appNumber) });
		if (standard == null) {
			standard = QueryServiceHelper.queryOne("bd_materialgroupstandard", "id",
					new QFilter[] { new QFilter("isdefault", "=", Boolean.TRUE) });
		}
		setStandard(parameter, standard);
	}

	private static void setStandard(ListShowParameter parameter, DynamicObject standard) {
		if (standard != null) {
			parameter.setCustomParam("groupStandard", standard.getLong("id"));
		}
	}
}
