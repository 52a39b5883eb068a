// Stand-in for the vendor SCM library's OrgTypeEnum: the functions of an org (the views of the org structure).
package kd.scm.common.enums;

public enum OrgTypeEnum {
	PURCHASE("02"), ACCOUNTING("10");

	private final String val;

	OrgTypeEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
