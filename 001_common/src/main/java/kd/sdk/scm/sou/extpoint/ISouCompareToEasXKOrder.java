package kd.sdk.scm.sou.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point "SCM_SOU_COMPARE_TOORDER": adjusts the data a compare bill sends to the external ERP when it
 * generates purchase orders. Both methods do nothing by default.
 */
public interface ISouCompareToEasXKOrder {

	/**
	 * Called for each compare entry after its standard fields are in entryMap.
	 */
	default void dealEntry(DynamicObject entry, DynamicObject bill, Map<String, Object> entryMap) {
	}

	/**
	 * Called after the standard head fields of the bill are in headMap.
	 */
	default void dealHead(Map<String, Object> headMap, DynamicObject bill) {
	}
}
