/*
 * Works out bid results on a bidding bill and carries out the steps around them, all by reading
 * and changing the bill's three entry collections in memory. In whole-bill mode, each supplier's
 * latest quoted total is taken from "quoentry", sorted ascending, written into "supquoentry" as
 * amount and ranking, and the lowest total wins. In per-row mode, getSupQuoWinMap picks a winning
 * quote for each material row, setMaterialConfirmInfo sums the winning tax amounts per supplier,
 * and setSupQuoteEntry writes those sums back. Other methods build the request that turns the bill
 * into purchase orders and write the order ids back, gate the time-change dialog and the bidding
 * hall on the bill's status, and move bills past their enrolment date to the deadline status. Only
 * confirmBid, toOrder and updateBidStatus save anything; every other change stays on the passed-in
 * objects until the caller saves them.
 */
package kd.scm.sou.common;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.SouBidHallUtil;
import kd.scm.sou.common.entity.QuoteWinInfo;

import org.apache.commons.lang.StringUtils;

/**
 * @description 竞价单相关工具类
 */
public class SouBidBillUtil {

	/**
	 * Key of the entry that holds one row per supplier, with its amount, ranking and status.
	 */
	public static final String SUPQUOENTRY = "supquoentry";

	/**
	 * Key of the entry that holds every individual quote, with supplier, date, price and amount.
	 */
	public static final String QUOENTRY = "quoentry";

	/**
	 * 设置竞价单竞价结果信息
	 * 
	 * @param bidBill
	 */
	public static void setbidBill(DynamicObject bidBill) {
		// 1.获取所有供应商最新报价记录
		Map<String, BigDecimal> supQuoAmtMap = getNewestSupQuoAmtMap(bidBill);

		// 2.排序供应商报价记录,获取中标供应商和排名
		List<Map.Entry<String, BigDecimal>> supQuoAmtList = rankSupQuoAmt(supQuoAmtMap);
		// The list is sorted ascending, so get(0) is the lowest latest total. With no quotes the
		// list is empty and the bill is left unchanged.
		if(!supQuoAmtList.isEmpty()) {
			// 3.设置排名+供应商最新报价总额
			rankSup(bidBill, supQuoAmtList);
			// 4.置标
			confirmBid(bidBill, supQuoAmtList.get(0));
		}
	}

	/**设置表体报价的确认结果
	 * @param bidBill
	 * @param confirm
	 */
	public static void confirmBidEntryQuote(DynamicObject bidBill, boolean confirm) {
		// getSupQuoWinMap fills this with every supplier that quoted on any row, including
		// suppliers that won no row; its size becomes bidnum.
		Set<Long> supplierSet = new HashSet<>();
		//key：行ID,value：QuoteWinInfo
		Map<String, QuoteWinInfo> resultMap = getSupQuoWinMap(bidBill.getDynamicObjectCollection(QUOENTRY), "materialrowid", supplierSet,
				null);
		//每家供应商的中标价总额，key：供应商ID,value:供应商中标价总额
		Map<Long, BigDecimal> supQuoteAmountMap = new HashMap<>();
		// setMaterialConfirmInfo fills supQuoteAmountMap, so it must run before setSupQuoteEntry
		// reads that map.
		DynamicObjectCollection materialEntry = bidBill.getDynamicObjectCollection("materialentry");
		//返回的是所有供应商中标价的总额，用于给父字段bidamount设值
		BigDecimal totalWin = setMaterialConfirmInfo(materialEntry, resultMap, supQuoteAmountMap, confirm);
		setSupQuoteEntry(bidBill.getDynamicObjectCollection(SUPQUOENTRY), supplierSet, supQuoteAmountMap, confirm);
		if (confirm) {
			bidBill.set("bidamount", totalWin);
			// Profit is the bill's total tax amount minus the summed winning amounts, e.g. 10000 -
			// 9200 = 800.
			bidBill.set("bidprofit", bidBill.getBigDecimal("sumtaxamount").subtract(totalWin));
		}
		// bidnum is set whether or not confirm is true, which is how updateSupplierInfo refreshes
		// the count without confirming.
		bidBill.set("bidnum", supplierSet.size());
	}

	/**
	 * A supplier that quoted but won no row has no key in supQuoteAmountMap, so its supamount is
	 * set to null. With confirm, every supplier row gets the NOTBIDDING status value, whether or
	 * not that supplier is in the set.
	 */
	public static void setSupQuoteEntry(DynamicObjectCollection quoteEntry, Set<Long> supplierSet,
			Map<Long, BigDecimal> supQuoteAmountMap, boolean confirm) {
		// Any null argument makes this a no-op, with no error raised.
		if (quoteEntry == null || supplierSet == null || supQuoteAmountMap == null) {
			return;
		}
		quoteEntry.forEach(q -> {
			Long supplierId = q.getLong("entrysupplier_id");
			if (supplierSet.contains(supplierId)) {
				q.set("supamount", supQuoteAmountMap.get(supplierId));
			}
			if (confirm) {
				q.set("supentrystatus", SupBidStatusEnum.NOTBIDDING.getVal());
			}
		});
	}

	/**
	 * Returns the sum of winning tax amounts over the material rows that have a winner, and adds
	 * each row's amount to its supplier's total in supQuoteAmountMap. isSetRowInfo only controls
	 * whether the winning prices are also copied onto the row.
	 */
	public static BigDecimal setMaterialConfirmInfo(DynamicObjectCollection materialEntry,
			Map<String, QuoteWinInfo> paramMap, Map<Long, BigDecimal> supQuoteAmountMap, boolean isSetRowInfo) {
		if (materialEntry == null || paramMap == null || supQuoteAmountMap == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal total = BigDecimal.ZERO;
		for (DynamicObject q : materialEntry) {
			// The key is the row's primary key as a string, which must match the "materialrowid"
			// strings used to build paramMap. Rows without a winning quote are skipped and add
			// nothing.
			QuoteWinInfo quoteWinInfo = paramMap.get(String.valueOf(q.getPkValue()));
			if (quoteWinInfo == null) {
				continue;
			}
			if (isSetRowInfo) {
				q.set("winprice", quoteWinInfo.getWinPrice());
				q.set("wintaxprice", quoteWinInfo.getWinTaxPrice());
			}
			// Overwrites the quoted amount stored in the shared QuoteWinInfo with winning tax
			// price times row quantity, e.g. 12.5 x 40 = 500. Callers that reuse paramMap
			// afterwards see this recomputed value.
			quoteWinInfo.setTaxAmount(quoteWinInfo.getWinTaxPrice().multiply(q.getBigDecimal("qty")));
			BigDecimal amount = supQuoteAmountMap.get(quoteWinInfo.getSupplierId());
			// Merges into the supplier's running total: the first row won by a supplier starts its
			// total, and later rows add to it.
			supQuoteAmountMap.put(quoteWinInfo.getSupplierId(),
					amount == null ? quoteWinInfo.getTaxAmount() : amount.add(quoteWinInfo.getTaxAmount()));
			total = total.add(quoteWinInfo.getTaxAmount());
		}
		return total;
	}

	/**
	 * Builds the winning quote for each row, keyed by the value of the given key field. The result
	 * depends on the order that sortByQuoteDate leaves the quotes in. For each row, only the first
	 * quote seen from each supplier counts. Example for row R visited as A 500, B 480, A 450: A's
	 * first quote wins at 500; B is new and 500 is not below 480, so B takes over at 480; A's 450
	 * is skipped because A was already seen on R.
	 */
	public static Map<String, QuoteWinInfo> getSupQuoWinMap(DynamicObjectCollection quoteInfo, String key,
			Set<Long> supplierSet, Function<DynamicObject, IPageCache> cacheFunction) {
		// key：行ID,value：QuoteWinInfo
		Map<String, QuoteWinInfo> resultMap = new HashMap<>();
		// Without a set to collect suppliers, an empty map is returned even when there are quotes.
		if (supplierSet == null) {
			return resultMap;
		}
		// Sorts the passed collection in place, so the caller's quote entry order changes too.
		SouBidHallUtil.sortByQuoteDate(quoteInfo, -1);
		// 行ID，供应商
		Map<String, Map<Long, String>> rowSupplierMap = new HashMap<>();
		if (quoteInfo != null) {
			for (DynamicObject q : quoteInfo) {
				// The function is applied to each quote only for its side effect; its returned
				// cache is not used.
				if (cacheFunction != null) {
					cacheFunction.apply(q);
				}
				String rowId = q.getString(key);
				// 供应商ID和金额
				QuoteWinInfo quoteWinInfo = resultMap.get(rowId);
				if (quoteWinInfo == null) {
					quoteWinInfo = new QuoteWinInfo();
					resultMap.put(q.getString(key), quoteWinInfo);
				}
				Map<Long, String> supplierMap = rowSupplierMap.get(rowId);
				long quotesupplier_id = q.getLong("quotesupplier_id");
				// Added before any skip, so every quoting supplier is counted even if none of its
				// quotes wins.
				supplierSet.add(quotesupplier_id);
				// The first quote seen for a row creates its supplier map and falls through to
				// become the row's current winner.
				if (Objects.isNull(supplierMap)) {
					supplierMap = new HashMap<>();
					supplierMap.put(quotesupplier_id, "");
					rowSupplierMap.put(rowId, supplierMap);
				} else {
					// A repeated quote from a supplier already seen on this row is ignored,
					// whatever its amount.
					if(supplierMap.containsKey(quotesupplier_id)){
						continue;
					} else {
						supplierMap.put(quotesupplier_id, "");
						// Only a strictly higher amount is skipped, so a new supplier that ties
						// the current winner replaces it.
						if (quoteWinInfo.getTaxAmount().compareTo(q.getBigDecimal("quoteamount")) < 0) {
							continue;
						}
					}
				}
				quoteWinInfo.setSupplierId(quotesupplier_id);
				quoteWinInfo.setQuoteDate(q.getDate("quotedate"));
				quoteWinInfo.setWinPrice(q.getBigDecimal("quoteprice"));
				quoteWinInfo.setTaxAmount(q.getBigDecimal("quoteamount"));
				quoteWinInfo.setWinTaxPrice(q.getBigDecimal("quotetaxprice"));
			}
		}
		return resultMap;
	}

	/**
	 * Writes the winner from the given entry, whose key is the supplier id as a string and whose
	 * value is its total. The bill itself is only changed in memory here.
	 */
	public static void confirmBid(DynamicObject bidBill, Map.Entry<String, BigDecimal> supQuoAmtEntry) {

		// Profit below is the bill total minus this amount, e.g. 5000 - 4600 = 400; a missing bill
		// total is read through getBigDecimalPro.
		BigDecimal amount = supQuoAmtEntry.getValue();
		BigDecimal sumTaxAmount = CommonUtil.getBigDecimalPro(bidBill.get("sumtaxamount"));
		bidBill.set("bidamount", amount);
		bidBill.set("supplier", supQuoAmtEntry.getKey());
		//中标利润
		bidBill.set("bidprofit", sumTaxAmount.subtract(amount));

		// 勾选了显示中标信息到信息大厅（竞价单与报价单）
		DynamicObject quoBidBill = BusinessDataServiceHelper.loadSingle(bidBill.getPkValue(), "quo_bidbill");
		// open3 and open4 decide separately whether the winning supplier and the winning amount
		// are copied.
		boolean bidForShowWinCompany = bidBill.getBoolean("open3");
		if (bidForShowWinCompany) {
			quoBidBill.set("supplier1", supQuoAmtEntry.getKey());
		}
		boolean bidForShowWinAmount = bidBill.getBoolean("open4");
		if (bidForShowWinAmount) {
			quoBidBill.set("amount1", amount);
		}

		// The loaded record is saved right away, even though the bill is not saved by this method.
		SaveServiceHelper.save(new DynamicObject[] { quoBidBill });

		// 设置竞价单中标供应商状态为中标，其他提交报价的供应商状态为落标
		DynamicObjectCollection supQuoEntrys = bidBill.getDynamicObjectCollection("supquoentry");
		// Every supplier row gets a status: WINTHEBID for the matching winner, FAILTHEBID for all
		// others, including rows with no supplier or no quote.
		for (DynamicObject supQuoEntry : supQuoEntrys) {
			// 供应商
			DynamicObject quoSup = supQuoEntry.getDynamicObject("entrysupplier");
			if (quoSup != null && quoSup.getPkValue().toString().equals(supQuoAmtEntry.getKey())) {
				supQuoEntry.set("supentrystatus", SupBidStatusEnum.WINTHEBID.getVal());
			} else {
				supQuoEntry.set("supentrystatus", SupBidStatusEnum.FAILTHEBID.getVal());
			}
		}

		bidBill.set("bidnum", countQuoSup(bidBill));
	}

	/**
	 * @description 统计报价的供应商数量
	 * @param bidBill
	 * @return int
	 */
	public static int countQuoSup(DynamicObject bidBill) {
		// 统计报价单明细分录报价的供应商数量
		DynamicObjectCollection quoCols = bidBill.getDynamicObjectCollection("quoentry");
		HashSet<String> quoSupPkSet = new HashSet<String>();
		// Counts distinct quoting suppliers across all quote rows, comparing ids as strings; rows
		// with no supplier are not counted.
		for (DynamicObject quoCol : quoCols) {
			Object quoSupObj = quoCol.get("quotesupplier");
			Object quoSupplierPk = null;
			// The supplier field may hold a loaded object or a bare id, so both forms are reduced
			// to an id.
			if (quoSupObj instanceof DynamicObject) {
				quoSupplierPk = ((DynamicObject) quoSupObj).getPkValue();
			} else {
				quoSupplierPk = quoSupObj;
			}

			if (null != quoSupplierPk) {
				quoSupPkSet.add(quoSupplierPk.toString());
			}
		}
		return quoSupPkSet.size();
	}

	/**
	 * 按照排名设置报价供应商次序
	 * 
	 * @param bidBill
	 * @param supQuoAmtList
	 */
	public static void rankSup(DynamicObject bidBill, List<Map.Entry<String, BigDecimal>> supQuoAmtList) {
		DynamicObjectCollection supQuoCols = bidBill.getDynamicObjectCollection("supquoentry");
		int rank = 1;
		for (Map.Entry<String, BigDecimal> supQuoAmtEntry : supQuoAmtList) {
			boolean isMatched = false;
			// 逐行匹配供应商并设置排名
			for (DynamicObject supQuoCol : supQuoCols) {
				DynamicObject entrySup = supQuoCol.getDynamicObject("entrysupplier");
				// isMatched stops later rows of the same supplier from being overwritten, so only
				// the first matching row gets the amount and rank.
				if (!isMatched && entrySup.getPkValue().toString().equals(supQuoAmtEntry.getKey())) {
					supQuoCol.set("supamount", supQuoAmtEntry.getValue());
					supQuoCol.set("ranking", rank);
					isMatched = true;
				}
			}
			rank++;
		}
	}

	/**
	 * 获取所有供应商报价总额Map
	 * 
	 * @param bidBill
	 * @return
	 */
	public static Map<String, BigDecimal> getSupQuoAmtMap(DynamicObject bidBill) {
		DynamicObjectCollection quoCols = bidBill.getDynamicObjectCollection("quoentry");
		Map<String, BigDecimal> supQuoAmtMap = new HashMap<>();
		for (DynamicObject quoCol : quoCols) {
			Object quoSupObj = quoCol.get("quotesupplier");
			Object quoSupplierPk = null;
			if (quoSupObj instanceof DynamicObject) {
				quoSupplierPk = ((DynamicObject) quoSupObj).getPkValue();
			} else {
				quoSupplierPk = quoSupObj;
			}
			String quoSupplierPkStr = quoSupplierPk.toString();
			BigDecimal newQuoAmt = quoCol.getBigDecimal("quoteamount");
			BigDecimal supNewQuoAmt = supQuoAmtMap.get(quoSupplierPkStr);
			// Skips any amount that is not strictly lower than the one already kept for this
			// supplier.
			if (supNewQuoAmt != null && newQuoAmt.compareTo(supNewQuoAmt) >= 0) {
				continue;
			}
			supQuoAmtMap.put(quoSupplierPkStr, newQuoAmt);
		}
		return supQuoAmtMap;
	}

	/**
	 * 获取所有供应商最新报价金额Map
	 * 
	 * @param bidBill
	 * @return
	 */
	public static Map<String, BigDecimal> getNewestSupQuoAmtMap(DynamicObject bidBill) {
		DynamicObjectCollection quoCols = bidBill.getDynamicObjectCollection("quoentry");
		// 供应商最新报价
		Map<String, BigDecimal> supQuoAmtMap = new LinkedHashMap<>();
		Map<String, java.util.Date> quoteDatMap = new LinkedHashMap<>();

		// 供应商最新竞价报价总额、报价时间
		BigDecimal newQuoAmt = BigDecimal.ZERO;
		// These starting values are replaced on every pass and never read before that.
		Date newQuoteDate = new Date();

		for (DynamicObject quoCol : quoCols) {
			Object quoSupObj = quoCol.get("quotesupplier");
			Long quoSupplierPk = null;
			if (quoSupObj instanceof DynamicObject) {
				// The supplier id is cast to Long, so the key is the id's decimal string.
				quoSupplierPk = (Long) ((DynamicObject) quoSupObj).getPkValue();
			} else {
				quoSupplierPk = (Long) quoSupObj;
			}
			newQuoteDate = quoCol.getDate("quotedate");
			newQuoAmt = quoCol.getBigDecimal("quoteamount");

			Date supNewQuoDate = quoteDatMap.get(String.valueOf(quoSupplierPk));
			if (supNewQuoDate == null) {
				quoteDatMap.put(String.valueOf(quoSupplierPk), newQuoteDate);
				supQuoAmtMap.put(String.valueOf(quoSupplierPk), newQuoAmt);
			} else {
				if (newQuoteDate.after(supNewQuoDate)) {
					quoteDatMap.put(String.valueOf(quoSupplierPk), newQuoteDate);
					// Removing before putting moves the supplier to the end of the LinkedHashMap.
					// That insertion order decides ranking among equal totals, because the sort
					// below is stable.
					supQuoAmtMap.remove(String.valueOf(quoSupplierPk));
					supQuoAmtMap.put(String.valueOf(quoSupplierPk), newQuoAmt);
				}
			}

		}
		return supQuoAmtMap;
	}

	/**
	 * 报价金额排序
	 * 
	 * @param supQuoAmtMap
	 * @return
	 */
	public static List<Map.Entry<String, BigDecimal>> rankSupQuoAmt(Map<String, BigDecimal> supQuoAmtMap) {
		// 按照报价金额升序排列
		List<Map.Entry<String, BigDecimal>> supQuoAmtList = new ArrayList<>(supQuoAmtMap.entrySet());
		// Collections.sort is stable, so suppliers with equal amounts keep the map's iteration
		// order.
		Collections.sort(supQuoAmtList, new Comparator<Map.Entry<String, BigDecimal>>() {
			@Override
			public int compare(Map.Entry<String, BigDecimal> o1, Map.Entry<String, BigDecimal> o2) {
				return o1.getValue().compareTo(o2.getValue());
			}
		});
		return supQuoAmtList;
	}

	/**
	 * 通过api查询关联关系
	 * 
	 * @param objs
	 * @param targetBillType
	 * @return
	 */
	public static String getBotpRule(DynamicObject[] objs, String targetBillType) {
		// 存入查询关联关系的条件信息，billId entryId
		Map<String, Object> billInfoMap = getBillIdInfo(objs);
		// Returns null when the query answers empty or "[]"; otherwise returns the raw string from
		// ApiUtil.botpQuery.
		String rules = "";
		// getBillIdInfo always puts billId and entryId, so this branch runs even when both sets
		// are empty.
		if (billInfoMap.size() > 0) {

			Map<String, Object> param = new HashMap<>();
			// 把目标单据编码放入Map中
			billInfoMap.put("targetBillType", targetBillType);
			// 把查询关联关系的条件放入参数中
			param.put("data", billInfoMap);
			param.put("code", "200");
			rules = ApiUtil.botpQuery(param);
			if (StringUtils.isEmpty(rules) || "[]".equals(rules)) {
				return null;
			}
		}
		return rules;
	}

	/**
	 * 拼接关联关系的信息
	 * 
	 * @param objs
	 * @return
	 */
	public static Map<String, Object> getBillIdInfo(DynamicObject[] objs) {
		// Collects the distinct source bill ids and source entry ids from every material row of
		// every bill.
		Map<String, Object> dataMap = new HashMap<>(8);
		Set<String> entryIdSet = new HashSet<>();
		Set<String> billIdSet = new HashSet<>();
		for (DynamicObject bidBill : objs) {
			DynamicObjectCollection entryCol = bidBill.getDynamicObjectCollection("materialentry");
			for (DynamicObject entry : entryCol) {
				Object sb = null, sbei = null;
				sb = entry.get("srcbillid");
				sbei = entry.get("srcentryid");
				// A row counts only if both source ids are present and not blank.
				if (sbei == null || sbei.toString().trim().isEmpty() || sb == null || sb.toString().trim().isEmpty()) {
					continue;
				}
				String srcBillId = sb.toString();
				String srcBillEntryId = sbei.toString();
				entryIdSet.add(srcBillEntryId);
				billIdSet.add(srcBillId);
			}
		}
		dataMap.put("billId", billIdSet);
		dataMap.put("entryId", entryIdSet);
		return dataMap;
	}

	/**
	 * 竞价单生成采购订单的处理方法
	 * 
	 * @param objs
	 */
	public static void toOrder(DynamicObject[] objs, String botpNumber, IFormView view) {
		Map<String, Object> param = new HashMap<>(8);
		param.put("code", "200");
		param.put("billtype", "sou_bidbill");
		param.put("action", "souBidToOrder");
		//关联关系里的编码
		param.put("botpnumber", botpNumber);
		// Rows without source ids are left out of the request by getInfo, so they get no answer
		// and are reported below as wrong data.
		param.put("data", getBillInfo(objs));
		String msg = ApiUtil.souBidBillToOrder(param);
		StringBuilder msgSB = new StringBuilder();
		StringBuilder successMsg = new StringBuilder();
		if (msg != null && !msg.isEmpty()) {
			// The answer is a JSON object keyed by material entry id. Each value is either an
			// error or the new order's billno, billid and entryid.
			Map<String, Object> returnDataMap =JacksonJsonUtil.fromJson(msg, Map.class);
			//循环竞价单
			for (DynamicObject bidBill : objs) {
				//竞价单编号
				String billno = bidBill.getString("billno");
				successMsg.append(MessageFormat.format(ResManager.loadKDString("竞价单号：{0}生成的采购订单单据编号：", "SouBidBillUtil_0", "scm-sou-common", new Object[0]), billno));
				//竞价单表体
				DynamicObjectCollection cols = bidBill.getDynamicObjectCollection("materialentry");
				DynamicObject col = null;
				//循环竞价单表体
				for (int i = 0; i < cols.size(); i++) {
					col = cols.get(i);
					//通过竞价单表体ID获取返回值信息（采购订单ID，采购订单号码，表体Id）
					Object detail = returnDataMap.get(col.getPkValue().toString());
					if (detail instanceof Map) {
						Map<String, Object> detailMap = (Map<String, Object>) returnDataMap.get(col.getPkValue().toString());
						Object error = detailMap.get("error");
						if (error != null && !error.toString().isEmpty()) {
							msgSB.append(error).append(";\n");
						} else {
							Object poBillNo = detailMap.get("billno");
							col.set("pobillno", poBillNo);
							col.set("pobillid", detailMap.get("billid"));
							col.set("poentryid", detailMap.get("entryid"));
							//输出采购订单编号
							if(!successMsg.toString().contains(poBillNo.toString())){
								successMsg.append(poBillNo);
							}
						}
					} else {
						// Reached both for a missing answer (null) and for an answer that is not a
						// map.
						msgSB.append(MessageFormat.format(ResManager.loadKDString("返回数据格式不对：{0}", "SouBidBillUtil_1", "scm-sou-common", new Object[0]), detail)).append(";\n");
					}
				}
				successMsg.append(";\n");
			}
		} else {
			msgSB.append(ResManager.loadKDString("未返回数据。", "SouBidBillUtil_2", "scm-sou-common", new Object[0]));
		}
		// The bills are saved only if no row failed. On any failure, rows that did succeed keep
		// their written order ids in memory but are not saved.
		if (msgSB.length() == 0) {
			view.showMessage(ResManager.loadKDString("生成成功。", "SouBidBillUtil_3", "scm-sou-common", new Object[0]), successMsg.toString(),
					MessageTypes.Default);
			SaveServiceHelper.save(objs);
		} else {
			view.showMessage(ResManager.loadKDString("单据生成失败。", "SouBidBillUtil_4", "scm-sou-common", new Object[0]), msgSB.toString(),
					MessageTypes.Default);
		}
		view.updateView();
	}

	/**
	 * 将竞价信息转化
	 * 
	 * @param objs 竞价单动态对象
	 * @return 发送的竞价单信息
	 */
	public static List<Map<String, Object>> getBillInfo(DynamicObject[] objs) {
		// Each bill becomes a map holding its id, number and the row list built by getInfo.
		List<Map<String, Object>> billList = new ArrayList<>(objs.length);
		for (DynamicObject bidBill : objs) {
			Map<String, Object> detailMap = getInfo(bidBill);
			detailMap.put("billid", String.valueOf(bidBill.getPkValue()));
			detailMap.put("billno", bidBill.get("billno").toString());
			billList.add(detailMap);
		}
		return billList;
	}

	/**
	 * 拼装每条竞价单附带的表体的需求信息
	 * 
	 * @param bill 竞价单
	 * @return Map
	 */
	public static Map<String, Object> getInfo(DynamicObject bill) {
		// Builds one map per material row that has both source ids. The row's own id goes in as
		// entryid, which toOrder later uses to match the answer.
		Map<String, Object> detailMap = new HashMap<>();
		List<Map<String, Object>> entryList = new ArrayList<>();
		DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("materialentry");
		// Every row is sent with this fixed source bill type.
		String srcbilltype="pur_apply";
		for (DynamicObject entry : entryCol) {
			Map<String, Object> entryDetailMap = new HashMap<>(8);
			Object sb = null, sbei = null;
			sb = entry.get("srcbillid");
			sbei = entry.get("srcentryid");
			if (sbei == null || sbei.toString().trim().isEmpty() || sb == null || sb.toString().trim().isEmpty()) {
				continue;
			}
			// 竞价单上存的请购单和请购单表体的id
			String srcBillId = sb.toString();
			String srcBillEntryId = sbei.toString();
			//植入竞价单表体id，为了计算表体信息
			entryDetailMap.put("entryid", entry.getPkValue().toString());
			entryDetailMap.put("srcbilltype", srcbilltype);
			entryDetailMap.put("srcbillid", srcBillId);
			entryDetailMap.put("srcentryid", srcBillEntryId);
			entryDetailMap.put("taxprice", CommonUtil.getBigDecimalPro(entry.get("taxprice")));
			entryDetailMap.put("taxamount", CommonUtil.getBigDecimalPro(entry.get("taxamount")));
			entryList.add(entryDetailMap);
		}
		detailMap.put("entry", entryList);
		return detailMap;
	}
	
	/**竞价项目时间变更
	 * @param view
	 * @param bidBill
	 */
	public static void bidAlertDate(IFormView view, DynamicObject bidBill, CloseCallBack callBack) {
		String bidstatus = bidBill.getString("bidstatus");
		Date enrollDate = bidBill.getDate("enrolldate");
		Date openDate = bidBill.getDate("opendate");
		Date resultDate = bidBill.getDate("resultdate");
		Date deliDate1 = bidBill.getDate("delidate1");
		Set<String> bidStatusSet = new HashSet<>();
		bidStatusSet.add(BidStatusEnum.ENROLMENT.getVal());
		bidStatusSet.add(BidStatusEnum.DEADLINE.getVal());
		bidStatusSet.add(BidStatusEnum.BEENEXAMINED.getVal());
		bidStatusSet.add(BidStatusEnum.BIDDING.getVal());
		bidStatusSet.add(BidStatusEnum.EVALUATING.getVal());
		bidStatusSet.add(BidStatusEnum.CONFIRMED.getVal());
		// Only the six statuses above are allowed; any other status gets a tip and opens nothing.
		if(!bidStatusSet.contains(bidstatus)){
			view.showTipNotification(ResManager.loadKDString("项目当前状态不符合变更时间的状态条件", "SouBidBillUtil_11", "scm-sou-common", new Object[]{}));
			return;
		}
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("billid", bidBill.getPkValue());
		paramMap.put("bidstatus", bidstatus);
		paramMap.put("opendate", openDate);
		paramMap.put("enrolldate", enrollDate);
		paramMap.put("resultdate", resultDate);
		paramMap.put("delidate1", deliDate1);
		FormShowParameter fsp = new FormShowParameter();
		fsp.setCloseCallBack(callBack);
		fsp.setCustomParams(paramMap);
		fsp.setFormId("sou_bidalertdate");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		view.showForm(fsp);
	}
	
	/**竞价单状态更新为已截标
	 * 
	 */
	public static void updateBidStatus() {
		QFilter bidStatus = new QFilter("bidstatus", "=", BidStatusEnum.ENROLMENT.getVal());
		QFilter openDateStatus = new QFilter("enrolldate", "<=", TimeServiceHelper.now());
		DynamicObject[] bidBills = BusinessDataServiceHelper.load("sou_bidbill", "bidstatus",  new QFilter[]{bidStatus,openDateStatus});
		for(DynamicObject bidBill : bidBills) {
			bidBill.set("bidstatus", BidStatusEnum.DEADLINE.getVal());
		}
		SaveServiceHelper.save(bidBills);
	}
	
	/**修改供应商报名状态
	 * @param bidBill
	 */
	public static void updateSupEntryNotBiddingStatus(DynamicObject bidBill) {
		DynamicObjectCollection quoEntryCol = bidBill.getDynamicObjectCollection("quoentry");
		DynamicObjectCollection supQuoEntryCol = bidBill.getDynamicObjectCollection("supquoentry");
		BigDecimal cashDeposit = bidBill.getBigDecimal("cashdeposit");
		Set<String> quoSet = new HashSet<>();
		for(DynamicObject quoEntry : quoEntryCol) {
			quoSet.add(quoEntry.getString("quotesupplier.id"));
		}
		
		for(DynamicObject supQuoEntry : supQuoEntryCol) {
			String supentrystatus = supQuoEntry.getString("supentrystatus");
			String supplierId = supQuoEntry.getString("entrysupplier.id");
			// 没有报价的供应商：无需保证金且已资审或已交保证金，或者已交保证金，则置为未参与
			boolean isNotBidding = (!quoSet.contains(supplierId)
					&& ((BigDecimal.ZERO.compareTo(cashDeposit) == 0
							&& (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)
									|| SupBidStatusEnum.RECEIPTDEPOSIT.getVal().equals(supentrystatus)))
							|| SupBidStatusEnum.RECEIPTDEPOSIT.getVal().equals(supentrystatus)));
			if (isNotBidding) {
				supQuoEntry.set("supentrystatus", SupBidStatusEnum.NOTBIDDING.getVal());
			}
		}
	}
	
	/**跳转竞价大厅前的校验
	 * 
	 * @param sourceBillKey
	 * @param view
	 * @param bidBill
	 * @param cb
	 */
	public static void openBidHall(String sourceBillKey, IFormView view, DynamicObject bidBill, CloseCallBack cb) {
		if (null == bidBill) {
			return;
		}
		String bidStatus = bidBill.getString("bidstatus");
		boolean autoConfirm = bidBill.getBoolean("autoconfirm");
		StringBuilder sb = new StringBuilder();
		// The permission check runs before any status check; without view rights, an error is
		// shown and nothing opens.
		if (!SouPermUtil.hasSouBillViewRightForOrg((Long) bidBill.getPkValue(), sourceBillKey, "sou_bidhall")) {
			view.showErrorNotification(ResManager.loadKDString("您没有[竞价大厅(发起方)]的[查询]操作的功能权限。", "SouBidBillUtil_10", "scm-sou-common", new Object[0]));
			return;
		}
		// 状态为自动定标的在定标前不允许进入竞价大厅
		if (autoConfirm
				&& (BidStatusEnum.CONFIRMED.compareTo(BidStatusEnum.fromVal(bidStatus)) > 0 || BidStatusEnum.PAUSED.getVal().equals(bidStatus))) {
			sb.append(ResManager.loadKDString("自动定标的项目在定标前不能查看竞价大厅。", "SouBidBillUtil_5", "scm-sou-common", new Object[0]));
			view.showMessage(ResManager.loadKDString("自动定标的项目在定标前不能查看竞价大厅。", "SouBidBillUtil_5", "scm-sou-common", new Object[0]), sb.toString(),
					MessageTypes.Default);
			// 报名中或报名截止的项目不能进入竞价大厅
		} else {
			if (bidStatus.equals(BidStatusEnum.ENROLMENT.getVal()) || bidStatus.equals(BidStatusEnum.DEADLINE.getVal())) {
				sb.append(ResManager.loadKDString("请先进行资质审核、收保证金，以及竞价启动后方能进入竞价大厅。", "SouBidBillUtil_6", "scm-sou-common", new Object[0]));
				view.showMessage(ResManager.loadKDString("项目状态为报名中或报名截止，无法进入竞价大厅。", "SouBidBillUtil_7", "scm-sou-common", new Object[0]), sb.toString(),
						MessageTypes.Default);
			} else {
				if (bidStatus.equals(BidStatusEnum.BEENEXAMINED.getVal())) { // 已资审
					sb.append(ResManager.loadKDString("请先收取保证金或者竞价启动后方能进入竞价大厅。", "SouBidBillUtil_8", "scm-sou-common", new Object[0]));
					view.showMessage(ResManager.loadKDString("项目状态为已资审，无法进入竞价大厅。", "SouBidBillUtil_9", "scm-sou-common", new Object[0]), sb.toString(),
							MessageTypes.Default);
				} else {
					// Reached for any status that passes the checks above. quotemode "1" opens the
					// whole-bill hall, and any other value opens the per-entry hall.
					Map<String, Object> paramMap = new HashMap<>(1);
					paramMap.put("bidBillId", bidBill.getPkValue());
					String quotemode = bidBill.getString("quotemode");
					if("1".equals(quotemode)) {
						view.showForm(
								BillFormUtil.assembleShowDynamicFormParam("sou_bidhall", paramMap, cb, ShowType.MainNewTabPage));
					} else {
						view.showForm(
								BillFormUtil.assembleShowDynamicFormParam("sou_bidhallbyentry", paramMap, cb, ShowType.MainNewTabPage));
					}
				}
			}
		}
	}
	
	/**
	 * Refreshes amounts, ranking and count without choosing a winner.
	 */
	public static void updateSupplierInfo(DynamicObject bidBill) {
		// In per-row mode, confirm is false, so no row prices, statuses, bid amount or profit are
		// written; only supamount and bidnum change.
		if("2".equals(bidBill.getString("quotemode"))) {
			confirmBidEntryQuote(bidBill, false);
		} else {
			// 3.获取供应商报价记录，取报价时间最晚的供应商VO List
			Map<String, BigDecimal> supQuoAmtMap = getNewestSupQuoAmtMap(bidBill);
			// 4.排序供应商报价记录,获取中标供应商和排名
			List<Map.Entry<String, BigDecimal>> supQuoAmtList = rankSupQuoAmt(supQuoAmtMap);
			if (supQuoAmtList.size() > 0) {
				// 5.设置排名+供应商最新报价总额
				rankSup(bidBill, supQuoAmtList);
			}
			// bidnum is recounted here even when there are no quotes, in which case it becomes 0.
			bidBill.set("bidnum", countQuoSup(bidBill));
		}
	}
}
