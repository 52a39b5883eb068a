/*
 * Looks up earlier prices on audited "sou_compare" bills for the materials in the form's
 * "inquiry_entry" rows, and converts them into the form's settlement currency. getMinPrice groups
 * bill rows by material and quote currency and keeps the lowest converted tax price per material.
 * getLastComparePrice walks bill rows in date order so that the latest row per receiving org and
 * material wins, then converts it through the form's exchange table. Each public lookup builds its
 * own query filter with a date window from monthnum, defaulting to 24 months. exchangeTaxprice
 * shares a rate cache that lasts for one getLastComparePrice call.
 */
package kd.scm.sou.formplugin.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.OrgTypeEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExchangeHelper;
import kd.scm.common.util.OrgUtil;
import kd.scm.sou.formplugin.service.ISouCompareAssistantBatchService;

public class DefaultSouCompareAssistantBatchService implements ISouCompareAssistantBatchService {
	
	/**
	 * Records only missing or unusable exchange rates.
	 */
	private Log log = LogFactory.getLog(this.getClass().getName());
	
	/**
	 * Separator for composite keys and for the packed values in getLastComparePrice, which are
	 * later split by position.
	 */
	public static final String PARTITION = "_";

	@Override
	public Map<String, BigDecimal> getMinPrice(IDataModel model, int monthnum) {
		DynamicObjectCollection inquiryEntryCols = model.getEntryEntity("inquiry_entry");
		// Material ids come from each entry's "material1" field and feed the "in" condition of the
		// query.
		List<Long> materialIdList = DynamicObjectUtil.col2ListId(inquiryEntryCols, "material1");
		// settletaxprice is the row's tax price times its rate, e.g. 10 × 6.5 = 65; the loop below
		// reads only taxprice.
		String selectFields = "org,materialentry.quotecurr curr,materialentry.material material,materialentry.taxprice*materialentry.exrate settletaxprice,materialentry.taxprice taxprice";
		Map<String, BigDecimal> mat_priceMap = new HashMap<>();
		try (DataSet compareDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sou_compare",
				selectFields, new QFilter[] { this.buildMinFilter(materialIdList, monthnum) }, "billdate")) {
			// Grouping gives one row per material and currency pair, and each min is taken on its
			// own, so the two minimums may come from different bill rows.
			GroupbyDataSet groupDataSet = compareDataSet.groupBy(new String[] { "material", "curr" });
			DynamicObjectCollection compareCols = ORM.create()
					.toPlainDynamicObjectCollection(groupDataSet.min("settletaxprice").min("taxprice").finish());
			Object settCurr = model.getValue("curr");
			Object purOrg = model.getValue("purorg");
			// An unset purchase org or currency gives an empty map, even when bills matched.
			if ((null == purOrg) || (null == settCurr)) {
				return mat_priceMap;
			}
			DynamicObject purOrgObj = (DynamicObject) purOrg;
			DynamicObject settCurrObj = (DynamicObject) settCurr;
			for (DynamicObject compareCol : compareCols) {
				Object material = compareCol.get("material");
				Object curr = compareCol.get("curr");
				if ((null == material) || (null == curr)) {
					continue;
				}
				BigDecimal taxPrice = CommonUtil.getBigDecimalPro(compareCol.get("taxprice")); // 无汇率换算
				// Currency ids are compared as strings, so a Long pk and a Long curr match when
				// their values are equal.
				if (settCurrObj.getPkValue().toString().equals(curr.toString())) { // 相同币别
					BigDecimal price = mat_priceMap.get(material.toString());
					// A material quoted in several currencies is compared after conversion, so the
					// map ends up with the lowest price across all of them.
					if ((null == price) || (taxPrice.compareTo(price) < 0)) {
						mat_priceMap.put(material.toString(), taxPrice);
					}
				} else { // 不同币别，汇率换算
					// Rates are looked up under the first accounting org reached from the purchase
					// org, or org 0 when none is found.
					List<Long> companyids = OrgUtil.getToOrg(OrgTypeEnum.PURCHASE.getVal(),
							OrgTypeEnum.ACCOUNTING.getVal(), (Long) purOrgObj.getPkValue());
					BigDecimal exchange = ExchangeHelper.getExChangeRateByOrg(
							Long.valueOf(settCurrObj.getPkValue().toString()), (Long) curr,
							companyids.isEmpty() ? Long.valueOf(0) : companyids.get(0));
					// A missing or zero rate falls back to 1, so the quote-currency price is
					// compared as it is, e.g. 8.00 USD counts as 8.00 in the settlement currency.
					if ((exchange == null) || (exchange.compareTo(BigDecimal.ZERO) == 0)) {
						exchange = BigDecimal.ONE;
						log.info("没有取到汇率");
					}
					// Rounding is HALF_UP and uses the settlement currency's price
					// precision. It is applied before the multiply, so the product is not
					// re-rounded: with precision 2, 1.23456 becomes 1.23, and times 6.5 gives
					// 7.995.
					taxPrice = taxPrice.setScale(
							settCurr == null ? 6 : ((DynamicObject) settCurr).getInt("priceprecision"), RoundingMode.HALF_UP)
							.multiply(exchange);
					BigDecimal price = mat_priceMap.get(material.toString());
					if ((null == price) || (taxPrice.compareTo(price) < 0)) {
						mat_priceMap.put(material.toString(), taxPrice);
					}
					compareCol.set("taxprice", taxPrice);
				}
			}
		}
		// Keys are material ids as strings; materials with no matching bill are absent.
		return mat_priceMap;
	}

	/**
	 * Keeps audited rows for the given materials with positive tax price and rate, from orgs the
	 * user may view for "sou_compare". The window ends at the end of today and starts at
	 * getPreviousSomeMonth(now, monthnum - 1), so monthnum 3 passes 2. A monthnum of zero or below
	 * passes 24.
	 */
	public QFilter buildMinFilter(List<Long> materialIdList, int monthnum) {
		QFilter filter = new QFilter("materialentry.material", "in", materialIdList);
		filter.and("materialentry.taxprice", ">", 0); // 大于0
		filter.and("materialentry.exrate", ">", 0); // 大于0
		filter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal()); // 已审核
		filter.and("org", "in", OrgUtil.getAllPurViewPermissionOrgs("sou_compare"));
		Date date = new Date();
		if (monthnum > 0) {
			filter.and("billdate", "<=", DateUtil.getFormatDateEndMaxDate(date));
			filter.and("billdate", ">=", DateUtil.getPreviousSomeMonth(date, monthnum - 1));
		} else {
			filter.and("billdate", "<=", DateUtil.getFormatDateEndMaxDate(date));
			filter.and("billdate", ">=", DateUtil.getPreviousSomeMonth(date, 24));
		}
		return filter;
	}

	@Override
	public Map<String, String> getLastComparePrice(IDataModel model, int monthnum) {
		// Insertion order matters: remove-then-put below moves each key to the end when it is seen
		// again.
		Map<String, String> mat_priceMap = new LinkedHashMap<>();
		DynamicObjectCollection inquiryEntryCols = model.getEntryEntity("inquiry_entry");
		List<Long> materialIdList = new ArrayList<>();
		inquiryEntryCols.forEach(inquiryEntry -> {
			long materialId = inquiryEntry.getLong("material1.id");
			materialIdList.add(materialId);
		});
		String selectFields = "id,billno,org,materialentry.quotecurr,materialentry.material.id,materialentry.taxprice,materialentry.entryrcvorg.id,materialentry.quotecurr.id,materialentry.quotecurr.name,materialentry.material.isdisposable";

		/*************** 以下为单据析出的汇率转换代码 ****************/
		DynamicObject inquiryCurr = (DynamicObject) model.getValue("curr");
		// Defaults of id 0 and an empty name are used when the form has no currency.
		long[] inquiryCurrId = { 0L };
		String[] inquiryCurrName = { "" };
		if (inquiryCurr != null) {
			inquiryCurrId[0] = inquiryCurr.getLong("id");
			inquiryCurrName[0] = inquiryCurr.getString("name");
		}
		DynamicObject extable = (DynamicObject) model.getValue("exchtype");
		long extableId;
		// With no exchange table set, id 0 is passed on to the rate lookup.
		if (extable == null) {
			log.info("获取上一次比价单过程中获取汇率表为空。");
			extableId = 0;
		} else {
			extableId = extable.getLong("id");
		}
		// compareCurrMap maps "billId_materialId" to the quote currency id, currNameMap maps a
		// currency id to its name for error text, and compareBillnoMap maps a bill id to its bill
		// number.
		Map<String, Long> compareCurrMap = new HashMap<>();
		Map<Long, String> currNameMap = new HashMap<>();
		Map<String, String> compareBillnoMap = new HashMap<>();

		try (DataSet compareDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sou_compare",
				selectFields, new QFilter[] { this.buildLastComparePriceFilter(materialIdList, monthnum, model) },
				"billdate,materialentry.seq desc")) {
			compareDataSet.forEach(row -> {
				/*************** 以下为单据析出的汇率转换代码 ****************/
				Long compareCurrId = row.getLong("materialentry.quotecurr.id");
				String materialId = row.getString("materialentry.material.id");
				String rcv = row.getString("materialentry.entryrcvorg.id");
				String key = rcv + "_" + materialId;
				String entryKey = row.getString("id") + "_" + materialId;
				compareBillnoMap.put(row.getString("id"), row.getString("billno"));
				// Rows without a quote currency get no entry here, so their price is later kept
				// without conversion.
				if(compareCurrId != null) {
					compareCurrMap.put(entryKey, compareCurrId);
					currNameMap.put(compareCurrId, row.getString("materialentry.quotecurr.name"));
				}
				/*************** 以上为单据析出的汇率转换代码 ****************/
				
				String matId = row.getString("materialentry.material.id");
				BigDecimal taxprice = row.getBigDecimal("materialentry.taxprice");
				String rcvId = row.getString("materialentry.entryrcvorg.id");
				String matRcvId = rcvId + PARTITION + matId;
				mat_priceMap.remove(matRcvId);
				// The value packs bill id, material id and price, e.g. "1001_2002_12.50".
				mat_priceMap.put(matRcvId, entryKey + "_" + taxprice);
			});
		}
		Map<Long, BigDecimal> cacheRateMap = new HashMap<>();
		String inquiryNo = (String) model.getValue("inquiryno");
		for (Map.Entry<String, String> entry : mat_priceMap.entrySet()) {
			String com_price = entry.getValue();
			// Index 0 is the bill id, 1 the material id and 2 the price text.
			String[] split = com_price.split(PARTITION);
			BigDecimal taxprice = (new BigDecimal(split[2]));
			Long compareCurrId = compareCurrMap.get(split[0]+"_"+split[1]);
			// Only rows whose bill and material pair has a known quote currency are converted.
			if (compareCurrMap.size() > 0 && compareCurrId != null) {
				taxprice = exchangeTaxprice(compareCurrId, inquiryCurrId[0], extableId, taxprice, cacheRateMap);
				// A null result means no positive rate exists, and the whole lookup stops with an
				// error naming the bill and both currencies.
				if (null == taxprice) {
					// 上次比价单【compareBillno】结算币别【compareCurrName】和本次询价单【inquiryNo】结算币别【inquiryCurrName】转换上次比价单价格错误，请到汇率表中维护相关币别换算关系
					String compareBillno = compareBillnoMap.get(com_price.split(PARTITION)[0]);
					String msg = String.format(ResManager.loadKDString("根据比价单【%1$s】结算币别【%2$s】和询价单【%3$s】结算币别【%4$s】转换上次比价单价格错误，请到汇率表中维护相关币别换算关系", "DefaultSouCompareAssistantBatchService_0", "scm-sou-formplugin"),
							compareBillno,currNameMap.get(compareCurrId),inquiryNo,inquiryCurrName[0]);
					throw new KDBizException(msg);
				}
				// Rounds HALF_UP to the inquiry currency's price precision, or to 6 without a
				// currency, e.g. 7.995 at precision 2 becomes 8.00; multiplying by one keeps the
				// value.
				taxprice = taxprice.setScale(inquiryCurr == null ? 6 : inquiryCurr.getInt("priceprecision"), RoundingMode.HALF_UP).multiply(BigDecimal.ONE);
			}
			// The stored value becomes "billId_price"; the key stays "rcvOrgId_materialId".
			entry.setValue(split[0]+"_"+taxprice);
		}
		return mat_priceMap;
	}

	/**
	 * Equal currencies use a rate of 1. Otherwise the rate from compareCurrId to inquiryCurrId in
	 * table extableId at the current time is cached under the source currency alone, since target
	 * and table stay fixed within one caller loop. Failed lookups are not cached and are retried
	 * each time. A missing or non-positive rate returns null; otherwise the price is multiplied,
	 * e.g. 10 × 0.14 = 1.40.
	 */
	public BigDecimal exchangeTaxprice(long compareCurrId, long inquiryCurrId, long extableId, BigDecimal taxprice,
			Map<Long, BigDecimal> cacheRateMap) {
		BigDecimal exchangeRate;
		if (inquiryCurrId == compareCurrId) {
			exchangeRate = BigDecimal.ONE;
		} else {
			exchangeRate = cacheRateMap.get(compareCurrId);
			if (exchangeRate == null) {
				exchangeRate = BaseDataServiceHelper.getExchangeRate(extableId, compareCurrId, inquiryCurrId,
						TimeServiceHelper.now());
				if (exchangeRate != null) {
					cacheRateMap.put(compareCurrId, exchangeRate);
				}
			}
		}
		if (exchangeRate == null || BigDecimal.ZERO.compareTo(exchangeRate) >= 0) {
			log.info("@@inquiryCurrId:" + inquiryCurrId + "  compareCurrId:" + compareCurrId + "  exchangeRate:"
					+ exchangeRate);
			return null; // 说明汇率表没有配置对应的汇率表数据
		}
		taxprice = taxprice.multiply(exchangeRate);
		return taxprice;
	}

	/**
	 * Unlike buildMinFilter, this keeps rows with any tax price, compares status to "C" directly
	 * and drops disposable materials. Its window ends at the current time rather than the end of
	 * the day. It limits bills to the form's purchase org only when one is set.
	 */
	public QFilter buildLastComparePriceFilter(List<Long> materialIdList, int monthnum, IDataModel model) {
		QFilter filter = new QFilter("materialentry.material.id", "in", materialIdList);
		filter.and("materialentry.exrate", ">", 0); // 汇率大于0
		filter.and("billstatus", "=", "C"); // 采购域的已审核状态是"C"
		filter.and("materialentry.material.isdisposable", "=", Boolean.FALSE); // 非临时物料
		Date date = TimeServiceHelper.now();
		if (monthnum > 0) {
			filter.and("billdate", "<=", date);
			filter.and("billdate", ">=", DateUtil.getPreviousSomeMonth(date, monthnum - 1));
		} else {
			filter.and("billdate", "<=", date);
			filter.and("billdate", ">=", DateUtil.getPreviousSomeMonth(date, 24));
		}
		DynamicObject purOrg = (DynamicObject) model.getValue("purorg");
		// With no purchase org, bills from every org pass.
		if (null == purOrg)
			return filter;
		filter.and("org", "=", purOrg.getPkValue());

		return filter;
	}

}
