package kd.sdk.scm.sou.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Arguments of the recent-price extension of the compare assistant: the materials, the months to look back, the
 * fields to read and leave out; the implementation sets the rows it read.
 */
public class SouCompareAssiRecentPriceArgs {
	private final List<Object> materialPkIds;
	private final String monthnumStr;
	private final Map<String, Character> blackListMap;
	private final Set<String> selects;
	private DynamicObjectCollection result;

	public SouCompareAssiRecentPriceArgs(List<Object> materialPkIds, String monthnumStr, Map<String, Character> blackListMap,
			Set<String> selects) {
		this.materialPkIds = materialPkIds;
		this.monthnumStr = monthnumStr;
		this.blackListMap = blackListMap;
		this.selects = selects;
	}

	public List<Object> getMaterialPkIds() {
		return materialPkIds;
	}

	public String getMonthnumStr() {
		return monthnumStr;
	}

	public Map<String, Character> getBlackListMap() {
		return blackListMap;
	}

	public Set<String> getSelects() {
		return selects;
	}

	public DynamicObjectCollection getResult() {
		return result;
	}

	public void setResult(DynamicObjectCollection result) {
		this.result = result;
	}
}
