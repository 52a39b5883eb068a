// Stand-in for the vendor SCM library's PbdBotpSwitchFun: the checks a BOTP push of sourcing bills must pass. Codes:
// '0' passed, '3' the bills come from different inquiries, '4' a bill is not audited.
package kd.scm.common.form;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class PbdBotpSwitchFun {
	public char check(DynamicObject[] bills) {
		Set<String> inquiries = new HashSet<>();
		for (DynamicObject bill : bills) {
			if (!"C".equals(bill.getString("billstatus"))) {
				return '4';
			}
			inquiries.add(bill.getString("inquiryno"));
		}
		return inquiries.size() > 1 ? '3' : '0';
	}
}
