/*
 * Drives the form that starts a new quote round on an inquiry. The form opens with header values
 * passed in its custom parameters. Uploaded attachment descriptors are kept as a JSON array in the
 * page cache until confirmation. The confirm button is first checked for end date, selected
 * suppliers, reason and permission rules. After the confirm operation succeeds, confirmTurns loads
 * the inquiry bill and writes the new round onto it. It then marks material entries, logs the
 * round, saves the cached attachments, notifies the suppliers' users and runs the sendmsgforturns
 * operation on the bill.
 */
package kd.scm.sou.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SupInquiryStatusEnum;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.InquiryUtil;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.common.SouPermUtil;
import kd.scm.sou.common.SouSendMessageUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 需求定制中多轮报价单据多轮报价进入表单
 */
public class SouTurnsQuotePlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * The round limit handed to SouCommonUtil.dealQuoteSupplier in confirmTurns; being protected,
     * a subclass can override it.
     */
    protected int getMaxTurns() {
        return Integer.parseInt("20");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        // The upload and remove callbacks below only fire once this listener is registered on the
        // attachment panel.
        AttachmentPanel attachmentPanel = ((AttachmentPanel) this.getView().getControl("attachmentpanel"));
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        // Appends each uploaded file's descriptor to the JSON array in the tempuploadurl cache
        // entry, so uploads from several events add up until createAttachment reads them.
        JSONArray urls = new JSONArray();
        String tempUploadUrl = this.getPageCache().get("tempuploadurl");
        if (StringUtils.isNotBlank(tempUploadUrl)) {
            urls = JSONArray.fromObject(tempUploadUrl);
        }
        Object[] urlMsgs = evt.getUrls();
        if (urlMsgs != null && urlMsgs.length > 0) {
            for (int i = 0; i < urlMsgs.length; i++) {
                Map<String, Object> urlMsg = (Map<String, Object>) urlMsgs[i];
                JSONObject map = new JSONObject();
                // Copies every key of the descriptor, including the uid that remove matches on and
                // the url that createAttachment saves.
                for (Map.Entry<String, Object> entry : urlMsg.entrySet()) {
                    map.put(entry.getKey(), entry.getValue());
                }
                urls.add(map);
            }
        }
        this.getPageCache().put("tempuploadurl", urls.toString());
    }

    public void remove(UploadEvent evt) {
        Object[] urlMsgs = evt.getUrls();
        if (urlMsgs != null && urlMsgs.length > 0) {
            JSONArray urls = new JSONArray();
            String tempUploadUrl = this.getPageCache().get("tempuploadurl");
            if (StringUtils.isNotBlank(tempUploadUrl)) {
                urls = JSONArray.fromObject(tempUploadUrl);
            }
            // Only the first descriptor in the event is used for matching, so one remove call
            // drops the cached entries whose uid equals that descriptor's uid.
            Map<String, Object> urlMsg = (Map<String, Object>) urlMsgs[0];
            Iterator<JSONObject> urlItr = urls.iterator();
            while (urlItr.hasNext()) {
                JSONObject jo = urlItr.next();
                // Entries with a blank uid never match and stay in the cache.
                if (StringUtils.isNotBlank(jo.getString("uid")) && StringUtils.equals(jo.getString("uid"), String.valueOf(urlMsg.get("uid")))) {
                    urlItr.remove();
                }
            }
            this.getPageCache().put("tempuploadurl", urls.toString());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        IDataModel model = this.getModel();
        Map<String, Object> param = parameter.getCustomParams();
        Object billPk = param.get("billid");
        // Header fields are filled only when the caller passed an inquiry id; otherwise the new
        // form stays blank.
        if (billPk != null) {
            model.setValue("billno", param.get("billno"));// 单据编号
            model.setValue("inquirytitle", param.get("inquirytitle"));// 标题
            model.setValue("enddate", param.get("enddate"));// 报价截止
            model.setValue("curr", param.get("curr"));// 币别
            model.setValue("turns", param.get("turns"));// 轮次
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        // Checks run in a fixed order and stop at the first failure, which shows a tip and cancels
        // the click, so the confirm operation never runs with invalid input.
        if (StringUtils.equals(key, "bar_confirm")) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            Date endDate = model.getDataEntity().getDate("enddate");// 报价截止时间
            Date currDate = TimeServiceHelper.now();
            String note = model.getValue("note").toString();// 原因说明
            // The end date must be strictly later than the server time; an end date equal to now
            // is rejected.
            if (endDate == null || !endDate.after(currDate)) {
                this.getView().showTipNotification(ResManager.loadKDString("报价截止时间必须大于当前时间。",
                        "SouTurnsQuotePlugin_1", "scm-sou-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entrysupplier");
            if (entryGrid == null || entryGrid.getSelectRows().length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择供应商进行重新报价。", "SouTurnsQuotePlugin_6", "scm-sou-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (note == null || note.trim().equals("")) {
                this.getView().showTipNotification(ResManager.loadKDString("原因说明不能为空。",
                        "SouTurnsQuotePlugin_2", "scm-sou-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // An empty map is passed as the info map; the permission check itself is done by
            // SouPermUtil using the selected supplier rows.
            boolean hasRule = this.validateRule(new HashMap(), model.getDataEntity(true));
            if (!hasRule) { // 校验未通过，表单单据界面展示提示信息
                evt.setCancel(true);
                return;
            }
        }
    }

    protected boolean validateRule(Map<Long, Integer> infoMap, DynamicObject inquiry) {
        EntryGrid grid = (EntryGrid) this.getControl("entrysupplier");
        int[] selectRows = grid.getSelectRows();
        // Builds a map from each selected row index to itself, e.g. selected rows 0 and 2 give
        // {0=0, 2=2}.
        Map<Integer, Integer> selectRowMap = new HashMap(selectRows.length);
        for (int row : selectRows) {
            selectRowMap.put(row, row);
        }
        return SouPermUtil.validateRule(this.getView(), inquiry, selectRowMap, infoMap);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        switch (operateKey) {
            case "confirm":
                String msg = event.getOperationResult().getMessage();
                // A non-null result message is taken to mean the confirm operation did not pass,
                // so the round is not started.
                if (null != msg) {
                    return;
                }
                confirmTurns();
                break;
            default:
                break;
        }
    }

    private void confirmTurns() {
        IFormView view = this.getView();
        // The bill is loaded fresh by the id in the form parameters; when no id was passed, a
        // message is shown and nothing changes.
        DynamicObject inquiryBill = this.getSouInquiryBill();
        if (null == inquiryBill) {
            view.showMessage(ResManager.loadKDString("未找到询价单。", "SouTurnsQuotePlugin_0", "scm-sou-formplugin", new Object[0]));
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        Date endDate = model.getDataEntity().getDate("enddate");// 报价截止时间
        String turns = model.getValue("turns").toString();// 询价轮次
        String note = model.getValue("note").toString();// 原因说明
        // 更新字段为新轮次的信息
        inquiryBill.set("bizstatus", BizStatusEnum.ENROLMENT.getVal());
        inquiryBill.set("enddate", endDate);
        inquiryBill.set("turns", turns);
        inquiryBill.set("opener", null);
        inquiryBill.set("opendate", null);
        inquiryBill.getDynamicObjectCollection("entryentity");
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entrysupplier");
        // Only the supplier rows selected in the grid take part in the new round.
        int[] rows = entryGrid.getSelectRows();
        List<DynamicObject> entrysupplier = new ArrayList(rows.length);
        for (int row : rows) {
            entrysupplier.add(this.getModel().getEntryRowEntity("entrysupplier", row));
        }
        // 供应商重新报价信息处理
        Map<String, DynamicObject> selectSupplierMap = SouCommonUtil.dealQuoteSupplier(inquiryBill, entrysupplier, turns, this.getMaxTurns());
        inquiryBill.set("isautofillprice", model.getValue("isautofillprice"));
        // 更新物料分录的最新轮次
        this.setMaterialEntryInfo(inquiryBill);
        InquiryUtil.logTurnsQuote(new DynamicObject[]{inquiryBill}, note);
        // 保存附件
        this.createAttachment(inquiryBill);
        // 发送消息
        this.beforeSendMessage(inquiryBill, selectSupplierMap);
        OperateOption option = OperateOption.create();
        // The operation gets the modified bill in memory, with isStrict set to false in its
        // options.
        option.setVariableValue("isStrict", "false");
        OperationServiceHelper.executeOperate("sendmsgforturns", "sou_inquiry", (new DynamicObject[]{inquiryBill}), option);// 重新发送消息
    }

    /**
     * 更新物料分录的最新轮次：未指定物料时更新全部物料分录，否则只更新指定的物料分录
     */
    private void setMaterialEntryInfo(DynamicObject inquiryBill) {
        DynamicObjectCollection entryspecify = this.getModel().getEntryEntity("entryspecify");
        // Keys are inquiry entry ids as strings; the initial capacity of size / 0.75 holds every
        // row without rehashing.
        Map<String, DynamicObject> selectMaterialMap = new HashMap<>((int) (entryspecify.size() / 0.75));
        entryspecify.forEach(info -> {
            long inquiryEntryId = info.getLong("inquiryentry_id");
            // Rows without a chosen inquiry entry (id 0) are skipped and do not restrict the
            // update.
            if (inquiryEntryId != 0) {
                selectMaterialMap.put(info.getString("inquiryentry_id"), info);
            }
        });
        String turns = inquiryBill.getString("turns");
        DynamicObjectCollection materialentry = inquiryBill.getDynamicObjectCollection("materialentry");
        materialentry.forEach(info -> {
            // An empty selection updates every material entry. Otherwise only matching ids are
            // updated, e.g. specify rows with 101 and 0 give the set {101}, so only material entry
            // 101 gets the new round.
            if (selectMaterialMap.isEmpty() || selectMaterialMap.containsKey(info.getString("id"))) {
                info.set("newestturns", turns);
            }
        });
    }

    /**
     * 保存附件
     */
    public void createAttachment(DynamicObject inquiryBill) {
        // Builds one map per cached descriptor holding only the seven keys listed below, and saves
        // them all under the attachment panel key.
        String tempUploadUrl = this.getPageCache().get("tempuploadurl");
        if (StringUtils.isNotBlank(tempUploadUrl)) {
            JSONArray urlMsgs = JSONArray.fromObject(tempUploadUrl);
            if (urlMsgs != null && urlMsgs.size() > 0) {
                List<Map<String, Object>> attachList = new ArrayList<Map<String, Object>>(urlMsgs.size());
                for (int i = 0; i < urlMsgs.size(); i++) {
                    Map<String, Object> attachMap = new HashMap<String, Object>();
                    JSONObject urlMsg = urlMsgs.getJSONObject(i);
                    attachMap.put("lastModified", urlMsg.get("lastModified"));// 附件的最后修改时间
                    attachMap.put("name", urlMsg.get("name"));// 附件的名称
                    attachMap.put("size", urlMsg.get("size"));// 附件的大小
                    attachMap.put("status", urlMsg.get("status"));// 附件的上传状态
                    attachMap.put("type", urlMsg.get("type"));// 附件的类型
                    attachMap.put("uid", urlMsg.get("uid"));// 附件的uid
                    attachMap.put("url", urlMsg.get("url"));// 附件的临时存放地址
                    attachList.add(attachMap);
                }
                Map<String, Object> atts = new HashMap<String, Object>();
                if (attachList.size() > 0) {
                    atts.put("attachmentpanel", attachList);
                }
                AttachmentServiceHelper.saveTempAttachments("sou_inquiry", inquiryBill.getPkValue(), "pur", atts);
            }
        }
    }

    /**
     * 询价单重新报价，进行消息发送处理
     */
    private void beforeSendMessage(DynamicObject dataEntity, Map<String, DynamicObject> selectSupplierMap) {
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
        Set<Long> bizPartnerPks = new HashSet<>();
        for (DynamicObject row : entryCol) {
            // A supplier row is notified only if its status is not NOTQUOTEDPRICE and its supplier
            // was chosen for this round.
            if (!SupInquiryStatusEnum.NOTQUOTEDPRICE.getVal().equals(row.getString("supentrystatus"))
                    && selectSupplierMap.containsKey(row.getString("supplier_id"))) {
                DynamicObject supplier = row.getDynamicObject("supplier");
                // Rows whose supplier has no bizpartner_id property are skipped, so such suppliers
                // get no message.
                if (supplier != null && supplier.getDataEntityType().getProperties().containsKey("bizpartner_id")) {
                    bizPartnerPks.add(row.getDynamicObject("supplier").getLong("bizpartner_id"));
                }
            }
        }
        List<Long> userPks = BizPartnerUtil.getSupUserIdsByBizPartner(bizPartnerPks);
        // Nothing is sent when the chosen business partners have no supplier users.
        if (!userPks.isEmpty()) {
            Long id = dataEntity.getLong("id");
            StringBuilder content = new StringBuilder();
            // The text is the organization name, the first localized phrase, the bill number and
            // the closing phrase, joined without separators.
            content.append(dataEntity.getDynamicObject("org").getString("name"))
                    .append(ResManager.loadKDString("通知：你有询价单", "SouTurnsQuotePlugin_4", "scm-sou-formplugin", new Object[0]))
                    .append(dataEntity.getString("billno"))
                    .append(ResManager.loadKDString("待报价，请处理。", "SouTurnsQuotePlugin_5", "scm-sou-formplugin", new Object[0]));
            StringBuilder contentUrl = new StringBuilder();
            // The desktop link opens the quote-side form for the same bill id, e.g. client URL
            // followed by ?formId=quo_inquiry&pkId=1001.
            contentUrl.append(RequestContext.get().getClientUrl()).append("?formId=").append("quo_inquiry").append("&pkId=")
                    .append(id);
            Map<String, String> msgParams = new HashMap<>();
            StringBuilder mobUrl = new StringBuilder();
            String domainContextUrl = UrlService.getDomainContextUrl();
            mobUrl.append(domainContextUrl);
            // The mobile link points at the domain's index page for the same bill, with
            // type=report added.
            mobUrl.append("/index.html?formId=quo_inquiry&pkId=").append(dataEntity.getPkValue()).append("&type=report");
            DynamicObject person = dataEntity.getDynamicObject("person");// 联系人
            // The inquiry's contact person is the sender when present; otherwise the bill's
            // creator is used.
            if (person != null) {
                msgParams.put("senderId", String.valueOf(person.getPkValue()));
                msgParams.put("senderName", person.getString("name"));
            } else {
                DynamicObject creator = dataEntity.getDynamicObject("creator");
                msgParams.put("senderId", String.valueOf(creator.getPkValue()));
                msgParams.put("senderName", creator.getString("name"));
            }
            msgParams.put("title", ResManager.loadKDString("询价单已生效，请及时报价。", "SouTurnsQuotePlugin_3",
                    "scm-sou-formplugin", new Object[0]));
            msgParams.put("content", content.toString());
            msgParams.put("contentUrl", contentUrl.toString());
            msgParams.put("toMob", "true"); // 是否发送移动端
            msgParams.put("mobContentUrl", mobUrl.toString());// 移动端业务链接
            msgParams.put("hasBizDataId", "true");// 是否带业务实体主键
            msgParams.put("bizDataId", String.valueOf(id));// 业务实体主键
            msgParams.put("entityNumber", "quo_inquiry");// 业务实体编码
            msgParams.put("tplScene", "multiturns");// 消息模板场景
            SouSendMessageUtil.sendMessage(bizPartnerPks, userPks, msgParams);
        }
    }

    /**
     * 根据参数中的单据id加载询价单
     */
    private DynamicObject getSouInquiryBill() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        // The parameter is cast straight to Long, so the caller must pass the id as a Long.
        Long billId = (Long) param.get("billid");// 询价单id
        if (billId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(billId, "sou_inquiry");
    }
}
