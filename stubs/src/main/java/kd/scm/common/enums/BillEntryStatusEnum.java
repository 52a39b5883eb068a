// Stand-in for the vendor SCM library's BillEntryStatusEnum: the status of a bill's line (combo entrystatus).
package kd.scm.common.enums;

public enum BillEntryStatusEnum {
	COMMON("A");

	private final String val;

	BillEntryStatusEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
