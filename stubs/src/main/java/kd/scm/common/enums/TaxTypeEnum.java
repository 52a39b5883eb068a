// Stand-in for the vendor SCM library's TaxTypeEnum: the tax type of a bill (combo taxtype): which price the user
// enters and whether the tax is outside the price (added to it) or inside it (part of it).
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum TaxTypeEnum {
	/** Tax outside the price, the tax-inclusive price entered: price = taxprice / (1 + rate). */
	TAXSEXPRICE_INTAX("1", ResManager.loadKDString("含税单价录入", "TaxTypeEnum_0", "scm-common")),
	/** Tax outside the price, the price entered: taxprice = price * (1 + rate). */
	TAXSEXPRICE_EXTAX("2", ResManager.loadKDString("单价录入", "TaxTypeEnum_1", "scm-common")),
	/** Tax inside the price, the tax-inclusive price entered: price = taxprice * (1 - rate). */
	TAXSINPRICE_INTAX("3", ResManager.loadKDString("含税单价录入(价内税)", "TaxTypeEnum_2", "scm-common"));

	private final String val;
	private final String name;

	TaxTypeEnum(String val, String name) {
		this.val = val;
		this.name = name;
	}

	public String getVal() {
		return val;
	}

	public String getName() {
		return name;
	}
}
