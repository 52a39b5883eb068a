/*
 * Decides whether an inquiry bill's comparison result may be shown, and loads the comparison bills
 * ("sou_compare") that carry a given inquiry number, split by bill status. verifyCompareResult
 * returns a map whose "succed" entry is the string "true" or "false", and it adds a localized
 * "message" only when the answer is "false". The two loaders differ only in their status filter
 * and in the fields they select.
 */
package kd.scm.sou.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizStatusEnum;

public final class SouInquiryUtil {

	/**
	 * 校验询价单是否可以查看比价结果
	 */
	public static Map<String, Object> verifyCompareResult(DynamicObject inquiryBill) {
		// Starts from success: "succed" stays "true" unless one of the checks below fails, and
		// callers must compare strings, not booleans.
		Map<String, Object> returnMap = new HashMap<>();
		returnMap.put("succed", "true");
		String billStatus = inquiryBill.getString("billstatus");
		String bizStatus = inquiryBill.getString("bizstatus");
		// Bill status is tested first, so an unaudited bill gets the audit message even when its
		// bizstatus is also blocked; both fields must be non-null, since equals is called on them.
		if (!billStatus.equals(BillStatusEnum.AUDIT.getVal())) {
			// 询价单还没有审核，查看不了比价结果。
			returnMap.put("message",
					ResManager.loadKDString("\u8be2\u4ef7\u5355\u8fd8\u6ca1\u6709\u5ba1\u6838\uff0c\u67e5\u770b\u4e0d\u4e86\u6bd4\u4ef7\u7ed3\u679c\u3002", "SouInquiryUtil_0", "scm-sou-common", new Object[0]));
			returnMap.put("succed", "false");
		} else if (bizStatus.equals(BizStatusEnum.ENROLMENT.getVal())
				|| bizStatus.equals(BizStatusEnum.OPENEDTHEBID.getVal())
				|| bizStatus.equals(BizStatusEnum.UNKNOW.getVal())) {
			// 询价单还没有定标，无法查看比价结果。
			returnMap.put("message",
					ResManager.loadKDString("\u8be2\u4ef7\u5355\u8fd8\u6ca1\u6709\u5b9a\u6807\uff0c\u65e0\u6cd5\u67e5\u770b\u6bd4\u4ef7\u7ed3\u679c\u3002", "SouInquiryUtil_1", "scm-sou-common", new Object[0]));
			returnMap.put("succed", "false");
		}
		return returnMap;
	}

	/**
	 * 获取提交与审核的比价单
	 */
	public static DynamicObject[] getCompareData(final String inquiryNo) {
		// Submitted and audited bills both count; the list is passed to an "in" filter.
		List<String> status = new ArrayList<>(2);
		status.add(BillStatusEnum.SUBMIT.getVal());
		status.add(BillStatusEnum.AUDIT.getVal());
		QFilter filter = new QFilter("inquiryno", "=", inquiryNo).and("billstatus", "in", status);
		return BusinessDataServiceHelper.load("sou_compare",
				"billno,inquiryno,billstatus", new QFilter[] { filter });
	}

	/**
	 * 获取暂存比价单
	 */
	public static DynamicObject[] getSavedCompareData(final String inquiryNo) {
		// Only saved bills match, and only billno and inquiryno are loaded, so other fields of the
		// returned objects are not populated.
		QFilter filter = new QFilter("inquiryno", "=", inquiryNo).and("billstatus", "=", BillStatusEnum.SAVE.getVal());
		return BusinessDataServiceHelper.load("sou_compare", "billno,inquiryno",
				new QFilter[] { filter });
	}

}
