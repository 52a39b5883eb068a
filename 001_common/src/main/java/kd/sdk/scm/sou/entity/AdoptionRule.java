package kd.sdk.scm.sou.entity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The adoption rule of the compare assistant: of the quote lines of one inquiry line it adopts those with the lowest
 * value by the rule (lowest tax price, lowest price, lowest tax amount, lowest amount), compared in the settlement
 * currency. Lines with the same lowest value are all adopted. Use: initRule, addCompareInfo, then adopt after each
 * quote line is added; getAdoptSet gives the adopted lines by their 1-based index.
 */
public class AdoptionRule {
	/** Lowest tax price. */
	public static final String TAXPRICE = "adopttaxprice";
	/** Lowest price. */
	public static final String PRICE = "adoptprice";
	/** Lowest tax amount. */
	public static final String TAXAMOUNT = "adopttaxamount";
	/** Lowest amount. */
	public static final String AMOUNT = "adoptamount";

	private DynamicObjectCollection quoteEntry;
	private Map<String, DynamicObject> quoteInfoMap;
	private String compareProperty;
	private BigDecimal lowest;
	private final Set<Integer> adoptSet = new LinkedHashSet<>();

	/**
	 * The rule of an inquiry's adoption rule value: "1" lowest tax price, "2" lowest price, "3" lowest tax amount, "4"
	 * lowest amount; a rule's own key (e.g. "adoptprice") is that rule; any other value is the lowest tax price.
	 */
	public String getRule(String adoptRule) {
		if (PRICE.equals(adoptRule) || TAXAMOUNT.equals(adoptRule) || AMOUNT.equals(adoptRule)) {
			return adoptRule;
		} else if ("2".equals(adoptRule)) {
			return PRICE;
		} else if ("3".equals(adoptRule)) {
			return TAXAMOUNT;
		} else if ("4".equals(adoptRule)) {
			return AMOUNT;
		}
		return TAXPRICE;
	}

	/** The settled quote field the rule compares. */
	protected String getCompareProperty(String adoptType) {
		if (PRICE.equals(adoptType)) {
			return "settleprice";
		} else if (TAXAMOUNT.equals(adoptType)) {
			return "settletaxamount";
		} else if (AMOUNT.equals(adoptType)) {
			return "settleamount";
		}
		return "settletaxprice";
	}

	/** The quote order of the rule: by inquiry line, then the compared value from the lowest. */
	public String[] getOrderByRule(String adoptType) {
		return new String[] { "srcentryid", getCompareProperty(adoptType) };
	}

	/**
	 * Starts the rule on the quote lines of one inquiry line.
	 *
	 * @param quoteEntry   the quote lines as they are added
	 * @param quoteInfoMap quote entry id -> the quote line read, with its settled values
	 */
	public void initRule(DynamicObjectCollection quoteEntry, Map<String, DynamicObject> quoteInfoMap) {
		this.quoteEntry = quoteEntry;
		this.quoteInfoMap = quoteInfoMap;
		this.lowest = null;
		this.adoptSet.clear();
	}

	/**
	 * Sets what is compared: the rule's field, or the given quote field when one is given.
	 */
	public void addCompareInfo(String adoptType, String compareProperty) {
		this.compareProperty = compareProperty != null ? compareProperty : getCompareProperty(adoptType);
	}

	/** Weighs the quote line added last against the lowest so far. */
	public void adopt() {
		if (quoteEntry == null || quoteEntry.isEmpty()) {
			return;
		}
		int index = quoteEntry.size();
		DynamicObject quote = quoteInfoMap == null ? null : quoteInfoMap.get(quoteEntry.get(index - 1).getString("entryid2"));
		Object value = quote == null ? null : quote.get(compareProperty);
		if (value == null) {
			return;
		}
		BigDecimal compared = new BigDecimal(value.toString());
		if (compared.signum() <= 0) {
			return;
		}
		int order = lowest == null ? -1 : compared.compareTo(lowest);
		if (order < 0) {
			lowest = compared;
			adoptSet.clear();
		}
		if (order <= 0) {
			adoptSet.add(index);
		}
	}

	/** The adopted quote lines, by their 1-based index. */
	public Set<Integer> getAdoptSet() {
		return Collections.unmodifiableSet(adoptSet);
	}
}
