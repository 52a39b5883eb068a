/*
 * Builds the summary price-comparison view and the data of sou_compare bills from inquiries and
 * their quotes. allotDynamicData gets query conditions and matching inquiry numbers from a
 * subclass, clears the view, and fetches supplier quotes for the first inquiry number only.
 * buildViewData then fills inquiry and quote rows, historic minimum prices, the last comparison,
 * recent comparison and order amounts, and adoption, and finally refreshes inquiry_entry.
 * Subclasses supply each step through the abstract methods. The concrete helpers copy quote fields
 * into a comparison entry, fill a bill head from an inquiry, total adopted amounts per supplier,
 * and return field maps used when copying entries.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.InquiryUtil;
import kd.scm.common.util.cal.Cal4MultCurrencyObj;
import kd.scm.common.util.cal.MultCurrencyCalImpl;

import org.apache.poi.util.StringUtil;

/**
 * 汇总比价单 - 插件
 */
public abstract class AbstractSouCompareBatchPlugin extends AbstractFormPlugin {

    // 往汇总比价单组装
    protected void allotDynamicData(String billNoPar) {
        // 构造查询比价单条件
        Map<String, Object> parameters = buildQuoCondition();
        // 获取单据ID
        List<String> inquiryNosList = getEffectiveInquiryNos(parameters, billNoPar);
        // 如果询价没有关联上任何数据时，不处理
        if (inquiryNosList == null || inquiryNosList.isEmpty()) {
            // When no inquiry matches, deleteViewEntry is never reached, so the rows already in
            // the view stay as they are.
            return;
        }
        // 存数据前,先删除显示的比价视图中的数据
        deleteViewEntry();
        // 根据询价单号获取符合的所有供应商最后一轮的报价
        Map<String, Object> dataMap = getQuoteByInquiry(inquiryNosList.get(0));
        // 将符合要求的数据带到视图中
        buildViewData(dataMap, inquiryNosList.get(0));
    }

    /**
     * The steps run in a fixed order: inquiry and quote rows come first, because their returned
     * collection feeds buildRecentCompareAndOrder. The entry grid is refreshed last, so it shows
     * every change at once.
     */
    protected void buildViewData(Map<String, Object> dataMap, String inquiryNo) {
        DynamicObjectCollection quoteCollections = buildInquiryAndQuote(dataMap, inquiryNo);
        // A null collection ends the whole build, so no price history or adoption is computed and
        // inquiry_entry is not refreshed.
        if (quoteCollections == null) {
            return;
        }

        buildHisMinPriceData();
        // 构建上次比价数据
        buildLastComparePriceData();
        // 带出供应商最近比价与下单金额----
        buildRecentCompareAndOrder(quoteCollections);
        // 设置采纳情况
        setAdoptRuleItem();
        // 刷新实体视图
        this.getView().updateView("inquiry_entry");
    }

    /**
     * 通过条件获取前端需要显示在询价基本信息里的询价单单号
     */
    protected abstract List<String> getEffectiveInquiryNos(Map<String, Object> parameters, String billNoPar);

    /**
     * Supplies the parameter map that allotDynamicData passes straight to getEffectiveInquiryNos.
     */
    protected abstract Map<String, Object> buildQuoCondition();

    protected abstract void buildRecentCompareAndOrder(DynamicObjectCollection quoteCollections);

    protected abstract DynamicObjectCollection buildInquiryAndQuote(Map<String, Object> dataMap, String inquiryNo);

    protected abstract void buildLastComparePriceData();

    protected abstract void buildHisMinPriceData();

    protected abstract void deleteViewEntry();

    protected abstract Map<String, Object> getQuoteByInquiry(String inquiryNo);

    protected abstract List<String> getInquiryNoByQuoInfo(Map<String, Object> quoInfo);

    protected abstract void setAdoptRuleItem();

    /**
     * Returns a fresh map of inquiry-entry field keys, each mapped to the same marker '1', so only
     * the presence of a key carries meaning. The keys cover the material columns, the eight
     * supplier price columns, the confirmed quantity, price, tax price and rate, the supplier, and
     * the id, seq and supplier1_id keys.
     */
    public Map<String, Character> getInquiryEntryBlackMap() {
        Map<String, Character> entryBlackMap = new HashMap<>(17);
        entryBlackMap.put("materialnumber1", '1');
        entryBlackMap.put("material1", '1');
        entryBlackMap.put("material1_id", '1');
        entryBlackMap.put("materialmodel1", '1');
        entryBlackMap.put("srcentryid1", '1');

        entryBlackMap.put("supprice1", '1');
        entryBlackMap.put("supprice2", '1');
        entryBlackMap.put("supprice3", '1');
        entryBlackMap.put("supprice4", '1');
        entryBlackMap.put("supprice5", '1');
        entryBlackMap.put("supprice6", '1');
        entryBlackMap.put("supprice7", '1');
        entryBlackMap.put("supprice8", '1');
        entryBlackMap.put("cfmqty1", '1');
        entryBlackMap.put("cfmprice1", '1');
        entryBlackMap.put("cfmtaxprice1", '1');
        entryBlackMap.put("cfmtaxrate1", '1');
        entryBlackMap.put("supplier1", '1');

        entryBlackMap.put("id", '1');
        entryBlackMap.put("seq", '1');
        entryBlackMap.put("supplier1_id", '1');

        return entryBlackMap;
    }

    /**
     * A one-pair rename table in which the inquiry-entry field qty1 is paired with the source
     * field name inquiryqty.
     */
    public Map<String, String> getInquiryEntryWhiteMap() {
        Map<String, String> entryMap = new HashMap<>(1);
        entryMap.put("qty1", "inquiryqty");
        return entryMap;
    }

    /**
     * Marker map for the comparison-quote fields with suffix 2, such as rounds, prices, tax,
     * result, amounts, supplier name and bill number, plus id and seq. As with the other maps,
     * only key presence matters.
     */
    public Map<String, Character> getCompareQuoteBlackMap() {
        Map<String, Character> entryMap = new HashMap<>(17);
        entryMap.put("turns2", '1');
        entryMap.put("turnscount2", '1');
        entryMap.put("price2", '1');
        entryMap.put("taxprice2", '1');
        entryMap.put("taxrateid2", '1');
        entryMap.put("taxrateid2_id", '1');
        entryMap.put("taxrate2", '1');
        entryMap.put("result2", '1');
        entryMap.put("cfmamount2", '1');
        entryMap.put("cfmtaxamount2", '1');
        entryMap.put("tax2", '1');
        entryMap.put("qty2", '1');
        entryMap.put("supname2", '1');
        entryMap.put("billno2", '1');
        entryMap.put("billdate2", '1');
        entryMap.put("id", '1');
        entryMap.put("seq", '1');
        return entryMap;
    }

    /**
     * Pairs comparison-quote fields with the names of their source fields, eight pairs in all. For
     * example, cfmprice2 pairs with price, billid2 with srcbillid and entrydelidate2 with
     * entrydelidat.
     */
    public Map<String, String> getCompareQuoteWhiteMap() {
        Map<String, String> entryMap = new HashMap<>(7);
        entryMap.put("cfmqty2", "qty");
        entryMap.put("cfmprice2", "price");
        entryMap.put("cfmtaxprice2", "taxprice");
        entryMap.put("cfmtaxrateid2", "taxrateid");
        entryMap.put("cfmtaxrate2", "taxrate");
        entryMap.put("billid2", "srcbillid");
        entryMap.put("entryid2", "srcentryid");
        entryMap.put("entrydelidate2", "entrydelidat");
        return entryMap;
    }

    /**
     * 根据报价单或者询货协同单生成 比价明细信息
     *
     * @param billObj   比价单
     * @param entryKey  执行实体
     * @param inquiryNo 询价单号
     * @param source    来源（0 协同单 1 报价单）
     */
    public void createCompareQuoEntry(DynamicObject billObj, String entryKey, Object inquiryNo, int source) {
        // New rows are only appended to this collection at the end, so rows already on the bill
        // are kept.
        DynamicObjectCollection entrys = billObj.getDynamicObjectCollection(entryKey);
        // Holds the quote ids already turned into entries. The query returns one row per material
        // line, so this set keeps each quote bill to at most one comparison row.
        Set<Object> idset = new HashSet<>();
        List<DynamicObject> entryList = new ArrayList<>();

        //获取报价单单据头和所有报价单分录下的最大收货日期
        Map<String, java.util.Date> maxmap = new HashMap<>();
        // 构造需要select的字段
        Set<String> selectList = new HashSet<>(64);
        // 如果实体中存在相同字段，需要别名
        Map<String, String> extMap = new HashMap<>();
        // Aliases for names that differ between the two entities. The key is the name the query
        // row and the comparison entry use, and the value is the quote field it is read from. For
        // example, the row exposes deliverdate, which is read from delidate.
        extMap.put("quobillno", "billno");
        extMap.put("quotebillid", "id");
        extMap.put("entrysupplier", "supplier");
        extMap.put("rate", "taxrate");
        extMap.put("qoutaxamount", "sumtaxamount");
        extMap.put("qouamount", "sumamount");
        extMap.put("paycondition", "paycond");
        extMap.put("deliverdate", "delidate");
        extMap.put("remarks", "remark");

        // Metadata for both sides feeds InquiryUtil.wrapSelectsByEntryPro, which fills selectList
        // from the comparison entry's properties. It is called first against the quote header and
        // then against its materialentry.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("quo_quote");
        IDataEntityType materialEntryType = dataEntityType.getAllEntities().get("materialentry");
        MainEntityType compareType = EntityMetadataCache.getDataEntityType("sou_compare");
        IDataEntityType comapreQuote = compareType.getAllEntities().get(entryKey);
        //获取比价单分录的字段
        DataEntityPropertyCollection compareQuotePro = comapreQuote.getProperties();
        //设置黑名单
        Map<String, Character> blackListMap = new HashMap<>();
        //筛选字段
        InquiryUtil.wrapSelectsByEntryPro(compareQuotePro, selectList, extMap, blackListMap, dataEntityType.getProperties(), "");
        InquiryUtil.wrapSelectsByEntryPro(compareQuotePro, selectList, extMap, blackListMap, materialEntryType.getProperties(), "");
        // The entry tax price and the header id are always selected, because the loops below
        // filter on taxprice and group by id whatever fields the comparison entry declares.
        selectList.add("materialentry.taxprice taxprice");
        selectList.add("id");

        // selectList is a HashSet, so the order of columns in the select string is not fixed. Rows
        // are read by name, so the order has no effect.
        String selects = StringUtil.join(selectList.toArray(), ",");
        // Reads quotes of the given inquiry that have billstatus C, limited to material lines with
        // entrystatus A.
        DynamicObjectCollection quoteCollections = QueryServiceHelper.query(
                "quo_quote", selects, new QFilter[]{new QFilter("inquiryno", "=", inquiryNo)
                        .and(new QFilter("billstatus", "=", "C"))
                        .and(new QFilter("materialentry.entrystatus", "=", "A"))});

        if (quoteCollections != null) {
            for (DynamicObject quoteRow : quoteCollections) {
                String quoid = quoteRow.getString("id");
                Date delidate = quoteRow.getDate("deliverdate");
                if (delidate == null) {
                    continue;
                }
                // Keeps the latest delivery date per quote id across its lines; for example, lines
                // dated the 3rd and the 10th leave the 10th. Rows without a date are skipped, so a
                // quote whose lines all lack one has no map entry, and its deliverdate is set to
                // null below.
                if (maxmap.get(quoid) == null) {
                    maxmap.put(quoid, delidate);
                } else {
                    if (maxmap.get(quoid).before(delidate)) {
                        maxmap.put(quoid, delidate);
                    }
                }
            }
            // The property set of the query result, checked below so that only fields the row
            // actually carries are copied.
            DataEntityPropertyCollection properties = quoteCollections.getDynamicObjectType().getProperties();
            // seq starts at 1 and counts only rows that produce an entry, so the numbering has no
            // gaps.
            int index = 1;
            for (DynamicObject quoteRow : quoteCollections) {
                // Lines with a zero or negative tax price are passed over. A quote whose first
                // line is priced at 0 can therefore still produce its entry from a later line with
                // a positive price.
                if (quoteRow.getBigDecimal("taxprice").compareTo(BigDecimal.ZERO) > 0) {
                    DynamicObject entry = ORMUtil.newDynamicObject("sou_compare." + entryKey);
                    if (idset.add(quoteRow.getString("id"))) {
                        entryList.add(entry);
                        entry.set("seq", index);
                        index++;
                        // 将报价字段复制到比价分录
                        for (IDataEntityProperty property : compareQuotePro) {
                            // id is skipped so the new entry keeps its own key. Comparison fields
                            // that the query did not return are skipped as well.
                            if ("id".equals(property.getName()) || !properties.containsKey(property.getName())) {
                                continue;
                            }
                            // deliverdate takes the quote's latest line date from maxmap rather
                            // than the value on this particular row.
                            if ("deliverdate".equals(property.getName())) {
                                entry.set("deliverdate", maxmap.get(quoteRow.getString("id")));
                            } else if (property instanceof BasedataProp) {
                                // For base-data fields with source 0, the raw value is written
                                // into the field's _id column. For other sources, the value is
                                // read as a long and set directly on the property.
                                if (source == 0) {
                                    entry.set(property.getName() + "_id", quoteRow.get(property.getName()));
                                } else {
                                    property.setValueFast(entry, quoteRow.getLong(property.getName()));
                                }
                            } else {
                                entry.set(property.getName(), quoteRow.get(property.getName()));
                            }
                        }
                    }
                }
            }
        }
        if (entryList.size() > 0) {
            entrys.addAll(entryList);
        }
    }

    /**
     * @param billObj  比价单
     * @param entryKey 执行实体
     */
    public void createCompareQuoEntry(DynamicObject billObj, String entryKey) {
    }

    /**
     * @param inquiry 询价单关联询货协同单
     * @param billObj 比价单
     * @description 根据询价单获取比价单头
     */
    public DynamicObject createCompareBillHead(DynamicObject inquiry, DynamicObject billObj) {
        // 未传入比价单时新建
        if (billObj == null) {
            // A new sou_compare is created only when none is passed. Callers can therefore fill an
            // existing bill or get a new one back.
            billObj = BusinessDataServiceHelper.newDynamicObject("sou_compare");
        }
        // Copies every field of the comparison bill that has a non-null value under the same name
        // in the flattened inquiry. remark and id are skipped, so the bill keeps its own key and
        // does not take the inquiry's remark.
        List<String> properties = DynamicObjectUtil.getEntryentityProperties(billObj.getDataEntityType());
        Map<String, Object> inquiryMap = DynamicObjectUtil.plainObject2Map(inquiry);
        for (String pro : properties) {
            Object val = inquiryMap.get(pro);
            if (null == val || "remark".equals(pro) || "id".equals(pro)) {
                continue;
            }
            billObj.set(pro, val);
        }
        // 询价单号
        billObj.set("inquiryno", inquiry.getString("billno"));
        // 获取当前日期
        Date curDate = new Date();
        // 单据状态
        billObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        // 比价状态
        billObj.set("cfmstatus", ConfirmStatusEnum.UNCONFIRM.getVal());
        // 创建人
        billObj.set("creator", Long.valueOf(RequestContext.get().getUserId()));
        // 创建日期
        billObj.set("createtime", curDate);
        // 修改人
        billObj.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        // 修改日期
        billObj.set("modifytime", curDate);
        // 最后修改人
        billObj.set("lastupdateuser", RequestContext.get().getCurrUserId());
        // 最后修改时间
        billObj.set("lastupdatetime", curDate);
        // 审核人
        billObj.set("auditor", 0);
        // 审核日期
        billObj.set("auditdate", null);
        // 比价日期
        billObj.set("billdate", curDate);
        // 比价单号（根据编码规则生成，此处先生成一个空的）
        billObj.set("billno", null);
        // billno was set to null just above, so the empty check passes and a number is always
        // drawn from the sou_compare code rule, with the bill's org string passed along.
        String billno = billObj.getString("billno");
        if (StringUtils.isEmpty(billno)) {
            billObj.set("billno", CodeRuleServiceHelper.getNumber("sou_compare", billObj, billObj.getString("org")));
        }
        return billObj;
    }

    /**
     * @description 设置金额采纳
     */
    public void setQuoEntry(DynamicObject billObj, int source) {
        // Source 0 reads the currency and supplier through their _id fields, while source 1 reads
        // them through the base-data fields themselves.
        String curr = "curr_id";
        String entrySupp = "entrysupplier_id";
        if (source == 1) {
            curr = "curr";
            entrySupp = "entrysupplier";
        }
        DynamicObjectCollection entrs = billObj.getDynamicObjectCollection("materialentry");
        DynamicObjectCollection quoentrs = billObj.getDynamicObjectCollection("quoentry");
        if (quoentrs != null) {
            // Amount precision comes from the header currency. When no currency is found, the
            // scale falls back to 6 decimal places.
            long currId = billObj.getLong(curr);
            Cal4MultCurrencyObj cul = new Cal4MultCurrencyObj();
            DynamicObject currency = cul.getCurrency(currId);
            int scale = (currency == null) ? 6 : currency.getInt("amtprecision");
            for (DynamicObject quoEntry : quoentrs) {
                long quosupid = 0;
                // quosupid stays 0 unless the value passes one of the two type checks, and a row
                // left at 0 is not changed.
                Object value = quoEntry.get(entrySupp);
                if (value instanceof BasedataProp) {
                    quosupid = quoEntry.getLong("entrysupplier_id");
                } else if (value instanceof Long) {
                    quosupid = (Long) value;
                }
                if (quosupid != 0) {
                    // The adopted amount is reset to zero before summing, so a repeated call
                    // starts from zero instead of adding to the old total.
                    quoEntry.set("adoptamount", BigDecimal.ZERO);
                    BigDecimal cnsum = quoEntry.getBigDecimal("adoptamount");
                    // Adds the tax amount of every material line whose supplier equals this row's
                    // supplier. Each amount is converted with the line's exrate and quote currency
                    // at the chosen scale, and a null taxamount adds zero. For example, lines of
                    // 100 and 50 at rate 1 give 150.
                    for (DynamicObject entry : entrs) {
                        long sup = entry.getLong("supplier_id");
                        if (sup == quosupid) {
                            // 分录自带的报价币别转在单据头币别的汇率
                            BigDecimal exrate = entry.getBigDecimal("exrate");
                            // 分录自带的报价币别
                            String entryquotation = entry.getString("entryquotation");
                            BigDecimal taxamount = entry.getBigDecimal("taxamount");
                            cnsum = cnsum.add((taxamount == null ? BigDecimal.ZERO : MultCurrencyCalImpl.convertByExrate(taxamount, exrate, scale,
                                    entryquotation)));
                        }
                    }
                    quoEntry.set("adoptamount", cnsum);
                    // isadopt becomes 1 when the total is above zero and 2 otherwise, so a
                    // supplier with no matching lines is marked 2.
                    if (quoEntry.getBigDecimal("adoptamount").compareTo(BigDecimal.ZERO) > 0) {
                        quoEntry.set("isadopt", "1");
                    } else {
                        quoEntry.set("isadopt", "2");
                    }
                }
            }
        }
    }

    /**
     * @description 根据容器中的控件构造查询字段
     */
    public void wrapSelectsByContainer(Container inquiryquopanel, Set<String> selectList,
                                       DataEntityPropertyCollection properties) {
        // A null container adds nothing. Only controls whose key is a property in the given
        // collection are used.
        if (inquiryquopanel != null) {
            List<Control> items = inquiryquopanel.getItems();
            for (Control item : items) {
                IDataEntityProperty property = properties.get(item.getKey());
                if (property != null) {
                    // Base-data, currency and org fields are selected as key.id under the alias
                    // key, so the result carries the id under the plain field name. For example, a
                    // control curr adds 'curr.id curr'.
                    if (property instanceof BasedataProp
                            || property instanceof CurrencyProp
                            || property instanceof OrgProp) {
                        selectList.add(item.getKey() + ".id" + " " + item.getKey());
                    } else {
                        // purorg和inquiryno字段不加入查询字段
                        if (!"purorg".equals(item.getKey()) && !"inquiryno".equals(item.getKey())) {
                            selectList.add(item.getKey());
                        }
                    }
                }
            }
        }
    }

    /**
     * @description 构造报价信息的字段黑名单
     */
    public Map<String, Character> getQuoteInfoBlackMap() {
        // Returns a new marker map of quote-info keys, each mapped to '1'. The keys cover the
        // confirmed price, quantity and tax fields, the supplier, material, units, organisations
        // and currencies. Only key presence carries meaning.
        Map<String, Character> blackListMap = new HashMap<>(1);
        blackListMap.put("note", '1');                  // 备注
        blackListMap.put("supplier_id", '1');           // 供应商
        blackListMap.put("cfmprice", '1');              // 定标单价
        blackListMap.put("cfmqty", '1');                // 定标数量
        blackListMap.put("cfmtaxprice", '1');           // 定标含税单价
        blackListMap.put("cfmtaxrate", '1');            // 定标税率
        blackListMap.put("material_id", '1');           // 物料
        blackListMap.put("unit_id", '1');               // 单位
        blackListMap.put("entryrcvorg_id", '1');        // 收货组织
        blackListMap.put("entryreqorg_id", '1');        // 需求组织
        blackListMap.put("supname", '1');               // 供应商名称
        blackListMap.put("curr_id", '1');               // 币别
        blackListMap.put("result", '1');                // 结果（接受/拒绝）
        blackListMap.put("cfmtaxrateid", '1');          // 定标税率
        blackListMap.put("tax", '1');                   // 税额
        blackListMap.put("basicunit_id", '1');          // 基本单位
        blackListMap.put("cfmtaxrateid_id", '1');       // 定标税率
        blackListMap.put("taxrateid_id", '1');          // 税率
        blackListMap.put("quotecurr_id", '1');          // 报价币别
        return blackListMap;
    }

    /**
     * @param billObj  比价单
     * @param entryKey 执行实体
     */
    public void createCompareBillEntry(DynamicObject billObj, String entryKey) {

    }

    /**
     * @param billObj  比价单
     * @param entryKey 执行实体
     * @param source   来源（0 协同单 1 报价单）
     */
    public void createCompareBillEntry(DynamicObject billObj, String entryKey, int source) {

    }

}
