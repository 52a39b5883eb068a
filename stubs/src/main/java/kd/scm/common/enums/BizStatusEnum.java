// Stand-in for the vendor SCM library's BizStatusEnum: the business status of an inquiry or quote (combo bizstatus).
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum BizStatusEnum {
	ENROLMENT("A", ResManager.loadKDString("报价中", "BizStatusEnum_0", "scm-common")),
	OPENEDTHEBID("B", ResManager.loadKDString("已开标", "BizStatusEnum_1", "scm-common")),
	CONFIRMED("C", ResManager.loadKDString("已定标", "BizStatusEnum_2", "scm-common")),
	EXECUTED("D", ResManager.loadKDString("已执行", "BizStatusEnum_3", "scm-common")),
	END("E", ResManager.loadKDString("已终止", "BizStatusEnum_4", "scm-common")),
	UNKNOW("", ResManager.loadKDString("未知", "BizStatusEnum_5", "scm-common"));

	private final String val;
	private final String name;

	BizStatusEnum(String val, String name) {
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
	public static BizStatusEnum fromVal(String val) {
		for (BizStatusEnum e : values()) {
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
