// Stand-in for the vendor SCM library's InquiryUtil: the quotes (sou_quote) of inquiries, found by the inquiry's
// bill number in the quote's "inquiryno".
package kd.scm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InquiryUtil {
	private InquiryUtil() {
	}

	/** Every quote of the inquiries with these bill numbers, whatever its status. */
	public static DynamicObject[] getQuoteBillByInquiryBillNo(List<String> inquiryBillNos) {
		return BusinessDataServiceHelper.load("sou_quote", "id,billno,inquiryno,billstatus,bizstatus,supplier",
				new QFilter[] { new QFilter("inquiryno", "in", inquiryBillNos) });
	}
}
