package kd.sdk.scm.sou.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point "SCM_SOU_BIDBILL_TOORDER": adjusts the data a bid confirmation bill sends to the external ERP when
 * it generates purchase orders. Both methods do nothing by default.
 */
public interface ISouBidBillToEasXKOrder {

	/**
	 * Called for each winning entry row after its standard fields are in entryMap.
	 */
	default void dealEntry(DynamicObject entry, DynamicObject bill, Map<String, Object> entryMap) {
	}

	/**
	 * Called for each request (one per winning supplier) after its standard head fields are in headMap.
	 */
	default void dealHead(Map<String, Object> headMap, DynamicObject bill) {
	}
}
