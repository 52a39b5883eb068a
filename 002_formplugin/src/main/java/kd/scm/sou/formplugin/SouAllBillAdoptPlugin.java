/*
 * Lets the user pick one supplier from the quotes received for a purchase inquiry and hand it back
 * to the opening form. When the form opens with an inquiry number in its custom parameters,
 * getQuoteByInquiry fetches that inquiry's audited quote rows, optionally limited to the cached
 * org. setSupEntryByNo then rebuilds the supplier grid with one row per distinct quote. On the
 * confirm operation exactly one row must be selected. If the opener passed a source-entry map, the
 * quotes are queried again so that a supplier with a missing or zero price for any of those
 * entries is rejected; otherwise the supplier id is returned to the parent and the view closes.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.sou.common.SouCompareToolUtil;

/**
 * 主要对供应商信息的采用进行控制。
 */
public class SouAllBillAdoptPlugin extends AbstractFormPlugin implements TreeNodeClickListener, RowClickEventListener {

    /**
     * Serves both as the custom parameter key for the inquiry number and as the quote field that
     * the query filters on.
     */
    private static final String INQUIRY_NO = "inquiryno";
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object inquiryNo = param.get(INQUIRY_NO);
        // Without an inquiry number the form stays blank: no header values and no supplier rows.
        if (inquiryNo != null) {
            String billno = inquiryNo.toString();
            Map<String, Object> quomap = this.getQuoteByInquiry(billno);
            DynamicObjectCollection quoteCollections = null;
            // The "quote" entry may be absent from the returned map; the header fields are still
            // filled, but the supplier grid is then left as it is.
            if (null != quomap.get("quote")) {
                quoteCollections = (DynamicObjectCollection) quomap.get("quote");
            }
            this.getModel().setValue("billno", billno);
            this.getModel().setValue("inquirytitle", param.get("inquirytitle"));
            this.getModel().setValue("billdate", param.get("billDate"));
            if (quoteCollections != null) {
                this.setSupEntryByNo(quoteCollections);
            }
        }
    }

    /**
     * 方法描述：根据采购询价号查询出所有该询价单下的报价单明细信息。
     * @Param [inquiryno 询价号]
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    protected Map<String, Object> getQuoteByInquiry(String inquiryNo) {
        // The audited-status and optional org conditions come first, then the inquiry number and
        // material-entry status "A" are added, and the rows come back ordered by sumtaxamount and
        // then billdate.
        Map<String, Map<String, Object>> quoParams = this.buildCondition();
        Map<String, Object> inquiryNoMap = new HashMap<String, Object>(1);
        inquiryNoMap.put("=", inquiryNo);
        quoParams.put(INQUIRY_NO, inquiryNoMap);
        Map<String, Object> statusMap = new HashMap<String, Object>(1);
        // 处于生效状态
        statusMap.put("=", "A");
        quoParams.put("materialentry.entrystatus", statusMap);
        String orderBys = "sumtaxamount,billdate";
        return SouCompareToolUtil.getQuoteByInquiry("sou_quote", quoParams, orderBys);
    }

    /**
     * * 方法描述：构建Qfilter过滤条件
     * @return java.util.Map<java.lang.String,java.util.Map<java.lang.String,java.lang.Object>>
     */
    private Map<String, Map<String, Object>> buildCondition() {
        // Each entry maps a field key to an operator-to-value map, for example {"billstatus":
        // {"=": audited value}}, which is the shape SouCompareToolUtil receives.
        Map<String, Map<String, Object>> paramMap = new HashMap<>();
        IPageCache cache = this.getPageCache();
        String org = cache.get("org");
        // 组织可能为空，为空时不按组织过滤
        if (null != org) {
            Map<String, Object> orgMap = new HashMap<String, Object>(1);
            // Long.valueOf throws NumberFormatException if the cached org text is not numeric.
            orgMap.put("=", Long.valueOf(org));
            paramMap.put("org", orgMap);
        }
        Map<String, Object> statusMap = new HashMap<String, Object>(1);
        // 处于已审核状态
        statusMap.put("=", BillStatusEnum.AUDIT.getVal());
        paramMap.put("billstatus", statusMap);
        return paramMap;
    }

    /**
     * 方法描述：给供应商明细赋值。
     * @Param [quoteCollections 报价单数据集]
     * @return void
     */
    protected void setSupEntryByNo(DynamicObjectCollection quoteCollections) {
        // 获得视图模型
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 先清空供应商列表
        model.deleteEntryData(ENTRY_ENTITY);
        // 创建一个明细标识集合，用以判断是否重复添加供应商。
        Set<Object> idset = new HashSet<>();
        // A quote with several material entries comes back as several rows that share the same
        // first property value, and only the first of them becomes a grid row. i counts only the
        // rows actually written, so the row indexes stay contiguous: first values 10, 10, 11 give
        // grid rows 0 and 1. An empty collection leaves the grid cleared and empty.
        if (quoteCollections.size() > 0) {
            int i = 0;
            TableValueSetter ts = new TableValueSetter();
            for (DynamicObject quoteRow : quoteCollections) {
                Object id = quoteRow.get(0);
                if (idset.add(id)) {
                    ts.set("number", quoteRow.get("supplier"), i);
                    ts.set("quobillno", quoteRow.get("billno"), i);
                    ts.set("quodate", quoteRow.get("billdate"), i);
                    ts.set("sumamount", quoteRow.get("sumtaxamount"), i);
                    i++;
                }
            }
            // 批量创建分录行数据
            model.batchCreateNewEntryRow(ENTRY_ENTITY, ts);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        IFormView view = this.getView();
        // Only the confirm operation is handled here; every other operation key passes through
        // unchanged.
        if ("confirm".equals(operateKey)) {
            EntryGrid grid = (EntryGrid) view.getControl(ENTRY_ENTITY);
            int[] selectRows = grid.getSelectRows();
            // Zero selected rows and several selected rows get the same message, and nothing is
            // returned to the parent.
            if (selectRows == null || selectRows.length != 1) {
                view.showMessage(ResManager.loadKDString("有且只能选择一条供应商。",
                        "SouAllBillAdoptPlugin_0", "scm-sou-formplugin"));
                return;
            }

            // 得到供应商明细行对象数组
            DynamicObjectCollection supplierRows = this.getModel()
                    .getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
            // 得到选中行索引
            int index = selectRows[0];
            // 供应商id
            Object supid = supplierRows.get(index).getDynamicObject("number").getPkValue();
            Map<String, Object> param = view.getFormShowParameter().getCustomParams();
            Map<String, Integer> srcEntryIdMap = (Map<String, Integer>) param.get("srcentryid");
            List<Integer> errorSeqs = new ArrayList(selectRows.length);
            // The opener's srcentryid map is keyed by source entry id text and holds that entry's
            // zero-based row index. The price check runs only when this map is non-empty and a
            // supplier id exists.
            if (srcEntryIdMap != null && !srcEntryIdMap.isEmpty() && supid != null) {
                String inquiryNo = (String) param.get(INQUIRY_NO);
                Map<String, Object> quomap = this.getQuoteByInquiry(inquiryNo);
                if (null != quomap.get("quote")) {
                    DynamicObjectCollection quoteCollections = (DynamicObjectCollection) quomap.get("quote");
                    for (DynamicObject quoteObj : quoteCollections) {
                        // A quote row is an error when its source entry is in the map, its
                        // supplier text equals the selected supplier id, and its price is null or
                        // zero. Adding one turns the stored index into a visible row number, so
                        // indexes 0 and 3 are reported as rows 1 and 4.
                        if (srcEntryIdMap.containsKey(quoteObj.getString("srcentryid"))
                                && supid.toString().equals(quoteObj.getString("supplier"))
                                && (quoteObj.getBigDecimal("price") == null || quoteObj.getBigDecimal("price").compareTo(BigDecimal.ZERO) == 0)) {
                            errorSeqs.add(srcEntryIdMap.get(quoteObj.getString("srcentryid")) + 1);
                        }
                    }
                    if (errorSeqs.size() != 0) {
                        this.getView().showMessage(MessageFormat.format(
                                ResManager.loadKDString("第{0}行此供应商无报价，请重新选择供应商。",
                                        "SouAllBillAdoptPlugin_1", "scm-sou-formplugin"),
                                CommonUtil.integerList2str(errorSeqs)));
                        return;
                    }
                }
            }
            // If supid is null, nothing is returned and the view stays open.
            if (supid != null) {
                HashMap<String, Object> returnData = new HashMap<>();
                returnData.put("suppid", supid);
                view.returnDataToParent(returnData);
                view.close();
            }
        }
    }
}
