package kd.scm.sou.formplugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.constant.CalConstant;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SouSupScopeEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.service.ExcelDataEntityServiceImp;
import kd.scm.common.service.IExcelDataEntityService;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.InquiryUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;
import kd.scm.sou.common.SouCompareBillUtil;
import kd.scm.sou.common.SouInquiryUtil;
import kd.scm.sou.common.SouPermUtil;
import kd.scm.sou.common.WriteBackUtil;
import kd.scm.sou.formplugin.ext.AdoptionHelper;
import kd.scm.sou.formplugin.ext.AdoptionModel;
import kd.scm.sou.formplugin.ext.imp.DefaultSouCompareAssistantRecentPriceSource;
import kd.scm.sou.formplugin.ext.imp.DefaultSouCompareToolSupColumn;
import kd.scm.sou.formplugin.service.ISouCompareAssistantBatchService;
import kd.scm.sou.formplugin.service.impl.DefaultSouCompareAssistantBatchService;
import kd.scm.sou.service.ISouGroupParamerterService;
import kd.scm.sou.service.SouGroupParamerterServiceImp;
import kd.sdk.scm.sou.entity.SouCompareAssiRecentPriceArgs;
import kd.sdk.scm.sou.extpoint.ISouCompareAssistantRecentPriceSource;
import kd.sdk.scm.sou.extpoint.ISouCompareToolSupColumn;

import org.apache.poi.util.StringUtil;

/**
 * 比价批量录入页面
 */
public class SouCompareAssistantBatchPlugin extends AbstractSouCompareBatchPlugin  implements HyperLinkClickListener, TreeNodeClickListener,
        RowClickEventListener, UploadListener {
	private static Log log = LogFactory.getLog(SouCompareAssistantBatchPlugin.class);
	/**
	 * 采纳信息缓存
	 */
	private AdoptionModel adoptionModel = null;
	
	/**
	 * 按报价单号缓存的采纳金额、采纳含税金额
	 */
	private Map<String, BigDecimal[]> adoptQuoteInfoMap = new HashMap<String, BigDecimal[]>();
	
    /**
     * Maps a hyperlink field of the quote, summary, recent-price and compare grids to the bill
     * entity it opens. hyperLinkClick looks up the clicked field name here, and a field not listed
     * opens nothing. The map is static and filled once in the static block below, so every form
     * instance shares it.
     */
    private static Map<String, String> billnoEntryMap = new HashMap<String, String>(4);
    /**
     * Maps the same hyperlink fields to the grid field that holds the target bill's id;
     * hyperLinkClick reads that field and parses it to a Long when it is stored as text.
     */
    private static Map<String, String> billnoIdMap = new HashMap<String, String>(4);

    /**
     * Action id of the query dialog opened by the conditionquery operation; closedCallBack matches
     * on it to move the dialog's returned filters into the page cache.
     */
    private static final String QUOQUERY = "quoquery";

    /**
     * Callback id of the confirm box that tocompare shows when the inquiry already has saved
     * compare bills; confirmCallBack goes on to toCompare only when the answer is Yes.
     */
    private static final String CONFIRMCOMPARE_ACTIONID = "confirmCompareActionId";
    private static final String INQUIRY_ENTRYTITY = "inquiry_entry";
    /**
     * Suffixes tell the grids apart: a field x is x1 in the inquiry grid, x2 in the quote grid, x3
     * in recent prices and x4 in the quote summary, while the compare price grid uses 5 inline.
     * Code builds field keys as name plus suffix throughout.
     */
    private static final String INQUIRY_ENTRYTITY_SUFFIX = "1";
    private static final String QUOTE_ENTRYTITY = "quote_entry";
    private static final String QUOTE_ENTRYTITY_SUFFIX = "2";

    private static final String QUOTESUM_ENTRYTITY = "quohead_entry";
    private static final String QUOTESUM_ENTRYTITY_SUFFIX = "4";

    private static final String RECENTLY_ENTRYTITY = "recentprice_entry";
    private static final String COMPARE_ENTRYTITY = "compareprice_entry";
    private static final String RECENTLY_ENTRYTITY_SUFFIX = "3";

    /**
     * Page-cache flag. "1" marks a load started by a tree node click or an adoption operation, so
     * getEffectiveInquiryNos leaves the tree as it is; null or "0" makes afterCreateNewData and
     * getEffectiveInquiryNos rebuild the tree. fresh sets it to "0".
     */
    private static final String IS_TREE_NODE_CLICK = "isTreeNodeClick";
    private static final String RESULT = "result";
    private static final String CFMTAXRATE = "cfmtaxrate";
    private static final String CFMTAXRATEID = "cfmtaxrateid";
    private static final String CFMTAXPRICE = "cfmtaxprice";
    private static final String CFMPRICE = "cfmprice";
    private static final String CFMQTY = "cfmqty";
    private static final String CFMAMOUNT = "cfmamount";
    private static final String CFMTAXAMOUNT = "cfmtaxamount";
    private static final String INQUIRY_NO = "inquiryno";
    private static final String EX_RATE = "exrate";
    private static final String ENTRY_QUOTATION = "entryquotation";
    private static final String EXCLUDE_UNIT_TAX = "excludeunittax";
    private static final String INCLUDE_UNIT_TAX = "includeunittax";
    private static final int TOP = 10;


    /**
     * Query-filter keys that closedCallBack removes from the page cache before storing what the
     * query dialog returned, so a filter absent from the new result does not stay in effect.
     */
    private static final String[] KEYS = { "fromdate", "enddate", "org", "inquiryno" };

    static {
        // billno2 on the quote grid and billno4 on the summary grid both open quotes, billno5 on
        // the compare grid opens a compare bill and billno3 on the recent-price grid a purchase
        // order; each is paired below with the field holding its id.
        billnoEntryMap.put("billno4", "sou_quote");
        billnoEntryMap.put("billno2", "sou_quote");
        billnoEntryMap.put("billno5", "sou_compare");
        billnoEntryMap.put("billno3", "pur_order");

        billnoIdMap.put("billno4", "id4");
        billnoIdMap.put("billno2", "billid2");
        billnoIdMap.put("billno5", "id5");
        billnoIdMap.put("billno3", "id3");
    }

    /**
     * Unused: writeBackQuoData passes the adoption model's lists, which toCompare fills.
     */
    private List<Long> quoEntryIdList = new ArrayList<Long>();
    private Map<String, BigDecimal> quoEntryId_CompareQty = new HashMap<String, BigDecimal>();
    /**
     * Re-entry guard for propertyChanged: it is false while one field change is being handled, so
     * values set during that handling do not start a second recalculation.
     */
    private boolean isNeedChange = true;

	/**
	 * Returns the localized label that buildInquirySumColums passes to the supplier-column
	 * extension together with the column-to-supplier mapping.
	 */
	private String getMsgCancleEditNewAdmin() {
		return ResManager.loadKDString("价税合计", "SouCompareAssistantBatchPlugin_0", "scm-sou-formplugin", new Object[0]);
	}
    @Override
    public void initialize() {
    	super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
    	super.registerListener(e);
        this.addItemClickListeners("tbmain");

        EntryGrid inquiryGrid = this.getView().getControl("inquiry_entry");
        inquiryGrid.addRowClickListener(this);
        inquiryGrid.addHyperClickListener(this);

        EntryGrid quoteGrid = this.getView().getControl("quote_entry");
        quoteGrid.addRowClickListener(this);
        quoteGrid.addHyperClickListener(this);

        EntryGrid headGrid = this.getView().getControl("quohead_entry");
        headGrid.addHyperClickListener(this);

        EntryGrid compareGrid = this.getView().getControl("compareprice_entry");
        compareGrid.addHyperClickListener(this);

        EntryGrid recentlyGrid = this.getView().getControl("recentprice_entry");
        recentlyGrid.addHyperClickListener(this);

        TreeView treeView = (TreeView) this.getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);
        Toolbar toolBar = (Toolbar) this.getControl("tbmain");
        if (toolBar != null) {
            toolBar.addUploadListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String isNode = this.getPageCache().get(IS_TREE_NODE_CLICK);
        if (null == isNode || "0".equals(isNode)) {
            initAllTreeNodes();
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object inquiryno = param.get(INQUIRY_NO);
        if (inquiryno != null) {
            this.allotDynamicData(inquiryno.toString());
        }
    }

    @Override
    protected void setAdoptRuleItem() {
        Boolean adoptRule = (Boolean) this.getModel().getValue("totalinquiry");
        this.getView().setVisible(adoptRule, new String[] { "adopttaxamount", "adoptamount" });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        String key = ((AbstractOperate) args.getSource()).getOperateKey();

        switch (key) {
            case ("tocompare"):
                verifyCfmQty(args);
                break;
        }
    }

    /**
     * Applies only when the head field controlqty holds "2". For each inquiry row it totals
     * cfmqty2 over that row's quote rows and lists the material number when the total exceeds
     * qty1. Example: qty1 100 with confirmed quantities 60 and 50 gives 110, so that row's
     * material is listed. Any listed material produces one tip and cancels the operation.
     */
    private void verifyCfmQty(BeforeDoOperationEventArgs args) {
        if ("2".equals(this.getModel().getValue("controlqty"))) {
            DynamicObject entity = this.getModel().getDataEntity(true);
            DynamicObjectCollection inquiry_entry = entity.getDynamicObjectCollection(INQUIRY_ENTRYTITY);
            ArrayList<String> materialNoList = new ArrayList<String>();
            for (DynamicObject inquiry : inquiry_entry) {
                DynamicObjectCollection quote_entry = inquiry.getDynamicObjectCollection(QUOTE_ENTRYTITY);
                BigDecimal sum = BigDecimal.ZERO;
                for (DynamicObject quote : quote_entry) {
                    BigDecimal cfmqty2 = quote.getBigDecimal(CFMQTY + QUOTE_ENTRYTITY_SUFFIX);
                    sum = sum.add(cfmqty2);
                }
                if (sum.compareTo(inquiry.getBigDecimal("qty1")) > 0) {
                    String materialNo = inquiry.getDynamicObject("material1").getString("number");
                    materialNoList.add(materialNo);
                }
            }
            buildCfmQtyErrorMsg(materialNoList);
            if (!materialNoList.isEmpty()) {
            	args.setCancel(true);
            }
        }
    }

    /**
     * Builds a single message: the material label before the first number, commas between numbers
     * and the closing sentence after the last. Example: M1 and M2 give the label, then M1,M2, then
     * the closing text. An empty list leaves the builder empty, so no tip is shown.
     */
    private void buildCfmQtyErrorMsg(ArrayList<String> materialNoList) {
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < materialNoList.size(); i++) {
            if (i == 0) {
                stringBuilder.append(ResManager.loadKDString("物料", "SouCompareAssistantBatchPlugin_24", "scm-sou-formplugin", new Object[0])).append(materialNoList.get(i));
            } else {
                stringBuilder.append(",").append(materialNoList.get(i));
            }
            if (i == materialNoList.size() - 1) {
                stringBuilder.append(ResManager.loadKDString("的确认数量之和不能超过询价数量，请调整。", "SouCompareAssistantBatchPlugin_23", "scm-sou-formplugin", new Object[0]));
            }
        }
        if (StringUtils.isNotEmpty(stringBuilder.toString())) {
            this.getView().showTipNotification(stringBuilder.toString(), 10000);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    	super.afterDoOperation(afterDoOperationEventArgs);
        String operate = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        if (afterDoOperationEventArgs.getOperationResult() == null || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        switch (operate) {
            case "conditionquery":
            	// Dropping adoptType lets the next load take the adoption type from the inquiry's
            	// adoptrule again in getQuoteByInquiryFromDB. The query dialog's close comes back
            	// through closedCallBack under QUOQUERY.
            	this.getPageCache().remove("adoptType");
                Map<String, Object> objectMap = new HashMap<>();
                FormShowParameter param = BillFormUtil.assembleShowDynamicFormParam("sou_comparequery", objectMap, new CloseCallBack(this, QUOQUERY),
                        ShowType.NonModal);
                openQuoQuery(param);
                break;
            case "allbilladopt":
                toadopt();
                break;
            case "tocompare":
            	// isEffectiveInquiry stops here, with its own message, when getCompareData finds
            	// any compare bill. With no saved compare bill toCompare runs at once; otherwise
            	// the user must confirm, and confirmCallBack continues.
            	if(!this.isEffectiveInquiry())
            		return;
                String inquiryno = String.valueOf(this.getModel().getValue(INQUIRY_NO));
                DynamicObject[] savedCompareData = SouInquiryUtil.getSavedCompareData(inquiryno);
                if (savedCompareData == null || savedCompareData.length < 1) {
                	toCompare();
                    return;
                }
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMCOMPARE_ACTIONID, this);
                String confirmTip = MessageFormat.format(
                        ResManager.loadKDString("询价单{0}已生成保存的比价单，是否继续？", "SouCompareAssistantBatchPlugin_16", "scm-sou-formplugin", new Object[0]), inquiryno);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                break;
            case "myexport":
                this.export();
                break;
            case "adopttaxprice":
            case "adoptprice":
            case "adopttaxamount":
            case "adoptamount":
            	// A blank inquiry number or an existing compare bill stops the adoption buttons;
            	// when a compare bill exists, isEffectiveInquiry has already shown its own error
            	// before this tip.
            	if(!this.isEffectiveInquiry()){
            		this.getView().showTipNotification(ResManager.loadKDString("请选择一个询价项目，不支持多个询价单同时一键采纳。", "SouCompareAssistantBatchPlugin_22", "scm-sou-formplugin", new Object[0]));
                    return;
            	}
            	// The operation key itself is cached as adoptType, which buildInquiryAndQuote
            	// passes to the adoption model. Setting the tree-click flag keeps the tree and its
            	// focus while the same inquiry reloads with that adoption applied.
            	this.getPageCache().put("adoptType", operate);
            	this.getPageCache().put(IS_TREE_NODE_CLICK, "1");
                this.allotDynamicData(String.valueOf(this.getModel().getValue(INQUIRY_NO)));
                break;
            default:
                break;
        }
    }

    /**判断询价单:是否有效询价项目*/
    private boolean isEffectiveInquiry(){
        String inquiryno = (String) this.getModel().getValue(INQUIRY_NO);
        DynamicObject[] compareCol = SouInquiryUtil.getCompareData(inquiryno); 
        if (StringUtils.isEmpty(inquiryno)){
       	 	return false; 
        }
        boolean success = true;
        if (compareCol != null && compareCol.length >= 1) {
       	 	String compareBillStatus = compareCol[0].getString("billstatus");
       	 	switch (compareBillStatus) {
	           	 case "B" :
	           		this.getView().showErrorNotification(
	                       ResManager.loadKDString("已生成已提交的比价单，无法比价。", "SouCompareAssistantBatchPlugin_17", "scm-sou-formplugin", new Object[0]));
	           		success = false;
	           		break;
	           	  case "C" :
	              	this.getView().showErrorNotification(
	                    ResManager.loadKDString("已生成已审核的比价单，无法比价。", "SouCompareAssistantBatchPlugin_18", "scm-sou-formplugin", new Object[0]));
	              	success = false;
	              	break;
	              default:
	            	this.getView().showErrorNotification(
	           		 			ResManager.loadKDString("已生成已提交或已审核的比价单，无法比价。",  "SouCompareAssistantBatchPlugin_2", "scm-sou-formplugin", new Object[0]));
	           		success = false;
	              	break;
       	 	}
        }
        return success;
   }
    /**
     * Creates a new service instance on each call; export uses it to turn the inquiry rows into a
     * spreadsheet data entity.
     */
    private IExcelDataEntityService getExcelDataEntityService() {
        return new ExcelDataEntityServiceImp();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    	super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (actionId) {
            case QUOQUERY:
                if (returnData instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> dataMap = (Map<String, Object>) returnData;
                    IPageCache cache = this.getPageCache();
                    for (String key : KEYS) {
                        if (null != cache.get(key)) {
                            cache.remove(key);
                        }
                    }
                    for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                        Object val = entry.getValue();
                        cache.put(entry.getKey(), null == val ? null : val.toString());
                    }
                    this.fresh(null);
                }
                break;
            case "allbilladoptid":
                if (returnData instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> dataMap = (Map<String, Object>) returnData;
                    if (dataMap.size() == 0) {
                        return;
                    }
                    Object suppid = dataMap.get("suppid");
                    setAdoptionRows(suppid, null);
                }
                break;
            default :
                break;
        }
    }

    /**
     * Applies adoption to the quote rows under the selected inquiry rows, or under every inquiry
     * row when none is selected. A non-null suppid adopts that supplier's rows and rejects the
     * rest; a null suppid is the import path and takes results, notes and confirmed values from
     * dealMap. The per-quote-bill deltas gathered in midResultMap are added to the summary grid
     * before endInit, and the summary and quote grids are refreshed afterwards.
     */
    private void setAdoptionRows(Object suppid, Map<String, Map<String, Object>> dealMap) {
        this.getModel().beginInit();
        boolean importflag = suppid == null;
        EntryGrid inquiryEntry = (EntryGrid) this.getControl(INQUIRY_ENTRYTITY);
        int[] selectRows = inquiryEntry.getSelectRows();
        Map<String, BigDecimal[]> midResultMap = new HashMap<String, BigDecimal[]>(16);
        DynamicObjectCollection inquirycols = this.getModel().getEntryEntity(INQUIRY_ENTRYTITY);
        if (selectRows.length > 0) {
            for (int rowindex : selectRows) {
                DynamicObject inquiryobj = inquirycols.get(rowindex);
                dealAdoptionQuotEntry(suppid, inquiryobj, importflag, dealMap, midResultMap);
            }
        } else {
            for (DynamicObject inquiryobj : inquirycols) {
                dealAdoptionQuotEntry(suppid, inquiryobj, importflag, dealMap, midResultMap);
            }
        }
        setAdoptInfo(midResultMap);
        this.getModel().endInit();
        this.getView().updateView(QUOTESUM_ENTRYTITY);
        this.getView().updateView(QUOTE_ENTRYTITY);
    }

    /**
     * Reads each quote row's confirmed amount and tax amount before and after the change and
     * passes both to preDealAdoptInfo, so midResultMap holds only the net difference per quote
     * bill. In the import path, a row with no entry in dealMap keeps its values and adds nothing.
     */
    private void dealAdoptionQuotEntry(Object suppid,
			DynamicObject inquiryobj, boolean importflag,
			Map<String, Map<String, Object>> dealMap,
			Map<String, BigDecimal[]> midResultMap) {
		DynamicObjectCollection quocols = inquiryobj.getDynamicObjectCollection(QUOTE_ENTRYTITY);
		String taxType = String.valueOf(this.getModel().getValue("taxtype"));
		int scaleNum = 6;
		for (DynamicObject quoobj : quocols) {
		    BigDecimal oldcfmamount = quoobj.getBigDecimal(CFMAMOUNT + QUOTE_ENTRYTITY_SUFFIX);
		    BigDecimal oldcfmtaxamount = quoobj.getBigDecimal(CFMTAXAMOUNT + QUOTE_ENTRYTITY_SUFFIX);
		    if (!importflag) {
		        // Supplier pick: a row whose supplier2 id equals suppid gets result "1" and copies
		        // its quoted values into the confirm fields. Every other row, including one
		        // without a supplier, gets "2" and has its confirm fields zeroed.
		        if (quoobj.getDynamicObject("supplier" + QUOTE_ENTRYTITY_SUFFIX) != null
		                && quoobj.getDynamicObject("supplier" + QUOTE_ENTRYTITY_SUFFIX).getPkValue().toString().equals(suppid.toString())) {
		            quoobj.set(RESULT + QUOTE_ENTRYTITY_SUFFIX, "1");
		            setResult("1", quoobj);
		        } else {
		            quoobj.set(RESULT + QUOTE_ENTRYTITY_SUFFIX, "2");
		            setResult("2", quoobj);
		        }
		    } else {
		        // Import: rows are matched to dealMap by entryid2, and the note and result are
		        // copied from the sheet entry.
		        Map<String, Object> entryMap = dealMap.get(quoobj.getString("entryid" + QUOTE_ENTRYTITY_SUFFIX));
		        if (entryMap != null) {
		            Object result2 = entryMap.get(RESULT + QUOTE_ENTRYTITY_SUFFIX);
		            quoobj.set("note" + QUOTE_ENTRYTITY_SUFFIX, entryMap.get("note" + QUOTE_ENTRYTITY_SUFFIX));
		            quoobj.set(RESULT + QUOTE_ENTRYTITY_SUFFIX, entryMap.get(RESULT + QUOTE_ENTRYTITY_SUFFIX));
		            if ("1".equals(result2)) {
		                // For result "1" the quantity, tax rate and tax rate id come from the
		                // sheet, and the price the sheet does not give is derived from the one it
		                // does, by the head taxtype, at the quote currency's price precision.
		                quoobj.set(CFMQTY + QUOTE_ENTRYTITY_SUFFIX, entryMap.get(CFMQTY + QUOTE_ENTRYTITY_SUFFIX));
		                BigDecimal cfmTaxRate = (BigDecimal) entryMap.get(CFMTAXRATE + QUOTE_ENTRYTITY_SUFFIX);
		                quoobj.set(CFMTAXRATE + QUOTE_ENTRYTITY_SUFFIX, entryMap.get(CFMTAXRATE + QUOTE_ENTRYTITY_SUFFIX));
		                quoobj.set(CFMTAXRATEID + QUOTE_ENTRYTITY_SUFFIX, entryMap.get(CFMTAXRATEID + QUOTE_ENTRYTITY_SUFFIX));
		                DynamicObject quotecurr = quoobj.getDynamicObject("quotecurr" + QUOTE_ENTRYTITY_SUFFIX);
		                // The rate is held as a percentage, so movePointLeft(2) turns 13 into
		                // 0.13; a missing rate counts as zero.
		                cfmTaxRate = cfmTaxRate == null ? BigDecimal.ZERO : cfmTaxRate.movePointLeft(2);
		                if (quotecurr != null) {
		                    scaleNum = quotecurr.getInt("priceprecision");
		                }
		                BigDecimal taxRate = CalConstant.BIGDECIMAL_ONE.add(cfmTaxRate);
		                BigDecimal imortPrice = null;
		                // Example at rate 13: a taxed price of 113 from the sheet gives 113 / 1.13
		                // = 100 for cfmprice2, and 113 stays as cfmtaxprice2.
		                if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {
		                    BigDecimal price = (BigDecimal) entryMap.get(CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX);
		                    imortPrice = price.divide(taxRate, scaleNum, RoundingMode.HALF_UP);
		                    quoobj.set(CFMPRICE + QUOTE_ENTRYTITY_SUFFIX, imortPrice);
		                    quoobj.set(CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX, price);
		                } else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
		                    BigDecimal price = (BigDecimal) entryMap.get(CFMPRICE + QUOTE_ENTRYTITY_SUFFIX);
		                    imortPrice = price.multiply(taxRate).setScale(scaleNum, RoundingMode.HALF_UP);
		                    quoobj.set(CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX, imortPrice);
		                    quoobj.set(CFMPRICE + QUOTE_ENTRYTITY_SUFFIX, price);
		                } else if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
		                    taxRate = CalConstant.BIGDECIMAL_ONE.subtract(cfmTaxRate);
		                    BigDecimal price = (BigDecimal) entryMap.get(CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX);
		                    imortPrice = price.multiply(taxRate).setScale(scaleNum, RoundingMode.HALF_UP);
		                    quoobj.set(CFMPRICE + QUOTE_ENTRYTITY_SUFFIX, imortPrice);
		                    quoobj.set(CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX, price);
		                }
		                // copyQuoted is false so the sheet values just set are kept; setResult
		                // only recomputes the amounts and converted unit prices from them.
		                setResult(String.valueOf(quoobj.get(RESULT + QUOTE_ENTRYTITY_SUFFIX)), quoobj, false);
		            } else {
		                // Any other result goes through setResult with copying on; for "2" that
		                // zeroes the confirm fields.
		                setResult(String.valueOf(quoobj.get(RESULT + QUOTE_ENTRYTITY_SUFFIX)), quoobj, true);
		            }
		        }
		    }
		    // Example: a row whose confirmed amount goes from 0 to 1000 adds 1000, converted by
		    // the row's exchange rate, to its quote bill's slot in midResultMap.
		    BigDecimal newcfmamount = quoobj.getBigDecimal(CFMAMOUNT + QUOTE_ENTRYTITY_SUFFIX);
		    BigDecimal newcfmtaxamount = quoobj.getBigDecimal(CFMTAXAMOUNT + QUOTE_ENTRYTITY_SUFFIX);
		    preDealAdoptInfo(midResultMap, CFMAMOUNT + QUOTE_ENTRYTITY_SUFFIX, oldcfmamount, newcfmamount, quoobj);
		    preDealAdoptInfo(midResultMap, CFMTAXAMOUNT + QUOTE_ENTRYTITY_SUFFIX, oldcfmtaxamount, newcfmtaxamount, quoobj);
		}
	}

    /**
     * Resets the tree-click flag to "0" so the tree is rebuilt, runs openData to move inquiries
     * past their end date and their quotes to the opened state, then reloads the form for billno,
     * which may be null.
     */
    private void fresh(String billno) {
        IPageCache cache = this.getPageCache();
        cache.put(IS_TREE_NODE_CLICK, "0");
        openData();
        allotDynamicData(billno);
    }

    /**
     * Accumulates, per quote bill number from billno2, a two-slot array of adopted amount and
     * adopted tax amount; the key cfmamount2 selects slot 0 and any other key slot 1. The old
     * value is subtracted and the new one added, each converted with exrate2, the row currency's
     * amount precision and entryquotation2. A null exchange rate counts as 1 and a null old or new
     * value is skipped. Example: old 200, new 500 at rate 1 leaves +300 in the slot.
     */
    protected void preDealAdoptInfo(Map<String, BigDecimal[]> adoptMapInfo, String key, BigDecimal oldValue, BigDecimal newValue, DynamicObject rowInfo) {
        String billno = rowInfo.getString("billno" + QUOTE_ENTRYTITY_SUFFIX);
        int scale = rowInfo.getInt("curr"+QUOTE_ENTRYTITY_SUFFIX+".amtprecision");
        BigDecimal exRate = rowInfo.getBigDecimal(EX_RATE + QUOTE_ENTRYTITY_SUFFIX);
        if(exRate == null){
            exRate = BigDecimal.ONE;
        }
        BigDecimal[] valueInfos = adoptMapInfo.get(billno);
        if (valueInfos == null) {
            valueInfos = new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO };
            adoptMapInfo.put(billno, valueInfos);
        }
        BigDecimal prevValue = null;
        if ((CFMAMOUNT + QUOTE_ENTRYTITY_SUFFIX).equals(key)) {
            prevValue = valueInfos[0];
        } else {
            prevValue = valueInfos[1];
        }
        String entryQuotation = rowInfo.getString(ENTRY_QUOTATION + QUOTE_ENTRYTITY_SUFFIX);
        if (oldValue != null) {
            prevValue = prevValue.subtract(MultCurrencyCalImpl.convertByExrate(oldValue,exRate,scale,entryQuotation));
        }
        if (newValue != null) {
            prevValue = prevValue.add(MultCurrencyCalImpl.convertByExrate(newValue,exRate,scale,entryQuotation));
        }
        if ((CFMAMOUNT + QUOTE_ENTRYTITY_SUFFIX).equals(key)) {
            valueInfos[0] = prevValue;
        } else {
            valueInfos[1] = prevValue;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    	super.confirmCallBack(messageBoxClosedEvent);
        if (kd.bos.dataentity.utils.StringUtils.equals(CONFIRMCOMPARE_ACTIONID, messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                toCompare();
            }
        }
    }

    /**
     * Shorthand that copies the quoted values into the confirm fields when the result is "1".
     */
    protected void setResult(String result, DynamicObject quoteRow) {
        setResult(result, quoteRow, true);
    }

    /**
     * Sets a quote row's confirm fields from its result. For "1" it derives cfmamount2 and
     * cfmtaxamount2 from the confirm fields at the quote currency's amount precision, and fills
     * excludeunittax2 and includeunittax2 by converting the confirmed prices with exrate2 at the
     * head currency's price precision. For "2" every confirm value is zeroed and the tax rate id
     * cleared; any other result changes nothing. A missing precision falls back to 6.
     */
    protected void setResult(String result, DynamicObject quoteRow, boolean copyQuoted){
        DynamicObject curr1 = (DynamicObject) this.getModel().getValue("curr");
        int settleScale = 6;
        // The property is looked up on the type first, so a currency loaded without priceprecision
        // keeps the default of 6 instead of failing.
        if (curr1 != null && curr1.getDynamicObjectType().getProperty("priceprecision") != null) {
            settleScale = curr1.getInt("priceprecision");
        }
        if ("1".equals(result)) {
            String taxType = String.valueOf(this.getModel().getValue("taxtype"));
            int scale = 6;
            DynamicObject curr = quoteRow.getDynamicObject("quotecurr" + QUOTE_ENTRYTITY_SUFFIX);
            if (curr != null && curr.getDynamicObjectType().getProperty("amtprecision") != null) {
                scale = curr.getInt("amtprecision");
            }
            // With copyQuoted set, the quoted quantity, prices, tax rate and tax rate id become the
            // confirmed ones. Without it, the confirm values already on the row are kept.
            if (copyQuoted) {
                BigDecimal qty = CommonUtil.getBigDecimalPro(quoteRow.get("qty" + QUOTE_ENTRYTITY_SUFFIX));
                BigDecimal price = CommonUtil.getBigDecimalPro(quoteRow.get("price" + QUOTE_ENTRYTITY_SUFFIX));
                BigDecimal taxPrice = CommonUtil.getBigDecimalPro(quoteRow.get("taxprice" + QUOTE_ENTRYTITY_SUFFIX));
                BigDecimal taxRate = CommonUtil.getBigDecimalPro(quoteRow.get("taxrate" + QUOTE_ENTRYTITY_SUFFIX));
                Object taxRateId = quoteRow.get("taxrateid" + QUOTE_ENTRYTITY_SUFFIX);
                quoteRow.set(CFMPRICE + QUOTE_ENTRYTITY_SUFFIX, price);
                quoteRow.set(CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX, taxPrice);
                quoteRow.set(CFMTAXRATE + QUOTE_ENTRYTITY_SUFFIX, taxRate);
                quoteRow.set(CFMTAXRATEID + QUOTE_ENTRYTITY_SUFFIX, taxRateId);
                quoteRow.set(CFMQTY + QUOTE_ENTRYTITY_SUFFIX, qty);
            }
            BigDecimal exRate = quoteRow.getBigDecimal(EX_RATE + QUOTE_ENTRYTITY_SUFFIX);
            String entryquotation = quoteRow.getString(ENTRY_QUOTATION + QUOTE_ENTRYTITY_SUFFIX);
            // propMap points the amount helpers at the confirm fields rather than the quoted ones,
            // so the amounts follow the confirmed quantity, prices and rate.
            Map<String,String> propMap = new HashMap<String,String>();
			propMap.put("qty",CFMQTY + QUOTE_ENTRYTITY_SUFFIX);
			propMap.put("taxrate",CFMTAXRATE + QUOTE_ENTRYTITY_SUFFIX);
			propMap.put("taxprice",CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX);
			propMap.put("price",CFMPRICE + QUOTE_ENTRYTITY_SUFFIX);
            quoteRow.set(CFMAMOUNT + QUOTE_ENTRYTITY_SUFFIX, MultCurrencyCalImpl.calAmount(quoteRow, taxType, propMap, scale));
            quoteRow.set(CFMTAXAMOUNT + QUOTE_ENTRYTITY_SUFFIX, MultCurrencyCalImpl.calTaxAmount(quoteRow, taxType, propMap, scale)); 
            quoteRow.set(EXCLUDE_UNIT_TAX + QUOTE_ENTRYTITY_SUFFIX, MultCurrencyCalImpl.convertByExrate(quoteRow.getBigDecimal(CFMPRICE + QUOTE_ENTRYTITY_SUFFIX), exRate, settleScale, entryquotation));
            quoteRow.set(INCLUDE_UNIT_TAX + QUOTE_ENTRYTITY_SUFFIX, MultCurrencyCalImpl.convertByExrate(quoteRow.getBigDecimal(CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX), exRate, settleScale, entryquotation));
        } else if ("2".equals(result)) {
        	quoteRow.set(CFMPRICE + QUOTE_ENTRYTITY_SUFFIX, 0);
            quoteRow.set(CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX, 0);
            quoteRow.set(CFMTAXRATE + QUOTE_ENTRYTITY_SUFFIX, 0);
            quoteRow.set(CFMQTY + QUOTE_ENTRYTITY_SUFFIX, 0);
            quoteRow.set(CFMAMOUNT + QUOTE_ENTRYTITY_SUFFIX, 0);
            quoteRow.set(CFMTAXAMOUNT + QUOTE_ENTRYTITY_SUFFIX, 0);
            quoteRow.set(CFMTAXRATEID + QUOTE_ENTRYTITY_SUFFIX, null);
            quoteRow.set(EXCLUDE_UNIT_TAX + QUOTE_ENTRYTITY_SUFFIX, 0);
            quoteRow.set(INCLUDE_UNIT_TAX + QUOTE_ENTRYTITY_SUFFIX, 0);
        }
    }

    /**
     * Loads sou_inquiry bills matching getQuiryMap with their entryentity and materialentry rows
     * and sets each bizstatus to B in memory; bills with an empty entryentity are dropped. The
     * quotes of the kept inquiries are set to B too. Only when both sets are non-empty does it run
     * updateInquiryBill, move the quotes to the opened-bid status through updateQuoteBill and save
     * inquiries and quotes.
     */
    private void openData() {
        Map<String, Map<String, Object>> quiryParams = this.getQuiryMap();
        String selectFields = DynamicObjectUtil.getSelectfields("sou_inquiry", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_inquiry", "entryentity", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_inquiry", "materialentry", false);
        DynamicObject[] billColl = ORMUtil.load("sou_inquiry", selectFields, quiryParams);
        Set<String> inQuiry = new HashSet<String>();
        DynamicObject quiry = null;
        DynamicObject quote = null;
        DynamicObjectCollection quiryEntry = null;
        Set<Integer> indexSet = new HashSet<>();
        for (int i = 0; i < billColl.length; i++) {
            quiry = billColl[i];
            quiryEntry = quiry.getDynamicObjectCollection("entryentity");
            quiry.set("bizstatus", "B");
            if (quiryEntry != null && quiryEntry.size() > 0) {
                inQuiry.add(quiry.getString("billno"));
                indexSet.add(i);
            }
        }
        // The kept bills are copied into an array sized by indexSet; as indexSet is a HashSet,
        // their order need not follow billColl.
        DynamicObject[] newBillColl = new DynamicObject[indexSet.size()];
        int count=0;
        for(Integer index:indexSet) {
            newBillColl[count]=billColl[index];
            count++;
        }
        DynamicObject[] quoteColl = InquiryUtil.getQuoteBillByInquiryBillNo(new ArrayList<String>(inQuiry));
        if (quoteColl != null) {
            for (int i = 0; i < quoteColl.length; i++) {
                quote = quoteColl[i];
                quote.set("bizstatus", "B");
            }
        }
        // Saving happens only in this branch, so when no quotes are found the inquiries keep their
        // stored status even though bizstatus was set in memory.
        if (newBillColl.length > 0 && quoteColl != null && quoteColl.length > 0) {
            InquiryUtil.updateInquiryBill(newBillColl, quoteColl);
            this.updateQuoteBill(quoteColl);
            SaveServiceHelper.save(newBillColl);
            SaveServiceHelper.save(quoteColl);
        }
    }

    /**
     * Sets every quote to the opened-bid status and saves them with the first bill's type; an
     * empty array returns without saving. openData saves the same quotes again afterwards.
     */
    private void updateQuoteBill(DynamicObject[] quoteBillObjs) {
        if(quoteBillObjs.length == 0){
            return;
        }
        for (DynamicObject quoteBill : quoteBillObjs) {
            quoteBill.set("bizstatus", BizStatusEnum.OPENEDTHEBID.getVal());
        }
        SaveServiceHelper.save(quoteBillObjs[0].getDynamicObjectType(),quoteBillObjs);
    }

    /**
     * Builds the filter that ORMUtil.load applies in openData: each field maps to an operator and
     * its value, here enddate before TimeServiceHelper.now(), opentype "1", bizstatus "A" and
     * billstatus "C".
     */
    private Map<String, Map<String, Object>> getQuiryMap() {
        Map<String, Map<String, Object>> params = new HashMap<String, Map<String, Object>>();
        Map<String, Object> dateMap = new HashMap<String, Object>(1);
        Map<String, Object> opentypeMap = new HashMap<String, Object>(1);
        Map<String, Object> bizstatusMap = new HashMap<String, Object>(1);
        Map<String, Object> billstatusMap = new HashMap<String, Object>(1);
        dateMap.put("<", TimeServiceHelper.now());
        opentypeMap.put("=", "1");
        bizstatusMap.put("=", "A");
        billstatusMap.put("=", "C");
        params.put("enddate", dateMap);
        params.put("opentype", opentypeMap);
        params.put("bizstatus", bizstatusMap);
        params.put("billstatus", billstatusMap);
        return params;
    }

    private void openQuoQuery(FormShowParameter param) {
        this.getView().showForm(param);
    }

    /**
     * Opens the all-bill adoption dialog for the current inquiry when validatePerm passes and no
     * compare bill exists for it; the dialog's close returns the chosen supplier to closedCallBack
     * under allbilladoptid. A blank inquiry number shows a message box instead.
     */
    protected void toadopt() {
        String inquiryNo = (String) this.getModel().getValue(INQUIRY_NO);
        if (null != inquiryNo && !"".equals(inquiryNo.trim())) {
            if (!validatePerm(inquiryNo)) {
                return;
            }
            DynamicObject[] compareCol = SouInquiryUtil.getCompareData(inquiryNo);
            if (compareCol != null && compareCol.length >= 1) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("已生成已提交或已审核比价单，无法比价。",  "SouCompareAssistantBatchPlugin_2", "scm-sou-formplugin", new Object[0]));
                return;
            }
            openDealPage("sou_allbilladopt", "allbilladoptid", ShowType.NonModal);
        } else {
            this.getView().showConfirm(ResManager.loadKDString("未获取到询价单号。", "SouCompareAssistantBatchPlugin_1", "scm-sou-formplugin", new Object[0]), MessageBoxOptions.OK);
        }
    }

    /**
     * Looks up the inquiry id by bill number and checks view rights on it for sou_inquiry and for
     * sou_quote; when either is missing, one error joining both messages is shown and false
     * returned. A number that matches no inquiry passes with true.
     */
    protected boolean validatePerm(String inquiryNo) {
        DynamicObjectCollection selectDatas = QueryServiceHelper.query("sou_inquiry", "id", new QFilter[] { new QFilter("billno", "=", inquiryNo) });
        List<String> errMsgList = new ArrayList<>();
        if (selectDatas.size() > 0) {
            if (!SouPermUtil.hasSouBillViewRightForOrg(selectDatas.get(0).getLong("id"), "sou_inquiry", "sou_inquiry")) {
                errMsgList.add(ResManager.loadKDString("您没有[询价单]的[查询]操作的功能权限", "SouCompareAssistantBatchPlugin_14", "scm-sou-formplugin",
                        new Object[0]));
            }
            if (!SouPermUtil.hasSouBillViewRightForOrg(selectDatas.get(0).getLong("id"), "sou_inquiry", "sou_quote")) {
                errMsgList.add(ResManager.loadKDString("您没有[报价查询]的[查询]操作的功能权限", "SouCompareAssistantBatchPlugin_15", "scm-sou-formplugin",
                        new Object[0]));
            }
            String errMsg1 = String.join("，", errMsgList);
            if (!errMsg1.isEmpty()) {
                this.getView().showErrorNotification(errMsg1);
                return false;
            }
        }
        return true;
    }

    /**
     * Gathers the selected inquiry rows, leaving out the grid's last row, and opens pageKey with
     * the inquiry title, number and bill date, a map from srcentryid1 to row index, and the quotes
     * and suppliers from getQuoteByInquiry. With nothing left to send it shows a message and opens
     * nothing. Example: rows 0 and 4 selected in a five-row grid send only row 0.
     */
    private void openDealPage(String pageKey, String actionId, ShowType showType) {
        DynamicObjectCollection inquiryCols = this.getModel().getEntryEntity("inquiry_entry");
        EntryGrid inquiryEntry = (EntryGrid) this.getControl(INQUIRY_ENTRYTITY);
        int[] selectRows = inquiryEntry.getSelectRows();
        List<Integer> selectRowList = new ArrayList<Integer>(selectRows.length);
        for  ( int selectRow : selectRows) {
            if (selectRow != inquiryCols.size() - 1) {
                selectRowList.add(selectRow);
            }
        }
        if (selectRowList.size() == 0) {
            this.getView().showMessage(
                    ResManager.loadKDString("请选择至少一条有效物料行", "SouCompareAssistantBatchPlugin_20", "scm-sou-formplugin", new Object[0]));
            return;
        }
        Map<String, Integer> srcEntryIdMap = new HashMap<String, Integer>(selectRowList.size());
        for (Integer rowIndex : selectRowList) {
            // Rows with an empty srcentryid1 are left out of the map.
            String srcEntryId = inquiryCols.get(rowIndex).getString("srcentryid" + INQUIRY_ENTRYTITY_SUFFIX);
            if (rowIndex != inquiryCols.size() &&  srcEntryId != null && !"".equals(srcEntryId)) {
                srcEntryIdMap.put(srcEntryId, rowIndex);
            }
        }
        String inquiryNo = this.getModel().getValue(INQUIRY_NO).toString();
        Map<String, Object> paramMap = new HashMap<String, Object>();
        DynamicObject inquiryObj = getInquiryObjByBillNo(inquiryNo);
        Map<String, Object> dataMap = getQuoteByInquiry(inquiryNo);
        DynamicObjectCollection quoteCollections = null;
        DynamicObjectCollection quoteSupCollections = null;
        if (null != dataMap.get("quote")) {
            quoteCollections = (DynamicObjectCollection) dataMap.get("quote");
        }
        if (null != dataMap.get("supplier")) {
            quoteSupCollections = (DynamicObjectCollection) dataMap.get("supplier");
        }
        Map<String, Object> quoMap = new HashMap<String, Object>();
        quoMap.put("quote", quoteCollections);
        quoMap.put("supplier", quoteSupCollections);
        paramMap.put("quomap", quoMap);
        paramMap.put("inquirytitle", inquiryObj.getString("inquirytitle"));
        paramMap.put(INQUIRY_NO, inquiryNo);
        paramMap.put("billDate", inquiryObj.getDate("billdate"));
        paramMap.put("srcentryid", srcEntryIdMap);
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, new CloseCallBack(this, actionId), showType));
    }

    /**
     * Needs an inquiry number, validatePerm and view rights on sou_compare for that inquiry. A new
     * AdoptionModel over the current form data creates the compare bills; when any come back,
     * openComparePage opens the bill if there is just one, confirmed quantities are written back
     * to the quotes, the cached inquiry number and tree-click flag are dropped and the form
     * reloads with an empty number. No bill back shows a message box.
     */
    protected void toCompare() {
        Object inquiryNo = this.getModel().getValue(INQUIRY_NO);
        if (null != inquiryNo && !"".equals(inquiryNo.toString())) {
            if (!validatePerm(String.valueOf(inquiryNo))) {
                return;
            }
            String inquiryNoStr = inquiryNo.toString();
            DynamicObjectCollection selectDatas = QueryServiceHelper.query("sou_inquiry", "id", new QFilter[] { new QFilter("billno", "=", inquiryNoStr) });
            if (selectDatas.size() > 0
                    && SouPermUtil.hasSouBillViewRightForOrg(selectDatas.get(0).getLong("id"), "sou_inquiry", "sou_compare")) {
            	adoptionModel = new AdoptionModel("sou_comparetool",this.getModel().getDataEntity(true));
                Object[] compareBills = adoptionModel.toTargetBill(inquiryNoStr,null,this);
                if (compareBills.length > 0) {
                	openComparePage(compareBills);
                    writeBackQuoData();
                    this.getPageCache().remove(INQUIRY_NO);
                    this.getPageCache().remove(IS_TREE_NODE_CLICK);
                    allotDynamicData("");
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("请选中一张询价单。", "SouCompareAssistantBatchPlugin_3", "scm-sou-formplugin", new Object[0]),
                            MessageBoxOptions.OK);
                }
                return;
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("您没有[比价单]的[查询]操作的功能权限", "SouCompareAssistantBatchPlugin_13", "scm-sou-formplugin", new Object[0]));
                return;
            }
        } else {
            this.getView().showConfirm(ResManager.loadKDString("未获取到询价单号。", "SouCompareAssistantBatchPlugin_1", "scm-sou-formplugin", new Object[0]),
                    MessageBoxOptions.OK);
        }
    }
    
	/**
	 * Delegates with source 1, the same value the other compare-entry delegates in this class
	 * pass.
	 */
	public void setQuoEntry(DynamicObject billObj) {
		setQuoEntry(billObj, 1);
	}
    /**
     * Removes from inquiryNoList, in place, every number that already has a compare bill in submit
     * or audit status, and returns that same list. Example: A and B with an audited compare bill
     * for B leave only A.
     */
    private List<String> getValideInquirno(List<String> inquiryNoList) {
        List<String> status = new ArrayList<String>(2);
        status.add(BillStatusEnum.SUBMIT.getVal());
        status.add(BillStatusEnum.AUDIT.getVal());
        DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "sou_compare", "inquiryno",
                new QFilter[] { new QFilter("inquiryno", "in", inquiryNoList).and("billstatus", "in", status) }, "id");
        try (DataSet notExistRows = dataSet) {
        	notExistRows.forEach((row) -> {
                String inquiryno = row.getString("inquiryno");
                inquiryNoList.removeIf((billno) -> billno.equals(inquiryno));
            });
        }
        return inquiryNoList;
    }

    public DynamicObject createCompareBillHead(DynamicObject inquiry) {
        return this.createCompareBillHead(inquiry, null);
    }

    @Override
	public void createCompareQuoEntry(DynamicObject billObj, String entryKey) {
        createCompareQuoEntry(billObj, entryKey, this.getModel().getValue(INQUIRY_NO), 1);
    }

    @Override
    public void createCompareBillEntry(DynamicObject billObj, String entryKey) {
    	createCompareBillEntry(billObj, entryKey,1);
    }

    @Override
	public void createCompareBillEntry(DynamicObject billObj, String entryKey,int source) {
		if(adoptionModel != null){
			adoptionModel.createCompareBillEntry(billObj, entryKey,this, source);
		}
	}
	
    /**
     * Opens the compare bill in a new main tab in edit status when exactly one bill was created;
     * toCompare calls it only with a non-empty array, and with two or more bills no page opens.
     */
    private void openComparePage(Object[] compareBills) {
    	if(compareBills == null){
    		return;
    	}
        if (compareBills.length <= 1) {
            BillShowParameter param = BillFormUtil.assembleShowBillFormParam("sou_compare", ShowType.MainNewTabPage, OperationStatus.EDIT,
                    (Long) ((DynamicObject) compareBills[0]).getPkValue(), null, null);
            this.getView().showForm(param);
        }
    }

    /**
     * 回写条件
     */
    private void writeBackQuoData() {
        // Writes sumcompareqty on sou_quote materialentry rows for the quote entry ids the adoption
        // model collected, with their confirmed quantities, under operation key audit.
        Map<String, List<String>> writeBackProMap = new HashMap<String, List<String>>();
        List<String> proList = new ArrayList<String>();
        proList.add("sumcompareqty");
        writeBackProMap.put("materialentry", proList);
        WriteBackUtil.writeBackBill("sou_quote", writeBackProMap, adoptionModel.getQuoEntryIdList(), adoptionModel.getQuoEntryId_CompareQty(), "audit");
    }

    /**
     * Joins the inquiry number and srcentryid with an underscore; for example XJ001 and 5 give
     * XJ001_5.
     */
    protected String getInquiryKey(DynamicObject obj){
        StringBuilder inquiryKeySb=new StringBuilder();
        inquiryKeySb.append(obj.getString(INQUIRY_NO)).append('_').append(obj.get("srcentryid"));
        return inquiryKeySb.toString();
    }

    @Override
    protected void deleteViewEntry() {
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection entity = dataModel.getEntryEntity(QUOTE_ENTRYTITY);
        if (entity != null) {
            dataModel.deleteEntryData(QUOTE_ENTRYTITY);
            dataModel.deleteEntryData(QUOTESUM_ENTRYTITY);
            dataModel.deleteEntryData(RECENTLY_ENTRYTITY);
            dataModel.deleteEntryData(COMPARE_ENTRYTITY);
            dataModel.deleteEntryData(INQUIRY_ENTRYTITY);
        }

        Container inquirybaseContainer = (Container) this.getControl("inquirybasepanel");
        Container inquiryquoContainer = (Container) this.getControl("inquiryquopanel");
        List<String> inquirybaseList = DynamicObjectUtil.getContainerProperties(inquirybaseContainer);
        for (int i = 0; i < inquirybaseList.size(); i++) {
            IDataEntityProperty property = dataModel.getProperty(inquirybaseList.get(i));
            if (property != null) {
                dataModel.setValue(inquirybaseList.get(i), null);
            }
        }
        List<String> inquiryquoList = DynamicObjectUtil.getContainerProperties(inquiryquoContainer);
        for (int i = 0; i < inquiryquoList.size(); i++) {
            IDataEntityProperty property = dataModel.getProperty(inquiryquoList.get(i));
            if (property != null) {
                dataModel.setValue(inquiryquoList.get(i), null);
            }
        }

    }

    @Override
    protected Map<String, Object> getQuoteByInquiry(String inquiryNo) {
        Map<String, Map<String, Object>> quoParams = this.buildCondition();
        // 增加报价查询公共参数
        quoParams.putAll(AdoptionHelper.getQuoteDefaultParam(inquiryNo));
        String orderBys = "materialentry.srcentryid asc";
        return getQuoteByInquiryFromDB("sou_quote", quoParams, orderBys);
    }
    
    /**
	 * 从数据库获取数据
	 */
	protected Map<String, Object> getQuoteByInquiryFromDB(String entityName,Map<String, Map<String, Object>> params,String orderBys) {
		String adoptType = this.getPageCache().get("adoptType");
		adoptionModel = new AdoptionModel("sou_comparetool",this.getModel().getDataEntity(true));
		if (params != null) {
			Map<String, Object> map = params.get(INQUIRY_NO);
			if (map != null) {
				String inquiryNo = String.valueOf(map.get("="));
				if (StringUtils.isEmpty(adoptType) && StringUtils.isNotEmpty(inquiryNo)) {
					DynamicObject bill = QueryServiceHelper.queryOne("sou_inquiry", "adoptrule", new QFilter[] { new QFilter("billno", "=", inquiryNo) });
					if (bill != null) {
						adoptType = adoptionModel.getRule().getRule(bill.getString("adoptrule"));
						this.getPageCache().put("adoptType", adoptType);
					}
				}
			}
		}
		adoptionModel.initDataSource(entityName,params, orderBys,this.getQuoteInfoBlackMap(),adoptType);
		return adoptionModel.getData();
	}

    /**
     * Ties the fixed supplier columns of the inquiry grid, in order, to suppliers: column i takes
     * the i-th quoting supplier, shows its name, or the generic supplier label when the name is
     * blank, and becomes visible. Returns the column-to-supplier-id map.
     */
    private Map<String, String> buildEntrySupColumns(DynamicObjectCollection quoteSupCollections, List<String> supColumnInfo) {
        Map<String, String> supColumnNameMap = new HashMap<String, String>(8);
        Map<String, String> supColumnRelation = new HashMap<String, String>(8);
        DynamicObjectCollection specifiedSupCol = null;
        String supscope = (String) this.getModel().getValue("supscope");
        if (SouSupScopeEnum.SPECIFIED.getVal().equals(supscope)) {
            QFilter billnoFilter = new QFilter("billno", "=", this.getModel().getValue(INQUIRY_NO));
            specifiedSupCol = QueryServiceHelper.query("sou_inquiry", "entryentity.supplier.id,entryentity.supplier.name",
                    new QFilter[] { billnoFilter }, null);
        }
        EntryGrid inquiryGrid = this.getView().getControl(INQUIRY_ENTRYTITY);
        if (supColumnInfo != null) {
            int i = 0;
            for (String supColumn : supColumnInfo) {
                String columnName = ResManager.loadKDString("供应商", "SouCompareAssistantBatchPlugin_5", "scm-sou-formplugin", new Object[0]);
                String simpleName = "";
                if (i < quoteSupCollections.size()) {
                    DynamicObject quoteSup = quoteSupCollections.get(i);
                    simpleName = quoteSup.getString("supplierName");
                    if (simpleName != null && !simpleName.trim().isEmpty()) {
                        columnName = simpleName;
                        supColumnNameMap.put(supColumn, columnName);
                    }
                    supColumnRelation.put(supColumn, quoteSup.getString("supplier"));
                    LocaleString localStr = new LocaleString(columnName);
                    inquiryGrid.setColumnProperty(supColumn, "header", localStr);
                    inquiryGrid.setColumnProperty(supColumn, "text-align", "left");
                    this.getView().setVisible(Boolean.TRUE, new String[] { supColumn });
                } else if (null != specifiedSupCol && SouSupScopeEnum.SPECIFIED.getVal().equals(supscope)) {
                    // 指定供应商未报价时，列头仍显示供应商名称
                    for (DynamicObject specifiedSup : specifiedSupCol) {
                        String specifiedSupId = specifiedSup.getString("entryentity.supplier.id");
                        if (!supColumnRelation.values().contains(specifiedSupId)) {
                            supColumnRelation.put(supColumn, specifiedSup.getString("entryentity.supplier.id"));
                            columnName = specifiedSup.getString("entryentity.supplier.name");
                            supColumnNameMap.put(supColumn, columnName);
                            LocaleString localStr = new LocaleString(columnName);
                            inquiryGrid.setColumnProperty(supColumn, "header", localStr);
                            inquiryGrid.setColumnProperty(supColumn, "text-align", "left");
                        }
                    }
                    this.getView().setVisible(Boolean.FALSE, new String[] { supColumn });
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[] { supColumn });
                }
                i++;
            }
        }
        // Names are cached under the column keys, so setColumn can rename exported columns and
        // setAllSupplierQuoInfo can skip suppliers that already have a named column.
        if (!supColumnNameMap.isEmpty()) {
            this.getPageCache().put(supColumnNameMap);
        }
        return supColumnRelation;
    }

    /**
     * Fills the summary grid from the quote rows; buildEntryData keeps one row per quote bill
     * number.
     */
    protected void buildQuoHeadData(DynamicObjectCollection quoteCollections) {
        buildEntryData(quoteCollections, QUOTESUM_ENTRYTITY, QUOTESUM_ENTRYTITY_SUFFIX);
    }

    /**
     * Runs buildInquirySumColumns of the SCM_SOU_COMPARETOOL_SUPCOLUMN extension point through
     * PluginProxy, with DefaultSouCompareToolSupColumn as the default implementation, passing the
     * model, the label from getMsgCancleEditNewAdmin and the column mapping.
     */
    protected void buildInquirySumColums(Map<String, String> supColumnRelation, List<String> supColumns) {
        IDataModel model = this.getModel();
        ISouCompareToolSupColumn plugin = new DefaultSouCompareToolSupColumn();
        PluginProxy<ISouCompareToolSupColumn> pluginProxy = PluginProxy.create(plugin, ISouCompareToolSupColumn.class,
                "SCM_SOU_COMPARETOOL_SUPCOLUMN", null);
        pluginProxy.callReplaceIfPresent(impl -> {
            impl.buildInquirySumColumns(model, getMsgCancleEditNewAdmin(), supColumnRelation, supColumns);
            return null;
        });
    }

    @Override
    protected void buildHisMinPriceData() {
        IDataModel model = this.getModel();
        DynamicObjectCollection inquiryEntryCols = model.getEntryEntity(INQUIRY_ENTRYTITY);
        ISouCompareAssistantBatchService souCompareAssistantBatchService = getSouCompareAssistantService();
        String monthnumStr = this.getPageCache().get("monthnum");
        int monthnum = -1;
        if (!StringUtils.isEmpty(monthnumStr)) {
            monthnum = Integer.parseInt(monthnumStr);
        }
        Map<String, BigDecimal> mat_priceMap = souCompareAssistantBatchService.getMinPrice(this.getModel(), monthnum);
        for (int i = 0; i < inquiryEntryCols.size(); i++) {
            Object material = model.getValue("material" + INQUIRY_ENTRYTITY_SUFFIX, i);
            if (null != material && material instanceof DynamicObject) {
                String materialId = ((DynamicObject) material).getPkValue().toString();
                boolean isdisposable = ((DynamicObject) material).getBoolean("isdisposable");
                if (!isdisposable) {
                    model.setValue("hisminprice", mat_priceMap.get(materialId), i);
                }
            }
        }
    }

    /**
     * Creates the default service on each call; as a protected method it can be overridden to
     * supply another implementation.
     */
    protected ISouCompareAssistantBatchService getSouCompareAssistantService() {
        return new DefaultSouCompareAssistantBatchService();
    }

    @Override
    protected void buildLastComparePriceData() {
        IDataModel model = this.getModel();
        DynamicObjectCollection inquiryEntryCols = model.getEntryEntity(INQUIRY_ENTRYTITY);
        ISouCompareAssistantBatchService souCompareAssistantBatchService = getSouCompareAssistantService();
        String monthnumStr = this.getPageCache().get("monthnum");
        int monthnum = -1;
        if (!StringUtils.isEmpty(monthnumStr)) {
            monthnum = Integer.parseInt(monthnumStr);
        }
        try {
            Map<String, String> mat_billIdComparePriceMap = souCompareAssistantBatchService.getLastComparePrice(this.getModel(), monthnum);
            for (int i = 0; i < inquiryEntryCols.size(); i++) {
                Object material = model.getValue("material" + INQUIRY_ENTRYTITY_SUFFIX, i);
                if (null != material && material instanceof DynamicObject) {
                    String materialId = ((DynamicObject) material).getPkValue().toString();
                    DynamicObject rcv = (DynamicObject) model.getValue("entryrcvorg1", i);
                    String rcvId = rcv == null ? "0" : rcv.getString("id");
                    // Example: a row with receiving org 11 and material 22 looks up 11_22, and a
                    // value of 33_9.5 sets price 9.5 and id 33.
                    String billId_priceStr = mat_billIdComparePriceMap.get(rcvId + "_" + materialId);
                    // 按收货组织取不到时，取该物料的最后一条记录
                    if (StringUtils.isEmpty(billId_priceStr) || "0".equals(rcvId)) {
                        Iterator<Map.Entry<String, String>> iterator = mat_billIdComparePriceMap.entrySet().iterator();
                        Map.Entry<String, String> tail = null;
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> entry = iterator.next();
                            if (materialId.equals(entry.getKey().split("_")[1])) {
                                tail = entry;
                            }
                        }
                        if (tail != null) {
                            billId_priceStr = tail.getValue();
                        }
                    }
                    // A value that does not split into exactly two parts leaves the row unchanged.
                    if (!StringUtils.isEmpty(billId_priceStr) && billId_priceStr.split("_").length == 2) {
                        String[] billId_price = billId_priceStr.split("_");
                        model.setValue("lastcompareprice", StringUtils.isEmpty(billId_price[1]) ? null : new BigDecimal(billId_price[1]), i);
                        model.setValue("lastcompareid", billId_price[0], i);
                    }
                }
            }
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Replaces entryKey's rows with one row per source object, copying each map entry into the
     * field named key plus entrySuffix when the entry has it; keys without such a field are
     * dropped. A null collection leaves the grid empty. Rows are created in one batch between
     * beginInit and endInit, and the grid is refreshed.
     */
    protected void buildEntryData(DynamicObjectCollection collections, String entryKey, String entrySuffix) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData(entryKey);
        if (null == collections) {
            return;
        }
        int i = 0;
        List<String> addedQuoteHead = new ArrayList<String>();
        List<String> properties = DynamicObjectUtil.getEntryentityProperties(model, entryKey);
        TableValueSetter ts = new TableValueSetter();
        for (DynamicObject dynamicObject : collections) {
            // Example: three quote rows of bill Q1 produce a single summary row; setAdoptInfo
            // relies on this one row per bill.
            if (QUOTESUM_ENTRYTITY.equals(entryKey)) {
                // 汇总分录每张报价单只显示一行
                String quoBillno = dynamicObject.getString("billno");
                if (addedQuoteHead.contains(quoBillno)) {
                    continue;
                }
                addedQuoteHead.add(quoBillno);
            }
            Map<String, Object> objectMap = DynamicObjectUtil.plainObject2Map(dynamicObject);
            for (Map.Entry<String, Object> entry : objectMap.entrySet()) {
                // For the summary grid, keys containing amount or sumtax are parsed as BigDecimal
                // from their text; all other keys are copied as they are.
                if (QUOTESUM_ENTRYTITY.equals(entryKey)) {
                    if (!entry.getKey().contains("amount") && !entry.getKey().contains("sumtax")) {
                        if (properties.contains(entry.getKey() + entrySuffix)) {
                            // The billno entry also brings in the adopted amounts that
                            // buildInquiryAndQuote stored for that quote bill, when both target
                            // fields exist.
                            if (entry.getKey().contains("billno")) {
                                BigDecimal[] infos = adoptQuoteInfoMap.get(entry.getValue());
                                if (infos != null && infos.length == 2
                                        && properties.contains("adoptamount" + entrySuffix)
                                        && properties.contains("adopttaxamount" + entrySuffix)) {
                                    ts.set("adoptamount" + entrySuffix, infos[0], i);
                                    ts.set("adopttaxamount" + entrySuffix, infos[1], i);
                                }
                            }
                            ts.set(entry.getKey() + entrySuffix, entry.getValue(), i);
                        }
                        continue;
                    }
                    BigDecimal amt = new BigDecimal(entry.getValue().toString());
                    if (properties.contains(entry.getKey() + entrySuffix)) {
                        ts.set(entry.getKey() + entrySuffix, amt, i);
                    }
                    continue;
                }
                if (properties.contains(entry.getKey() + entrySuffix)) {
                    ts.set(entry.getKey() + entrySuffix, entry.getValue(), i);
                }
            }
            i++;
        }
        model.beginInit();
        model.batchCreateNewEntryRow(entryKey, ts);
        model.endInit();
        this.getView().updateView(entryKey);
    }

    /**
     * Copies into the model every property shown in the container for which the queried inquiry
     * map has a non-null value; a paycond of 0 is stored as null. defrule is set from the
     * inquiry's adoptrule on each call.
     */
    protected void buildHeadData(DynamicObject dynamicObject, String controlKey) {
        Map<String, Object> dynMap = DynamicObjectUtil.object2MapByQuery(dynamicObject);
        Container container = (Container) this.getControl(controlKey);
        IDataModel model = this.getModel();
        List<String> proHeadEntity = DynamicObjectUtil.getContainerProperties(container);
        for (String property : proHeadEntity) {
            Object value = dynMap.get(property);
            if (value != null) {
                if ("paycond".equals(property) && 0L == (Long) value) {
                    model.setValue(property, null);
                    continue;
                }
                model.setValue(property, value);
            }
        }
        model.setValue("defrule", dynamicObject.get("adoptrule"));
    }

    @Override
    protected Map<String, Object> buildQuoCondition() {
        Map<String, Object> param = new HashMap<String, Object>(8);
        IPageCache cache = this.getPageCache();
        String fromDate = cache.get("fromdate");
        String pattern = "yyyy-MM-dd";
        SqlParameter parameter = null;
        if (null != fromDate) {
            parameter = new SqlParameter(":a.FendDate", java.sql.Types.DATE, DateUtil.string2date(fromDate, pattern));
            param.put("fromdate", parameter);
        }
        parameter = new SqlParameter(":a.FendDate", java.sql.Types.DATE, TimeServiceHelper.now());
        param.put("enddate", parameter);
        String org = cache.get("org");
        if (null != org) {
            parameter = new SqlParameter(":a.FORGID", java.sql.Types.BIGINT, Long.valueOf(org));
            param.put("org", parameter);
        }
        String inquiryNo = cache.get(INQUIRY_NO);
        if (null != inquiryNo && StringUtils.isNotEmpty(inquiryNo)) {
            parameter = new SqlParameter(":a.finquiryno", java.sql.Types.VARCHAR, "%"+inquiryNo+"%");
            param.put(INQUIRY_NO, parameter);
        }
        String quoteNum = cache.get("quotenum");
        if (null != quoteNum) {
            param.put("quotenum", Integer.valueOf(quoteNum));
        } else {
            param.put("quotenum", 1);
        }

        parameter = new SqlParameter(":a.Fbizstatus", java.sql.Types.VARCHAR, BizStatusEnum.OPENEDTHEBID.getVal());
        param.put("bizstatus", parameter);
        return param;
    }

    /**
     * Quote filter map: org equal to the cached org when one is set, and billstatus audited.
     */
    private Map<String, Map<String, Object>> buildCondition() {
        Map<String, Map<String, Object>> paramMap = new HashMap<String, Map<String, Object>>();
        IPageCache cache = this.getPageCache();
        String org = cache.get("org");
        if (null != org) {
            Map<String, Object> orgMap = new HashMap<String, Object>(1);
            orgMap.put("=", Long.valueOf(org));
            paramMap.put("org", orgMap);
        }
        Map<String, Object> statusMap = new HashMap<String, Object>(1);
        statusMap.put("=", BillStatusEnum.AUDIT.getVal());
        paramMap.put("billstatus", statusMap);
        return paramMap;
    }

    /**
     * Replaces the tree with a single focused root whose id is "0"; treeNodeClick treats that id
     * as the root.
     */
    private void initAllTreeNodes() {
        TreeView treeView = (TreeView) this.getControl("treeviewap");
        TreeNode node = new TreeNode("", "0", ResManager.loadKDString("询价单", "SouCompareAssistantBatchPlugin_7", "scm-sou-formplugin", new Object[0]));
        treeView.deleteAllNodes();
        treeView.addNode(node);
        treeView.focusNode(node);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        if (nodeId == null) {
            return;
        }
        String nodeIdStr = nodeId.toString();
        IPageCache cache = this.getPageCache();
        if (nodeIdStr.equals("0")) {
            this.deleteViewEntry();
            cache.remove(INQUIRY_NO);
        } else {
        	this.getPageCache().remove("adoptType");
            cache.put(IS_TREE_NODE_CLICK, "1");
            cache.put(IS_TREE_NODE_CLICK, "1");
            String currNo = cache.get(INQUIRY_NO);
            if (currNo == null || !currNo.trim().equals(nodeIdStr)) {
                allotDynamicData(nodeIdStr);
                cache.put(INQUIRY_NO, nodeIdStr);
            }
        }
    }



    /**
     * Rebuilds the tree under the root with one child per non-blank inquiry number, up to the
     * cached maxcount, or 1000 when that is blank or not a number, then expands the root and
     * focuses focusInquiryNo.
     */
    protected void buildTreeData(List<String> inquirynoList, String focusInquiryNo) {
        TreeView treeView = (TreeView) this.getControl("treeviewap");
        this.initAllTreeNodes();
        List<TreeNode> treeNodes = new ArrayList<TreeNode>();
        IPageCache pageCache = this.getPageCache();
        String maxcount = pageCache.get("maxcount");
        int max = 1000;
        try {
            max = StringUtils.isBlank(maxcount) ? 1000 : Integer.parseInt(maxcount);
        } catch (NumberFormatException e) {
            log.error("maxcount NumberFormatException " + e.getMessage());
        }
        for (int i = 0; i < inquirynoList.size() && i < max; i++) {
            String inquiryNo = inquirynoList.get(i);
            if (inquiryNo.trim().length() != 0) {
                TreeNode node = new TreeNode("0", inquiryNo, inquiryNo);
                treeNodes.add(node);
            }
        }
        treeView.addNodes(treeNodes);
        treeView.expand("0");
        TreeNode node = new TreeNode("0", focusInquiryNo, focusInquiryNo);
        treeView.focusNode(node);
    }

    // 查询条件符合的报价单中对应的询价单列表
    @Override
    protected List<String> getInquiryNoByQuoInfo(Map<String, Object> parameters) {
        Object org = null;
        List<QFilter> qFilters = new ArrayList<QFilter>();
        QFilter qFilter = null;
        // 询价单已审核
        qFilter = new QFilter("billstatus", "=", "C");
        qFilters.add(qFilter);
        if (parameters != null && parameters.size() > 0) {
            Iterator<Map.Entry<String, Object>> iterator = parameters.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                String key = next.getKey();
                Object value = next.getValue();
                if (value instanceof SqlParameter) {
                    if ("enddate".equals(key)) {
                        qFilter = new QFilter("enddate", "<=", ((SqlParameter) value).getValue());
                        qFilters.add(qFilter);
                    } else if ("fromdate".equals(key)) {
                        qFilter = new QFilter("enddate", ">=", ((SqlParameter) value).getValue());
                        qFilters.add(qFilter);
                    } else if ("inquiryno".equals(key)) {
                        qFilter = new QFilter("billno", "like", ((SqlParameter) value).getValue());
                        qFilters.add(qFilter);
                    } else if ("org".equals(key) || "bizstatus".equals(key)) {
                        qFilter = new QFilter(key, "=", ((SqlParameter) value).getValue());
                        qFilters.add(qFilter);
                    } else if ("supquonum".equals(key)){
                        qFilter = new QFilter(key, ">", ((SqlParameter) value).getValue());
                        qFilters.add(qFilter);
                    }
                }
            }
            org = parameters.get("org");
        }
        ISouGroupParamerterService groupService = getSouGroupParamterService();
        QFilter filter = groupService.getCurrUserGroupFilter();
        if (filter != null) {
            qFilters.add(filter);
        }

        if (null == org) {
            // Without an org filter, the org must be one the user may view for both quotes and
            // inquiries.
            List<Long> quotePermissionOrgs = OrgUtil.getAllPurViewPermissionOrgs("sou_quote");
            List<Long> inquiryPermissionOrgs = OrgUtil.getAllPurViewPermissionOrgs("sou_inquiry");
            // 取报价与询价都有权限的组织
            quotePermissionOrgs.retainAll(inquiryPermissionOrgs);
            List<Long> permissionOrgs = quotePermissionOrgs;
            // An empty intersection adds an equality on org 0 rather than an in-filter with an
            // empty list.
            if (permissionOrgs.size() == 0) {
                qFilters.add(new QFilter("org", "=", 0L));
            } else {
                qFilters.add(new QFilter("org", "in", permissionOrgs));
            }
        }

        List<String> inquirynos = new ArrayList<String>();
        try(DataSet dataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "sou_inquiry", "billno",
                        qFilters.toArray(new QFilter[0]), "billno desc")){
            for (Row row : dataSet) {
                inquirynos.add(row.getString("billno"));
            }
        }
        return inquirynos;

    }

    /**
     * Creates the group parameter service on each call; it supplies the current user's group
     * filter.
     */
    protected ISouGroupParamerterService getSouGroupParamterService(){
	    return new SouGroupParamerterServiceImp();
    }
    @Override
    public void entryRowClick(RowClickEvent evt) {
    	RowClickEventListener.super.entryRowClick(evt);
        EntryGrid inquiryGrid = (EntryGrid) evt.getSource();
        if (INQUIRY_ENTRYTITY.equals(inquiryGrid.getEntryKey())) {
            int[] selectRows = inquiryGrid.getSelectRows();
            if (selectRows.length == 0) {
                return;
            }
            DynamicObject row = this.getModel().getEntryRowEntity(INQUIRY_ENTRYTITY, selectRows[0]);
            DynamicObject material = row != null ? row.getDynamicObject("material" + INQUIRY_ENTRYTITY_SUFFIX) : null;
            if (material != null) {
                List<Object> materialIds = new ArrayList<Object>(1);
                materialIds.add(material.getPkValue());
                allotComparePriceData(materialIds);
                DynamicObjectCollection purOrderCols = getPurOrderData(materialIds);
                buildRecentPriceData(purOrderCols);

            }
        }
        this.getView().updateView(RECENTLY_ENTRYTITY);
    }

    /**
     * Rebuilds the compare price grid from audited sou_compare bills for the given materials: org
     * equal to the cached org or any org the user may view compare bills for, non-disposable
     * materials, and bill dates from the month window onward, newest first. Selected fields are
     * the compare grid properties matching sou_compare head or materialentry fields under suffix
     * 5, and each result column goes into the property named field plus 5.
     */
    protected void allotComparePriceData(List<Object> materialIds) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        Date date = TimeServiceHelper.now();
        String monthNum = this.getPageCache().get("monthnum");
        String org1 = this.getPageCache().get("org");
        QFilter commonFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        if (org1 != null) {
            commonFilter.and(new QFilter("org", "=", Long.parseLong(org1)));
        } else {
            commonFilter.and(new QFilter("org", "in", OrgUtil.getAllPurViewPermissionOrgs("sou_compare")));
        }
        commonFilter.and(new QFilter("materialentry.material.id", "in", materialIds));
        // A cached monthnum m passes m - 1 to the month-window helper, so 6 gives 5; with none
        // cached, 24 is passed.
        if (null != monthNum && !monthNum.trim().isEmpty()) {
            commonFilter.and(new QFilter("billdate", ">=", DateUtil.getPreviousSomeMonthStingDate(date, Integer.parseInt(monthNum) - 1)));
        } else {
            commonFilter.and(new QFilter("billdate", ">=", DateUtil.getPreviousSomeMonthStingDate(date, 24)));
        }
        commonFilter.and("materialentry.material.isdisposable", "=", Boolean.FALSE);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("sou_comparetool");
        EntityType comparepriceEntry = dataEntityType.getAllEntities().get(COMPARE_ENTRYTITY);
        Set<String> selectList = new HashSet<String>(64);
        MainEntityType compareType = EntityMetadataCache.getDataEntityType("sou_compare");
        EntityType materialentry = compareType.getAllEntities().get("materialentry");
        Map<String, Character> blackListMap = new HashMap<String, Character>();

        InquiryUtil.wrapSelectsByEntryPro(comparepriceEntry.getProperties(), selectList, null, blackListMap,
                compareType.getProperties(), "5");
        if(materialentry != null) {
        	InquiryUtil.wrapSelectsByEntryPro(comparepriceEntry.getProperties(), selectList, null, blackListMap,
                    materialentry.getProperties(), "5");
        }
        String selects = StringUtil.join(selectList.toArray(), ",");
        TableValueSetter vs = new TableValueSetter();
        model.deleteEntryData(COMPARE_ENTRYTITY);
        int rowCount = 0;
        DataEntityPropertyCollection properties = model.getEntryEntity(COMPARE_ENTRYTITY).getDynamicObjectType().getProperties();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(), "sou_compare", selects, new QFilter[] { commonFilter },
                "billdate desc,billno");) {
            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            for (Row row : dataSet) {
                for (String field : fieldNames) {
                    String proKey = new StringBuilder(field).append("5").toString();
                    if (properties.containsKey(proKey)) {
                        vs.set(proKey, row.get(field), rowCount);
                    }
                }
                rowCount++;
            }
        }
        model.beginInit();
        model.batchCreateNewEntryRow(COMPARE_ENTRYTITY, vs);
        model.endInit();
        this.getView().updateView(COMPARE_ENTRYTITY);
    }

    /**
     * Asks the SCM_SOU_COMPARETOOL_RECENTPRICE extension point, with
     * DefaultSouCompareAssistantRecentPriceSource as default, to fill args with recent price rows
     * for the materials and the cached monthnum; the result read back from args fills the
     * recent-price grid.
     */
    protected DynamicObjectCollection getPurOrderData(List<Object> materialPkIds) {
        Map<String, Character> blackListMap = new HashMap<String, Character>();
        Set<String> selectList = new HashSet<String>(64);

        String monthnumStr = this.getPageCache().get("monthnum");
        SouCompareAssiRecentPriceArgs args = new SouCompareAssiRecentPriceArgs(materialPkIds, monthnumStr, blackListMap, selectList);
        /**
         * 增加扩展点
         */
        ISouCompareAssistantRecentPriceSource plugin = new DefaultSouCompareAssistantRecentPriceSource();
        PluginProxy<ISouCompareAssistantRecentPriceSource> pluginProxy = PluginProxy.create(plugin, ISouCompareAssistantRecentPriceSource.class,
        		"SCM_SOU_COMPARETOOL_RECENTPRICE", null);
        pluginProxy.callReplaceIfPresent(impl -> {
            impl.doGetData(args);
            return null;
        });
        return args.getResult();
    }
    
    /**
     * Loads the inquiry through AdoptionHelper with the two head panels and the cached inquiry
     * title.
     */
    protected DynamicObject getInquiryObjByBillNo(String billNo){
    	Container inquiryquopanel = (Container) this.getControl("inquiryquopanel");
        Container inquirybasepanel = (Container) this.getControl("inquirybasepanel");
        return AdoptionHelper.getInquiryObjByBillNo(billNo, inquiryquopanel, inquirybasepanel, this, this.getPageCache().get("inquirytitle"));
    }

    private void buildRecentPriceData(DynamicObjectCollection purOrderCollections) {
        buildEntryData(purOrderCollections, RECENTLY_ENTRYTITY, RECENTLY_ENTRYTITY_SUFFIX);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        EntryGrid grid = (EntryGrid) e.getSource();
        String gridKey = grid.getKey();
        int index = e.getRowIndex();
        Object val = null;
        String entityKey = null;
        String property = e.getFieldName();

        switch (gridKey) {
            case (QUOTESUM_ENTRYTITY):
            case (QUOTE_ENTRYTITY):
            case (COMPARE_ENTRYTITY):
            case (RECENTLY_ENTRYTITY):
                val = grid.getModel().getValue(property);
                entityKey = billnoEntryMap.get(property);
                String idField = billnoIdMap.get(property);
                if (StringUtils.isNotEmpty(entityKey)) {
                    Object idValue = null;
                    if (StringUtils.isNotEmpty(idField)) {
                        Object currIdVal = grid.getModel().getValue(idField);
                        if(currIdVal instanceof String) {
                        	currIdVal = Long.valueOf(String.valueOf(currIdVal));
                        }
                        idValue = currIdVal;
                    }
                    SouCompareBillUtil.showBillForm(val, entityKey, idValue,this.getView());
                }
                break;
            default :
                break;

        }
        // 点击最近比价价格，打开对应比价单
        if (gridKey.equals(INQUIRY_ENTRYTITY) && "lastcompareprice".equals(property)) {
            String lastCompareId = (String) this.getModel().getValue("lastcompareid",index);
            OpenFormUtil.openBillPage(this.getView(), "sou_compare", lastCompareId, BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
        }
    }

    /**
     * Opens a bill by its value and entity without passing an id.
     */
    public void showBillForm(Object val, String entityKey) {
        SouCompareBillUtil.showBillForm(val, entityKey, null,this.getView());
    }

	/**
	 * Recalculates a quote row when its result or a confirm field changes, and keeps the summary's
	 * adopted totals in step with every change of a confirmed amount.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        IDataModel model = this.getModel();
        // The flag is cleared before any setValue below and restored after; changes made by those
        // calls that come back into this method skip this block, so one edit triggers one
        // recalculation.
        if (isNeedChange) {
            isNeedChange = false;
            // Result "1" copies the quoted quantity, prices, tax rate and tax rate id into the
            // confirm fields and recalculates amounts and converted unit prices; result "2" zeroes
            // them.
            if ((RESULT + QUOTE_ENTRYTITY_SUFFIX).equals(fieldKey)) {
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                DynamicObject row = model.getEntryRowEntity(QUOTE_ENTRYTITY, rowIndex);
                DynamicObject curr1 = (DynamicObject) model.getDataEntity(true).get("curr");
                int settleScale = 6;
                if (curr1 != null && curr1.getDynamicObjectType().getProperty("priceprecision") != null) {
                    settleScale = curr1.getInt("priceprecision");
                }
                String taxType = String.valueOf(model.getValue("taxtype"));
                String result = row.getString(RESULT + QUOTE_ENTRYTITY_SUFFIX);
                if ("1".equals(result)) {
                    BigDecimal qty = CommonUtil.getBigDecimalPro(row.get("qty" + QUOTE_ENTRYTITY_SUFFIX));
                    BigDecimal price = CommonUtil.getBigDecimalPro(row.get("price" + QUOTE_ENTRYTITY_SUFFIX));
                    BigDecimal taxPrice = CommonUtil.getBigDecimalPro(row.get("taxprice" + QUOTE_ENTRYTITY_SUFFIX));
                    BigDecimal taxRate = CommonUtil.getBigDecimalPro(row.get("taxrate" + QUOTE_ENTRYTITY_SUFFIX));
                    Object taxRateId = row.get("taxrateid" + QUOTE_ENTRYTITY_SUFFIX);
                    model.setValue(CFMPRICE + QUOTE_ENTRYTITY_SUFFIX, price, rowIndex);
                    model.setValue(CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX, taxPrice, rowIndex);
                    model.setValue(CFMTAXRATE + QUOTE_ENTRYTITY_SUFFIX, taxRate, rowIndex);
                    model.setValue(CFMQTY + QUOTE_ENTRYTITY_SUFFIX, qty, rowIndex);
                    DynamicObject curr = row.getDynamicObject("quotecurr" + QUOTE_ENTRYTITY_SUFFIX);
                    int scale = 6;
                    if (curr != null && curr.getDynamicObjectType().getProperty("amtprecision") != null) {
                        scale = curr.getInt("amtprecision");
                    }
                    model.setValue(CFMAMOUNT + QUOTE_ENTRYTITY_SUFFIX, MultCurrencyCalImpl.calAmount(row, taxType, QUOTE_ENTRYTITY_SUFFIX, scale), rowIndex);
                    model.setValue(CFMTAXAMOUNT + QUOTE_ENTRYTITY_SUFFIX, MultCurrencyCalImpl.calTaxAmount(row, taxType, QUOTE_ENTRYTITY_SUFFIX, scale), rowIndex);
                    model.setValue(CFMTAXRATEID + QUOTE_ENTRYTITY_SUFFIX, taxRateId, rowIndex);
                    BigDecimal exRate = row.getBigDecimal(EX_RATE + QUOTE_ENTRYTITY_SUFFIX);
                    String entryquotation = row.getString(ENTRY_QUOTATION + QUOTE_ENTRYTITY_SUFFIX);
                    model.setValue(EXCLUDE_UNIT_TAX + QUOTE_ENTRYTITY_SUFFIX, MultCurrencyCalImpl.convertByExrate(price, exRate, settleScale, entryquotation), rowIndex);
                    model.setValue(INCLUDE_UNIT_TAX + QUOTE_ENTRYTITY_SUFFIX, MultCurrencyCalImpl.convertByExrate(taxPrice, exRate, settleScale, entryquotation), rowIndex);
                } else if ("2".equals(result)) {
                    model.setValue(CFMPRICE + QUOTE_ENTRYTITY_SUFFIX, 0, rowIndex);
                    model.setValue(CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX, 0, rowIndex);
                    model.setValue(CFMTAXRATE + QUOTE_ENTRYTITY_SUFFIX, 0, rowIndex);
                    model.setValue(CFMQTY + QUOTE_ENTRYTITY_SUFFIX, 0, rowIndex);
                    model.setValue(CFMAMOUNT + QUOTE_ENTRYTITY_SUFFIX, 0, rowIndex);
                    model.setValue(CFMTAXAMOUNT + QUOTE_ENTRYTITY_SUFFIX, 0, rowIndex);
                    model.setValue(CFMTAXRATEID + QUOTE_ENTRYTITY_SUFFIX, null, rowIndex);
                    model.setValue(EXCLUDE_UNIT_TAX + QUOTE_ENTRYTITY_SUFFIX, 0, rowIndex);
                    model.setValue(INCLUDE_UNIT_TAX + QUOTE_ENTRYTITY_SUFFIX, 0, rowIndex);
                }
            } else if ((CFMPRICE + QUOTE_ENTRYTITY_SUFFIX).equals(fieldKey) || (CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX).equals(fieldKey)
                    || (CFMTAXRATE + QUOTE_ENTRYTITY_SUFFIX).equals(fieldKey)) {
                // Editing a confirmed price, taxed price or tax rate derives the other price and
                // the amounts in calPrice.
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                calPrice(model, fieldKey, rowIndex);
            } else if ((CFMQTY + QUOTE_ENTRYTITY_SUFFIX).equals(fieldKey)) {
            	this.dealCfmQtyChange(e,model);
            }
            isNeedChange = true;
        }
        // This block sits outside the guard, so confirmed amounts set by the recalculations above
        // also reach the summary. The change's old and new values give the delta for that quote
        // bill. Example: cfmamount2 going from 1000 to 1200 adds 200, converted by the row's rate,
        // to the summary row's adopted amount.
        if ((CFMAMOUNT + QUOTE_ENTRYTITY_SUFFIX).equals(fieldKey) || (CFMTAXAMOUNT + QUOTE_ENTRYTITY_SUFFIX).equals(fieldKey)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            BigDecimal oldValue = (BigDecimal) e.getChangeSet()[0].getOldValue();
            BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
            DynamicObject rowInfo = this.getModel().getEntryRowEntity(QUOTE_ENTRYTITY, rowIndex);
            Map<String, BigDecimal[]> midResult = new HashMap<String, BigDecimal[]>(1);
            this.preDealAdoptInfo(midResult, fieldKey, oldValue, newValue, rowInfo);
            this.setAdoptInfo(midResult);
            this.getView().updateView(QUOTESUM_ENTRYTITY);
        }
    }

	/**
	 * Recomputes the confirmed amounts for the new quantity through calCfmAmount and
	 * calCfmTaxAmount, at a scale of the tax rate's scale plus 2, or 6 without a rate: a rate of
	 * 13.00 gives 4. The converted unit prices use the quoted, not the confirmed, prices at the
	 * head currency's price precision.
	 */
	private void dealCfmQtyChange(PropertyChangedArgs e, IDataModel model) {
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		DynamicObject row = model.getEntryRowEntity(QUOTE_ENTRYTITY, rowIndex);
		DynamicObject curr1 = (DynamicObject) model.getDataEntity(true).get("curr");
		int settleScale = 6;
		if (curr1 != null && curr1.getDynamicObjectType().getProperty("priceprecision") != null) {
		    settleScale = curr1.getInt("priceprecision");
		}
		String taxType = String.valueOf(model.getValue("taxtype"));
		BigDecimal price = CommonUtil.getBigDecimalPro(row.get("price" + QUOTE_ENTRYTITY_SUFFIX));
		BigDecimal taxPrice = CommonUtil.getBigDecimalPro(row.get("taxprice" + QUOTE_ENTRYTITY_SUFFIX));
		BigDecimal taxRate = row.getBigDecimal(CFMTAXRATE + QUOTE_ENTRYTITY_SUFFIX);
		int scale = 6;
		if (taxRate != null) {
		scale = taxRate.scale()+2;
		}
		model.setValue(CFMAMOUNT + QUOTE_ENTRYTITY_SUFFIX, MultCurrencyCalImpl.calCfmAmount(row, taxType, QUOTE_ENTRYTITY_SUFFIX,scale), rowIndex);
		model.setValue(CFMTAXAMOUNT + QUOTE_ENTRYTITY_SUFFIX, MultCurrencyCalImpl.calCfmTaxAmount(row, taxType, QUOTE_ENTRYTITY_SUFFIX,scale), rowIndex);
		BigDecimal exRate = row.getBigDecimal(EX_RATE + QUOTE_ENTRYTITY_SUFFIX);
		String entryquotation = row.getString(ENTRY_QUOTATION + QUOTE_ENTRYTITY_SUFFIX);
		model.setValue(EXCLUDE_UNIT_TAX + QUOTE_ENTRYTITY_SUFFIX, MultCurrencyCalImpl.convertByExrate(price, exRate, settleScale, entryquotation), rowIndex);
		model.setValue(INCLUDE_UNIT_TAX + QUOTE_ENTRYTITY_SUFFIX, MultCurrencyCalImpl.convertByExrate(taxPrice, exRate, settleScale, entryquotation), rowIndex);
	}

    /**
     * 将按报价单号汇总的采纳金额、采纳含税金额累加到报价汇总分录
     * @param midResultMap 报价单号与[采纳金额, 采纳含税金额]的映射
     **/
    private void setAdoptInfo(Map<String, BigDecimal[]> midResultMap) {
        // Only rows whose adoptamount4 is non-null are updated. The loop stops once as many rows
        // have matched as the map has keys, which relies on buildEntryData keeping one summary row
        // per quote bill.
        DynamicObjectCollection entity = this.getModel().getEntryEntity(QUOTESUM_ENTRYTITY);
        BigDecimal adoptamount = null;
        BigDecimal adoptaxtamount = null;
        int i = 0;
        BigDecimal[] values = null;
        for (DynamicObject info : entity) {
            values = midResultMap.get(info.getString("billno" + QUOTESUM_ENTRYTITY_SUFFIX));
            if (values != null) {
                i++;
                adoptamount = info.getBigDecimal("adoptamount" + QUOTESUM_ENTRYTITY_SUFFIX);
                adoptaxtamount = info.getBigDecimal("adopttaxamount" + QUOTESUM_ENTRYTITY_SUFFIX);
                if (adoptamount != null) {
                    if (values[0] != null) {
                        adoptamount = adoptamount.add(values[0]);
                        info.set("adoptamount" + QUOTESUM_ENTRYTITY_SUFFIX, adoptamount);
                    }
                    if (values[1] != null) {
                        adoptaxtamount = adoptaxtamount.add(values[1]);
                        info.set("adopttaxamount" + QUOTESUM_ENTRYTITY_SUFFIX, adoptaxtamount);
                    }
                }
            }
            if (i == midResultMap.size()) {
                break;
            }
        }
    }

    /**
     * Recalculates a quote row after a confirmed price, taxed price or tax rate edit. The rate is
     * divided by 100 at the quote currency's price precision, 4 without a quote currency; the
     * other price is derived at that precision and amounts are rounded to the head currency's
     * price precision, 6 without a head currency.
     */
    private void calPrice(IDataModel model, String property, int rowIndex) {
        int scaleNum = 4;
        int scaleNumCurr = 6;
        DynamicObject row = model.getEntryRowEntity(QUOTE_ENTRYTITY, rowIndex);
        DynamicObject quotecurr = row.getDynamicObject("quotecurr" + QUOTE_ENTRYTITY_SUFFIX);
        Object currObj = model.getValue("curr");
        if(null != currObj) {
            DynamicObject curr = (DynamicObject)currObj;
            scaleNumCurr = curr.getInt("priceprecision");
        }
        if (quotecurr != null) {
            scaleNum = quotecurr.getInt("priceprecision");
        }
        BigDecimal cfmQty = CommonUtil.getBigDecimalPro(row.get(CFMQTY + QUOTE_ENTRYTITY_SUFFIX));
        BigDecimal cfmPrice = CommonUtil.getBigDecimalPro(row.get(CFMPRICE + QUOTE_ENTRYTITY_SUFFIX));
        BigDecimal cfmTaxPrice = CommonUtil.getBigDecimalPro(row.get(CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX));
        BigDecimal cfmTaxRate = CommonUtil.getBigDecimalPro(row.get(CFMTAXRATE + QUOTE_ENTRYTITY_SUFFIX)).divide(CalConstant.BIGDECIMAL_ONEHUNDRED, scaleNum,
                RoundingMode.HALF_UP);
        String taxType = (String) model.getValue("taxtype");
        // Example at rate 13 and quantity 10: cfmprice2 set to 100 gives cfmtaxprice2 113, tax
        // amount 1130, tax 1130 / 1.13 × 0.13 = 130 and amount 1130 - 130 = 1000. A taxed price or
        // rate edit divides the taxed price by 1.13 instead.
        if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {
            BigDecimal taxRate = CalConstant.BIGDECIMAL_ONE.add(cfmTaxRate);
            if ((CFMPRICE + QUOTE_ENTRYTITY_SUFFIX).equals(property)) {
                cfmTaxPrice = cfmPrice.multiply(taxRate).setScale(scaleNum, RoundingMode.HALF_UP);
                model.setValue(CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX, cfmTaxPrice, rowIndex);
            } else if ((CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX).equals(property) || (CFMTAXRATE + QUOTE_ENTRYTITY_SUFFIX).equals(property)) {
                cfmPrice = cfmTaxPrice.divide(taxRate, scaleNum, RoundingMode.HALF_UP);
                model.setValue(CFMPRICE + QUOTE_ENTRYTITY_SUFFIX, cfmPrice, rowIndex);
            }
            model.setValue(CFMTAXAMOUNT + QUOTE_ENTRYTITY_SUFFIX, cfmTaxPrice.multiply(cfmQty).setScale(scaleNumCurr, RoundingMode.HALF_UP), rowIndex);
            BigDecimal tax = cfmTaxPrice.multiply(cfmQty).divide(taxRate, scaleNum, RoundingMode.HALF_UP).multiply(cfmTaxRate);
            model.setValue(CFMAMOUNT + QUOTE_ENTRYTITY_SUFFIX, cfmTaxPrice.multiply(cfmQty).subtract(tax).setScale(scaleNumCurr, RoundingMode.HALF_UP),
                    rowIndex);
        } else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
            BigDecimal taxRate = CalConstant.BIGDECIMAL_ONE.add(cfmTaxRate);
            if ((CFMPRICE + QUOTE_ENTRYTITY_SUFFIX).equals(property) || (CFMTAXRATE + QUOTE_ENTRYTITY_SUFFIX).equals(property)) {
                cfmTaxPrice = cfmPrice.multiply(taxRate).setScale(scaleNum, RoundingMode.HALF_UP);
                model.setValue(CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX, cfmTaxPrice, rowIndex);
            } else if ((CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX).equals(property)) {
                cfmPrice = cfmTaxPrice.divide(taxRate, scaleNum, RoundingMode.HALF_UP);
                model.setValue(CFMPRICE + QUOTE_ENTRYTITY_SUFFIX, cfmPrice, rowIndex);
            }
            model.setValue(CFMAMOUNT + QUOTE_ENTRYTITY_SUFFIX, cfmPrice.multiply(cfmQty).setScale(scaleNumCurr, RoundingMode.HALF_UP), rowIndex);
            model.setValue(CFMTAXAMOUNT + QUOTE_ENTRYTITY_SUFFIX, cfmPrice.multiply(cfmQty).multiply(taxRate).setScale(scaleNumCurr, RoundingMode.HALF_UP),
                    rowIndex);
        } else if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
            BigDecimal taxRate = CalConstant.BIGDECIMAL_ONE.subtract(cfmTaxRate);
            if ((CFMPRICE + QUOTE_ENTRYTITY_SUFFIX).equals(property)) {
                cfmTaxPrice = cfmPrice.divide(taxRate, scaleNum, RoundingMode.HALF_UP);
                model.setValue(CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX, cfmTaxPrice, rowIndex);
            } else if ((CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX).equals(property) || (CFMTAXRATE + QUOTE_ENTRYTITY_SUFFIX).equals(property)) {
                cfmPrice = cfmTaxPrice.multiply(taxRate).setScale(scaleNum, RoundingMode.HALF_UP);
                model.setValue(CFMPRICE + QUOTE_ENTRYTITY_SUFFIX, cfmPrice, rowIndex);
            }
            model.setValue(CFMAMOUNT + QUOTE_ENTRYTITY_SUFFIX,
                    cfmTaxPrice.multiply(cfmQty).setScale(scaleNumCurr, RoundingMode.HALF_UP)
                            .subtract(cfmTaxPrice.multiply(cfmQty).setScale(scaleNumCurr, RoundingMode.HALF_UP).multiply(cfmTaxRate)),
                    rowIndex);
            model.setValue(CFMTAXAMOUNT + QUOTE_ENTRYTITY_SUFFIX, cfmTaxPrice.multiply(cfmQty).setScale(scaleNumCurr, RoundingMode.HALF_UP), rowIndex);

        }
        // The converted unit prices multiply by exrate2 when entryquotation2 is "0" and divide by
        // it otherwise: at rate 7 a price of 700 becomes 4900 or 100.
        BigDecimal exRate = row.getBigDecimal(EX_RATE + QUOTE_ENTRYTITY_SUFFIX);
        String entryquotation = row.getString(ENTRY_QUOTATION + QUOTE_ENTRYTITY_SUFFIX);
        if(entryquotation != null && entryquotation.equals("0")) {
	        model.setValue(EXCLUDE_UNIT_TAX + QUOTE_ENTRYTITY_SUFFIX,
	                row.getBigDecimal(CFMPRICE + QUOTE_ENTRYTITY_SUFFIX).multiply(exRate).setScale(scaleNumCurr, RoundingMode.HALF_UP), rowIndex);
	        model.setValue(INCLUDE_UNIT_TAX + QUOTE_ENTRYTITY_SUFFIX,
	                row.getBigDecimal(CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX).multiply(exRate).setScale(scaleNumCurr, RoundingMode.HALF_UP), rowIndex);
        }
	    else {
	    	model.setValue(EXCLUDE_UNIT_TAX + QUOTE_ENTRYTITY_SUFFIX,
	                row.getBigDecimal(CFMPRICE + QUOTE_ENTRYTITY_SUFFIX).divide(exRate,scaleNumCurr, RoundingMode.HALF_UP), rowIndex);
	        model.setValue(INCLUDE_UNIT_TAX + QUOTE_ENTRYTITY_SUFFIX,
	                row.getBigDecimal(CFMTAXPRICE + QUOTE_ENTRYTITY_SUFFIX).divide(exRate,scaleNumCurr, RoundingMode.HALF_UP), rowIndex);
	    }
    }

    /**
     * Exports the inquiry grid after validatePerm; a grid with one row or fewer counts as empty.
     * setColumn decides which columns go out and under which names, setAllSupplierQuoInfo adds
     * supplier price columns, and an IOException shows an export failure message.
     */
    protected void export() {
        int rowCount = this.getModel().getEntryRowCount(INQUIRY_ENTRYTITY);
        if (rowCount <= 1) {
            this.getView().showTipNotification(ResManager.loadKDString("没有数据不能导出。", "SouCompareAssistantBatchPlugin_8", "scm-sou-formplugin", new Object[0]));
            return;
        }
        String inquiryNo = this.getModel().getValue(INQUIRY_NO).toString();
        if (!validatePerm(inquiryNo)) {
            return;
        }
        IFormView view = this.getView();
        try {
            DynamicObjectCollection rows = this.getModel().getDataEntity().getDynamicObjectCollection(INQUIRY_ENTRYTITY);
            IExcelDataEntityService service = this.getExcelDataEntityService();
            ExcelDataEntity excelDataEntity = service.wrapExcelDataEntity(rows, (items) -> {
                setColumn(items);
                return null;
            });
            excelDataEntity.setFileName(ResManager.loadKDString("询价明细.xlsx","SouCompareAssistantBatchPlugin_9", "scm-sou-formplugin", new Object[0]));
            setAllSupplierQuoInfo(excelDataEntity);
            ExcelUtil.exportExcel(view, excelDataEntity);
        } catch (IOException e) {
            this.getView().showMessage(ResManager.loadKDString("导出失败。",  "SouCompareAssistantBatchPlugin_10", "scm-sou-formplugin", new Object[0]));
        }
    }

	/**
	 * Drops the last value of the validnum column when that column exists. Extra columns keyed by
	 * supplier id are added only when the quoting suppliers, or the specified suppliers, outnumber
	 * the fixed supplier columns: first quoting suppliers without a fixed column, then specified
	 * suppliers that did not quote and whose name is not already cached. An IOException while
	 * filling them becomes a KDBizException.
	 */
	private void setAllSupplierQuoInfo(ExcelDataEntity excelDataEntity) {
		String inquiryNo = this.getModel().getValue(INQUIRY_NO).toString();
		Map<String, Object> dataMap = getQuoteByInquiry(inquiryNo);
		int validnum = excelDataEntity.getColumnKeyList().indexOf("validnum");
		if(validnum >= 0) {
			List<String> validnumCol = excelDataEntity.getColumnValue(0, 0, validnum);
			validnumCol.remove(validnumCol.size()-1);
		}
		DynamicObjectCollection supplierCols = (DynamicObjectCollection)dataMap.get("supplier");
		List<String> columnKeyList = new ArrayList<String>(excelDataEntity.getColumnKeyList());
		List<String> columnNameList = new ArrayList<String>(excelDataEntity.getRowValue(0, 0));
		QFilter billnoFilter = new QFilter("billno", "=",this.getModel().getValue(INQUIRY_NO));
		String supscope = (String) this.getModel().getValue("supscope");
		DynamicObjectCollection specifiedSupCol = null;
		if (SouSupScopeEnum.SPECIFIED.getVal().equals(supscope)) {
			specifiedSupCol = QueryServiceHelper.query("sou_inquiry", "entryentity.supplier.id,entryentity.supplier.name",
					new QFilter[] { billnoFilter }, null);
		}
		if(null == supplierCols) {
			supplierCols = new DynamicObjectCollection();
		}
		List<String> supQuoNumColumn = getSupQuoNumColumn();
		if(supplierCols.size() > supQuoNumColumn.size() || (specifiedSupCol != null && specifiedSupCol.size() > supQuoNumColumn.size())) {
			// buildEntrySupColumns runs again to learn which suppliers already hold a fixed
			// column; it also resets the grid headers and cached names.
			Map<String,String> supColumnRelation = buildEntrySupColumns(supplierCols, getSupQuoNumColumn());
			for(DynamicObject supDyn : supplierCols) {
				String supId = supDyn.getString("supplier");
				if(!supColumnRelation.containsValue(supId)) {
					columnKeyList.add(supId);
					columnNameList.add(supDyn.getString("supplierName"));
				}
			}
			// 指定供应商，供应商没报价也导出
			if (null != specifiedSupCol) {
				Set<Long> supIds = new HashSet<>();
				supplierCols.forEach(sup -> supIds.add(sup.getLong("supplier")));
				Collection<String> hasExportSupName = this.getPageCache().getAll().values();
				specifiedSupCol.forEach(specifiedSup -> {
					long specifiedSupId = specifiedSup.getLong("entryentity.supplier.id");
					String specifiedSupName = specifiedSup.getString("entryentity.supplier.name");
					if (!supIds.contains(specifiedSup.getLong("entryentity.supplier.id"))
							&& !hasExportSupName.contains(specifiedSupName)) {
						columnKeyList.add(String.valueOf(specifiedSupId));
						columnNameList.add(specifiedSup.getString("entryentity.supplier.name"));
					}
				});
			}
			try {
				excelDataEntity.setColumnKeyList(columnKeyList);
				excelDataEntity.setExcelHeader(columnNameList);
				// Rows are located by srcentryid1, which setColumn keeps in the export even when
				// hidden; the supplier prices and totals are then written into the new columns.
				int entryIdColIndex = columnKeyList.indexOf("srcentryid" + INQUIRY_ENTRYTITY_SUFFIX);
				List<String> colEntryIdValues = excelDataEntity.getColumnValue(0, 0, entryIdColIndex);
				setExSupplierPriceWhenExport(excelDataEntity, columnKeyList, (DynamicObjectCollection)dataMap.get("quote"), colEntryIdValues);
				setExSupplierSumPriceWhenExport(excelDataEntity, columnKeyList, colEntryIdValues);
			} catch (IOException e) {
				log.error(ExceptionUtil.getStackTrace(e));
	            throw new KDBizException(ResManager.loadKDString("导出询价明细出错，请联系管理员。",  "SouCompareAssistantBatchPlugin_19", "scm-sou-formplugin", new Object[0]));
			}
		}
	}
	
	/**
	 * Writes each quote's taxprice into the column of its supplier id and the row whose
	 * srcentryid1 equals the quote's srcentryid. Quotes whose supplier or entry is not in the
	 * sheet are skipped, and a zero price becomes an empty cell.
	 */
	public void setExSupplierPriceWhenExport(ExcelDataEntity excelDataEntity, List<String> columnKeyList, DynamicObjectCollection quoteCol, List<String> colEntryIdValues) throws IOException {
		for(DynamicObject quoteDyn : quoteCol) {
			String supplierId = quoteDyn.getString("supplier");
			int colIndex = columnKeyList.indexOf(supplierId);
			if(colIndex > -1) {
				String quoteSrcEntryId = quoteDyn.getString("srcentryid");
				int rowIndex = colEntryIdValues.indexOf(quoteSrcEntryId);
				if(rowIndex > -1) {
					BigDecimal quoteTaxPrice = quoteDyn.getBigDecimal("taxprice");
					excelDataEntity.createCell(0, rowIndex, colIndex);
					excelDataEntity.setValueAt(0, rowIndex, colIndex, BigDecimal.ZERO.compareTo(quoteTaxPrice) == 0 ? "" : quoteTaxPrice.toPlainString());
				}
			}
		}
	}
	
	/**
	 * Writes sumtaxamount4 of each summary row into the sheet's last row, in the column of its
	 * supplier id, for suppliers listed in exSupplierIds; a zero total becomes an empty cell. A
	 * summary row without a supplier is looked up as "0".
	 */
	public void setExSupplierSumPriceWhenExport(ExcelDataEntity excelDataEntity, List<String> exSupplierIds, List<String> colEntryIdValues) throws IOException {
		DynamicObjectCollection quoSumCols = this.getModel().getEntryEntity(QUOTESUM_ENTRYTITY);
		List<String> columnKeyList = excelDataEntity.getColumnKeyList();
		for(DynamicObject quoSum : quoSumCols) {
			DynamicObject supplier = quoSum.getDynamicObject("supplier4");
			String supplierPkStr = "0";
			if(null != supplier) {
				supplierPkStr = String.valueOf(supplier.getPkValue());
			}
			if(exSupplierIds.contains(supplierPkStr)) {
				BigDecimal amount = quoSum.getBigDecimal("sumtaxamount4");
				int rowIndex = colEntryIdValues.size() - 1;
				int colIndex = columnKeyList.indexOf(supplierPkStr);
				if(rowIndex >= 0 && colIndex >= 0) {
					excelDataEntity.createCell(0, rowIndex, colIndex);
					excelDataEntity.setValueAt(0, rowIndex, colIndex, BigDecimal.ZERO.compareTo(amount) == 0 ? "" : amount.toPlainString());
				}
			}
		}
	}

    /**
     * Filters the export columns in place: visible controls and srcentryid1 stay, the rest are
     * removed. A control whose key has a cached supplier name is renamed to it, and a fixed
     * supplier column without a cached name is removed.
     */
    private void setColumn(List<ControlAp<?>> items) {
    	Map<String,String> supColumnKeyMap = new HashMap<String,String>(8);
    	List<String> supColumns = this.getSupQuoNumColumn();
    	for(String supColumn : supColumns) {
    		supColumnKeyMap.put(supColumn,supColumn);
    	}
        IPageCache cache = this.getPageCache();
        if (items != null) {
            Iterator<ControlAp<?>> iterator = items.iterator();
            while (iterator.hasNext()) {
                ControlAp<?> next = iterator.next();
                int visVal = next.getVisibleValue();
                if ((!next.isHidden() && visVal != 0) || "srcentryid1".equals(next.getKey())) {
                    String supName = cache.get(next.getKey());
                    if (null != supName) {
                        next.setName(new LocaleString(supName));
                    } else {
                    	if(null != supColumnKeyMap.get(next.getKey())) {
                    		iterator.remove();
                        }
                    }
                } else {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    protected void buildRecentCompareAndOrder(DynamicObjectCollection quoteCollections) {
        EntryGrid grid = this.getView().getControl(INQUIRY_ENTRYTITY);
        grid.selectRows(0);
        List<Object> materialIds = new ArrayList<Object>(1);
        if(!quoteCollections.isEmpty()) {
            materialIds.add(quoteCollections.get(0).get("material"));
            this.allotComparePriceData(materialIds);
            DynamicObjectCollection purOrderCols = this.getPurOrderData(materialIds);
            this.buildRecentPriceData(purOrderCols);
        }
    }

    @Override
    protected DynamicObjectCollection buildInquiryAndQuote(Map<String, Object> dataMap, String inquiryNo){
        List<String> supColumnInfo = getSupQuoNumColumn();
        if (adoptionModel == null || adoptionModel.getData() == null) {
        	adoptionModel = new AdoptionModel("sou_comparetool", this.getModel().getDataEntity(true));
            adoptionModel.setData(dataMap);
        }
        DynamicObjectCollection quoteCollections = new DynamicObjectCollection();
        DynamicObjectCollection quoteSupCollections = new DynamicObjectCollection();
        if (null != adoptionModel.getData().get("quote")) {
            quoteCollections = (DynamicObjectCollection)adoptionModel.getData().get("quote");
        }
        if (null != dataMap.get("supplier")) {
            quoteSupCollections = (DynamicObjectCollection)dataMap.get("supplier");
        }
        DynamicObject inquiryObj = getInquiryObjByBillNo(inquiryNo);
        if (inquiryObj != null) {
            buildHeadData(inquiryObj, "inquiryquopanel");
            buildHeadData(inquiryObj, "inquirybasepanel");
            Map<String, String> supColumnRelation = this.buildEntrySupColumns(quoteSupCollections, supColumnInfo);
            adoptionModel.adoptByRule(inquiryObj,this.getPageCache().get("adoptType"),(param)->{
               	DynamicObject addInquiry = (DynamicObject) param.get("addInquiry");
               	@SuppressWarnings("unchecked")
               	Map<String,BigDecimal> priceMap = (Map<String,BigDecimal>) param.get("priceMap");
               	ISouCompareToolSupColumn plugin = new DefaultSouCompareToolSupColumn();
               	PluginProxy<ISouCompareToolSupColumn> pluginProxy = PluginProxy.create(plugin, ISouCompareToolSupColumn.class, "SCM_SOU_COMPARETOOL_SUPCOLUMN", null);
				pluginProxy.callReplaceIfPresent(impl -> {
					impl.dealSupColumn(supColumnInfo, supColumnRelation, priceMap, addInquiry);
					return null;
				});
               	return null;
            });
            // Must run before buildQuoHeadData, which reads adoptQuoteInfoMap when it fills the
            // summary rows; entries are only added, keyed by quote bill number.
            adoptQuoteInfoMap.putAll(adoptionModel.getAdoptQuoteInfoMap());
            DynamicObjectCollection inquiryEntry = this.getModel().getEntryEntity(INQUIRY_ENTRYTITY);
            if (inquiryEntry.size() > 0) {
                ((AbstractFormDataModel) this.getModel()).fillReferenceData(inquiryEntry.toArray(new DynamicObject[inquiryEntry.size()]),
                        inquiryEntry.getDynamicObjectType());
            }
            this.getView().updateView(INQUIRY_ENTRYTITY);
            this.getView().updateView(QUOTE_ENTRYTITY);
            this.buildQuoHeadData(quoteCollections);
            this.buildInquirySumColums(supColumnRelation, supColumnInfo);
            return quoteCollections;
        }
        return null;
    }

    /**
     * Keys of the fixed supplier columns in the inquiry grid, taken from AdoptionHelper.
     */
    public List<String> getSupQuoNumColumn() {
    	return AdoptionHelper.getSupQuoNumColumn();
    }

    @Override
    protected List<String> getEffectiveInquiryNos(Map<String, Object> parameters, String billNoPar) {
        Object isTreeNodeClick = this.getPageCache().get(IS_TREE_NODE_CLICK);
        List<String> inquiryNoByQuoInfo = new ArrayList<String>();
        String currNodeBo = null;
        if (billNoPar != null && billNoPar.trim().length() > 0) {
            currNodeBo = billNoPar;
            inquiryNoByQuoInfo.add(billNoPar);
        } else {
            List<String> inquirynoByQuoList = this.getInquiryNoByQuoInfo(parameters);

            // 根据询价单主题再过滤询价单号
            List<String> inquerynoFilterList = new ArrayList<String>(1024);
            String title = getPageCache().get("inquirytitle");
            if (StringUtils.isNotEmpty(title)) {
                // Sized so the set holds every candidate at the default load factor of 0.75
                // without growing.
                Set<String> inqueryNoSet = new HashSet<String>((int)(inquirynoByQuoList.size() / 0.75));
                inqueryNoSet.addAll(inquirynoByQuoList);

                DynamicObjectCollection inquiryNoDC =
                        QueryServiceHelper.query("sou_inquiry", "id,billno", new QFilter[] {new QFilter("billno", "in", inqueryNoSet),
                        		new QFilter("inquirytitle", "=", title)});

                for (DynamicObject one : inquiryNoDC) {
                    inquerynoFilterList.add(one.getString("billno"));
                }
                inquirynoByQuoList.retainAll(inquerynoFilterList);
            }


            List<String> noByQuoInfo = this.getValideInquirno(inquirynoByQuoList);
            if (noByQuoInfo == null || noByQuoInfo.isEmpty()) {
                this.initAllTreeNodes();
                this.deleteViewEntry();
                this.getView().showTipNotification(ResManager.loadKDString("对不起，暂无相关数据。", "SouCompareAssistantBatchPlugin_4", "scm-sou-formplugin", new Object[0]));
                return null;
            }
            inquiryNoByQuoInfo.addAll(noByQuoInfo);
            currNodeBo = inquiryNoByQuoInfo.get(0);
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        QFilter operationRuleFilter = permissionService.getOperationRuleFilter(appId, "sou_inquiry", "view", 0L);
        if (operationRuleFilter != null) {
            DynamicObjectCollection permDC =
                    QueryServiceHelper.query("sou_inquiry", "id,billno", new QFilter[] {operationRuleFilter});
            List<String> inquirynoPermFilterList =
                    permDC.stream().map(permDO -> permDO.getString("billno")).collect(Collectors.toList());
            inquiryNoByQuoInfo.retainAll(inquirynoPermFilterList);
            if (inquiryNoByQuoInfo.isEmpty()) {
                this.buildTreeData(new ArrayList<String>(), null);
                this.deleteViewEntry();
                return null;
            }
        }
        // The tree is rebuilt and the first number cached as current only when the tree-click flag
        // is unset or "0".
        if (null == isTreeNodeClick || "0".equals(isTreeNodeClick)) {
            this.buildTreeData(inquiryNoByQuoInfo, currNodeBo);
            this.getPageCache().put(INQUIRY_NO, currNodeBo);
        }
        return inquiryNoByQuoInfo;
    }

    @Override
    public void upload(UploadEvent evt) {
    	UploadListener.super.upload(evt);
        // Only uploads with callback key barimport are read and imported.
        if ("barimport".equals(evt.getCallbackKey())) {
            SouToolBatchDataSheetHandler handler = getSouToolBatchDataSheetHandler(evt);
            this.importData(handler);
        }
    }
    protected SouToolBatchDataSheetHandler getSouToolBatchDataSheetHandler(UploadEvent evt) {
		// Only the first uploaded file is read. Download or read failures are logged and shown, and
		// the empty or partly filled handler is returned.
		String url = (String) evt.getUrls()[0];
		log.info("@@uplaodurl:" + url);
		ExcelReader reader = new ExcelReader();
		SouToolBatchDataSheetHandler handler = new SouToolBatchDataSheetHandler();
		OutputStream outStream = new ByteArrayOutputStream();
		try {
			FileService fileService = FileServiceFactory.getAttachmentFileService();
			fileService.download(url, outStream, "httpclient");
			// The whole file is downloaded into memory and read back from a byte array.
			ByteArrayInputStream input = new ByteArrayInputStream(((ByteArrayOutputStream) outStream).toByteArray());
			reader.read(input, handler);
		} catch (Exception e) {
			log.error(ExceptionUtil.getStackTrace(e));
			this.getView().showMessage(ResManager.loadKDString("引入确认报价信息错误", "SouCompareAssistantBatchPlugin_21", "scm-sou-formplugin", new Object[0]),
					e.getMessage(), MessageTypes.Default);
		} finally {
			try {
				outStream.close();
			} catch (IOException e1) {
				log.info(e1.getMessage());
			}
		}
		return handler;
	}

    /**
     * Needs more than one sheet row. validateImportInfo gets a callback that reloads the form for
     * the sheet's inquiry number and returns the head taxtype; an empty error then applies the
     * sheet through setAdoptionRows with a null supplier. Validation errors and any exception are
     * shown in a message box.
     */
    public void importData(SouToolBatchDataSheetHandler handler) {
        Map<Integer, Map<Integer, String>> rows = handler.getRows();
        try {
            if (rows.size() > 1) {
            	SouCompareBatchImportPlugin importPlugin = new SouCompareBatchImportPlugin(handler);
            	String error = importPlugin.validateImportInfo(inquiryNo -> {
            		this.fresh(importPlugin.getImportInquiryNo());
        			return (String) (this.getModel().getValue("taxtype"));
            	});
            	if (StringUtils.isNotEmpty(error)) {
                    this.getView().showMessage(
                            ResManager.loadKDString("引入确认报价信息错误", "SouCompareAssistantBatchPlugin_21", "scm-sou-formplugin", new Object[0]),
                            error, MessageTypes.Default);
                } else {
                    this.setAdoptionRows(null,importPlugin.getDealMap());
                }
            }
        } catch (Exception e) {
        	log.error(ExceptionUtil.getStackTrace(e));
            this.getView().showMessage(ResManager.loadKDString("引入确认报价信息错误",  "SouCompareAssistantBatchPlugin_21", "scm-sou-formplugin", new Object[0]),
                    e.getMessage(),MessageTypes.Default);
        }
	}
	/**
	 * Returns the model last set by a data load, by toCompare or by setAdoptionModel; it is null
	 * before the first of these.
	 */
	public AdoptionModel getAdoptionModel() {
		return adoptionModel;
	}
	public void setAdoptionModel(AdoptionModel adoptionModel) {
		this.adoptionModel = adoptionModel;
	}
}
