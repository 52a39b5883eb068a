/*
 * Collects purchase-apply bill ids referenced by the material rows of the given bills, then checks
 * whether any bill of the same entity that references those ids has billstatus "C". It then calls
 * the pm app's PmSupColService with the ids under "ids" and a flag under "paraMap": "A" when such
 * a bill exists, otherwise an empty string. The entity name chooses the inquiry or the bid
 * service, and other names do nothing. For example, two inquiries referencing apply bill 101, one
 * of them in status "C", send ids [101] with flag "A".
 */
package kd.scm.sou.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SouPmStatusUtil {
	private static final String IDS = "ids";
	private static final String STATUS = "paraMap";

	/**
	 * 更新采购申请单的状态
	 * 
	 * @param objs
	 */
	public static void updatePmApplyBillStatus(DynamicObject[] objs) {
		boolean noAuditedBill = true;
		List<String> pmApplyPkIds = new ArrayList<>();
		StringBuilder entityName = new StringBuilder();
		for (DynamicObject bill : objs) {
			// Distinct type names are concatenated, so the switch below matches only when every
			// bill has the single type "sou_inquiry" or "sou_bidbill".
			if (!entityName.toString().contains(bill.getDynamicObjectType().getName())) {
				entityName.append(bill.getDynamicObjectType().getName());
			}
			DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
			for (DynamicObject row : materialentry) {
				String srcType = row.getString("srcbilltype");
				if (!srcType.isEmpty() && "pm_purapplybill".equals(srcType)) {
					String srcBillId = row.getString("srcbillid");
					if (srcBillId != null && !srcBillId.isEmpty()) {
						// Duplicates are skipped with a list lookup, which keeps the ids in
						// first-seen order.
						if (!pmApplyPkIds.contains(srcBillId)) {
							pmApplyPkIds.add(srcBillId);
						}
					}
				}
			}
		}

		// The query covers all bills of the entity referencing the collected ids, not only objs;
		// try-with-resources closes the DataSet.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), entityName.toString(),
				"id,billstatus",
				new QFilter[] {
						new QFilter("materialentry.srcbillid", "in", pmApplyPkIds)
								.and(new QFilter("materialentry.srcbilltype", "=", "pm_purapplybill")) },
				"id")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				String billstatus = row.getString("billstatus");
				// Any single "C" row sets the flag, and later rows cannot clear it.
				if ("C".equals(billstatus)) {
					noAuditedBill = false;
				}
			}
		}
		// 单据状态
		String status;
		// 存在状态为C的单据时为A，否则为空
		if (noAuditedBill) {
			status = "";
		} else {
			status = "A";
		}
		Map<String, Object> billMap = new HashMap<>(2);
		billMap.put(IDS, pmApplyPkIds);
		billMap.put(STATUS, status);
		switch (entityName.toString()) {
		case "sou_inquiry":
			updateInquiryStatus(billMap);
			break;
		case "sou_bidbill":
			updateBidBillStatus(billMap);
			break;
		default:
			break;
		}
	}

	/**
	 * 更新询价单状态
	 * 
	 * @param inquiryMap
	 */
	private static void updateInquiryStatus(Map<String, Object> inquiryMap) {
		// Remote call whose map carries the STATUS key, whose value is "paraMap".
		DispatchServiceHelper.invokeBizService("scmc", "pm", "PmSupColService", "upApplyQuiryStatus",
				new Object[] { inquiryMap });
	}

	/**
	 * 更新招标单状态
	 * @param paramMap
	 */
	public static void updateBidBillStatus(Map<String, Object> paramMap) {
		DispatchServiceHelper.invokeBizService("scmc", "pm", "PmSupColService", "upApplyBidStatus",
				new Object[] { paramMap });
	}


}
