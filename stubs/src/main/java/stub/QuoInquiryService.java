// Replacement of the quote module's inquiry service (IQuoInquiryService.verifyQuote), answering from the store:
// quoting is open on an audited inquiry awaiting quotes before its end date; on an inquiry with specified suppliers
// (supscope "2") each given supplier must have a selected row in "entryentity" whose deadline has not passed.
package stub;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;

public final class QuoInquiryService {
	private QuoInquiryService() {
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> verifyQuote(Object[] args) {
		DynamicObject inquiry = Store.get("sou_inquiry", args[0]);
		Date now = TimeServiceHelper.now();
		String message = null;
		if (inquiry == null) {
			message = ResManager.loadKDString("询价单不存在。", "QuoInquiryService_0", "scm-stub");
		} else if (!"C".equals(inquiry.getString("billstatus")) || !"A".equals(inquiry.getString("bizstatus"))) {
			message = ResManager.loadKDString("询价单不是待报价状态，不能报价。", "QuoInquiryService_1", "scm-stub");
		} else if (inquiry.getDate("enddate") == null || inquiry.getDate("enddate").before(now)) {
			message = ResManager.loadKDString("已过报价截止时间，不能报价。", "QuoInquiryService_2", "scm-stub");
		} else if (args.length > 1 && args[1] != null && "2".equals(inquiry.getString("supscope"))) {
			for (Long supplierId : (List<Long>) args[1]) {
				boolean invited = inquiry.getDynamicObjectCollection("entryentity").stream()
						.anyMatch(row -> row.getLong("supplier_id") == supplierId && row.getBoolean("canshow")
								&& (row.getDate("deadline") == null || !row.getDate("deadline").before(now)));
				if (!invited) {
					message = ResManager.loadKDString("供应商不在询价单的参与供应商中，或已过其报价截止时间。", "QuoInquiryService_3", "scm-stub");
				}
			}
		}
		Map<String, Object> result = new HashMap<>(2);
		result.put("succed", String.valueOf(message == null));
		result.put("message", message == null ? "" : message);
		return result;
	}
}
