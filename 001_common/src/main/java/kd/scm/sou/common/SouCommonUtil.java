/*
 * Helpers for sourcing bills: cached lookups of material and measure-unit fields, a
 * supplier-status filter, a status push for purchase applications, downstream tracing of
 * comparison bills to purchase orders, and rebuilding the supplier entries of an inquiry. The
 * tracing methods form one chain. validateTraceDown warns on an empty selection.
 * wrapTraceDownCustomParams finds the permitted target bills and adds permission messages to a
 * shared list. showTraceForm merges the maps and either shows a tip or opens the tracker page, and
 * traceDowOrder runs that chain twice and merges both results.
 */
package kd.scm.sou.common;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.constant.BillAssistConstant;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.InquirySupParticipateUtils;

public class SouCommonUtil {

    /**
     * Logger used by traceDowOrder when a prbillid value cannot be read.
     */
    private static Log log = LogFactory.getLog(SouCommonUtil.class.getName());

    /**
     * Loads only the name field of the material through the cache; an id with no material yields
     * an empty string rather than null.
     */
    public static final String getMaterialName(long materialId) {
        StringBuilder content = new StringBuilder();
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material", "name");
        if (material == null) {
            return "";
        }
        content.append(material.getString("name"));
        return content.toString();
    }

    /**
     * Same cached lookup as getMaterialName but for modelnum; an unknown material gives an empty
     * string.
     */
    public static final String getModelnum(long materialId) {
        StringBuilder content = new StringBuilder();
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material", "modelnum");
        if (material == null) {
            return "";
        }
        content.append(material.getString("modelnum"));
        return content.toString();
    }

    /**
     * Cached lookup of a measure unit's name; an unknown unit gives an empty string.
     */
    public static final String getUnitName(long unitId) {
        StringBuilder content = new StringBuilder();
        DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(unitId, "bd_measureunits", "name");
        if (unit == null) {
            return "";
        }
        content.append(unit.getString("name"));
        return content.toString();
    }

    /**
     * 获取基础计量单位信息（描述、小数位精度、舍入模式）
     *
     * @param unitId
     */
    public static Map<String, Object> getUnitInfo(long unitId) {
        // The map is filled only when the unit is found, so the defaults below (precision 2,
        // HALF_UP) never reach callers; an unknown id gives an empty map and callers must cope
        // with missing keys.
        Map<String, Object> resultMap = new HashMap<>();
        DynamicObject unitDyn = BusinessDataServiceHelper.loadSingleFromCache(unitId, "bd_measureunits","name,precision,precisionaccount");
        String unitName = "";
        int precision = 2;
        RoundingMode rm = RoundingMode.HALF_UP;
        if (unitDyn != null) {
            unitName = unitDyn.getString("name");
            precision = unitDyn.getInt("precision");
            int precisionaccount = unitDyn.getInt("precisionaccount");
            //舍入模式：1、2、3 分别对应 HALF_UP、FLOOR、CEILING，其他值默认 HALF_UP
            switch (precisionaccount) {
                case 1:
                    rm = RoundingMode.HALF_UP;
                    break;
                case 2:
                    rm = RoundingMode.FLOOR;
                    break;
                case 3:
                    rm = RoundingMode.CEILING;
                    break;
                default:
                    rm = RoundingMode.HALF_UP;
                    break;
            }
            // Example: precisionaccount 2 stores FLOOR under roundingMode, so a caller rounding
            // 1.239 to precision 2 gets 1.23.
            resultMap.put("roundingMode", rm);
            resultMap.put("name", unitName);
            resultMap.put("precision", precision);
        }

        return resultMap;
    }

    /**
     * Builds a new filter on each call, so callers may chain and() onto it without affecting other
     * callers.
     */
    public static QFilter validSupFilter() {
        //供应商状态正式和潜在
        List<Long> validStatusId = new ArrayList<>(2);
        validStatusId.add(BillAssistConstant.SUPPLIER_STATUS_LATENT);
        validStatusId.add(BillAssistConstant.SUPPLIER_STATUS_FORMAL);
        return new QFilter("supplier_status", "in", validStatusId);
    }

    /**
     * 后台处理类过程调用代码，执行更新招投标状态
     */
    public static void updatePmStatus(DynamicObjectCollection entryentity) {
        // Runs only when hasEASConfig is false and hasCQScmConfig is true; otherwise the method
        // does nothing.
        if (!ApiConfigUtil.hasEASConfig()) {
            //只有该配置启用才提交状态
            if (ApiConfigUtil.hasCQScmConfig()) {
                List<String> pmApplyPkIds = new ArrayList<>();
                // Collects each distinct srcbillid of rows sourced from pm_purapplybill; the
                // contains check keeps one copy when several rows share a source bill.
                for (DynamicObject row : entryentity) {
                    String srcType = row.getString("srcbilltype");
                    if (!srcType.isEmpty() && "pm_purapplybill".equals(srcType)) {
                        String srcBillId = row.getString("srcbillid");
                        if (srcBillId != null && !srcBillId.isEmpty() && !pmApplyPkIds.contains(srcBillId)) {
                            pmApplyPkIds.add(srcBillId);
                        }
                    }
                }

                if (!pmApplyPkIds.isEmpty()) {
                    Map<String, Object> confirmMap = new HashMap<>(2);
                    // Ids are converted from text to Long, so srcbillid must hold a numeric id;
                    // all collected bills go in one service call with status B, and no call is
                    // made when none were found.
                    confirmMap.put("ids", pmApplyPkIds.stream().map(Long::valueOf).collect(Collectors.toList()));
                    confirmMap.put("status", "B");
                    DispatchServiceHelper.invokeBizService("scmc", "pm", "PmSupColService", "upApplyBidStatus", new Object[]{confirmMap});
                }
            }
        }
    }

    /**
     * 校验下游操作数据
     *
     * @param ids  选中数据的pkId for fid
     * @param view for display message
     */
    public static void validateTraceDown(Object[] ids, IFormView view) {
        // Only shows a tip and does not throw, so callers must still check ids themselves, as
        // traceDowOrder does right after calling it.
        if ((ids == null || ids.length <= 0) && view != null) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SouInquiryList_16", "scm-sou-formplugin",new Object[0]));
        }

    }

    /**
     * 封装下游查询自定义参数
     *
     * @param sourceBill    源单标识
     * @param ids           源单pkId
     * @param errMsgList    无权限提示信息
     * @param targetBills   目标单
     * @return Map<String, HashSet < Long>>
     */
    public static Map<String, HashSet<Long>> wrapTraceDownCustomParams(String sourceBill,
                                                                       Long[] ids, List<String> errMsgList, final String... targetBills) {
        // View permission is checked for every id; one id without it withholds the target for all.
        Map<String, HashSet<Long>> trackerMap = BFTrackerServiceHelper.findTargetBills(sourceBill, ids);
        //过滤需要查询关联数据,并校验查看权限
        Map<String, String> targetMap = new HashMap<>(targetBills.length);
        // Blank target names are skipped and never enter targetMap, so any trace results under
        // them are dropped by the final filter.
        for (String targetBill : targetBills) {
            if (StringUtils.isBlank(targetBill)) {
                continue;
            }
            targetMap.put(targetBill, "1");

            // Example: with ids 1 and 2, if the user may view the target for 1 but not for 2, the
            // target is removed from trackerMap and one message naming its display name is added.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(targetBill);
            if (!Arrays.stream(ids).allMatch(id -> SouPermUtil.hasBillViewRightForOrg(id, sourceBill, targetBill, mainEntityType.getAppId()))) {
                //无权限提示
                trackerMap.remove(targetBill);
                errMsgList.add(String.format(ResManager.loadKDString("搜索到了关联的【%s】，但您未被授予查看权", "SouPermUtil_2", "scm-sou-formplugin", new Object[0]),
                        mainEntityType.getDisplayName().getLocaleValue()));
            }
        }

        // Keeps only the requested non-blank targets, dropping any other bill types present in
        // trackerMap.
        return trackerMap.entrySet().stream()
                .filter((entry) -> targetMap.containsKey(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * 打开下游跟踪分录一览
     *
     * @param errMsgList 无权限提示
     * @param view       for display message、open page
     * @param result     下游单据查询结果
     */
    public static void showTraceForm(List<String> errMsgList, IFormView view, Map<String, HashSet<Long>>... result) {
        // Does nothing at all when view is null.
        if (view != null) {
            Map<String, Object> customParams = new HashMap<>(1);
            Map<String, HashSet<Long>> resultMap = new HashMap<>(1);
            // putAll merges the maps in order, so a target key present in several maps keeps the
            // set from the last one.
            for (Map<String, HashSet<Long>> map : result) {
                resultMap.putAll(map);
            }
            // Three outcomes: no results and an empty message list give a no-data tip, no results
            // with messages show the joined messages as a tip, and any result opens the
            // sou_lookuptracker tab with the messages passed as permMsg.
            if (resultMap.size() == 0 && errMsgList != null && errMsgList.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("没有关联数据。", "SouPermUtil_1",
                        "scm-sou-common", new Object[0]));
                return;
            }

            customParams.put("param", resultMap);
            String errMsg = null;
            if (errMsgList != null && !errMsgList.isEmpty()) {
                errMsg = String.join("，", errMsgList);
                customParams.put("permMsg", errMsg);
            }

            if (resultMap.size() == 0) {
                view.showTipNotification(errMsg);
                return;
            }
            FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams,
                    null, ShowType.MainNewTabPage);
            view.showForm(formParam);
        }
    }


    /**
     * 比价单跟踪下游采购订单，并经由比价单分录关联的采购申请单追踪下游采购订单，合并后打开跟踪页面
     *
     * @param objects
     * @param view
     */
    public static void traceDowOrder(Object[] objects, IFormView view) {
        SouCommonUtil.validateTraceDown(objects, view);
        // Returns after the tip from validateTraceDown; without this check the cast loop and the
        // queries would run on an empty selection.
        if (objects == null || objects.length == 0) {
            return;
        }
        Long[] ids = new Long[objects.length];
        for (int i = 0; i < objects.length; i++) {
            // Each selected key must be a Long; the array is rebuilt as Long[] for
            // wrapTraceDownCustomParams.
            ids[i] = (Long) objects[i];
        }
        List<String> errMsgList = new ArrayList<>(1);
        // First pass: purchase orders traced directly from the selected comparison bills.
        Map<String, HashSet<Long>> result = SouCommonUtil.wrapTraceDownCustomParams("sou_compare", ids, errMsgList, "pm_purorderbill");
        QFilter qFilter = new QFilter("id", "in", objects);
        // Rows whose prbillid is a single space are excluded, leaving entries that carry a
        // purchase application id.
        qFilter.and("materialentry.prbillid", "!=", " ");
        List<Long> pids = new ArrayList<>();
        // One row comes back per matching material entry, so pids can hold the same application id
        // more than once; try-with-resources closes the DataSet after iteration.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("d","sou_compare", "id,materialentry.prbillid", new QFilter[]{qFilter}, null);) {
            for (Row row : dataSet) {
                try {
                    pids.add(row.getLong("materialentry.prbillid"));
                } catch (NumberFormatException e1) {
                    log.error("SouCommonUtil prbillid NumberFormatException!");
                }
            }
        }
        if (pids.size() > 0) {
            SouCommonUtil.validateTraceDown(pids.toArray(), view);
            // Second pass: purchase orders traced from the linked purchase applications, with any
            // permission messages appended to the same errMsgList.
            Map<String, HashSet<Long>> setMap = SouCommonUtil.wrapTraceDownCustomParams("pm_purapplybill", pids.toArray(new Long[0]), errMsgList, "pm_purorderbill");
            Iterator<Map.Entry<String, HashSet<Long>>> setMapIte = setMap.entrySet().iterator();
            while (setMapIte.hasNext()) {
                Map.Entry<String, HashSet<Long>> next = setMapIte.next();
                // Merge rule: when the first pass already has that target, the ids are unioned
                // into its set; otherwise the second pass's set is added as is. Example: first
                // pass {10} and second pass {10, 11} give {10, 11}.
                HashSet<Long> targetIds = result.get(next.getKey());
                if (targetIds != null) {
                    targetIds.addAll(next.getValue());
                    continue;
                }
                result.put(next.getKey(), next.getValue());
            }
        }

        SouCommonUtil.showTraceForm(errMsgList, view, result);
    }
    /**
     * 供应商出围，封装报价供应商数据dataEntity to DynamicObject
     *
     * @param inquiryBill       询价单
     * @param entrysupplier     需要出围的供应商entity
     */
    public static Map<String, DynamicObject> dealQuoteSupplier(DynamicObject inquiryBill,
                                                                           List<DynamicObject> entrysupplier, final String turns, final int maxTurns) {
        // Capacity size/0.75 avoids a resize at the default load factor, e.g. 3 suppliers give
        // capacity 4. The map is keyed by supplier id text, and a null inquiryBill returns it
        // empty.
        Map<String, DynamicObject> selectSupplierMap = new HashMap<>((int) (entrysupplier.size()/0.75));
        if (inquiryBill == null) {
            return selectSupplierMap;
        }
        DynamicObjectCollection entryDyoCol = inquiryBill.getDynamicObjectCollection("entryentity");
        // Selections with supplier id 0 are left out; a later selection with the same id replaces
        // an earlier one in the map.
        entrysupplier.forEach(info -> {
            long supplierId = info.getLong("suppliernumber_id");
            if (supplierId != 0L) {
                selectSupplierMap.put(info.getString("suppliernumber_id"), info);
            }
        });
        Date endDate = inquiryBill.getDate("enddate");
        Map<String, Integer> entryTurnsCount = new HashMap<>();
        // 统计已有供应商分录的轮次，并取消不再入围的分录
        if (null != entryDyoCol && entryDyoCol.size() > 0) {
            DynamicObject info = null;
            for (DynamicObject dyo : entryDyoCol) {
                info = selectSupplierMap.get(dyo.getString("supplier_id"));
                // Turn counts are recorded for every existing entry before any entry is changed,
                // so the new entries below can continue each supplier's count.
                InquirySupParticipateUtils.calMaxTurnsMap(entryTurnsCount, dyo);
                // An existing entry keeps its flag only when its supplier is not in this
                // selection, its supentrystatus is blank or supplierbizstatus is B, and
                // isShowSelect holds. Every other entry has the flag cleared, including the
                // earlier entries of reselected suppliers.
                if (info == null && (StringUtils.isBlank(dyo.getString("supentrystatus")) || "B".equals(dyo.getString("supplierbizstatus")))
                        && InquirySupParticipateUtils.isShowSelect(dyo) ) {
                    //只有供应商参与中的才入围，过了截止时间的不入围，如果未过截止时间的不是参与中的将是否入围取消
                    continue;
                }
                //已出围参与中取消入围
                InquirySupParticipateUtils.setSupEntryShowSelect(dyo, Boolean.FALSE);
            }
        }
        entrysupplier.forEach(selectedSupplier -> {
            if (selectedSupplier.getLong("suppliernumber_id") != 0L) {
                // Each selected supplier gets a fresh entry with both status fields empty, the
                // bill end date as deadline and the flag set, so reselected suppliers appear as
                // new rows rather than reused ones.
                DynamicObject newEntry = entryDyoCol.addNew();
                newEntry.set("supplier", selectedSupplier.get("suppliernumber"));
                newEntry.set("supentrystatus", "");
                newEntry.set("supplierbizstatus", "");
                InquirySupParticipateUtils.setSupEntryDeadLine(newEntry, endDate);
                Integer countNum =entryTurnsCount.get(selectedSupplier.getString("suppliernumber_id"));
                newEntry.set("entryturns", turns);
                // entrycount is the supplier's previous count plus one, capped at maxTurns: no
                // previous entry gives 1, a previous 2 gives 3, and with maxTurns 3 a previous 3
                // stays 3.
                int count = countNum == null ? 1 : countNum + 1;
                newEntry.set("entrycount", count > maxTurns ? maxTurns : count);
                InquirySupParticipateUtils.setSupEntryShowSelect(newEntry, Boolean.TRUE);
            }
        });
        return selectSupplierMap;
    }
}
