// Stand-in for the vendor SCM library's SouSupScopeEnum: the supplier scope of an inquiry (combo supscope).
package kd.scm.common.enums;

public enum SouSupScopeEnum {
	SPECIFIED("2");

	private final String val;

	SouSupScopeEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
