// Stand-in for the vendor SCM library's SouOpenTypeEnum: how an inquiry opens its quotes (combo opentype of sou_inquiry).
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum SouOpenTypeEnum {
	VISIBLE_AUTOOPEN("1", ResManager.loadKDString("明标自动开标", "SouOpenTypeEnum_0", "scm-common")),
	VISIBLE_MANUALOPEN("2", ResManager.loadKDString("明标手动开标", "SouOpenTypeEnum_1", "scm-common")),
	INVISIBLE_AUTOOPEN("3", ResManager.loadKDString("暗标自动开标", "SouOpenTypeEnum_2", "scm-common")),
	INVISIBLE_MANUALOPEN("4", ResManager.loadKDString("暗标手动开标", "SouOpenTypeEnum_3", "scm-common"));

	private final String val;
	private final String name;

	SouOpenTypeEnum(String val, String name) {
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
	public static SouOpenTypeEnum fromVal(String val) {
		for (SouOpenTypeEnum e : values()) {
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
