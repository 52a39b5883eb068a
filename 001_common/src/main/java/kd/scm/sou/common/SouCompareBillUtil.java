/*
 * Turns comparison bills into purchase-order push requests sent through ApiUtil, and writes the
 * reply back onto the bills. verifyEASOrder runs first. It rejects bills whose entries already
 * carry an order number, then fetches conversion rules through getBotpRule. getBillIdInfo follows
 * each comparison entry to its quote entry in sou_quote and records in a thread-local flag whether
 * any upstream ids qualify. toOrder and toMultOrder build header and entry maps, one request per
 * quote currency in the multi-currency case, and send them with sendData. dealEasMsgInfo then
 * stamps order numbers onto the entries; on success the bills are saved and the linked inquiry
 * bills are marked executed.
 */
package kd.scm.sou.common;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.sdk.scm.sou.extpoint.ISouCompareToEasXKOrder;

import net.sf.json.JSONArray;

import org.apache.commons.lang.StringUtils;

public class SouCompareBillUtil {

	/**
	 * Set on every getBillIdInfo call to whether at least one upstream entry id was collected, and
	 * read afterwards on the same thread by verifyEASOrder and isEasBill(); being thread-local
	 * keeps concurrent requests from seeing each other's value.
	 */
	private static ThreadLocal<Boolean>  isEasBill = new ThreadLocal<Boolean>();
	
	/**
	 * 获取转单规则
	 * **/
	public static String getBotpRule(DynamicObject[] compareObjs,String targetBillType) {
		// getBillIdInfo returns an empty map when no entry qualifies, so no query is sent and the
		// result is an empty string; otherwise the query parameters are added into that same map.
		final Map<String,Object> billInfoMap=getBillIdInfo(compareObjs);
		String rules = "";
		if (billInfoMap.size() > 0) {
			Map<String, Object> param = new HashMap<String, Object>();
			billInfoMap.put("targetBillType", targetBillType);
			billInfoMap.put("srctype","request");
			param.put("data", billInfoMap);
			param.put("code", "200");
			rules = ApiUtil.botpQuery(param);
			// An empty reply or an empty JSON array both mean no rule was found and yield null,
			// which differs from the empty string returned when nothing was queried.
			if(StringUtils.isEmpty(rules)||"[]".equals(rules)) {
				return null;
			}
		}
		return rules;
	}
	
	/**
	 * 获取转单分录Id和转单单据id
	 * **/
	public static Map<String,Object> getBillIdInfo(DynamicObject[] compareObjs){
		Map<String,Object> dataMap = new HashMap<String,Object>(8);
		Set<String> entryIdSet = new HashSet<>();
		Set<String> billIdSet = new HashSet<>();
		
		for(DynamicObject compare : compareObjs) {
			// Each comparison entry's srcbillid and srcentryid point at a quote bill and quote
			// entry; those quote bills are loaded in one query per comparison bill.
			DynamicObjectCollection entryCol  = compare.getDynamicObjectCollection("materialentry");
			DynamicObject[] srcBillObjects = querySrcBillInfo(entryCol,"materialentry");
			for(DynamicObject entry : entryCol) {
				Object sb = null;
				Object sbei = null;
				sb = entry.get("srcbillid");
				sbei = entry.get("srcentryid");
				// The quote entry's own srcbillid and srcentryid, one step further upstream,
				// replace the comparison entry's ids; when no quote entry matches, both are
				// cleared so the entry is skipped.
				DynamicObject srcBillEntry = getSrcBillEntry(srcBillObjects,sb,sbei);
				if(srcBillEntry!=null) {
					sb = srcBillEntry.get("srcbillid");
					sbei = srcBillEntry.get("srcentryid");						
				}else {
					sb=null;
					sbei=null;
				}
				
				if(sbei==null||sbei.toString().trim().isEmpty()||sb==null||sb.toString().trim().isEmpty()) {
					continue;
				}
				
				// 通过判断清单号来判断是否是EAS单据
				String srcBillId = String.valueOf(sb);
				String srcBillEntryId = String.valueOf(sbei);
				// Without that config, an id made only of digits with an optional sign and
				// fraction, such as 123 or -4.5, is skipped and only other ids are collected; with
				// it, the quote entry must carry a prbillid instead.
				if(!ApiConfigUtil.hasXKScmConfig()) {
					boolean isMatch = Pattern.matches("^-?\\d+(\\.\\d+)?$", srcBillId);
					if(StringUtils.isBlank(String.valueOf(srcBillId)) || isMatch) {
						continue;
					}
				} else {
					String prbillid = srcBillEntry.getString("prbillid");
					if(StringUtils.isBlank(prbillid)) {
						continue;
					}
				}		
				
				
				entryIdSet.add(srcBillEntryId);
				billIdSet.add(srcBillId);
			}
		}
		
		// The flag depends only on entry ids being found: two entries from the same upstream bill
		// give one bill id, two entry ids and a true flag.
		if(entryIdSet.size()>0) {
			dataMap.put("billId", billIdSet);
			dataMap.put("entryId", entryIdSet);
			isEasBill.set(true);	
		}else {
			isEasBill.set(false);
		}
		return dataMap;
	}
	
	
	/**
	 * 比价单转订单
	 * **/
	public static Map<String,Object> toOrder(DynamicObject[] objs,String botpNumber){
		Map<String, Object> returnMap = new HashMap<String, Object>();
		String msg = null;
		// Keys of this map are comparison bill ids mapped to their header and entry data; the
		// extra botpNumber key sits beside them in the same map.
		Map<String, Map<String, Object>> billInfoMap = getBillParam(objs);
		if(billInfoMap.size() > 0) {
			Map<String,Object> param = new HashMap<>(1);
			Map<String,Object> botpParam = new HashMap<>(1);
			botpParam.put("botpNumber", botpNumber);
			billInfoMap.put("botpNumber", botpParam);			
			param.put("data", billInfoMap);
			// sendData turns an empty or {} reply into 500, and in that case no result is handled
			// and an empty map is returned.
			msg = sendData(param,"sou_compare");
			if(!"500".equals(msg)){
				returnMap.putAll(handResult(objs,msg));
			}						
		}	
		return returnMap;
	}
	
	/**
	 * 比价单生成多币种订单
	 * **/
	public static Map<String,Object> toMultOrder(DynamicObject[] objs,String botpNumber){
		// Each currency group becomes a separate request, and every reply is matched against all
		// the bills, since the bill and entry ids in a reply select which entries it fills in.
		List<Map<String, Object>> multiResultMapList = new ArrayList<Map<String, Object>>();
		String msg = null;
		List<Map<String, Map<String, Object>>> billInfoMapList = getMultBillParam(objs);
		if (billInfoMapList != null && billInfoMapList.size() > 0) {
			for (Map<String, Map<String, Object>> billInfoMap : billInfoMapList) {
				if (billInfoMap != null) {
					if (billInfoMap.size() > 0) {
						Map<String, Object> param = new HashMap<>(1);
						Map<String, Object> botpParam = new HashMap<>(1);
						botpParam.put("botpNumber", botpNumber);
						billInfoMap.put("botpNumber", botpParam);
						param.put("data", billInfoMap);
						msg = sendData(param, "sou_compare");

						if (!"500".equals(msg)) {
							multiResultMapList.add(handMultResult(objs, msg));

						}
					}
				}
			}
		}
		
		return dealResult(multiResultMapList, objs);
		
	}
	
    /**
     * 比价单生成多币种订单后遍历汇总结果
     */
	private static Map<String, Object> dealResult(List<Map<String, Object>> multiResultMapList, DynamicObject[] objs) {
		Map<String, Object> returnMap = new HashMap<>();
		boolean hasUpdate = false;
		int successNum = 0;
		int failNum = 0;
		StringBuilder message = new StringBuilder();
		StringBuilder errorCheck = new StringBuilder();
		// A group counts as a success whenever its succed value is the text true, which
		// handMultResult also sets when a group had both orders and errors.
		for (Map<String, Object> info : multiResultMapList) {
			if (info == null) {
				continue;
			}
			Object isUpdate = info.get("isUpdate");
			if (isUpdate instanceof Boolean) {
				if ((boolean) isUpdate) {
					hasUpdate = true;
				}
			}

			if ("true".equals(info.get("succed"))) {
				message.append(info.get("message"));
				successNum++;
			} else {
				errorCheck.append(info.get("message"));
				failNum++;
			}
		}
		// Entries were changed in memory by dealEasMsgInfo; the bills are saved once here after
		// all groups rather than once per reply.
		if (hasUpdate) {
			SaveServiceHelper.save(objs);
		}
		
		// Example: three groups where two succeed and one fails give succed true and a title
		// filled with 2 and 1; inquiries are marked executed whenever any group succeeded.
		if (message.length() > 0 && errorCheck.length() > 0) {
			returnMap.put("succed", "true");
			returnMap.put("title", String.format(
					ResManager.loadKDString("生成采购订单成功：%1$s，失败：%2$s", "SouCompareBillUtil_11", "scm-sou-common", new Object[0]),
					successNum, failNum));
			updateInquiryData(objs);
		} else if (message.length() > 0) {
			returnMap.put("succed", "true");
			returnMap.put("title", ResManager.loadKDString("生成采购订单成功", "SouCompareBillUtil_3", "scm-sou-common", new Object[0]));
			updateInquiryData(objs);
		} else {
			returnMap.put("succed", "false");
			returnMap.put("title", ResManager.loadKDString("生成采购订单失败", "SouCompareBillUtil_4", "scm-sou-common", new Object[0]));
		}
		// Success text comes first, followed by the error text.
		returnMap.put("message", message.append(errorCheck).toString());

		return returnMap;
	}
	
	/**
	 * 处理结果信息
	 * **/
	public static Map<String,Object> handResult(DynamicObject[] objs,String msg){
		Map<String, Object> returnMap = new HashMap<String, Object>();	
		
		StringBuffer EASNoResult = new StringBuffer();
		StringBuffer errorCheck = new StringBuffer();
		// dealEasMsgInfo fills the two buffers and returns whether any entry received an order
		// number.
		boolean isUpdate = dealEasMsgInfo(objs,EASNoResult,errorCheck,msg);
		
		if(isUpdate) {
			SaveServiceHelper.save(objs);
		}		
		if(EASNoResult.length()>0) {
			returnMap.put("succed", "true");
			returnMap.put("title", ResManager.loadKDString("生成采购订单成功", "SouCompareBillUtil_3","scm-sou-common", new Object[0]));
			returnMap.put("message", EASNoResult);
			updateInquiryData(objs);
		}
		// When both buffers have text, these keys replace the success ones, although the inquiry
		// update above has already run.
		if(errorCheck.length()>0) {
			returnMap.put("succed", "false");
			returnMap.put("title", ResManager.loadKDString("生成采购订单失败", "SouCompareBillUtil_4", "scm-sou-common", new Object[0]));
			returnMap.put("message", errorCheck);
		}
		return returnMap;
	}
	
	/**
	 * 处理多币种结果信息
	 * **/
	public static Map<String,Object> handMultResult(DynamicObject[] objs,String msg){
		Map<String, Object> returnMap = new HashMap<String, Object>();	
		StringBuffer EASNoResult = new StringBuffer();
		StringBuffer errorCheck = new StringBuffer();
		
		// Unlike handResult this does not save; the flag is passed on so dealResult can save once
		// for all groups.
		boolean isUpdate = dealEasMsgInfo(objs,EASNoResult,errorCheck,msg);
		if(isUpdate) {
			returnMap.put("isUpdate", isUpdate);
		}
			
		if(EASNoResult.length()>0&&errorCheck.length()>0) {
			returnMap.put("succed", "true");
			returnMap.put("title", ResManager.loadKDString("生成采购订单成功", "SouCompareBillUtil_3","scm-sou-common", new Object[0]));
			returnMap.put("message", EASNoResult.append(errorCheck).toString());
		}else if(EASNoResult.length()>0) {
			returnMap.put("succed", "true");
			returnMap.put("title", ResManager.loadKDString("生成采购订单成功", "SouCompareBillUtil_3","scm-sou-common", new Object[0]));
			returnMap.put("message", EASNoResult);
		}else if(errorCheck.length()>0) {
			returnMap.put("succed", "false");
			returnMap.put("title", ResManager.loadKDString("生成采购订单失败", "SouCompareBillUtil_4", "scm-sou-common", new Object[0]));
			returnMap.put("message", errorCheck);
		}
		
		return returnMap;
	}
	
	/**
	 *  处理结果信息
	 * **/
	private static boolean dealEasMsgInfo(DynamicObject[] objs,StringBuffer easNoResult,StringBuffer errorCheck,String msg) {
		boolean isUpdate = false;
		// The same reply is parsed once per bill; its top-level keys are a code, an optional error
		// and bill ids mapping to entry ids, each with error, billnumber, XKBillId and
		// XKBillEntryId.
		for(DynamicObject bill : objs) {
			String billId = bill.getString("id");
			String billNo = bill.getString("billno");
			if(msg!=null&&!msg.isEmpty()) {				
				Map<String, Object> resultMap = (Map<String, Object>) JacksonJsonUtil.fromJson(msg,Map.class);
				if(resultMap!=null) {
					String code = (String) resultMap.get("code");
					// Because the reply is the same for every bill, a 404 code is met on the first
					// bill, so the error is recorded once and no entry is marked.
					if("404".equals(code)) {
						String error = (String) resultMap.get("error");
						errorCheck.append(
								MessageFormat.format(ResManager.loadKDString("下推失败。{0}", "SouCompareBillUtil_0", "scm-sou-common", new Object[0]),
										error))
								.append('\n');
						return isUpdate;
					}
					@SuppressWarnings("unchecked")
					Map<String, Object> entryMap = (Map) resultMap.get(billId);

					if (entryMap != null) {
						DynamicObjectCollection entrs = bill.getDynamicObjectCollection("materialentry");
						StringBuilder EASNoCheck = new StringBuilder();
						for (DynamicObject entry : entrs) {
							String entryId = entry.getString("id");
							@SuppressWarnings("unchecked")
							Map<String, Object> entryDetailMap = (Map<String, Object>) entryMap.get(entryId);
							if (entryDetailMap != null) {
								Object error = entryDetailMap.get("error");
								// An entry counts as pushed when its error is null or empty; its
								// order number, order id and order entry id are copied onto the
								// comparison entry, and the caller must save the bills.
								if (error==null || error.toString().length() <= 0) {
									 isUpdate = true;
									Object bn = entryDetailMap.get("billnumber");
									 Object	xkBillEntryId = entryDetailMap.get("XKBillEntryId");
									Object xkBillId = entryDetailMap.get("XKBillId");
									entry.set("pobillno", bn);
									entry.set("pobillid", xkBillId);
									entry.set("poentryid", xkBillEntryId);
									// Order numbers are listed per bill; a number whose text is
									// already in the list is not appended again, and the trailing
									// separator is cut when the message is built.
									if(!EASNoCheck.toString().contains(bn.toString())) {
										EASNoCheck.append(bn).append('、');
									}
								} else if (!errorCheck.toString().contains(error.toString())) {
									errorCheck.append(
											MessageFormat.format(
													ResManager.loadKDString("下推失败。{0}", "SouCompareBillUtil_0", "scm-sou-common",
															new Object[0]),
													error))
											.append('\n');
								}

							}
						}
						if (EASNoCheck.length() > 0) {
							easNoResult.append(MessageFormat.format(
									ResManager.loadKDString("比价单：{0},生成采购订单如下{1}", "SouCompareBillUtil_1","scm-sou-common", new Object[0]), billNo,
									EASNoCheck.substring(0, EASNoCheck.length() - 1))).append('\n');
						}

					}

				}else {
					errorCheck.append(ResManager.loadKDString("下推失败。返回数据为空", "SouCompareBillUtil_2","scm-sou-common", new Object[0]));
				}
			}else {
				// A null or empty reply adds the empty-reply message once per bill, without a line
				// break.
				errorCheck.append(ResManager.loadKDString("下推失败。返回数据为空", "SouCompareBillUtil_2","scm-sou-common", new Object[0]));
			}		
		}
		return isUpdate;
	}
	
	/**
	 * 发送数据
	 * **/
	public static String  sendData(Map<String,Object> param,String entityType) {
		String msg = null;
		// An empty map returns null at once, before any keys are added.
		if(param.isEmpty()){
			return null;
		}
		param.put("billtype", entityType);
		param.put("action", "toOrder");
		param.put("code", "200");		
		 // Only sou_compare is sent; any other entity type returns null. An empty or {} reply
		 // becomes the 500 marker that toOrder and toMultOrder check.
		 if(entityType.equals("sou_compare")) {
			msg = ApiUtil.souCompareToOrder(param);
			if(msg.isEmpty()||msg.equals("{}")) {
				msg = "500";
			}
		}
		
		return msg;
	}
	
	/**
	 * 获取整理单据信息
	 * **/
	private static Map<String,Map<String,Object>> getBillParam(DynamicObject[] objs){
		Map<String,Map<String,Object>> billMap = new HashMap<>();
		Map<String,Object> detailMap = new HashMap<>();
		for(DynamicObject bill  : objs) {
			// Bills whose entries load no quote bills give an empty map and are left out, so the
			// result may be empty and then nothing is sent.
			detailMap = getParam(bill);
			if(detailMap.size() == 0) {
				continue;
			}
			String billIdStr = String.valueOf(bill.getPkValue());
			billMap.put(billIdStr, detailMap);
		}
		return billMap;
	}
	
	/**
	 * 整理多币种数据
	 * **/
	private static List<Map<String, Map<String, Object>>> getMultBillParam(DynamicObject[] objs) {
		List<Map<String, Map<String, Object>>> billMapList = new ArrayList<>();
		List<Map<String, Object>> detailMapList = null;
		Map<String, Map<String, Object>> detailMap = null;
		for (DynamicObject bill : objs) {
			detailMapList = getMultParam(bill);
			if (detailMapList.size() == 0) {
				continue;
			}
			String billIdStr = String.valueOf(bill.getPkValue());
			// Each currency group becomes its own one-key map from bill id to that group's data,
			// so a bill with two quote currencies adds two maps to the list.
			for (Map<String, Object> objectMap : detailMapList) {
				if (objectMap == null) {
					continue;
				}
				detailMap = new HashMap<>();
				detailMap.put(billIdStr, objectMap);
				billMapList.add(detailMap);
			}
		}

		return billMapList;
	}
	
	private static  Map<String,Object> getParam(DynamicObject bill){
		Map<String,Object> paramMap = new HashMap<>();
		
		DynamicObjectCollection entryCols  = bill.getDynamicObjectCollection("materialentry");
		DynamicObject[] srcBillObjs = querySrcBillInfo(entryCols,"materialentry");
		// With no quote bills loaded the bill contributes nothing; otherwise its header and all
		// its entries go into one map under entry.
		if(srcBillObjs.length==0) {
			return paramMap;
		}
		
		setHeadParam(paramMap,bill);	
				
		Map<String,Object> billMap =  wrapEntry(entryCols,srcBillObjs,bill);
		
		paramMap.put("entry", billMap);
		
		return paramMap;
	}
	
	/**
	 * 整理多币种数据
	 * **/
	private static List<Map<String,Object>> getMultParam(DynamicObject bill){
		List<Map<String,Object>> paramMapList = new ArrayList<>();
		
		DynamicObjectCollection entryCols  = bill.getDynamicObjectCollection("materialentry");
		DynamicObject[] srcBillObjs = querySrcBillInfo(entryCols,"materialentry");
		if(srcBillObjs.length==0) {
			return paramMapList;
		}
		
				
		Map<Long,List<DynamicObject>>  currEntryMap = new HashMap<Long, List<DynamicObject>>();
		List<DynamicObject> currEntries = null;
		Long quotecurrId = null;
		// Entries are grouped by quote currency id, and entries with no currency are skipped and
		// never sent. Example: currencies 1, 1, 2 give a group of two entries and a group of one.
		for(DynamicObject entry : entryCols) {
			quotecurrId = entry.getLong("quotecurr_id");
			if(quotecurrId==null||quotecurrId==0) {
				continue;
			}
			currEntries = currEntryMap.get(entry.getLong("quotecurr_id"));
			if(currEntries!=null) {
				currEntries.add(entry);
				continue;
			}
			currEntries = new ArrayList<>();
			currEntries.add(entry);
			currEntryMap.put(entry.getLong("quotecurr_id"), currEntries);	
		}
		
		if(currEntryMap.size()>0) {
			Set<Map.Entry<Long, List<DynamicObject>>>  entries = currEntryMap.entrySet();
			Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = entries.iterator();
			Map<String,Object> paramMap = null;
			Object curr = bill.get("curr");
			Object exchrate = bill.get("exchrate");
			// Groups come from a HashMap, so their order in the list is not fixed.
			while(iterator.hasNext()) {
				// A fresh map per group keeps one group's header and entries from leaking into the
				// next.
				paramMap = new HashMap<>();
				Map.Entry<Long, List<DynamicObject>>  next = iterator.next();
				if(next.getValue()==null||next.getValue().size()<=0) {
					continue;
				}
				DynamicObject head = next.getValue().get(0);
				
				// Overwrites the bill's own currency, and its exchange rate when the group's first
				// entry has a positive rate, so setHeadParam sends the group's values. The bill's
				// own values are put back after the last group.
				bill.set("curr", head.getDynamicObject("quotecurr"));
				
				BigDecimal exrate = head.getBigDecimal("exrate");
				if(exrate !=null&&exrate.compareTo(BigDecimal.ZERO)>0)
					bill.set("exchrate", head.getBigDecimal("exrate"));
					
				setHeadParam(paramMap,bill);
				
				Map<String,Object> billMap =  wrapEntry(next.getValue(),srcBillObjs,bill);
				
				paramMap.put("entry", billMap);
				paramMapList.add(paramMap);
			}	
			bill.set("curr", curr);
			bill.set("exchrate", exchrate);
		}
		
		return paramMapList;
	}
	
	
	private static  Map<String,Object> wrapEntry(List<DynamicObject> entryCols,DynamicObject[] srcBillObjs,DynamicObject bill) {
		Map<String,Object> billMap = new HashMap<>(entryCols.size());
		PluginProxy<ISouCompareToEasXKOrder> pluginProxy= getWrapInfoExtPlugin();
		
		for(DynamicObject entryCol : entryCols) {
			// The entry's own primary key is the map key; dealEasMsgInfo looks up reply entries by
			// this same id.
			String entryIdStr = String.valueOf(entryCol.getPkValue());
			Map<String,Object> entryMap = new HashMap<>(28);
			String srcBillEntryId = entryCol.getString("srcentryid");
			String srcBillId = entryCol.getString("srcbillid");
			
			// 供应商
			DynamicObject supplier = entryCol.getDynamicObject("supplier");
			entryMap.put("supplier", supplier == null ? "" : supplier.getString("number"));

			// 数量
			entryMap.put("confirmqty", entryCol.get("qty"));

			// 单价
			entryMap.put("price", entryCol.get("price"));
			
			// 含税单价
			entryMap.put("confirmtaxprice", entryCol.get("taxprice"));

			// 税率
			entryMap.put("taxrate", entryCol.get("taxrate"));
			
			// An entry with no srcentryid is dropped here, after its price fields were built, so
			// it is not in the returned map and is never pushed.
			if(null==srcBillEntryId) {
				continue;
			}
			// The upstream ids and delivery date come from the matching quote entry; if none
			// matches, those keys are simply absent.
			DynamicObject srcObjEntry = getSrcBillEntry(srcBillObjs,srcBillId,srcBillEntryId);
			if(srcObjEntry!=null) {
				String srcBid = srcObjEntry.getString("srcbillid");
				String srcBeid = srcObjEntry.getString("srcentryid");
				entryMap.put("srcbillid", srcBid);
				entryMap.put("srcbillentryid", srcBeid);
				entryMap.put("delidate", DateUtil.date2str(srcObjEntry.getDate("entrydelidate"),"yyyy-MM-dd"));				
			}
			
			DynamicObject material = entryCol.getDynamicObject("material");
			entryMap.put("material", material==null?"":material.getString("number"));
			
			entryMap.put("materialdesc", entryCol.get("materialdesc"));
			
			DynamicObject unit = entryCol.getDynamicObject("unit");
			entryMap.put("unit", unit==null?"":unit.getString("number"));
			
			entryMap.put("dctrate", entryCol.get("dctrate"));
			entryMap.put("dctamount", entryCol.get("dctamount"));
			entryMap.put("amount", entryCol.get("amount"));
			entryMap.put("tax", entryCol.get("tax"));
			entryMap.put("taxamount", entryCol.get("taxamount"));
			entryMap.put("seq", entryCol.get("seq"));
			// Delivery date and address are taken from the bill header and repeated on every
			// entry.
			entryMap.put("entrydelidat", bill.get("delidate"));
			entryMap.put("entrydeliaddr", bill.get("deliaddress"));
			DynamicObject entryrcvorg = entryCol.getDynamicObject("entryrcvorg");
			entryMap.put("entryrcvorg", entryrcvorg==null?"":entryrcvorg.getString("number"));
			
			// Registered extensions get the entry, the bill and the prepared map last, so they can
			// add or overwrite any value before it is stored.
			pluginProxy.callReplaceIfPresent(extPlugin -> {
				extPlugin.dealEntry(entryCol,bill,entryMap);
				return null;
			});
			
			billMap.put(entryIdStr, entryMap);
		}	
		return billMap;
		
	}
	
	private static PluginProxy<ISouCompareToEasXKOrder> getWrapInfoExtPlugin() {
		// An anonymous instance of the interface is the default target, and the proxy is built
		// over it with the SCM_SOU_COMPARE_TOORDER key.
		ISouCompareToEasXKOrder plugin = new ISouCompareToEasXKOrder() {};
		return PluginProxy.create(
				plugin,  ISouCompareToEasXKOrder.class, "SCM_SOU_COMPARE_TOORDER",null);
	}
	
	private static void setHeadParam(Map<String,Object> headMap, DynamicObject bill) {	
		
		PluginProxy<ISouCompareToEasXKOrder> pluginProxy= getWrapInfoExtPlugin();
		
		// 采购组织
		DynamicObject org = bill.getDynamicObject("org");
		// Each referenced object is sent by its number, with an empty string when the reference is
		// not set.
		headMap.put("purorg", org==null?"":org.getString("number"));

		// 结算币
		DynamicObject curr = bill.getDynamicObject("curr");
		headMap.put("settlecurr", curr == null ? "" : curr.getString("number"));

		// 本位币
		DynamicObject loccurr = bill.getDynamicObject("loccurr");
		headMap.put("localcurr", loccurr == null ? "" : loccurr.getString("number"));

		// 付款条件
		DynamicObject payCond = bill.getDynamicObject("paycond");
		headMap.put("paycond", payCond == null ? "" : payCond.getString("number"));

		// 采购员
		DynamicObject person = bill.getDynamicObject("person");
		headMap.put("purperson", person == null ? "" : person.getString("number"));

		// The department comes from the buyer's group, so without a buyer it is sent empty.
		if (null != person) {
			// 部门
			DynamicObject group = person.getDynamicObject("group");
			headMap.put("group", group == null ? "" : group.getString("number"));
		} else {
			headMap.put("group", "");
		}
		
		//税性
		String taxType = bill.getString("taxtype");
		headMap.put("taxtype", taxType);
		
		// 结算方式
		DynamicObject settleType = bill.getDynamicObject("settletype");
		headMap.put("settletype", settleType == null ? "" : settleType.getString("number"));

		// 汇率
		headMap.put("exchrate", bill.get("exchrate"));
	
		// Extensions see the finished header map and can change it.
		pluginProxy.callReplaceIfPresent(extPlugin -> {
			extPlugin.dealHead(headMap,bill);
			return null;
		});
	}
	
	
	private static DynamicObject[] querySrcBillInfo(DynamicObjectCollection entryCol,String entryEntity) {
		// Loads sou_quote bills with only their ids, numbers, supplier and the listed
		// materialentry fields, filtered by the quote bill ids gathered from the entries.
		String selectFields = "id,billno,"+entryEntity+".id,"+entryEntity+".srcbillid,"+entryEntity+".prbillid,"+entryEntity+".srcentryid,"+entryEntity+".entrydelidate,supplier";
		Map<String,Map<String,Object>>  paramMap = new HashMap<>(); 
		Map<String,Object> idMap = new HashMap<>();
		idMap.put("in", getIdList(entryCol,entryEntity));
		paramMap.put("id", idMap);
		return ORMUtil.load("sou_quote", selectFields, paramMap);
	}
	
	private static Set<Object> getIdList(DynamicObjectCollection  entryCol,String entryEntity) {
		Set<Object> idList = new HashSet<Object>();
		for(DynamicObject entry : entryCol) {
			Object sb = null;
			Object sbi = null;
			sb = entry.get("srcbillid");
			sbi = entry.get("srcentryid");
			if(sbi==null||sbi.toString().trim().isEmpty()||sb==null||sb.toString().trim().isEmpty()) {
				continue;
			}
			// srcbillid must parse as a long, otherwise Long.valueOf throws NumberFormatException;
			// the Set drops repeats so each quote bill is requested once.
			Long srcBillId = Long.valueOf(sb.toString());
			idList.add(srcBillId);	
		}
		
		return idList;
	}
	
	private static DynamicObject getSrcBillEntry(DynamicObject[] srcBillObjs,Object srcBillId,Object srcBillEntryId) {
		DynamicObject entry = null;
		// Ids are compared with equals against the string form of the primary keys, so a match
		// needs the passed values to be Strings of the same text; null is returned when nothing
		// matches.
		for(DynamicObject srcBill :srcBillObjs) {
			String billId = String.valueOf(srcBill.getPkValue());
			if(srcBillId.equals(billId)) {
				DynamicObjectCollection entryCols = srcBill.getDynamicObjectCollection("materialentry");
				for(DynamicObject entryCol: entryCols) {
					String billEntryId = String.valueOf(entryCol.getPkValue());
					if(srcBillEntryId.equals(billEntryId)) {
						return entryCol;
					}
				}
			}
		}	
		
		return entry;
	}
	
	/**
	 * 将询价单状态变为已执行
	 * @param objs
	 */
	public static void updateInquiryData(DynamicObject[] objs) {
		List<String> billNoList = new ArrayList<>();
		for(int i = 0; i < objs.length;i++) {
			// Bills without an inquiry number are left out of the filter.
			String billno = objs[i].getString("inquiryno");
			if(null != billno) {
				billNoList.add(billno);
			}
		}
		
		String selectFields = "id,billno,bizstatus";
		
		QFilter fitler = new QFilter("billno", "in", billNoList);
		
		DynamicObject[] inquiryBills = BusinessDataServiceHelper.load("sou_inquiry", selectFields,new QFilter[]{fitler});
		
		List<DynamicObject> inquiryList = new ArrayList<>(inquiryBills.length);
		for(DynamicObject bill : inquiryBills) {
			// Every loaded inquiry is set to the executed status and all are saved in one call;
			// nothing is saved when no inquiry matches.
			bill.set("bizstatus", BizStatusEnum.EXECUTED.getVal());
			inquiryList.add(bill);
		}
		if(inquiryList.size() > 0) {
			SaveServiceHelper.save(inquiryList.toArray(new DynamicObject[0]));
		}
		
		
	}
	
	
	/**
	 * 校验比价单能否生成订单并获取转换规则
	 * **/
	public static Map<String,Object> verifyEASOrder(DynamicObject[] dynamicObjects) {	
		Map<String,Object> returnMap = new HashMap<String, Object>(8);
		StringBuilder msgSb = new StringBuilder();

		StringBuilder billNoCheck = new StringBuilder();
		// Any entry that already has an order number fails the whole check, with one line per bill
		// listing its order numbers once each.
		for (DynamicObject bill : dynamicObjects) {
			String billNo = bill.getString("billno");
			DynamicObjectCollection entrs = bill.getDynamicObjectCollection("materialentry");			
			StringBuilder EASOrderCheck = new StringBuilder();
			
			for(DynamicObject entry : entrs) {
				String poBillno  = entry.getString("pobillno");
				if (poBillno != null && poBillno.trim().length() > 0 && !EASOrderCheck.toString().contains(poBillno)) {
					EASOrderCheck.append(poBillno).append('、');
				}
			}
			if (EASOrderCheck.length() > 0) {
				billNoCheck.append(MessageFormat.format(ResManager.loadKDString("比价单：{0}，已经生成订单：{1}，无需再次生成",
						"SouCompareBillUtil_5", "scm-sou-common", new Object[0]), billNo,
						EASOrderCheck.subSequence(0, EASOrderCheck.length() - 1))).append('\n');
			}
		}
		
		if(billNoCheck.toString().length() > 0) {
			msgSb.append(billNoCheck);
		}
		
		if(msgSb.length() >0) {
			returnMap.put("title", ResManager.loadKDString("采购订单生成失败。","SouCompareBillUtil_6", "scm-sou-common", new Object[0]));
			returnMap.put("succed", "false");	
			returnMap.put("message", msgSb);
			return returnMap;
		}
		
		String inwareRules = null;
		// getBotpRule also sets the isEasBill flag for this thread, which the checks below read;
		// any exception there ends in the no-rule failure.
		try {
			inwareRules = getBotpRule(dynamicObjects,"order");
		} catch (Exception e) {
			returnMap.put("title", ResManager.loadKDString("获取转换规则失败。","SouCompareBillUtil_7", "scm-sou-common", new Object[0]));
			returnMap.put("succed", "false");
			returnMap.put("message", ResManager.loadKDString("很抱歉，没有查询到可用的转换规则。","SouCompareBillUtil_8", "scm-sou-common", new Object[0]));
			return returnMap;
		}
		
		// Bills with no qualifying upstream ids fail when the config is present; without the
		// config they pass with an empty botp value.
		if(!isEasBill.get()&& ApiConfigUtil.hasXKScmConfig() ) {
			returnMap.put("title", ResManager.loadKDString("采购订单生成失败。","SouCompareBillUtil_6", "scm-sou-common", new Object[0]));		
			returnMap.put("succed", "false");		
			if(ApiConfigUtil.hasXKScmConfig()) {
				returnMap.put("message",ResManager.loadKDString("当前单据不是来源于星空，不能生成星空订单。","SouCompareBillUtil_10", "scm-sou-common", new Object[0]));
			}else {
				returnMap.put("message",ResManager.loadKDString("当前单据不是来源于EAS，不能生成EAS订单。","SouCompareBillUtil_9", "scm-sou-common", new Object[0]));
			}
			return returnMap;
		}
		

		if(isEasBill.get()) {
			if(StringUtils.isEmpty(inwareRules)){
				returnMap.put("title", ResManager.loadKDString("采购订单生成失败。","SouCompareBillUtil_6", "scm-sou-common", new Object[0]));
				returnMap.put("succed", "false");
				returnMap.put("message", ResManager.loadKDString("很抱歉，没有查询到可用的转换规则。","SouCompareBillUtil_8", "scm-sou-common", new Object[0]));
				return returnMap;
			}
			
			// The rules text is parsed as a JSON array; when the list is empty the map is returned
			// without a succed key.
			List<Object> orderRuleList = (List<Object>) JSONArray.fromObject(inwareRules);
			if (orderRuleList.size() <= 0 || orderRuleList.size() == 0) {
				return returnMap;
			}
			
			returnMap.put("succed", "true");			
			returnMap.put("botp", orderRuleList);
		}else {					
			returnMap.put("succed", "true");			
			returnMap.put("botp", "");
		}
			
		return returnMap;
	}
	
	public static void setAdoptInfo(DynamicObjectCollection entrs,DynamicObjectCollection quoentrs,DynamicObject bill) {
		if (quoentrs != null) {
			// The bill currency's amount precision sets the rounding scale; without a bill or
			// currency it stays 0 and is taken from the first matched entry's quote currency, or 6
			// when that is unset, and kept for later entries.
			int scale = 0;
			if (bill != null) {
				Object curr = bill.get("curr");
				if (curr instanceof DynamicObject) {
					scale = ((DynamicObject) curr).getInt("amtprecision");
				}
			}
			for (DynamicObject quoEntry : quoentrs) {
				Object entrySupplier = quoEntry.get("entrysupplier");
				String supplier = "supplier";
				String entrysupplierId = "entrysupplier";
				boolean useIdKeys = true;
				// Quote entries with no supplier are left unchanged. When the supplier value is a
				// Long the plain keys are read, otherwise the _id keys are used.
				if (entrySupplier != null) {
					if (entrySupplier instanceof Long) {
						useIdKeys = false;
					}
					Long quosupid = null;
					if (useIdKeys) {
						supplier = "supplier_id";
						entrysupplierId = "entrysupplier_id";
					}
					quosupid = quoEntry.getLong(entrysupplierId);
					quoEntry.set("adoptamount", BigDecimal.ZERO);
					BigDecimal cnsum = quoEntry.getBigDecimal("adoptamount");
					// Every comparison entry whose supplier id equals the quote entry's supplier
					// adds its tax-inclusive amount, converted by MultCurrencyCalImpl with the
					// entry's rate and entryquotation; a null tax amount adds zero.
					for (DynamicObject entry : entrs) {
						Long sup = entry.getLong(supplier);
						if (sup != null && sup.equals(quosupid)) {
							BigDecimal exrate = entry.getBigDecimal("exrate");
							String entryquotation = entry.getString("entryquotation");
							// A missing rate counts as 1. A zero rate adds nothing in either quote mode.
							exrate = (exrate == null) ? BigDecimal.ONE : exrate;
							BigDecimal taxamount = entry.getBigDecimal("taxamount");
							DynamicObject quotecurr = entry.getDynamicObject("quotecurr");
							if (scale == 0) {
								scale = (quotecurr == null) ? 6 : quotecurr.getInt("amtprecision");
							}
							cnsum = cnsum.add((taxamount == null || exrate.signum() == 0) ? BigDecimal.ZERO
									: MultCurrencyCalImpl.convertByExrate(taxamount, exrate, scale, entryquotation));
						}
					}
					quoEntry.set("adoptamount", cnsum);
					// Example: matched amounts of 100 and 50 give an adopted amount of 150 and
					// isadopt 1; with no matching entry the amount stays 0 and isadopt becomes 2.
					if (quoEntry.getBigDecimal("adoptamount").compareTo(BigDecimal.ZERO) > 0) {
						quoEntry.set("isadopt", "1");
					} else {
						quoEntry.set("isadopt", "2");
					}
				}
			}
		}
	}
	
	public static void setAdoptInfo(DynamicObjectCollection entrs,DynamicObjectCollection quoentrs) {
		// Without a bill the rounding scale comes from the entries' quote currencies.
		setAdoptInfo(entrs,quoentrs,null);
	}
	
	public static boolean isEasBill() {
		// The stored Boolean is unboxed, so on a thread where getBillIdInfo has not yet run this
		// throws NullPointerException.
		return isEasBill.get();
	}
	
	public static void showBillForm(Object billNo, String entityKey,Object billId, IFormView view) {
		// A missing number, entity key or view makes this a no-op.
		if(billNo == null || entityKey == null || entityKey.isEmpty() || view == null){
			return;
		}
		Map<String, Object> param = new HashMap<String, Object>();
		String idValue = String.valueOf(billId);
		// A null billId (String.valueOf gives "null") or 0 means no id, so the bill is looked up by
		// number instead.
		if("null".equals(idValue) || "0".equals(idValue)){
			param.put("billno", billNo);
		} else{
			param.put("id", billId);
		}
		DynamicObject dynaObject = ORMUtil.queryOneByPro(entityKey, "id,billno", param);
		// Opens the found bill read-only in a new main tab, and nothing is shown when no bill
		// matches; the primary key is cast to Long, so other key types throw ClassCastException.
		if(dynaObject != null){
			view.showForm(BillFormUtil.assembleShowBillFormParam(entityKey, ShowType.MainNewTabPage, OperationStatus.VIEW, (Long)dynaObject.getPkValue(), new HashMap<String, Object>(), null));
		}
	}
	
}
