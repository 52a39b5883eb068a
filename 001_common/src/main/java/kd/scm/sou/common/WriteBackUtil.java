/*
 * Adds or subtracts executed quantities on the material entries of a source bill, then saves the
 * changed bills. writeBackBill first builds a comma-separated field list and a filter map from
 * proListMap through the assemble helpers. It then loads the bills that hold the given entry ids.
 * Each requested entry goes through writeBackProVal, which adds the quantity mapped to its id on
 * audit and subtracts it on delete. Bills are saved through the store trace helper only when at
 * least one was loaded.
 */
package kd.scm.sou.common;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.ORMUtil;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CommonUtil;

/**
 *    回写源单已采已下单数量公共校对类
 */
public class WriteBackUtil {

    private static Log log= LogFactory.getLog(WriteBackUtil.class);

    /**
     * Key in proListMap whose fields belong to the bill header, so they are selected without an
     * entry prefix.
     */
    private static final String HEAD = "head";

    /** 
     * 回写源单已采已下单数量
     */
    public static void writeBackBill(String entityKey, Map<String, List<String>> proListMap, List<Long> entryIdList,
        Map<String, BigDecimal> srcEntryId_qtyMap, String operation) {
        StringBuilder selectFields = new StringBuilder();
        // Both builders are filled in place by assembleSelectFieldsAndParams; params starts with
        // the entry id "in" condition so only bills holding those entries are loaded.
        Map<String, Map<String, Object>> params = new HashMap<>();
        log.info("entryIdList" + entryIdList);
        if (!entryIdList.isEmpty()) {
            Map<String, Object> entryParam = new HashMap<>(1);
            entryParam.put("in", entryIdList);
            params.put("materialentry.id", entryParam);
            assembleSelectFieldsAndParams(proListMap, selectFields, params, operation);
            log.info("###WriteBackUtil params:" + params);
            if (!params.isEmpty()) {
                DynamicObject[] dynamicObjectSave = ORMUtil.load(entityKey, selectFields.toString(), params);

                for (DynamicObject bill : dynamicObjectSave) {
                    // 单据分录
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
                    for (DynamicObject entry : entrys) {
                        // 分录id
                        Long entryId = (Long)entry.getPkValue();
                        // A loaded bill may also hold entries that were not requested; this check
                        // limits the write-back to ids in entryIdList.
                        if (entryIdList.contains(entryId)) {
                            writeBackProVal(entry, proListMap, entryId, srcEntryId_qtyMap, operation);
                        }
                    }
                }
                // Saving is skipped when no bill matched the filter.
                if (dynamicObjectSave.length > 0) {
                    SRMStoreDataTraceHelper.saveStoreData(dynamicObjectSave);
                }
            }
        }else {
            log.info("entryIdList" + entryIdList);
            log.info("srcEntryId_qtyMap" + srcEntryId_qtyMap);
        }
    }

    /**
     * 单据+分录需要查询的字段和参数
     * @param proListMap 字段集合
     * @param selectFields 查询所需字段
     * @param params 字段参数
     * @param operation 操作
     */
    private static void assembleSelectFieldsAndParams(Map<String, List<String>>proListMap,
        StringBuilder selectFields, Map<String, Map<String, Object>> params, String operation) {
        // The base fields are always selected, and every later addition is prefixed with a comma,
        // e.g. "id,billno,billstatus,materialentry,materialentry.orderqty".
        selectFields.append("id,billno,billstatus");
        for(Map.Entry<String, List<String>> entry : proListMap.entrySet()){
            List<String> proList = entry.getValue();
            String entryKey = entry.getKey();
            if (null != proList && proList.size() > 0) {
                switch (entryKey) {
                    case HEAD:
                        assemblePro(proList, selectFields);
                        break;
                    case "materialentry":
                    // The keys "materialentry" and "2" both select the entry collection itself
                    // plus its prefixed fields and add the audit filter; other keys and null or
                    // empty lists add nothing.
                    case "2":
                        selectFields.append(',').append(entryKey);
                        assembleEntryPro(entryKey, proList, selectFields);
                        assembleParams(entryKey, proList, operation, params);
                        break;
                    default:
                }
            }
        }
    }

    /**
     * 单据字段组装
     * @param proList 字段集合
     * @param selectFields 查询所需字段
     */
    private static void assemblePro(List<String> proList, StringBuilder selectFields) {
        for (String pro : proList) {
            selectFields.append(',').append(pro);
        }
    }

    /**
     * 分录字段组装
     * @param entryKey 分录标识
     * @param proList 字段集合
     * @param selectFields 查询所需字段
     */
    private static void assembleEntryPro(String entryKey, List<String> proList, StringBuilder selectFields) {
        for (String pro : proList) {
            // Null or empty field names are skipped so no empty path such as "materialentry." is
            // appended.
            if (null != pro && !pro.isEmpty()) {
                selectFields.append(',').append(entryKey).append('.').append(pro);
            }
        }
    }

    /**
     * 分录字段参数组装
     * @param entryKey 分录标识
     * @param proList 字段集合
     * @param operation 操作
     * @param params 参数(查询条件)
     */
    private static void assembleParams(String entryKey, List<String> proList,
        String operation, Map<String, Map<String, Object>> params) {
        for (String pro : proList) {
            // The filter is added only on audit. Every non-empty field writes the same key
            // entryKey + ".qty", so with several fields only the last field's comparison is kept.
            // For example, field "orderqty" gives "materialentry.qty>materialentry.orderqty".
            if (null != pro && !pro.isEmpty() && "audit".equals(operation)) {
                Map<String, Object> qtyParam = new HashMap<>();
                qtyParam.put("of", entryKey + ".qty>" + entryKey + "." + pro);
                params.put(entryKey + ".qty", qtyParam);
            }
        }
    }
    /**
     * 分录字段值回写
     * @param entry 需要回写的分录
     * @param proListMap 字段集合
     * @param entryId 分录ID
     * @param srcEntryId_qtyMap 分录id&已执行数量Map
     * @param operation 审核/删除
     */
    private static void writeBackProVal(DynamicObject entry, Map<String, List<String>> proListMap, long entryId,
        Map<String, BigDecimal> srcEntryId_qtyMap, String operation) {
        // The fields written back are always those listed under the "materialentry" key, whichever
        // entry key was used for the query.
        List<String> proList = proListMap.get("materialentry");
        for (String pro : proList) {
            writeBackProVal(entry, pro, entryId, srcEntryId_qtyMap, operation);
        }
    }

    private static void writeBackProVal(DynamicObject entry, String pro, long entryId,
        Map<String, BigDecimal> srcEntryId_qtyMap, String operation) {
        // The quantity map is keyed by the entry id as text, so entry 1001 is looked up as "1001".
        BigDecimal qty = CommonUtil.getBigDecimalPro(srcEntryId_qtyMap.get(String.valueOf(entryId)));
        BigDecimal wirtBackQtyPro = CommonUtil.getBigDecimalPro(entry.get(pro));
        log.info("pro&entryId&qty&wirtBackQtyPro&operation:"+pro + ";" + entryId + ";" + qty + ";" + wirtBackQtyPro + ";" + operation);
        // A quantity of zero or less leaves the entry unchanged. On audit, a current value of 3
        // plus a quantity of 5 gives 8. On delete, 8 minus 5 gives 3; a current value of 0 or less
        // is not reduced, but a current 2 with quantity 5 gives -3.
        if (qty.compareTo(BigDecimal.ZERO) > 0) {
            switch (operation) {
                case "audit":
                    entry.set(pro, qty.add(wirtBackQtyPro));
                    break;
                case "delete":
                    if (wirtBackQtyPro.compareTo(BigDecimal.ZERO) > 0) {
                        entry.set(pro, wirtBackQtyPro.subtract(qty));
                    }
                    break;
                // Operations other than audit and delete change nothing.
                default:
            }
        }
    }
}
