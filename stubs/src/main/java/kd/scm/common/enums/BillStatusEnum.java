// Stand-in for the vendor SCM library's BillStatusEnum: the status of a bill (combo billstatus).
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum BillStatusEnum {
	SAVE("A", ResManager.loadKDString("暂存", "BillStatusEnum_0", "scm-common")),
	SUBMIT("B", ResManager.loadKDString("已提交", "BillStatusEnum_1", "scm-common")),
	AUDIT("C", ResManager.loadKDString("已审核", "BillStatusEnum_2", "scm-common"));

	private final String val;
	private final String name;

	BillStatusEnum(String val, String name) {
		this.val = val;
		this.name = name;
	}

	public String getVal() {
		return val;
	}

	public String getName() {
		return name;
	}

	/** The constant with this value, or null. */
	public static BillStatusEnum fromVal(String val) {
		for (BillStatusEnum e : values()) {
			if (e.val.equals(val)) {
				return e;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return val;
	}
}
