/*
 * Static helpers for the inquiry comparison tool. They read entity metadata to find supplier price
 * columns and to map inquiry fields onto comparison fields, and they build nested filter maps. In
 * those maps each field name keys an operator-to-value map. The maps are used to query inquiry
 * bills by number, optionally by title.
 */
package kd.scm.sou.formplugin.ext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.PriceProp;
import kd.bos.form.container.Container;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.sou.common.SouCompareToolUtil;
import kd.scm.sou.formplugin.AbstractSouCompareBatchPlugin;

import org.apache.poi.util.StringUtil;

/**
 * 采纳辅助
 */
public class AdoptionHelper {
	/**
	 * 询价比价表存有的供应商报价报价字段
	 */
	private static final String INQUIRY_ENTRYTITY = "inquiry_entry";

	/**
	 * 获取询价比价表单中存放的供应商报价字段
	 */
	public static List<String> getSupQuoNumColumn() {
		// Scans the inquiry_entry properties of sou_comparetool and keeps price properties whose
		// names end in "supprice" plus digits. For example, "supprice1" and "xsupprice12" match,
		// while "supprice" with no digits does not.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("sou_comparetool");
		EntityType entityType = dataEntityType.getAllEntities().get(INQUIRY_ENTRYTITY);
		DataEntityPropertyCollection properties = entityType.getProperties();
		List<String> result = new ArrayList<>(8);
		for (IDataEntityProperty property : properties) {
			if (property.getName().matches("\\w{0,}supprice\\d+") && property instanceof PriceProp) {
				result.add(property.getName());
			}
		}
		return result;
	}

	/**
	 * 处理询价比价寻源单与询价单字段的映射关系 比价单以寻源单为准
	 * 
	 * @param compareInquiryEntryPro 比价单询价分录字段排除
	 * @param properties 询价单字段配置
	 * @param compareEntryWhiteProMap 比价单寻源单特殊字段映射
	 * @param prex 目前用于区分询价单与寻源单字段参数可选 
	 */
	public static Map<String, String> dealCompareProMap(DataEntityPropertyCollection inquiryProperties, Map<String, Character> compareInquiryEntryPro, DataEntityPropertyCollection properties, Map<String, String> compareEntryWhiteProMap, String prex) {
		// For each inquiry property not in the exclusion map, the target name comes from the
		// whitelist when it has one. Otherwise the property's own name is used, with a trailing
		// prex stripped. The pair is kept only if properties holds that target. For example, prex
		// "1" turns "price1" into "price". A whitelist entry wins even when its target is absent,
		// and the property is then skipped instead of falling back to its own name.
		Map<String, String> inquiryPropMap = new HashMap<>();
		for (IDataEntityProperty inquiryProperty : inquiryProperties) {
			if (!compareInquiryEntryPro.containsKey(inquiryProperty.getName())) {
				String key = compareEntryWhiteProMap.get(inquiryProperty.getName());
				IDataEntityProperty property = null;
				if (StringUtils.isNotEmpty(key)) {
					property = properties.get(key);
				} else {
					String propertyName = inquiryProperty.getName();
					if(StringUtils.isNotEmpty(prex)) {
						boolean endPrex = propertyName.endsWith(prex);
						if (endPrex) {
							// endsWith has been checked, so lastIndexOf finds the suffix itself
							// and only that suffix is removed.
							propertyName = propertyName.substring(0,propertyName.lastIndexOf(prex));
						}
					}
					property = properties.get(propertyName);
				}
				if (property != null) {
					inquiryPropMap.put(inquiryProperty.getName(), property.getName());
				}
			}
		}
		return inquiryPropMap;
	}

	/**
	 * 构建对于供应商报价单的过滤条件
	 */
	public static Map<String, Map<String, Object>> getQuoteDefaultParam(String billno) {
		// Selects quotes for the given inquiry number whose entry status is "A", whose price is
		// above zero and whose bill status is "C".
		Map<String, Map<String, Object>> quoParams = new HashMap<>();
		Map<String, Object> inquiryNoMap = new HashMap<>(1);
		inquiryNoMap.put("=", billno);
		quoParams.put("inquiryno", inquiryNoMap); // 询价单编号
		Map<String, Object> entryStatusMap = new HashMap<>(1);
		entryStatusMap.put("=", "A");
		quoParams.put("materialentry.entrystatus", entryStatusMap); // 分录标记为放弃的不选取
		Map<String, Object> priceStatusMap = new HashMap<>(1);
		priceStatusMap.put(">", BigDecimal.ZERO);
		quoParams.put("materialentry.price", priceStatusMap); // 金额为0的不选取
		Map<String, Object> statusMap = new HashMap<>(1);
		statusMap.put("=", "C");
		quoParams.put("billstatus",statusMap);//状态为提交状态的 
		return quoParams;
	}
	/**
	 * 根据询价单编号获取询价单数据
	 * @param billNo 询价单编号
	 * @param inquiryquopanel 报价单默认
	 * @param inquirybasepanel 询价单配置
	 * @param plugin 用户配置
	 * @param inquiryTitle 询价标题，为空时不过滤
	 */
	public static DynamicObject getInquiryObjByBillNo(String billNo, Container inquiryquopanel, Container inquirybasepanel, AbstractSouCompareBatchPlugin plugin, String inquiryTitle) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType("sou_inquiry");
		Set<String> selectsList = new HashSet<>(64);
		// With no plugin, only the three fixed fields below are selected.
		if (plugin != null) {
			plugin.wrapSelectsByContainer(inquiryquopanel, selectsList, type.getProperties());
			plugin.wrapSelectsByContainer(inquirybasepanel, selectsList, type.getProperties());
		}
		// Entries use "field alias" form, so the row exposes the organisation id as purorg and the
		// bill number as inquiryno.
		selectsList.add("org.id purorg"); // 采购组织
		selectsList.add("billno inquiryno"); // 单据编号
		selectsList.add("adoptrule"); // 采纳规则
		Map<String, Map<String, Object>> paramMap = new HashMap<>(1);
		Map<String, Object> billNoMap = new HashMap<>(1);
		billNoMap.put("=", billNo);
		paramMap.put("billno", billNoMap);
		// The title condition is added only when a title is given; otherwise the bill number alone
		// filters.
		if(StringUtils.isNotEmpty(inquiryTitle)) {
			Map<String, Object> billTitle = new HashMap<String,Object>();
			billTitle.put("=", inquiryTitle);
			paramMap.put("inquirytitle", billTitle);
		}
		// A set collects the fields, so a field also added by a container is joined only once.
		String selects = StringUtil.join(selectsList.toArray(), ",");
		DynamicObjectCollection inquiries = ORMUtil.queryDynamicObjectCollection("sou_inquiry", selects, paramMap);
		// With several matches the first row is returned; with none, null.
		return inquiries.size() > 0 ? inquiries.get(0) : null;
	}

	/**
	 * 获取询价单
	 * 
	 * @param inquiryNo
	 *            询价单编号
	 */
	public static DynamicObjectCollection getInquiryData(String inquiryNo) {
		// Filters on bill number only and delegates the query with an empty third argument.
		Map<String, Map<String, Object>> paramMap = new HashMap<>(1);
		Map<String, Object> inquiryNoMap = new HashMap<>(1);
		inquiryNoMap.put("=", inquiryNo);
		paramMap.put("billno", inquiryNoMap);
		return SouCompareToolUtil.getInquiryData("sou_inquiry", paramMap, "");
	}
}
