/*
 * Default source of recent purchase prices for the comparison tool. It queries pur_order rows for
 * the given materials inside a date window, skips disposable materials, and returns at most TOP
 * rows, newest first. The select list comes from matching the comparison tool's recentprice_entry
 * fields against the order header and its material entry.
 */
package kd.scm.sou.formplugin.ext.imp;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.InquiryUtil;
import kd.sdk.scm.sou.entity.SouCompareAssiRecentPriceArgs;
import kd.sdk.scm.sou.extpoint.ISouCompareAssistantRecentPriceSource;

import org.apache.poi.util.StringUtil;

public class DefaultSouCompareAssistantRecentPriceSource implements ISouCompareAssistantRecentPriceSource {
	/**
	 * 取最近时间数量
	 */
	private static final int TOP = 10;

	@Override
	public void doGetData(SouCompareAssiRecentPriceArgs args) {
		String entityName = "pur_order";
		String entryEntityName = "materialentry";
		String orderBys = "billdate desc,billno";
		// A constant-true seed lets every condition be chained with and.
		QFilter qfilter = new QFilter("1", "=", 1);
		qfilter.and("materialentry.material", "in", args.getMaterialPkIds());
		Date date = new Date();
		// 过滤月份
		String monthnumStr = args.getMonthnumStr();
		// The window ends at today's end and starts monthnum minus one months back, so "3" looks
		// back two months. Zero or negative is passed unchanged, a blank value means 24 months,
		// and non-numeric text makes parseInt throw NumberFormatException.
		if (null != monthnumStr && monthnumStr.trim().length() > 0) {
			int monthnum = Integer.parseInt(monthnumStr);
			qfilter.and("billdate", "<=", DateUtil.getFormatDateEndMaxDate(date));
			qfilter.and("billdate", ">=", DateUtil.getPreviousSomeMonth(date, monthnum > 0 ? monthnum - 1 : monthnum));
		} else {
			qfilter.and("billdate", "<=", DateUtil.getFormatDateEndMaxDate(date));
			qfilter.and("billdate", ">=", DateUtil.getPreviousSomeMonth(date, 24));
		}
		qfilter.and("materialentry.material.isdisposable","=",Boolean.FALSE);
		Set<String> selectList = getSelectLists(args.getSelects(), args.getBlackListMap(), entityName, entryEntityName);
		String selects = StringUtil.join(selectList.toArray(), ",");
		QFilter[] qfArray = new QFilter[] { qfilter };
		DynamicObjectCollection querydycols = QueryServiceHelper.query(entityName, selects, qfArray, orderBys, TOP);
		args.setResult(querydycols);
	}

	private Set<String> getSelectLists(Set<String> selectList, Map<String, Character> blackListMap, String entityName,
			String entryEntityName) {
		// Fills and returns the caller's own set: first from the order header properties, then
		// from the entry properties only when the order type has that entry, both passes using
		// marker "3".
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("sou_comparetool");
		EntityType recentpriceEntry = dataEntityType.getAllEntities().get("recentprice_entry");

		MainEntityType orderType = EntityMetadataCache.getDataEntityType(entityName);
		EntityType materialentry = orderType.getAllEntities().get(entryEntityName);

		InquiryUtil.wrapSelectsByEntryPro(recentpriceEntry.getProperties(), selectList, null, blackListMap,
				orderType.getProperties(), "3");
		if (materialentry != null) {
			InquiryUtil.wrapSelectsByEntryPro(recentpriceEntry.getProperties(), selectList, null, blackListMap,
					materialentry.getProperties(), "3");
		}
		return selectList;
	}
}
