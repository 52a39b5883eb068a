// Stand-in for the vendor SCM library's SupBidStatusEnum: the status of a supplier on a bid bill (combo supentrystatus).
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum SupBidStatusEnum {
	BEEXAMINING("A", ResManager.loadKDString("待审核", "SupBidStatusEnum_0", "scm-common")),
	BEENEXAMINED("B", ResManager.loadKDString("已资审", "SupBidStatusEnum_1", "scm-common")),
	HAVEREFUSED("C", ResManager.loadKDString("已拒绝", "SupBidStatusEnum_2", "scm-common")),
	RECEIPTDEPOSIT("D", ResManager.loadKDString("已交保证金", "SupBidStatusEnum_3", "scm-common")),
	NOTBIDDING("E", ResManager.loadKDString("未参与", "SupBidStatusEnum_4", "scm-common")),
	WINTHEBID("F", ResManager.loadKDString("中标", "SupBidStatusEnum_5", "scm-common")),
	FAILTHEBID("G", ResManager.loadKDString("落标", "SupBidStatusEnum_6", "scm-common"));

	private final String val;
	private final String name;

	SupBidStatusEnum(String val, String name) {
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
	public static SupBidStatusEnum fromVal(String val) {
		for (SupBidStatusEnum e : values()) {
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
