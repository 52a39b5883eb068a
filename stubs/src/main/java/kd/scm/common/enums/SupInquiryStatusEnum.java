// Stand-in for the vendor SCM library's SupInquiryStatusEnum: a supplier's own status on an inquiry (inquiry entry
// "entryentity" field "supentrystatus"; blank while it takes part).
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum SupInquiryStatusEnum {
	NOTQUOTEDPRICE("C", ResManager.loadKDString("不报价", "SupInquiryStatusEnum_0", "scm-common"));

	private final String val;
	private final String name;

	SupInquiryStatusEnum(String val, String name) {
		this.val = val;
		this.name = name;
	}

	public String getVal() {
		return val;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return val;
	}
}
