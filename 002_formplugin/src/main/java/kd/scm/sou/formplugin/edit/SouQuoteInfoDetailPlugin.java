/*
 * Builds an HTML quote comparison table for one comparison bill and its inquiry, then shows it in
 * a rich text editor. The HTML template comes from form metadata, and its {entity$property}
 * placeholders decide which fields are queried from the comparison bill and from the quotes.
 * prevParseTemplate must run before combineInfo. It loads the quotes and groups them by source
 * entry and supplier. It also expands the template's supplier, turn and value cells into one
 * column per supplier and turn, renaming placeholders to {supplierId+property+turn}. combineInfo
 * then builds one placeholder-to-value map per comparison row, and decorateContent clones the
 * value row once per map and fills it.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.HtmlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.pds.common.util.PdsNoticeTplUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SouQuoteInfoDetailPlugin extends AbstractFormPlugin {

	/**
	 * Braces wrap every placeholder and the dollar sign separates the entity from the property, as
	 * in {sou_quote$price}.
	 */
	private static final String LEFT_BRACE = "{";
	private static final String RIGHT_BRACE = "}";
	private static final String DOLLAR = "$";

	@Override
	public void afterCreateNewData(EventObject e) {
		// billId is the comparison bill id and inquiryno the inquiry number; if either is missing,
		// decorateContent yields an empty string for the editor.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object billId = formShowParameter.getCustomParams().get("billId");
		String inquiryno = (String) formShowParameter.getCustomParams().get("inquiryno");
		String content = decorateContent(billId, inquiryno);
		RichTextEditor richText = this.getControl("richtexteditorap");
		richText.setText(content);
		this.getView().updateView();
	}

	/**
	 * 修饰内容
	 */
	private String decorateContent(Object billId, String inquiryNo) {
		String template = getTemplate();
		// 获取模板中包含的实体
		if (StringUtils.isNotBlank(template)) {
			Set<String> entityKeys = PdsNoticeTplUtil.getEntityKeySetByTpl(template);
			// 模板中的实体与属性Map
			Map<String, Set<String>> entityPropertyMap = getEntityPropertyMap(template, entityKeys, false);
			// The missing-parameter check comes after the template parse, so a valid template
			// still gives an empty editor when either value is absent.
			if (billId == null || inquiryNo == null) {
				return "";
			}
			Set<String> comparePropertys = entityPropertyMap.get("sou_compare");
			if (comparePropertys == null) {
				// With no comparison fields in the template there is nothing to fill, so the
				// template is shown unfilled.
				return template;
			}
			// combineInfo reads materialentry.srcentryid to link each comparison row to its
			// quotes, so it is always queried, as is inquiryno.
			comparePropertys.add("inquiryno");
			comparePropertys.add("materialentry.srcentryid");
			// 比价单
			DynamicObjectCollection souCompareBill = QueryServiceHelper.query("sou_compare",
					StringUtils.join(comparePropertys.toArray(), ","),
					new QFilter[] { new QFilter("id", "=", billId) });
			// Both maps are filled by prevParseTemplate and read by combineInfo, so that call
			// order must hold.
			Map<String, String> inquryMap = new HashMap<>();
			Map<String, Map<Long, List<DynamicObject>>> entryQuoteInfoMap = new HashMap<>(); // key:srcentryid key:供应商id
																								// value:报价单行数组
			// 模板Document对象类
			Document document = Jsoup.parse(template);
			// 获取到报价单的数据
			Map<String, String> valuePprecisionMap = prevParseTemplate(document, inquiryNo, entityPropertyMap,
					entryQuoteInfoMap, inquryMap);
			// 组合最终信息
			List<Map<String, Object>> resultList = combineInfo(souCompareBill, entryQuoteInfoMap, inquryMap,
					entityPropertyMap);
			if (document != null) {
				// i counts across every table, so the shading alternates over all filled rows of
				// the document rather than restarting per table.
				int i = 0;
				Elements table = document.select("table");
				for (Element element : table) {
					Elements tr = element.select("tr");
					Element forthRow = element.getElementById("valuerow");
					if (tr != null && tr.size() > 0 && forthRow != null) {
						// 子明细
						for (Map<String, Object> map : resultList) {
							Element clone = forthRow.clone();
							// Rows 0, 2, 4 and so on get the grey background appended to any
							// existing style.
							if(i%2==0) {
								String style = clone.attr("style");
								style = style + "background-color:#F5F5F5;";
								clone.attr("style", style);
							}
							
							i++;
							// 整体替换
							String rowHtml = clone.outerHtml();
							Iterator<Entry<String, Object>> iterator = map.entrySet().iterator();
							while (iterator.hasNext()) {
								Entry<String, Object> next = iterator.next();
								// This is a plain string replace on the row HTML: a key such as
								// {123price2} or {sou_compare$qty} is swapped for its escaped
								// value, and keys absent from the row are skipped.
								if (rowHtml.contains(next.getKey())) {
									// The precision map gives, for a cell key, the key whose value
									// is the scale; e.g. a BigDecimal 12.345 with an Integer scale
									// of 2 becomes 12.35 by HALF_UP, and any other value types are
									// left unscaled.
									String precisionKey = valuePprecisionMap.get(next.getKey());
									Object cellValue = next.getValue();
									if (StringUtils.isNotBlank(precisionKey)) {
										Object precisition = map.get(precisionKey);
										if (cellValue instanceof BigDecimal && precisition instanceof Integer) {
											cellValue = ((BigDecimal) cellValue).setScale((Integer) precisition, RoundingMode.HALF_UP);
										}
									}
									// A null value leaves the cell empty.
									rowHtml = rowHtml.replace(next.getKey(),
											next.getValue() == null ? "" : StringEscapeUtils.escapeHtml(String.valueOf(cellValue)));
								}
							}
							// after() puts each new row directly below the template row, so later
							// rows land above earlier ones; combineInfo builds its list in reverse
							// query order, so the rows finally show in query order.
							forthRow.after(rowHtml);
						}
						// The template row is dropped once every row is in; with no results the
						// table keeps no value row.
						forthRow.remove();
					}
				}
				return document.outerHtml();
			}
		}
		return "";
	}

	/**
	 * 预先解析模板，找到供应商名称，轮次信息
	 */
	private Map<String, String> prevParseTemplate(Document document, String inquiryNo,
			Map<String, Set<String>> entityPropertyMap, Map<String, Map<Long, List<DynamicObject>>> entryQuoteInfoMap,
			Map<String, String> inquryMap) {
		// 报价单属性
		Set<String> quotePropertys = entityPropertyMap.get("sou_quote");
		// These fields are added in place to the template's quote field set, which combineInfo
		// later iterates too, so they also become value keys.
		quotePropertys.add("supplier.id");
		quotePropertys.add("supplier.name");
		quotePropertys.add("materialentry.quoturns");
		quotePropertys.add("auditdate");
		quotePropertys.add("materialentry.id");
		quotePropertys.add("materialentry.srcentryid");
		quotePropertys.add("turns");
		Map<String, String> valuePrecisionMap = new HashMap<>(1);
		// 获取该询价单的所有需要展示的报价信息
		DynamicObjectCollection quoteInfos = QueryServiceHelper.query("sou_quote",
				StringUtils.join(quotePropertys.toArray(), ","), new QFilter[] { new QFilter("inquiryno", "=", inquiryNo) },
				"supplier.id desc,materialentry.quoturns asc,auditdate desc");
		// 生成供应商名称
		Map<Long, String> supplierNameMap = new HashMap<>();
		Map<Long, Set<String>> supplierCount = new HashMap<>();
		// 去重信息
		Map<Long, Set<String>> dumpQuote = new HashMap<>();
		// 通过解析明细生成需合并的列 key:供应商,value:报价轮次
		int colSpan = 0;
		// Rows arrive sorted by supplier id descending, quote turn ascending and audit date
		// descending. For each supplier only the first row per source entry and turn is kept.
		// colSpan counts distinct supplier-turn pairs, i.e. the number of value columns: supplier
		// A with turns 1 and 2 plus supplier B with turn 1 gives 3.
		for (DynamicObject quoteInfo : quoteInfos) {
			long supplierId = quoteInfo.getLong("supplier.id"); // 供应商id
			supplierNameMap.put(supplierId, quoteInfo.getString("supplier.name")); // 供应商名称
			String srcEntryId = quoteInfo.getString("materialentry.srcentryid");
			Set quoteTurns = getOrCreateSet(supplierCount, supplierId);
			Set quoEntryIdSet = getOrCreateSet(dumpQuote, supplierId);
			String dumpKey = srcEntryId + '-' + quoteInfo.getString("turns");
			if (quoEntryIdSet.contains(dumpKey)) { // 同一分录同一轮次只保留一条
				continue;
			}
			quoEntryIdSet.add(dumpKey);
			if (!quoteTurns.contains(quoteInfo.getString("turns"))) {
				colSpan++;
			}
			quoteTurns.add(quoteInfo.getString("turns")); // 轮次信息
			// Maps the quote entry id to its source entry id; combineInfo uses this to go from a
			// comparison row's srcentryid to the key of entryQuoteInfoMap.
			inquryMap.put(quoteInfo.getString("materialentry.id"), srcEntryId);
			groupQuoteInfo(srcEntryId, supplierId, entryQuoteInfoMap, quoteInfo);
		}
		// 获取到供应商这一行
		Elements table = document.select("table");
		Set<String> priceInfoSet = new HashSet<>(1024);
		Set<String> quoteValueInfos = null;
		for (Element element : table) {
			Elements tr = element.select("tr");
			Element supplierlist = element.getElementById("supplierlist"); // 供应商这一行模版
			// Only a table holding a supplierlist element is expanded; that header's colspan is
			// multiplied by colSpan so it spans every value column.
			Element forthRow = element.getElementById("valuerow");
			// 其次需要找到报价单的实体和相应的属性，供应商 供应商编号，报价次数，重复进行遍历相应的供应商的所有信息
			if (tr != null && tr.size() > 0 && supplierlist != null) {
				// 处理开始列
				dealColSpan(supplierlist, colSpan);
				// 处理报价信息
				priceInfoSet.add("sou_quote");
				// With isFullText the scan of the value row yields whole texts such as
				// sou_quote$price, which the template also uses as the value cells' element ids.
				priceInfoSet.add("sou_compare");
				Map<String, Set<String>> quoteInfoTdId = getEntityPropertyMap(forthRow.outerHtml(), priceInfoSet, true);
				quoteValueInfos = new HashSet<>();
				// 获取所有的报价信息行的ID元素
				Iterator<Entry<String, Set<String>>> iterator1 = quoteInfoTdId.entrySet().iterator();
				Set<String> quotePropertySets = quoteInfoTdId.get("sou_quote");
				while (iterator1.hasNext()) {
					Entry<String, Set<String>> next = iterator1.next();
					quoteValueInfos.addAll(next.getValue());
				}
				List<Element> quoteTds = new ArrayList<>(1);
				// 从表格中获取到相应的数据
				if (quoteValueInfos != null) {
					// Each placeholder text is looked up as an element id, and texts with no such
					// element are skipped.
					for (String quoteValueInfo : quoteValueInfos) {
						Element elementById = element.getElementById(quoteValueInfo);
						if (elementById == null) {
							continue;
						}
						quoteTds.add(elementById);
					}
				}
				Element suppliername = element.getElementById("suppliername");
				Element quotenum = element.getElementById("quotenum");
				if (suppliername != null) {
					// Supplier headers, turn headers and value cells are all appended in this one
					// nested loop, supplier then turn, which keeps them in column step; supplier
					// order follows the HashMap, not the query.
					Iterator<Entry<Long, Set<String>>> iterator = supplierCount.entrySet().iterator();
					while (iterator.hasNext()) {
						Entry<Long, Set<String>> next = iterator.next();
						// 克隆供应商标签
						Element supplierName = suppliername.clone();
						supplierName.removeAttr("id");
						// Each supplier header spans that supplier's turn count times the template
						// colspan.
						dealColSpan(supplierName, next.getValue().size());
						String supplierValue = supplierNameMap.get(next.getKey());
						supplierName = replaceSpanText(supplierName, "{supplier}", supplierValue);
						suppliername.parent().appendChild(supplierName);
						// 报价轮次的生成
						String[] turns = next.getValue().toArray(new String[0]);
						// Turn headers are only added when there are value cells to clone.
						if (quoteTds != null && quoteTds.size() > 0) {
							for (String quoteNumValue : turns) {
								Element quotenumClon = quotenum.clone();
								quotenumClon.removeAttr("id");
								quotenumClon = replaceSpanText(quotenumClon, "{turns}", quoteNumValue);
								quotenum.parent().appendChild(quotenumClon);
								// 克隆对应的报价单相关信息同时替换相应的值
								Iterator<Element> iterator2 = quoteTds.iterator();
								while (iterator2.hasNext()) {
									Element quoteTd = iterator2.next();
									if (quoteTd == null) {
										continue;
									}
									// 获取相应ID的attr属性进行替换
									Element priceClone = quoteTd.clone();
									String property = priceClone.attr("id");
									// 删除原来的标签
									priceClone.removeAttr("id");
									if (StringUtils.isNotBlank(property)) {
										// An id such as sou_quote$price gives entrys [sou_quote,
										// price].
										String[] entrys = property.split("\\$");
										if (entrys.length > 1) {
											String aClass = priceClone.attr("class");
											// The class names the placeholder that holds this
											// cell's scale. If it is not a quote field of the
											// value row, the cell stays a single unexpanded cell:
											// its key maps to the class as it is, and it leaves
											// quoteTds, so it is neither cloned nor removed.
											if (StringUtils.isNotBlank(aClass)) {
												String replace = aClass.replace(LEFT_BRACE, "").replace(RIGHT_BRACE, "");
												String[] classInfos = replace.split("\\$");
												if (classInfos.length > 1) {
													if (!quotePropertySets.contains(replace)) {
														valuePrecisionMap.put(LEFT_BRACE + property + RIGHT_BRACE,
																priceClone.attr("class"));
														quoteTd.removeAttr("id");
														iterator2.remove();
														continue;
													}
													// Otherwise the class is renamed per supplier and
													// turn, e.g. {sou_quote$scale} for supplier 123 and
													// turn 2 becomes {123scale2}, and the cell's renamed
													// key is mapped to it.
													priceClone.attr("class",
															LEFT_BRACE + next.getKey() + classInfos[1]
																	+ quoteNumValue + RIGHT_BRACE);
													valuePrecisionMap.put(
															LEFT_BRACE + next.getKey() + entrys[1] + quoteNumValue
																	+ RIGHT_BRACE,
															priceClone.attr("class"));
												}
											}
											// Renames the placeholder in the span text, e.g.
											// {sou_quote$price} becomes {123price2}, matching the
											// keys combineInfo writes.
											priceClone = replaceSpanText(priceClone, LEFT_BRACE + entrys[0] + DOLLAR,
													LEFT_BRACE + next.getKey());
											priceClone = replaceSpanText(priceClone, RIGHT_BRACE,
													quoteNumValue + RIGHT_BRACE);
											quoteTd.parent().appendChild(priceClone);
										}
									}
								}
							}
						}
					}
					// The templates are removed only after all clones exist, since every clone is
					// copied from them.
					suppliername.remove();
					quotenum.remove();
					for (Element quoteTd : quoteTds) {
						if (quoteTd == null) {
							continue;
						}
						quoteTd.remove();
					}
				}
			}
		}
		return valuePrecisionMap;
	}

	/**
	 * 替换相应的字符串文本
	 */
	private Element replaceSpanText(Element element, String oldValue, String value) {
		// Only text inside span elements is rewritten, including the element itself when it is a
		// span; with no span the element comes back unchanged. Setting a span's text replaces its
		// children with that plain text. A null value becomes empty.
		Elements spans = element.select("span");
		List<Element> elements = new ArrayList<>(1);
		value = value == null ? "" : value;
		oldValue = oldValue == null ? "" : oldValue;
		if (spans == null) {
			elements.add(element);
			return element;
		} else {
			elements.addAll(spans);
		}
		for (Element el : elements) {
			if (el != null && el.text() != null) {
				String replace = el.text().replace(oldValue, value);
				el.text(replace);
			}
		}
		return element;
	}

	/**
	 * 分组报价单
	 */
	private void groupQuoteInfo(String srcEntryId, long supplierId,
			Map<String, Map<Long, List<DynamicObject>>> entryQuoteInfoMap, DynamicObject quoteInfo) {
		// Builds source entry id, then supplier id, then quote rows, creating each level on first
		// use; rows keep query order.
		Map<Long, List<DynamicObject>> supplierQuoteInfoMap = entryQuoteInfoMap.get(srcEntryId);
		if (supplierQuoteInfoMap == null) {
			supplierQuoteInfoMap = new HashMap<>(1);
			entryQuoteInfoMap.put(srcEntryId, supplierQuoteInfoMap);
		}
		List<DynamicObject> supplierQuoteInfos = supplierQuoteInfoMap.get(supplierId);
		if (supplierQuoteInfos == null) {
			supplierQuoteInfos = new ArrayList<>(1);
			supplierQuoteInfoMap.put(supplierId, supplierQuoteInfos);
		}
		supplierQuoteInfos.add(quoteInfo);
	}

	/**
	 * 处理列数据
	 */
	private void dealColSpan(Element el, int num) {
		// Multiplies the existing colspan, or 1 when it is absent, by num: colspan 2 and num 3
		// give 6. A non-numeric colspan throws NumberFormatException.
		String colspan = el.attr("colspan");
		Integer col = 1;
		if (StringUtils.isNotBlank(colspan)) {
			col = Integer.valueOf(colspan);
		}
		el.attr("colspan", String.valueOf(num * col));
	}

	/**
	 * 获取到集合下的子元素
	 * 
	 * @param storeMap 保存信息的map
	 * @param infoKey  key信息
	 * @return 供应商集合
	 */
	private Set getOrCreateSet(Map<Long, Set<String>> storeMap, Long infoKey) {
		Set<String> setInfo = storeMap.get(infoKey);
		if (setInfo == null) {
			// LinkedHashSet keeps insertion order, so turns are listed in first-seen order.
			setInfo = new LinkedHashSet<>();
			storeMap.put(infoKey, setInfo);
		}
		return setInfo;
	}

	/**
	 * 通过正则获取相应的实体与属性集合
	 */
	private Map<String, Set<String>> getEntityPropertyMap(String template, Set<String> entityKeys,
			boolean isFullText) {
		// 模板中包含的实体与属性
		Map<String, Set<String>> resultMap = new HashMap<>(16);
		if (template == null || "".equals(template)) {
			return resultMap;
		}
		// Each {…} token is split on $, and its entity part must be in entityKeys, otherwise it is
		// skipped; every token is skipped when entityKeys is null. {sou_quote$price} adds price,
		// or the whole sou_quote$price with isFullText. Without isFullText, a token without $ only
		// creates an empty set.
		String regex = "\\{[^}]*\\}"; // 需要提取的文本
		// 创建一个Pattern实例
		Pattern p = Pattern.compile(regex);
		// 创建Matcher类的实例，将标识符与节点文本作为参数传入
		Matcher m = p.matcher(template);
		// 遍历文本中的节点
		while (m.find()) {
			String g = m.group();
			String fieldContext = g.substring(1, g.length() - 1);
			String[] proTexts = fieldContext.split("\\$");
			if (entityKeys == null || !entityKeys.contains(proTexts[0])) {
				continue;
			}
			// 属性名
			Set<String> propertySets = resultMap.get(proTexts[0]);
			if (propertySets == null) {
				propertySets = new LinkedHashSet<>();
				resultMap.put(proTexts[0], propertySets);
			}
			if (proTexts.length > 1 && !isFullText) {
				propertySets.add(proTexts[1]);
			} else if (isFullText) {
				propertySets.add(fieldContext);
			}
		}
		return resultMap;
	}

	/**
	 * 获取模板
	 */
	private String getTemplate() {
		FormMetadata quoteMetaData = MetaDataUtil.getFormMetaData("sou_quoteinfo_detail");
		List<ControlAp<?>> items = quoteMetaData.getItems();
		String template = "";
		// If several controls have the key htmlap the last one wins; with none the template is
		// empty.
		for (ControlAp<?> item : items) {
			if ("htmlap".equals(item.getKey())) {
				template = ((HtmlAp) item).getHtmlContent();
			}
		}
		return template;
	}

	/**
	 * 组合最终的信息
	 */
	private List<Map<String, Object>> combineInfo(DynamicObjectCollection souCompareBill,
			Map<String, Map<Long, List<DynamicObject>>> entryQuoteInfoMap, Map<String, String> inquryMap,
			Map<String, Set<String>> entityPropertyMap) {
		// 遍历比价单数据，得到需要的数据
		List<Map<String, Object>> list = new ArrayList<>();
		// 比价单属性
		Set<String> propertys = entityPropertyMap.get("sou_compare");
		// 报价单属性
		Set<String> quotePropertys = entityPropertyMap.get("sou_quote");
		// Properties come from the query result type, so only template fields the query returned
		// become keys, each as {sou_compare$name}.
		DataEntityPropertyCollection properties = souCompareBill.getDynamicObjectType().getProperties();
		Map<String, Object> map = null;
		if (propertys == null || propertys.size() < 1) {
			return list;
		}
		// Iterating backwards pairs with the insertion order in decorateContent, so rows end up
		// shown in query order.
		for (int i = souCompareBill.size() - 1; i >= 0; i--) {
			DynamicObject row = souCompareBill.get(i);
			map = new HashMap<>();
			for (IDataEntityProperty property : properties) {
				if (propertys.contains(property.getName())) {
					map.put("{sou_compare$" + property.getName() + "}", row.get(property.getName()));
				}
			}
			// 放报价单的属性数据
			String srcentryid = row.getString("materialentry.srcentryid");
			String inquiryEntryId = inquryMap.get(srcentryid);
			Map<Long, List<DynamicObject>> quoteInfoMap = entryQuoteInfoMap.get(inquiryEntryId);
			// A comparison row with no grouped quotes is left out of the output entirely.
			if (quoteInfoMap == null) {
				continue;
			}
			// 按供应商遍历，键为{供应商id+属性+轮次}
			Iterator<Entry<Long, List<DynamicObject>>> iterator = quoteInfoMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<Long, List<DynamicObject>> next = iterator.next();
				if (next == null) {
					continue;
				}
				for (DynamicObject quoteInfo : next.getValue()) {
					String turns = quoteInfo.getString("turns");
					DataEntityPropertyCollection quoteInfoProperties = quoteInfo.getDataEntityType().getProperties();
					for (String property : quotePropertys) {
						if (!quoteInfoProperties.containsKey(property)) {
							continue;
						}
						Object propertyValue = quoteInfo.get(property);
						// The key joins supplier id, property and turn with no separator, e.g.
						// {123price2}; fields missing from the quote row's type are skipped.
						map.put(LEFT_BRACE + next.getKey() + property + turns + RIGHT_BRACE, propertyValue);
					}
				}
			}
			list.add(map);
		}
		return list;
	}

}
