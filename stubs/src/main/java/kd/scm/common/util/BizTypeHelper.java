// Stand-in for the vendor SCM library's BizTypeHelper: business types and line types. A bill type (bos_billtype)
// lists its business types ("biztypes", default "defaultbiztype"); a business type (bd_biztype) lists its line types
// ("linetypes", default "defaultlinetype"); a line type (bd_linetype) has the service attribute its materials carry.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizTypeHelper {
	private BizTypeHelper() {
	}

	/** The enabled business types of the bill type, when it is a bill type of the entity. */
	public static List<Long> getAllBizTypes(String entityId, Long billTypeId) {
		DynamicObject billType = BusinessDataServiceHelper.loadSingle(billTypeId, "bos_billtype");
		List<Long> ids = new ArrayList<>();
		if (billType == null || !entityId.equals(billType.getString("billformid"))) {
			return ids;
		}
		for (DynamicObject row : billType.getDynamicObjectCollection("biztypes")) {
			DynamicObject bizType = row.getDynamicObject("fbasedataid");
			if (bizType != null && "1".equals(bizType.getString("enable"))) {
				ids.add(bizType.getLong("id"));
			}
		}
		return ids;
	}

	/** The bill type's default business type, when it is a bill type of the form; else null. */
	public static Long getDefaultBizType(String formId, Long billTypeId) {
		DynamicObject billType = BusinessDataServiceHelper.loadSingle(billTypeId, "bos_billtype");
		if (billType == null || !formId.equals(billType.getString("billformid"))
				|| billType.getDynamicObject("defaultbiztype") == null) {
			return null;
		}
		return billType.getLong("defaultbiztype_id");
	}

	/** The filters of a line-type picker: the line types of the business type. */
	public static List<QFilter> getAllLineTypes(Long bizTypeId) {
		List<Long> ids = lineTypes(BusinessDataServiceHelper.loadSingle(bizTypeId, "bd_biztype"));
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("id", "in", ids));
		return filters;
	}

	/** The business type's default line type, or null. */
	public static Long getDefaultLineType(Long bizTypeId) {
		DynamicObject bizType = BusinessDataServiceHelper.loadSingle(bizTypeId, "bd_biztype");
		if (bizType == null || bizType.getDynamicObject("defaultlinetype") == null) {
			return null;
		}
		return bizType.getLong("defaultlinetype_id");
	}

	/**
	 * The material filters of a line type: materials carrying the line type's service attribute, the first filter's
	 * value being that attribute's id. Empty when the line type is not one of the business type's (of the bill type)
	 * or has no service attribute. includeAll is accepted as the callers pass it.
	 */
	public static List<QFilter> getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId,
			boolean includeAll) {
		DynamicObject bizType = BusinessDataServiceHelper.loadSingle(bizTypeId, "bd_biztype");
		DynamicObject lineType = BusinessDataServiceHelper.loadSingle(lineTypeId, "bd_linetype");
		DynamicObject billType = BusinessDataServiceHelper.loadSingle(billTypeId, "bos_billtype");
		if (billType == null || lineType == null || !ids(billType, "biztypes").contains(bizTypeId)
				|| !lineTypes(bizType).contains(lineTypeId)
				|| lineType.getDynamicObject("serviceattribute") == null) {
			return Collections.emptyList();
		}
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("serviceattribute.fbasedataid", "=", lineType.getLong("serviceattribute_id")));
		return filters;
	}

	private static List<Long> lineTypes(DynamicObject bizType) {
		return bizType == null ? new ArrayList<>() : ids(bizType, "linetypes");
	}

	private static List<Long> ids(DynamicObject obj, String mulField) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject row : obj.getDynamicObjectCollection(mulField)) {
			ids.add(row.getLong("fbasedataid_id"));
		}
		return ids;
	}
}
