// Stand-in for the vendor SCM library's SrmCommonUtil: small helpers on data objects.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class SrmCommonUtil {
	private SrmCommonUtil() {
	}

	/** The object's primary key, or null for no object. */
	public static Object getPkValue(DynamicObject obj) {
		return obj == null ? null : obj.getPkValue();
	}
}
