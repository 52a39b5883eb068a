package kd.sdk.scm.sou.entity;

import java.util.Map;
import java.util.Set;

/**
 * Arguments of the data source of the compare assistant: the quote entity, its filter (field -> operator -> value),
 * the order, the fields left out and the fields to read. Besides the fields of the assistant's entries, the quote
 * lines carry the supplier's name and the precisions of the settlement currency. The supplier totals are grouped by
 * supplier, sum the settled tax amount and are ordered by it; the quote lines are ordered by the adoption rule.
 */
public class SouCompareAssistantDoingArgs {
	private final String entityName;
	private final Map<String, Map<String, Object>> params;
	private final String orderBys;
	private final Map<String, Character> blackListMap;
	private final Set<String> selects;
	private String[] quoteOrderBy = { "srcentryid" };
	private Map<String, Object> result;

	public SouCompareAssistantDoingArgs(String entityName, Map<String, Map<String, Object>> params, String orderBys,
			Map<String, Character> blackListMap, Set<String> selects) {
		this.entityName = entityName;
		this.params = params;
		this.orderBys = orderBys;
		this.blackListMap = blackListMap;
		this.selects = selects;
		if (selects != null) {
			if (!selects.contains("supplier") && selects.stream().noneMatch(select -> select.endsWith(" supplier"))) {
				selects.add("supplier");
			}
			selects.add("supplier.name supplierName");
			selects.add("supplier.simplename simplename");
			selects.add("curr.priceprecision settlepriceprecision");
			selects.add("curr.amtprecision settleamtprecision");
		}
	}

	public String getEntityName() {
		return entityName;
	}

	public Map<String, Map<String, Object>> getParams() {
		return params;
	}

	public String getOrderBys() {
		return orderBys;
	}

	public Map<String, Character> getBlackListMap() {
		return blackListMap;
	}

	public Set<String> getSelects() {
		return selects;
	}

	public String[] getSupGroupBy() {
		return new String[] { "supplier", "supplierName", "simplename" };
	}

	public String getSupSumProperty() {
		return "settletaxamount";
	}

	public String[] getSupOrderBy() {
		return new String[] { "settletaxamount" };
	}

	public String[] getQuoteOrderBy() {
		return quoteOrderBy;
	}

	public void setQuoteOrderBy(String[] quoteOrderBy) {
		this.quoteOrderBy = quoteOrderBy;
	}

	public Map<String, Object> getResult() {
		return result;
	}

	public void setResult(Map<String, Object> result) {
		this.result = result;
	}
}
