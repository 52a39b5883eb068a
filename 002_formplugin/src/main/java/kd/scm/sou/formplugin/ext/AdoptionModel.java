/*
 * Builds an in-memory comparison model from quote rows, applies an adoption rule to mark the
 * winning quotes, and turns those marked rows into material entries of a comparison bill. Data is
 * loaded first, by initDataSource or setData, which set hasLoadData. adoptByRule then rebuilds the
 * model's inquiry_entry rows, each holding nested quote_entry rows, and writes price statistics
 * onto them. setAdoptQuoteInfo marks each adopted quote row and adds its amounts to per-bill
 * totals. createCompareBillEntry reads the marked rows back out of the same model. getRule caches
 * one AdoptionRule that all of these calls share.
 */
package kd.scm.sou.formplugin.ext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.InquiryUtil;
import kd.scm.common.util.cal.Cal4MultCurrencyObj;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.scm.sou.formplugin.AbstractSouCompareBatchPlugin;
import kd.scm.sou.formplugin.ext.imp.DefaultSouCompareAssistantDataSource;
import kd.sdk.scm.sou.entity.AdoptionRule;
import kd.sdk.scm.sou.entity.SouCompareAssistantDoingArgs;
import kd.sdk.scm.sou.extpoint.ISouCompareAssistantDataSource;
import kd.sdk.scm.sou.extpoint.ISouCompareToolAdopt;

/**
 * Keeps mutable state across calls: the loaded data, the cached rule, per-bill adopted totals and
 * the adopted quote entry ids. Because of this, the order of calls decides what each method sees.
 */
public final class AdoptionModel {

    private String dataModelKey;
    /**
     * Maps a quote bill number to {converted amount, converted tax amount} summed over its adopted
     * rows. Every call to adoptByRule clears it first.
     */
    private Map<String, BigDecimal[]> adoptQuoteInfoMap = new HashMap<>();
    /**
     * Its inquiry_entry collection is rebuilt by adoptByRule and later read by
     * createCompareBillEntry.
     */
    private DynamicObject dataModel;
    /**
     * Becomes true only through initDataSource or setData. Until then adoptByRule returns null.
     */
    private boolean hasLoadData = false;
    /**
     * Filled lazily by getRule and then reused for the lifetime of this instance.
     */
    private AdoptionRule rule;
    /**
     * adoptByRule expects the key "quote" to hold a DynamicObjectCollection of quote rows.
     */
    private Map<String, Object> data;

    // 询价单物料的标识后缀
    private final static String INQUIRY_ENTRYTITY_SUFFIX = "1";
    // 报价单物料的标识后缀
    private final static String QUOTE_ENTRYTITY_SUFFIX = "2";
    // 询价单物料的实体
    private final static String INQUIRY_ENTRYTITY = "inquiry_entry";
    // 报价单物料的实体
    private final static String QUOTE_ENTRYTITY = "quote_entry";
    // 结果字段
    private final static String RESULT = "result";
    // 税率
    private final static String CFMTAXRATE = "cfmtaxrate";
    // 税率ID
    private final static String CFMTAXRATEID = "cfmtaxrateid";
    // 含税单价
    private final static String CFMTAXPRICE = "cfmtaxprice";
    // 不含税单价
    private final static String CFMPRICE = "cfmprice";
    // 成交数量
    private final static String CFMQTY = "cfmqty";
    //成交金额
    private final static String CFMAMOUNT = "cfmamount";
    //成交价税合计
    private final static String CFMTAXAMOUNT = "cfmtaxamount";
    // 采纳供应商在向导中的报价单分录Id
    private List<Long> quoEntryIdList = new ArrayList<>();
    // 建立报价单分录id和成交数量的关系
    private Map<String, BigDecimal> quoEntryId_CompareQty = new HashMap<>();

    /**
     * @param dataModelKey
     * @Description 构造数据模型
     */
    public AdoptionModel(String dataModelKey) {
        // Starts with a new, empty object of the given entity type.
        this.dataModelKey = dataModelKey;
        this.dataModel = BusinessDataServiceHelper.newDynamicObject(this.dataModelKey);
    }

    /**
     * @param dataModelKey
     * @param dataModel
     * @Description 构造数据模型
     */
    public AdoptionModel(String dataModelKey, DynamicObject dataModel) {
        // Uses the caller's object as it is. Note that adoptByRule will clear and refill its
        // inquiry_entry collection.
        this.dataModelKey = dataModelKey;
        this.dataModel = dataModel;
    }

    /**
     * @param entityName     实体
     * @param params         参数
     * @param orderBys       排序参数
     * @param blackListMap   黑名单字段
     * @param adoptType      采纳类型
     * @return 查询结果
     * @Description 初始化界面取数
     */
    public Map<String, Object> initDataSource(String entityName, Map<String, Map<String, Object>> params
            , String orderBys, Map<String, Character> blackListMap, String adoptType) {
        // 要查询的字段拼接
        Set<String> selects = new LinkedHashSet<>();
        // Fills selects in place. The LinkedHashSet keeps the order in which fields are added and
        // drops duplicate field names.
        dealSelectList(selects, blackListMap);
        SouCompareAssistantDoingArgs args = new SouCompareAssistantDoingArgs(entityName, params, orderBys, blackListMap, selects);
        // The ordering of quotes comes from the rule for this adoption type. The first call here
        // may create the rule through getRule's extension point.
        args.setQuoteOrderBy(getRule().getOrderByRule(adoptType));
        ISouCompareAssistantDataSource plugin = new DefaultSouCompareAssistantDataSource();
        PluginProxy<ISouCompareAssistantDataSource> pluginProxy = PluginProxy.create(plugin, ISouCompareAssistantDataSource.class
                , "SCM_SOU_COMPARETOOL_DATASOURCE", null);
        // Runs doGetData on whatever implementation the proxy selects for the extension point.
        // Results are written into args, and the lambda's return value is ignored.
        pluginProxy.callReplaceIfPresent(impl -> {
            impl.doGetData(args);
            return null;
        });
        // The result is read back from args instead of being returned by the call.
        data = args.getResult();
        hasLoadData = true;
        return data;
    }

    /**
     * For each of the three sou_comparetool entries (suffixes 1, 2 and 4), adds the matching
     * select fields from both the sou_quote header properties and its materialentry properties. A
     * null selects set makes the method do nothing.
     */
    private void dealSelectList(Set<String> selects, Map<String, Character> blackListMap) {
        if (selects == null) {
            return;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("sou_comparetool");
        EntityType inquiryEntity = dataEntityType.getAllEntities().get("inquiry_entry");
        // EntrySuffixStr=1
        EntityType quoteEntity = dataEntityType.getAllEntities().get("quote_entry");
        // EntrySuffixStr=2
        EntityType quoheadEntity = dataEntityType.getAllEntities().get("quohead_entry");
        // EntrySuffixStr=4
        Map<String, String> exMap = new HashMap<String, String>(64);
        // The same exMap instance is passed to all six wrap calls.
        exMap.put("billid", "id");
        MainEntityType souQuoteEntity = EntityMetadataCache.getDataEntityType("sou_quote");
        // The header properties are wrapped first, then the material entry properties, for each
        // target entry.
        InquiryUtil.wrapSelectsByEntryPro(inquiryEntity.getProperties(), selects, exMap, blackListMap
                , souQuoteEntity.getProperties(), INQUIRY_ENTRYTITY_SUFFIX);
        // 获取quote实体的物料分录
        InquiryUtil.wrapSelectsByEntryPro(inquiryEntity.getProperties(), selects, exMap, blackListMap
                , souQuoteEntity.getAllEntities().get("materialentry").getProperties(), INQUIRY_ENTRYTITY_SUFFIX);
        InquiryUtil.wrapSelectsByEntryPro(quoteEntity.getProperties(), selects, exMap, blackListMap
                , souQuoteEntity.getProperties(), QUOTE_ENTRYTITY_SUFFIX);
        InquiryUtil.wrapSelectsByEntryPro(quoteEntity.getProperties(), selects, exMap, blackListMap
                , souQuoteEntity.getAllEntities().get("materialentry").getProperties(), QUOTE_ENTRYTITY_SUFFIX);
        InquiryUtil.wrapSelectsByEntryPro(quoheadEntity.getProperties(), selects, exMap, blackListMap
                , souQuoteEntity.getProperties(), "4");
        InquiryUtil.wrapSelectsByEntryPro(quoheadEntity.getProperties(), selects, exMap, blackListMap
                , souQuoteEntity.getAllEntities().get("materialentry").getProperties(), "4");
    }

    public Map<String, Object> getData() {
        return data;
    }

    /**
     * Marks data as loaded even when the map is null. adoptByRule still checks for null
     * separately.
     */
    public void setData(Map<String, Object> data) {
        this.data = data;
        hasLoadData = true;
    }

    /**
     * 根据条件计算定标结果数据
     */
    public DynamicObjectCollection adoptByRule(DynamicObject inquiryObj, String adoptType, Function<Map<String, Object>, Object> fill) {
        // Clearing happens before any early return, so even a null result leaves the totals map
        // empty.
        adoptQuoteInfoMap.clear();
        // Returns null without touching the model when no data is loaded, data is null, or there
        // is no model object.
        if (!hasLoadData || data == null || dataModel == null) {
            return null;
        }
        DynamicObjectCollection quoteCollections = new DynamicObjectCollection();
        // If the "quote" key is missing, an empty collection is used. The model's inquiry rows are
        // then cleared and nothing new is added.
        if (null != data.get("quote")) {
            quoteCollections = (DynamicObjectCollection) data.get("quote");
        }
        // A null inquiryObj stops the method before the model is cleared.
        if (inquiryObj == null) {
            return null;
        }
        Map<String, List<DynamicObject>> inquiryInfo = new HashMap<>(quoteCollections.size());
        List<String> entryids = new ArrayList<>(quoteCollections.size());
        // 按询价单分录分组报价行
        for (DynamicObject bill : quoteCollections) {
            // Groups quote rows by their source inquiry entry id. entryids keeps first-seen order,
            // so the srcentryid sequence A, B, A produces inquiry rows A (with two quotes) and
            // then B.
            String entryId = bill.getString("srcentryid");
            if (!inquiryInfo.containsKey(entryId)) {
                inquiryInfo.put(entryId, new ArrayList<DynamicObject>(36));
                entryids.add(entryId);
            }
            List<DynamicObject> entryList = inquiryInfo.get(entryId);
            entryList.add(bill);
        }
        DynamicObjectCollection inquiryEntry = dataModel.getDynamicObjectCollection(INQUIRY_ENTRYTITY);
        if (inquiryEntry.size() > 0) {
            // Removing the earlier rows means repeated calls rebuild the model instead of
            // appending to it.
            inquiryEntry.clear();
        }
        DataEntityPropertyCollection inquiryEntryProp = inquiryEntry.getDynamicObjectType().getProperties();
        Set<String> allBaseFields = new HashSet<>(16);
        // Collects the names of complex (base data) properties. Values for these fields are
        // written to the "_id" variant of the name.
        allBaseFields.addAll((Collection) inquiryEntryProp.getComplexProperties(false).stream().map(IMetadata::getName).collect(Collectors.toList()));
        DataEntityPropertyCollection quoteEntryProp = null;
        Set<String> allQuoteBaseFields = new HashSet<>(16);
        for (String billEntryId : entryids) {
            List<DynamicObject> billEntrys = inquiryInfo.get(billEntryId);
            if (billEntrys == null) continue;
            DynamicObject addInquiry = inquiryEntry.addNew();
            DynamicObjectCollection quoteEntry = addInquiry.getDynamicObjectCollection(QUOTE_ENTRYTITY);
            quoteEntry.clear();
            // The quote entry property set is read once, from the first new row, and reused for
            // all inquiry rows.
            if (quoteEntryProp == null) {
                quoteEntryProp = quoteEntry.getDynamicObjectType().getProperties();
                allQuoteBaseFields.addAll((Collection) quoteEntryProp.getComplexProperties(false).stream().map(IMetadata::getName).collect(Collectors.toList()));
            }
            Boolean addInquiryAtFirstTime = Boolean.FALSE;
            // minPrice starts at Integer.MAX_VALUE, so the first smaller price replaces it.
            // maxPrice starts at zero, so a negative price never becomes the maximum.
            BigDecimal minPrice = new BigDecimal(Integer.MAX_VALUE);
            BigDecimal newPrice = BigDecimal.ZERO;
            BigDecimal sumPrice = BigDecimal.ZERO;
            BigDecimal maxPrice = BigDecimal.ZERO;
            // Only audit dates strictly after this baseline can set newPrice.
            Date recentDate = DateUtil.string2date("1990-12-12 00:00:00", null);
            // Maps a supplier id to its converted tax price. A later row from the same supplier
            // overwrites the earlier one.
            Map<String, BigDecimal> priceMap = new HashMap<>(4);
            int seq = 0;
            int validnum = 0;

            //构造填充参数
            Map<String, Object> param = new HashMap<>();
            param.put("addInquiry", addInquiry);
            param.put("priceMap", priceMap);
            // 存储报价单对应关系
            Map<String, DynamicObject> quoteInfoMap = new HashMap<>(1024);
            AdoptionRule rule = getRule();
            // The single cached rule is re-initialised for each inquiry row with that row's own
            // quote collection and lookup map.
            rule.initRule(quoteEntry, quoteInfoMap);
            rule.addCompareInfo(adoptType, null);
            for (DynamicObject setEntry : billEntrys) {
                if (setEntry == null) {
                    continue;
                }
                // 添加报价单行
                quoteInfoMap.put(setEntry.getString("entryid"), setEntry);
                Map<String, Object> objectMap = DynamicObjectUtil.plainObject2Map(setEntry);
                BigDecimal realTaxPrice = CommonUtil.getBigDecimalPro(setEntry.get("taxprice"));
                BigDecimal settleTaxPrice = realTaxPrice;
                BigDecimal realPrice = CommonUtil.getBigDecimalPro(setEntry.get("price"));
                Date auditDate = setEntry.getDate("auditdate");
                int pricePrecision = setEntry.getInt("settlepriceprecision");
                BigDecimal exrate = setEntry.getBigDecimal("exrate");
                String entryquotation = setEntry.getString("entryquotation");
                // Both prices are converted by the row's exchange rate at its price precision. The
                // converted tax price drives min, max, newest, average and priceMap.
                settleTaxPrice = MultCurrencyCalImpl.convertByExrate(settleTaxPrice, exrate, pricePrecision, entryquotation);
                realPrice = MultCurrencyCalImpl.convertByExrate(realPrice, exrate, pricePrecision, entryquotation);
                // validnum counts only the rows whose converted price excluding tax is above zero.
                if (realPrice != null && realPrice.compareTo(BigDecimal.ZERO) > 0) validnum++;
                DynamicObject addQuoteEntry = quoteEntry.addNew();
                seq++;
                // seq starts at 1 within each inquiry row. The adopt set indexes rows by this
                // position.
                addQuoteEntry.set("seq", seq);
                sumPrice = sumPrice.add(settleTaxPrice);
                if (minPrice.compareTo(settleTaxPrice) > 0) {
                    minPrice = settleTaxPrice;
                }
                if (maxPrice.compareTo(settleTaxPrice) < 0) {
                    maxPrice = settleTaxPrice;
                }
                // The comparison is strictly after, so on equal audit dates the earlier row keeps
                // newPrice.
                if (null != auditDate && auditDate.after(recentDate)) {
                    newPrice = settleTaxPrice;
                    recentDate = auditDate;
                }
                String supplierPk = setEntry.getString("supplier");
                priceMap.put(supplierPk, settleTaxPrice);
                boolean isdisposable = setEntry.getBoolean("isdisposable");
                for (Map.Entry<String, Object> entry : objectMap.entrySet()) {
                    // Fields for the inquiry row are copied only from the first quote row in the
                    // group.
                    if (addInquiryAtFirstTime.equals(Boolean.FALSE)) {
                        String inquiryKey = entry.getKey() + INQUIRY_ENTRYTITY_SUFFIX;
                        if (inquiryEntryProp.containsKey(inquiryKey)) {
                            // Complex properties are set through their "_id" field, all others
                            // through the plain key.
                            addInquiry.set(inquiryKey + (allBaseFields.contains(inquiryKey) ? "_id" : ""), entry.getValue());
                        }
                    }
                    String quoteKey = entry.getKey() + QUOTE_ENTRYTITY_SUFFIX;
                    if (quoteEntryProp.containsKey(quoteKey)) {
                        // Any key containing "price" is parsed from its string form into a
                        // BigDecimal and stored unconverted. For "price" and "taxprice", the
                        // converted prices also go into excludeunittax2 and includeunittax2.
                        if (entry.getKey().contains("price")) {
                            BigDecimal newPriceField = new BigDecimal(entry.getValue().toString());
                            if ("price".equals(entry.getKey())) {
                                addQuoteEntry.set("excludeunittax2", realPrice);
                            } else if ("taxprice".equals(entry.getKey())) {
                                addQuoteEntry.set("includeunittax2", settleTaxPrice);
                            }
                            addQuoteEntry.set(quoteKey, newPriceField);
                        } else {
                            addQuoteEntry.set(quoteKey + (allQuoteBaseFields.contains(quoteKey) ? "_id" : ""), entry.getValue());
                        }
                    }
                }
                // The material name is overwritten unless the row is disposable and already has a
                // materialnametext. For example, a disposable row with text "X" keeps "X".
                if ((isdisposable && StringUtils.isEmpty(setEntry.getString("materialnametext"))) || !isdisposable) {
                    addInquiry.set("materialnametext1", setEntry.getString("materialname"));
                    addQuoteEntry.set("materialnametext2", setEntry.getString("materialname"));
                }
                // 执行采纳规则
                if (quoteEntry != null && quoteEntry.size() >= 1) {
                    rule.adopt();
                }
                // From here on, later rows of the group no longer write inquiry-level fields.
                addInquiryAtFirstTime = Boolean.TRUE;
            }
            addInquiry.set("validnum1", validnum);
            addInquiry.set("minprice1", minPrice);
            addInquiry.set("maxprice1", maxPrice);
            addInquiry.set("newprice1", newPrice);
            // Average of the converted tax prices, kept at sumPrice's scale with HALF_UP rounding.
            // For example, 10.00 + 11.00 + 12.50 = 33.50, and 33.50 / 3 = 11.17.
            addInquiry.set("avgprice1", sumPrice.divide(new BigDecimal(quoteEntry.size()), sumPrice.scale(), RoundingMode.HALF_UP));
            // Called once per inquiry row, after the statistics are set and before adopted rows
            // are marked.
            if (fill != null) {
                fill.apply(param);
            }
            // 根据采纳设置采纳的供应商
            for (Integer index : rule.getAdoptSet()) {
                if (index > 0 && index <= addInquiry.getDynamicObjectCollection("quote_entry").size()) {
                    DynamicObject addQuoteEntry = addInquiry.getDynamicObjectCollection(QUOTE_ENTRYTITY).get(index - 1);
                    // Looks up the original quote row through the entryid stored on the model row.
                    DynamicObject setEntry = quoteInfoMap.get(addQuoteEntry.getString("entryid2"));
                    int settleamtprecision = setEntry.getInt("settleamtprecision");
                    BigDecimal exrate = setEntry.getBigDecimal("exrate");
                    String entryquotation = setEntry.getString("entryquotation");
                    BigDecimal realTaxPrice = CommonUtil.getBigDecimalPro(setEntry.get("taxprice"));
                    setAdoptQuoteInfo(setEntry, addQuoteEntry, exrate, settleamtprecision, realTaxPrice, entryquotation);
                }
            }
        }
        return quoteCollections;
    }

    /**
     * @Return void
     * @Description 设置采纳供应商信息
     */
    private void setAdoptQuoteInfo(DynamicObject setEntry, DynamicObject addQuoteEntry, BigDecimal exrate, int settleamtprecision, BigDecimal realTaxPrice, String entryquotation) {
        // Copies the raw price, quantity, tax rate, amount and tax amount from the source row, and
        // marks result2 as "1". The tax price is the unconverted value passed in. Only the running
        // per-bill totals use converted amounts.
        BigDecimal price = CommonUtil.getBigDecimalPro(setEntry.get("price"));
        // 成交数量
        BigDecimal qty = CommonUtil.getBigDecimalPro(setEntry.get("qty"));
        BigDecimal taxRate = CommonUtil.getBigDecimalPro(setEntry.get("taxrate"));
        Long taxRateId = setEntry.getLong("taxrateid");
        // 结果
        addQuoteEntry.set("result2", "1");
        // 不含税单价
        addQuoteEntry.set("cfmprice2", price);
        // 含税单价
        addQuoteEntry.set("cfmtaxprice2", realTaxPrice);
        // 税率
        addQuoteEntry.set("cfmtaxrate2", taxRate);
        //税率ID
        addQuoteEntry.set("cfmtaxrateid2_id", taxRateId);
        // 数量
        addQuoteEntry.set("cfmqty2", qty);
        // 成交金额
        BigDecimal cfmAmount = CommonUtil.getBigDecimalPro(setEntry.get("amount"));
        // 成交价税合计
        BigDecimal cfmTaxAmount = CommonUtil.getBigDecimalPro(setEntry.get("taxamount"));
        addQuoteEntry.set("cfmamount2", cfmAmount);
        addQuoteEntry.set("cfmtaxamount2", cfmTaxAmount);
        // Totals are grouped by quote bill number. For example, two adopted rows of bill Q1 with
        // converted amounts 100 and 50 give infos[0] = 150.
        BigDecimal[] infos = adoptQuoteInfoMap.get(setEntry.getString("billno"));
        cfmAmount = MultCurrencyCalImpl.convertByExrate(cfmAmount, exrate, settleamtprecision, entryquotation);
        cfmTaxAmount = MultCurrencyCalImpl.convertByExrate(cfmTaxAmount, exrate, settleamtprecision, entryquotation);
        // The first adoption for a bill number creates the pair, with null replaced by zero. Later
        // adoptions for that bill add to the existing pair.
        if (infos != null) {
            infos[0] = infos[0].add(cfmAmount);
            infos[1] = infos[1].add(cfmTaxAmount);
        } else {
            if (cfmAmount == null) cfmAmount = BigDecimal.ZERO;
            if (cfmTaxAmount == null) cfmTaxAmount = BigDecimal.ZERO;
            infos = new BigDecimal[]{cfmAmount, cfmTaxAmount};
            adoptQuoteInfoMap.put(setEntry.getString("billno"), infos);
        }
    }

    public DynamicObject getDataModel() {
        return dataModel;
    }

    /**
     * With a given bill, source is 0: the entries are built and the bill is returned unsaved. With
     * a null bill, source is 1: a head is built from the first inquiry row and the bill is saved.
     * An empty array comes back when there is no inquiry data, the plugin is null, or no head was
     * created.
     */
    public Object[] toTargetBill(String inquiryNo, DynamicObject bill, AbstractSouCompareBatchPlugin plugin) {
        Object[] savedBills = null;
        DynamicObjectCollection inquiryCol = AdoptionHelper.getInquiryData(inquiryNo);
        if (inquiryCol.size() > 0 && plugin != null) {
            //标志，0暂存，1正式保存
            int source = 0;
            DynamicObject billObj;
            if (bill != null) {
                billObj = bill;
            } else {
                source = 1;
                billObj = plugin.createCompareBillHead(inquiryCol.get(0), null);
            }
            if (billObj != null) {
                if (source == 0) {
                    // Staged building uses the overloads that take the source flag, and for quote
                    // entries also inquiryNo. Formal saving uses the two-argument overloads.
                    plugin.createCompareQuoEntry(billObj, "quoentry", inquiryNo, source);
                    plugin.createCompareBillEntry(billObj, "materialentry", source);
                } else {
                    plugin.createCompareQuoEntry(billObj, "quoentry");
                    plugin.createCompareBillEntry(billObj, "materialentry");
                }

                // Amounts are recomputed from quantities on the material entries after they are
                // built and before setQuoEntry runs.
                Cal4MultCurrencyObj cal = new Cal4MultCurrencyObj();
                cal.calByQty(billObj, "materialentry");

                plugin.setQuoEntry(billObj, source);

                if (source == 0) {
                    return new Object[]{billObj};
                } else {
                    // The saved result is returned as-is. A null result becomes an empty array
                    // below.
                    savedBills = SaveServiceHelper.save(billObj.getDataEntityType(), new Object[]{billObj});
                }
            }
        }
        return savedBills != null ? savedBills : new Object[0];
    }

    /**
     * Converts each non-null key to a string and skips nulls. A null input gives an empty list.
     */
    private List<String> rebuildBillPkIds(Object[] pkIds) {
        ArrayList<String> pkList = new ArrayList<>();
        if (pkIds == null) return pkList;
        for (Object pk : pkIds) {
            if (pk != null) {
                pkList.add(String.valueOf(pk));
            }
        }
        return pkList;
    }

    /**
     * @param billObj
     * @param plugin
     * @Description 赋值对比物料信息分录
     */
    public void createCompareBillEntry(DynamicObject billObj, String entryKey, AbstractSouCompareBatchPlugin plugin, int source) {
        // Takes the model rows built by adoptByRule. For every quote row with result2 equal to
        // "1", it creates one sou_compare.materialentry row filled from the inquiry row's fields
        // and then the quote row's fields. seq starts at 1 and follows the creation order.
        DynamicObjectCollection entrys = billObj.getDynamicObjectCollection(entryKey);
        DynamicObjectCollection inquiryCols = dataModel.getDynamicObjectCollection(INQUIRY_ENTRYTITY);
        //询报价单信息
        DataEntityPropertyCollection inquiryProperties = ((MainEntityType) dataModel.getDynamicObjectType())
                .getAllEntities().get(INQUIRY_ENTRYTITY).getProperties();
        DataEntityPropertyCollection quoteProperties = ((MainEntityType) dataModel.getDynamicObjectType())
                .getAllEntities().get(QUOTE_ENTRYTITY).getProperties();
        //对比单物料信息
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("sou_compare");
        EntityType entityType = dataEntityType.getAllEntities().get("materialentry");
        DataEntityPropertyCollection properties = entityType.getProperties();

        Map<String, String> inquiryPropMap = AdoptionHelper.dealCompareProMap(inquiryProperties, plugin.getInquiryEntryBlackMap(), properties, plugin.getInquiryEntryWhiteMap(), INQUIRY_ENTRYTITY_SUFFIX);
        Map<String, String> quotePropMap = AdoptionHelper.dealCompareProMap(quoteProperties, plugin.getCompareQuoteBlackMap(), properties, plugin.getCompareQuoteWhiteMap(), QUOTE_ENTRYTITY_SUFFIX);
        List<DynamicObject> entryList = new ArrayList<>();
        int index = 1;
        IDataEntityProperty seqPro = properties.get("seq");
        // When source is 0, every inquiry row is read. Otherwise the last row is left out, so with
        // 3 rows and source 1 only rows 0 and 1 are read.
        int size = source == 0 ? inquiryCols.size() : inquiryCols.size() - 1;
        for (int i = 0; i < size; i++) {
            DynamicObject inquiryCol = inquiryCols.get(i);
            DynamicObjectCollection quoteCols = inquiryCol.getDynamicObjectCollection(QUOTE_ENTRYTITY);
            for (DynamicObject quoteCol : quoteCols) {
                String result = quoteCol.getString("result2");
                if ("1".equals(result)) {
                    // 查找报价单分录中的分录id
                    String quoEntryId = quoteCol.getString("entryid2");
                    // 保存报价单分录id
                    if(!quoEntryId.isEmpty()){
                        quoEntryIdList.add(Long.valueOf(quoEntryId));
                        // 获取报价单中的成交数量
                        BigDecimal cfmqty = quoteCol.getBigDecimal("cfmqty2");
                        // 保存报价单分录和成交数量的关系
                        quoEntryId_CompareQty.put(quoEntryId, cfmqty);
                    }
                    DynamicObject entry = ORMUtil.newDynamicObject("sou_compare.materialentry");
                    setCompareEntry(inquiryPropMap, entry, inquiryCol);
                    // Quote fields are applied after inquiry fields, so where both map to the same
                    // target name, the quote value wins.
                    setCompareEntry(quotePropMap, entry, quoteCol);
                    seqPro.setValueFast(entry, index);
                    entry.set("entrystatus", BillEntryStatusEnum.COMMON.getVal());
                    entryList.add(entry);
                    index++;
                }
            }
        }
        if (entryList.size() > 0) {
            entrys.addAll(entryList);
        }
    }

    /**
     * propMap maps a source property name to a target field name. Base data, currency and org
     * properties are copied by id, with null becoming 0L. BigDecimals go through getBigDecimalPro,
     * and all other values are copied unchanged.
     */
    private void setCompareEntry(Map<String, String> propMap, DynamicObject entry, DynamicObject quoteCol) {
        Iterator<Map.Entry<String, String>> iterator = propMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            // The property is looked up on the source row's own type, so one method serves both
            // inquiry rows and quote rows.
            IDataEntityProperty property = quoteCol.getDataEntityType().getProperties().get(next.getKey());
            Object value = quoteCol.get(next.getKey());
            if (property instanceof BasedataProp || property instanceof CurrencyProp || property instanceof OrgProp) {
                value = quoteCol.get(next.getKey() + "_id");
                entry.set(next.getValue() + "_id", value == null ? 0L : value);
            } else if (value instanceof BigDecimal) {
                entry.set(next.getValue(), CommonUtil.getBigDecimalPro(value));
            } else {
                entry.set(next.getValue(), value);
            }
        }
    }

    /**
     * @return AdoptionRule
     * @Description 找一个合适的采纳规则 如果有多个采纳规则 则使用最后一个
     */
    public AdoptionRule getRule() {
        // The default implementation returns a new AdoptionRule. If the proxy returns several
        // rules, the last one is used. An empty list falls back to a fresh default. The cached
        // rule is shared by initDataSource and adoptByRule.
        if (rule == null) {
            ISouCompareToolAdopt plugin = new ISouCompareToolAdopt() {
                @Override
                public AdoptionRule wrapAdoptRule() {
                    return new AdoptionRule();
                }
            };
            PluginProxy<ISouCompareToolAdopt> pluginProxy = PluginProxy.create(plugin
                    , ISouCompareToolAdopt.class, "SCM_SOU_COMPARETOOL_ADOPT", null);
            List<AdoptionRule> rules = pluginProxy.callReplace(impl -> impl.wrapAdoptRule());
            if (rules.size() >= 1) {
                rule = rules.get(rules.size() - 1);
            } else {
                rule = new AdoptionRule();
            }
        }
        return rule;
    }

    /**
     * @return 按报价单编号汇总的采纳金额和价税合计
     */
    public Map<String, BigDecimal[]> getAdoptQuoteInfoMap() {
        // Returns the live map, which the next adoptByRule call clears.
        return adoptQuoteInfoMap;
    }

    /**
     * Returns the live list. It is filled by createCompareBillEntry and keeps growing across
     * calls.
     */
    public List<Long> getQuoEntryIdList() {
        return quoEntryIdList;
    }

    /**
     * Returns the live map of quote entry id to confirmed quantity, filled by
     * createCompareBillEntry. Repeated ids overwrite earlier values.
     */
    public Map<String, BigDecimal> getQuoEntryId_CompareQty() {
        return quoEntryId_CompareQty;
    }
}
