// Stand-in for the vendor SCM library's BidStatusEnum: the status of a bid bill (combo bidstatus), declared in
// lifecycle order (callers compare constants).
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum BidStatusEnum {
	ENROLMENT("A", ResManager.loadKDString("报名中", "BidStatusEnum_0", "scm-common")),
	DEADLINE("B", ResManager.loadKDString("报名截止", "BidStatusEnum_1", "scm-common")),
	BEENEXAMINED("I", ResManager.loadKDString("已资审", "BidStatusEnum_2", "scm-common")),
	BIDDING("C", ResManager.loadKDString("竞价中", "BidStatusEnum_3", "scm-common")),
	EVALUATING("D", ResManager.loadKDString("评标中", "BidStatusEnum_4", "scm-common")),
	CONFIRMED("E", ResManager.loadKDString("已定标", "BidStatusEnum_5", "scm-common")),
	EXECUTED("F", ResManager.loadKDString("已执行", "BidStatusEnum_6", "scm-common")),
	END("G", ResManager.loadKDString("已终止", "BidStatusEnum_7", "scm-common")),
	PAUSED("H", ResManager.loadKDString("已暂停", "BidStatusEnum_8", "scm-common"));

	private final String val;
	private final String name;

	BidStatusEnum(String val, String name) {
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
	public static BidStatusEnum fromVal(String val) {
		for (BidStatusEnum e : values()) {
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
