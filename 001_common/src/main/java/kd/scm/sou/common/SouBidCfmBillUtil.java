/*
 * Turns confirmed bid bills into purchase order requests and writes the replies back onto the
 * bills. verifyEASOrder checks whether the bills may generate orders: each bill must be in the
 * confirmed status, no row may already hold an order number, and rows traced to a source request
 * need a conversion rule from ApiUtil.botpQuery. toOrder builds one request header per bill and
 * winning supplier through getBillInfo, getRowInfo and wrapDetailMap, and lets the
 * SCM_SOU_BIDBILL_TOORDER extension edit each header and row. It then sends the request with
 * ApiUtil.souBidBillToOrder, stores the returned order numbers on the rows and saves the bills.
 */
package kd.scm.sou.common;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.sdk.scm.sou.extpoint.ISouBidBillToEasXKOrder;

import net.sf.json.JSONArray;

import org.apache.commons.lang.StringUtils;

/**
 * <p>标题：定标单服务端工具类</p>
 * <p>功能描述：定标单生成交易订单</p>
 */
public class SouBidCfmBillUtil {
    /**
     * Asks the conversion-rule service which rules lead from the bills' source requests to
     * targetBillType. It reuses the map from getBillIdInfo and adds the target type and a fixed
     * source type of request, then wraps the map as data with code 200. getBillIdInfo always puts
     * both id keys, so the size test passes and the query is sent even when both sets are empty. A
     * null reply, an empty string or the literal [] becomes null, so callers need only an
     * emptiness check.
     */
    public static String getBotpRule(DynamicObject[] objs, String entryKey, String targetBillType) {
        //判断是否有定标单需下推是否来源于采购申请
        Map<String, Object> billInfoMap = getBillIdInfo(objs, entryKey);

        String rules = "";
        if (billInfoMap.size() > 0) {
            //参数
            Map<String, Object> param = new HashMap<String, Object>();

            billInfoMap.put("targetBillType", targetBillType);
            billInfoMap.put("srctype", "request");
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
     * 通过定标单获取来源单id
     * @param objs
     * @return
     */
    public static Map<String, Object> getBillIdInfo(DynamicObject[] objs, String entryKey) {
        Map<String, Object> dataMap = new HashMap<String, Object>(8);

        Set<String> entryIdSet = new HashSet<>();
        Set<String> billIdSet = new HashSet<>();
        for (DynamicObject cfmBill : objs) {
            DynamicObjectCollection entryCol = cfmBill.getDynamicObjectCollection(entryKey);

            for (DynamicObject entry : entryCol) {

                Object sb = null;
                Object sbei = null;
                //获取上游单据行id和单据id
                sb = entry.get("srcbillid");
                sbei = entry.get("srcentryid");

                if (sbei == null || sbei.toString().trim().isEmpty() || sb == null
                        || sb.toString().trim().isEmpty()) {
                    //此处有空值,获取不到源单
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
     * 判断单据数据
     * @return
     */
    public static boolean isValideData(DynamicObject[] objs, String entryKey) {
        Map<String, Object> dataMap = getBillIdInfo(objs, entryKey);

        Object entryId = dataMap.get("entryId");
        boolean isValide = false;
        if (null != entryId && (entryId instanceof Set)) {
            Set<String> entryIdSet = (Set<String>) entryId;
            if (entryIdSet.size() > 0) {
                isValide = true;
            }
        }
        return isValide;
    }

    /**
     * Sends the order request for the bills and applies the reply. The reply is read as a JSON
     * object keyed by row primary key, and each value is expected to be an object holding either
     * error or the new order's billno, billid and entryid. Successful rows store those three
     * values in pobillno, pobillid and poentryid, and their bill gets status F. The bills are
     * saved only on the success branch.
     */
    public static void toOrder(DynamicObject[] objs, String entryKey, String botpNumber, IFormView view) {
        //参数
        Map<String, Object> param = new HashMap<String, Object>(8);
        param.put("code", "200");
        param.put("action", "souBidToOrder");
        param.put("botpnumber", botpNumber);

        param.put("data", getBillInfo(objs, entryKey));

        String msg = ApiUtil.souBidBillToOrder(param);

        //返回数据处理
        StringBuilder msgSB = new StringBuilder();
        StringBuilder successMsg = new StringBuilder();
        boolean hasSuccess = false;
        // A null reply, an empty string, the text null or an empty JSON object counts as no data
        // and leads to the failure message.
        if (msg != null && !msg.isEmpty() && !"null".equals(msg) && !"{}".equals(msg)) {
            Map<String, Object> returnDataMap = JacksonJsonUtil.fromJson(msg, Map.class);

            for (DynamicObject cfmBill : objs) {
                String billno = cfmBill.getString("billno");
                successMsg.append(MessageFormat
                        .format(ResManager.loadKDString("竞价单号：{0}生成的采购订单单据编号：",
                                "SouBidCfmBillUtil_0", "scm-sou-common", new Object[0]),
                                billno));

                DynamicObjectCollection cols = cfmBill.getDynamicObjectCollection(entryKey);
                DynamicObject col = null;
                Set<String> billNoSet = new HashSet<>();
                for (int i = 0; i < cols.size(); i++) {
                    col = cols.get(i);
                    // Keys are row primary keys as strings, matching the entryid that
                    // wrapDetailMap sends for each row.
                    Object detail = returnDataMap.get(col.getPkValue().toString());
                    if (detail instanceof Map) {
                        Map<String, Object> detailMap = (Map<String, Object>) returnDataMap.get(col.getPkValue().toString());
                        Object error = detailMap.get("error");
                        if (error != null && !error.toString().isEmpty()) {
                            msgSB.append(error).append(";\n");
                        } else {
                            String poBillNo = (String) detailMap.get("billno");
                            col.set("pobillno", poBillNo);
                            col.set("pobillid", detailMap.get("billid"));
                            col.set("poentryid", detailMap.get("entryid"));
                            //同一单数据不重复，多个之间用空格分隔
                            if (billNoSet.add(poBillNo)) {
                                successMsg.append(poBillNo).append(" ");
                            }
                            //2.只要有1条分录不报错，就把订单生成状态改为成功
                            cfmBill.set("bidstatus", "F");
                            // hasSuccess spans all bills, so one successful row anywhere selects
                            // the success branch below.
                            hasSuccess = true;
                        }
                    } else {
                        msgSB.append(MessageFormat
                                .format(ResManager.loadKDString("返回数据格式不对：{0}",
                                        "SouBidCfmBillUtil_1", "scm-sou-common", new Object[0]), detail))
                                .append(";\n");
                    }
                }
                // Each bill's line is closed even when none of its rows succeeded, so such a bill
                // still shows its prefix with no numbers.
                successMsg.append(";\n");
            }
        } else {
            msgSB.append(ResManager.loadKDString("未返回数据。",
                    "SouBidCfmBillUtil_2", "scm-sou-common", new Object[0]));
        }
        //3.所有的分录都报错，则弹框提示全部的报错信息
        if (msgSB.length() == 0 || hasSuccess) {
            // Success is shown when no error was collected or when at least one row succeeded; in
            // a mixed result the errors in msgSB are not displayed. Example: row A succeeds and
            // row B returns an error, and the dialog lists only A's order number.
            view.showMessage(ResManager.loadKDString("生成成功。", "SouBidCfmBillUtil_3", "scm-sou-common", new Object[0]),
                    successMsg.toString(), MessageTypes.Default);
            //操作之后保存，保存状态到数据库
            SaveServiceHelper.save(objs);
        } else {
            view.showMessage(ResManager.loadKDString("单据生成失败。", "SouBidCfmBillUtil_4", "scm-sou-common", new Object[0]),
                    msgSB.toString(), MessageTypes.Default);
        }
        // The view is refreshed in both branches, so the written order fields and status show at
        // once.
        view.updateView();

    }

    /**
     * Builds the request body: one header map per bill and winning supplier, so a bill whose rows
     * were won by two suppliers gives two headers that share billid and billno. Reference fields
     * are flattened to their number, or to an empty string when unset. The purchase group comes
     * from the buyer's group and is empty when there is no buyer. Header order follows HashMap
     * iteration over suppliers, not row order.
     */
    public static List<Map<String, Object>> getBillInfo(DynamicObject[] objs, String entryKey) {
        List<Map<String, Object>> billList = new ArrayList<>(objs.length);

        // 加载扩展插件
        PluginProxy<ISouBidBillToEasXKOrder> pluginProxy = getWrapInfoExtPlugin();

        for (DynamicObject cfmBill : objs) {
            Map<String, List<Map<String, Object>>> resultMap = getRowInfo(cfmBill, entryKey);

            Set<Map.Entry<String, List<Map<String, Object>>>> entries = resultMap.entrySet();

            for (Map.Entry<String, List<Map<String, Object>>> entry : entries) {
                String supplierNumber = entry.getKey();
                List<Map<String, Object>> entryList = entry.getValue();
                Map<String, Object> detailMap = new HashMap<>();

                if (StringUtils.isBlank(supplierNumber)) {
                    // 供应商为空，不做处理
                    continue;
                }
                detailMap.put("entry", entryList);
                detailMap.put("billid", String.valueOf(cfmBill.getPkValue()));
                detailMap.put("billno", cfmBill.get("billno").toString());
                detailMap.put("supplier", supplierNumber);
                DynamicObject purOrg = cfmBill.getDynamicObject("org");//采购组织
                detailMap.put("org", purOrg == null ? "" : purOrg.getString("number"));
                DynamicObject person = cfmBill.getDynamicObject("person");//采购员
                detailMap.put("person", person == null ? "" : person.getString("number"));
                if (null != person) {
                    DynamicObject group = person.getDynamicObject("group");//采购组
                    detailMap.put("group", group == null ? "" : group.getString("number"));
                } else {
                    detailMap.put("group", "");
                }

                DynamicObject settletype = cfmBill.getDynamicObject("settletype");//结算方式
                detailMap.put("settletype", settletype == null ? "" : settletype.getString("number"));
                DynamicObject paycond = cfmBill.getDynamicObject("paycond");//付款条件
                detailMap.put("paycond", paycond == null ? "" : paycond.getString("number"));
                //0-增值税专用发票,1-增值税普通发票,2-其他
                String taxtype = cfmBill.getString("taxtype");
                detailMap.put("taxtype", taxtype);
                // curr is read without a null check, so every bill that reaches this point must
                // have a currency.
                detailMap.put("curr", cfmBill.getDynamicObject("curr").getString("number"));

                // 调用扩展插件，处理单据头
                pluginProxy.callReplaceIfPresent(plugin -> {
                    plugin.dealHead(detailMap, cfmBill);
                    return null;
                });

                // 返回值
                billList.add(detailMap);
            }
        }
        return billList;
    }

    /**
     * 获取数据
     */
    public static Map<String, Object> getInfo(DynamicObject bill, String entryKey) {
        Map<String, Object> detailMap = new HashMap<String, Object>(); // 单据值
        List<Map<String, Object>> entryList = new ArrayList<>();

        DynamicObjectCollection entryCol = bill.getDynamicObjectCollection(entryKey);
        for (DynamicObject entry : entryCol) {

            //wrap上游单据单据行
            Map<String, Object> entryDetailMap = wrapDetailMap(bill, entry);
            entryList.add(entryDetailMap);
        }

        detailMap.put("entry", entryList);

        return detailMap;
    }

    /**
     * 获取数据行
     */
    public static Map<String, List<Map<String, Object>>> getRowInfo(DynamicObject bill, String entryKey) {

        DynamicObjectCollection entryCol = bill.getDynamicObjectCollection(entryKey);

        // 加载扩展插件
        PluginProxy<ISouBidBillToEasXKOrder> pluginProxy = getWrapInfoExtPlugin();

        Map<String, List<Map<String, Object>>> resultMap = new HashMap<>();
        for (DynamicObject entry : entryCol) {
            // 中标供应商为空或中标价不大于0，不生成采购订单
            String winsupplier = entry.getString("winsupplier.number");
            BigDecimal winprice = entry.getBigDecimal("winprice");
            if (StringUtils.isBlank(winsupplier) || BigDecimal.ZERO.compareTo(winprice) >= 0) {
                continue;
            }

            List<Map<String, Object>> entryList = resultMap.get(winsupplier);
            if (entryList == null) {
                entryList = new ArrayList<Map<String, Object>>();
                resultMap.put(winsupplier, entryList);
            }
            //wrap上游单据单据行
            Map<String, Object> entryDetailMap = wrapDetailMap(bill, entry);

            // 调用扩展插件，处理单据体
            pluginProxy.callReplaceIfPresent(plugin -> {
                plugin.dealEntry(entry, bill, entryDetailMap);
                return null;
            });

            entryList.add(entryDetailMap);
        }
        return resultMap;
    }

    /**
     * 加载扩展插件
     * @return
     */
    private static PluginProxy<ISouBidBillToEasXKOrder> getWrapInfoExtPlugin() {
        ISouBidBillToEasXKOrder plugin = new ISouBidBillToEasXKOrder() {
            //空实现
        };
        return PluginProxy.create(plugin, ISouBidBillToEasXKOrder.class, "SCM_SOU_BIDBILL_TOORDER", null);
    }

    /**
     * 处理单据体
     * @param entry
     * @return
     */
    private static Map<String, Object> wrapDetailMap(DynamicObject bill, DynamicObject entry) {
        String srcbilltype = "pur_apply";
        String srcBillId;
        String srcBillEntryId;
        Object sb = entry.get("srcbillid");
        Object sbei = entry.get("srcentryid");

        if (sbei == null || sbei.toString().trim().isEmpty() || sb == null
                || sb.toString().trim().isEmpty()) {
            //此处有空值,获取不到源单
            srcBillId = "";
            srcBillEntryId = "";
        } else {
            srcBillId = sb.toString();
            srcBillEntryId = sbei.toString();
        }

        //wrap上游单据单据行
        Map<String, Object> entryDetailMap = new HashMap<String, Object>(8);
        entryDetailMap.put("entryid", entry.getPkValue().toString());
        entryDetailMap.put("srcbilltype", srcbilltype);
        entryDetailMap.put("srcbillid", srcBillId);
        entryDetailMap.put("srcentryid", srcBillEntryId);
        // Tax rate, prices and tax amount pass through CommonUtil.getBigDecimalPro, while the
        // discount, amount, tax, quantity and sequence values below are sent as stored.
        entryDetailMap.put("taxrate", CommonUtil.getBigDecimalPro(entry.get("taxrate")));
        entryDetailMap.put("price", CommonUtil.getBigDecimalPro(entry.get("winprice")));
        entryDetailMap.put("taxprice", CommonUtil.getBigDecimalPro(entry.get("wintaxprice")));
        entryDetailMap.put("taxamount", CommonUtil.getBigDecimalPro(entry.get("taxamount")));
        DynamicObject material = entry.getDynamicObject("material");
        entryDetailMap.put("material", material == null ? "" : material.getString("number"));
        entryDetailMap.put("materialdesc", entry.get("materialdesc"));//物料描述
        DynamicObject unit = entry.getDynamicObject("unit");
        entryDetailMap.put("unit", unit == null ? "" : unit.getString("number"));

        entryDetailMap.put("dctamount",  entry.get("dctamount"));//折让额
        entryDetailMap.put("dctrate", entry.get("dctrate"));//折让率
        entryDetailMap.put("amount", entry.get("amount"));//价税合计
        entryDetailMap.put("tax", entry.get("tax"));//税额
        entryDetailMap.put("qty", entry.get("qty"));//中标数量
        entryDetailMap.put("seq", entry.get("seq"));//序号
        entryDetailMap.put("delidate", bill.get("delidate1"));//交割日期
        entryDetailMap.put("deliaddr", bill.get("deliaddress"));//交货地址

        DynamicObject entryrcvorg = entry.getDynamicObject("entryrcvorg");
        entryDetailMap.put("entryrcvorg", entryrcvorg == null ? "" : entryrcvorg.getString("number"));//收货组织
        return entryDetailMap;
    }

    /**
     * 校验是否生成过采购订单
     *
     *
     * @param dynamicObjects 定标单动态对象
     * @return 校验结果
     */
    public static Map<String, Object> verifyEASOrder(DynamicObject[] dynamicObjects) {
        Map<String, Object> returnMap = new HashMap<>();
        StringBuilder msgSb = new StringBuilder();
        StringBuilder EASOrderCheck = new StringBuilder();
        Set<String> poBillNoSet = new HashSet<>();

        for (int i = 0; i < dynamicObjects.length; i++) {
            String bidStatus = dynamicObjects[i].getString("bidstatus");
            // Only bills in the CONFIRMED status pass; each other bill adds its own line naming
            // its billno.
            if (!bidStatus.equals(BidStatusEnum.CONFIRMED.getVal())) {
                msgSb.append(MessageFormat
                        .format(ResManager.loadKDString("单据编号为{0}不是已定标状态。",
                                "SouBidCfmBillUtil_5", "scm-sou-common", new Object[0]),
                                dynamicObjects[i].get("billno"))).append('\n');
            }
            DynamicObjectCollection entryentity = dynamicObjects[i].getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : entryentity) {
                String pobillno = entryRow.getString("pobillno");
                // getString may return "" rather than null; a row without an order adds nothing.
                if (pobillno == null || pobillno.isEmpty()) {
                    continue;
                }
                // Order numbers are deduplicated across all bills, so rows that share one order
                // add it once. Example: rows holding orders P1, P1 and P2 add two fragments, each
                // followed by the list separator.
                if (poBillNoSet.add(pobillno)) {
                    EASOrderCheck
                            .append(MessageFormat.format(ResManager.loadKDString("已经生成订单{0}",
                                    "SouBidCfmBillUtil_6", "scm-sou-common", new Object[0]), pobillno))
                            .append('、');
                }

            }
        }
        if (EASOrderCheck.length() > 0) {
            msgSb.append(MessageFormat.format(ResManager.loadKDString("{0}无需再次生成。",
                    "SouBidCfmBillUtil_7", "scm-sou-common", new Object[0]), EASOrderCheck));
        }
        // 存在校验问题
        if (msgSb.length() > 0) {
            returnMap.put("title", ResManager.loadKDString("采购订单生成失败。",
                    "SouBidCfmBillUtil_8", "scm-sou-common", new Object[0]));
            returnMap.put("succed", "false");
            // message holds the StringBuilder itself rather than a String, so readers must call
            // toString on it.
            returnMap.put("message", msgSb);
            return returnMap;
        }

        // 定标单生成采购订单时，是否判断来源于星空的数据
        if (!isValideData(dynamicObjects, "entryentity") && ApiConfigUtil.hasXKScmConfig()) {
            returnMap.put("title",
                    ResManager.loadKDString("采购订单生成失败。", "SouBidCfmBillUtil_8", "scm-sou-common", new Object[0]));
            returnMap.put("succed", "false");
            returnMap.put("message",
                    ResManager.loadKDString("当前单据不是来源于星空, 不能生成采购订单。",
                            "SouBidCfmBillUtil_9", "scm-sou-common", new Object[0]));
            return returnMap;
        }

        //获取转换到采购订单的转换规则
        if (isValideData(dynamicObjects, "entryentity")) {
            String inwareRules = SouBidCfmBillUtil.getBotpRule(dynamicObjects, "entryentity", "order");

            if (StringUtils.isEmpty(inwareRules)) {
                returnMap.put("title", ResManager.loadKDString("采购订单生成失败。",
                        "SouBidCfmBillUtil_8", "scm-sou-common", new Object[0]));
                returnMap.put("succed", "false");
                returnMap.put("message", ResManager.loadKDString("很抱歉，没有查询到可用的转换规则。",
                        "SouBidCfmBillUtil_10", "scm-sou-common", new Object[0]));
                return returnMap;
            } else {
                // getBotpRule returned non-empty text other than [], which is parsed as a JSON
                // array, and the parsed list is returned under botp.
                List<Object> orderRuleList = JSONArray.fromObject(inwareRules);
                // 判断是否有定标单需下推到采购订单的需求
                if (orderRuleList.size() > 0 && orderRuleList.size() != 0) {
                    // 具备生成采购订单的条件
                    returnMap.put("succed", "true");
                    returnMap.put("botp", orderRuleList);
                }
            }

        } else {
            // 不是来源于星空的数据，具备生成采购订单的条件
            returnMap.put("succed", "true");
            // Unsourced bills pass with an empty string under botp, so callers must handle botp
            // being either a list or an empty string.
            returnMap.put("botp", "");
        }
        return returnMap;
    }
}
