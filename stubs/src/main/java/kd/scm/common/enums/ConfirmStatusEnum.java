// Stand-in for the vendor SCM library's ConfirmStatusEnum: the confirmation status of a bill (combo cfmstatus).
package kd.scm.common.enums;

public enum ConfirmStatusEnum {
	UNCONFIRM("A");

	private final String val;

	ConfirmStatusEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
