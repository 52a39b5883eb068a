/*
 * Runs the termination dialog for an inquiry bill. The confirm operation only opens a confirmation
 * box, and the actual work happens in confirmCallBack. There, confirm loads the sou_inquiry bill
 * named by the inquiryBillId custom parameter and ends it and its per-supplier rows when the
 * chosen result is "A". It then records the suggestion, current user and system time, and saves
 * the bill. After saving, it asks EAS to delete the linked source bills when EAS is configured,
 * closes the view, notifies the suppliers' users directly and runs the sendmsgforend operation on
 * sou_inquiry.
 */
package kd.scm.sou.formplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.sou.common.SouSendMessageUtil;

/**
 * 寻源协同平台，询价单，终止按钮，终止原因和操作人记录
 *
 */

public class SouInquiryEndPlugin extends AbstractFormPlugin {


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the confirm key is handled. The termination work waits for confirmCallBack, which
        // runs when the box closes with the id "confirmend".
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "confirm":
                getView().showConfirm(ResManager.loadKDString("确认终止？", "SouInquiryEndPlugin_0", "scm-sou-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("confirmend"));
                break;
            default:
                break;
        }
    }

    private void confirm() {

        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // Null when no inquiryBillId was passed or no bill matched, and in that case nothing is
        // saved, deleted or sent.
        DynamicObject inquiryBill = getSouInquiryBillForSave();
        if (inquiryBill != null) {

            String bizStatus = inquiryBill.getString("bizstatus");

            Object result = model.getValue("result");
            // Only result "A" changes the status. Any other result still falls through and saves
            // the suggestion, decider and date without ending the bill.
            if (result != null && "A".equals(result.toString())) {
                // A bill already at END stops here with an error, so nothing is saved and no
                // message goes out.
                if (bizStatus.equals(BizStatusEnum.END.getVal())) {
                    view.showErrorNotification(ResManager.loadKDString("已终止，无需终止", "SouInquiryEndPlugin_1", "scm-sou-formplugin", new Object[0]));
                    return;
                }
                inquiryBill.set("bizstatus", BizStatusEnum.END.getVal());
                // Marks one row per supplier as ended; see setEntryEntityStatus.
                setEntryEntityStatus(inquiryBill);
            }

            // 终止原因
            Date currDate = TimeServiceHelper.getCurrentSystemTime();
            inquiryBill.set("terminate", model.getValue("suggestion"));
            inquiryBill.set("decider", RequestContext.get().getUserId());
            inquiryBill.set("decidedate", currDate);
            SaveServiceHelper.save(inquiryBill.getDynamicObjectType(), new Object[]{inquiryBill});

            // 终止后删除EAS中对应的来源单据信息
            this.deleteEASInfo(inquiryBill);

            view.close();
            this.beforeSendMessage(inquiryBill);

            // 供应商发送询价终止消息
            OperateOption option = OperateOption.create();
            // The isStrict variable is handed to the sendmsgforend operation through its option.
            option.setVariableValue("isStrict", "false");
            OperationServiceHelper.executeOperate("sendmsgforend", "sou_inquiry", new DynamicObject[]{inquiryBill}, option);
        }
    }

    /**
     * 配置了EAS时，删除EAS中对应的来源单据及分录信息
     *
     * @param inquiryBill
     */
    protected void deleteEASInfo(DynamicObject inquiryBill) {
        // Without an EAS configuration this method does nothing.
        if (ApiConfigUtil.hasEASConfig()) {
            DynamicObject inquiryEntry = null;
            // Sets collapse repeated ids across material rows. For example, three rows from one
            // source bill with entries 11, 12 and 13 give one bill id and three entry ids.
            Set<String> srcBillidSet = new HashSet<String>(1024);
            Set<String> srcBillEntryidSet = new HashSet<String>(1024);
            DynamicObjectCollection inquiryCol = inquiryBill.getDynamicObjectCollection("materialentry");
            for (int j = 0; j < inquiryCol.size(); j++) {
                inquiryEntry = inquiryCol.get(j);
                srcBillidSet.add(inquiryEntry.getString("srcbillid"));
                srcBillEntryidSet.add(inquiryEntry.getString("srcentryid"));
            }
            Map<String, Object> param = new HashMap<>();
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("inquiry", srcBillidSet);
            dataMap.put("inquirysrcentry", srcBillEntryidSet);
            param.put("data", dataMap);
            // The payload is data={inquiry: bill ids, inquirysrcentry: entry ids} with code 200,
            // passed whole to ApiUtil.souBillDeleteEAS.
            param.put("code", 200);
            ApiUtil.souBillDeleteEAS(param);

        }

    }


    //发送供应商通知
    private void beforeSendMessage(DynamicObject inquiryBill) {
        String billNo = inquiryBill.getString("billno");
        // Selects quotes for this inquiry's bill number that have billstatus "C" and a material
        // entry with status "A". A quote can come back once per matching row, which is why the
        // bill numbers are tracked below.
        DynamicObjectCollection quoteBills = QueryServiceHelper.query("quo_quote",
                "id,billno,creator,modifier,auditor,bizpartner",
                new QFilter[]{new QFilter("inquiryno", "=", billNo).and("materialentry.entrystatus", "=", "A").and("billstatus", "=", "C")});
        Set<String> handledQuoteBillNos = new HashSet<>(quoteBills.size());
        // Sized for the three users (creator, modifier, auditor) taken from each quote.
        Set<Long> userPkId = new HashSet<Long>(quoteBills.size() * 3);
        Set<Long> bizpartnerIds = new HashSet<Long>(quoteBills.size());

        //当供应商范围为指定供应商时，收件人包括其业务伙伴的管理员
        String supscope = inquiryBill.getString("supscope");
        // For supscope "2", the supplier bizpartners from entryentity are added to the recipients,
        // together with their admin users.
        if ("2".equals(supscope)) {
            DynamicObjectCollection entryCol = inquiryBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entryCol) {
                if (row.getDynamicObject("supplier") != null) {
                    bizpartnerIds.add(row.getDynamicObject("supplier").getLong("bizpartner_id"));
                }
            }
            List<Long> adminPks = BizPartnerUtil.getAdminSupUserIdsByBizPartner(bizpartnerIds);
            userPkId.addAll(adminPks);
        }
        for (DynamicObject quoteBill : quoteBills) {
            String quoteBillNo = quoteBill.getString("billno");
            // Set.add returns false for a bill number already seen, so each quote contributes its
            // partner and users once.
            if (handledQuoteBillNos.add(quoteBillNo)) {
                Long bizpartnerId = quoteBill.getLong("bizpartner");
                bizpartnerIds.add(bizpartnerId);
                Long creator = quoteBill.getLong("creator");
                Long modifier = quoteBill.getLong("modifier");
                Long auditor = quoteBill.getLong("auditor");
                userPkId.add(creator);
                userPkId.add(modifier);
                userPkId.add(auditor);
            }
        }
        // No message is sent when either set is empty, for example when there are no matching
        // quotes and supscope is not "2".
        if (bizpartnerIds.isEmpty() || userPkId.isEmpty()) {
            return;
        }
        String content = MessageFormat.format(ResManager.loadKDString("您的询价单{0}已由采购方终止，请知悉。", "SouInquiryEndPlugin_2", "scm-sou-formplugin", new Object[0]), billNo);
        Map<String, String> msgParams = new HashMap<>();
        // The sender is the bill's person when set, otherwise the bill's creator.
        DynamicObject person = inquiryBill.getDynamicObject("person");
        if (person != null) {
            msgParams.put("senderId", String.valueOf(person.getPkValue()));
            msgParams.put("senderName", person.getString("name"));
        } else {
            DynamicObject inquiryCreator = inquiryBill.getDynamicObject("creator");
            msgParams.put("senderId", String.valueOf(inquiryCreator.getPkValue()));
            msgParams.put("senderName", inquiryCreator.getString("name"));
        }
        msgParams.put("title", ResManager.loadKDString("询价终止通知", "SouInquiryEndPlugin_3", "scm-sou-formplugin", new Object[0]));
        msgParams.put("content", content);

        // The desktop link opens the quo_inquiry form for this bill id.
        msgParams.put("contentUrl", new StringBuilder().append(RequestContext.get().getClientUrl()).append("?formId=").append("quo_inquiry").append("&pkId=").append(inquiryBill.getLong("id")).toString());

        msgParams.put("toMob", "true");
        // 设置前台手机访问URL
        StringBuilder mobUrl = new StringBuilder();
        String domainContextUrl = UrlService.getDomainContextUrl();// 域名
        mobUrl.append(domainContextUrl);
        // The mobile link uses the domain context URL with index.html, the same form and pk, and
        // type=report.
        mobUrl.append("/index.html?formId=").append("quo_inquiry").append("&pkId=").append(inquiryBill.getPkValue()).append("&type=report");

        msgParams.put("mobContentUrl", mobUrl.toString());
        msgParams.put("hasBizDataId", "false");

        SouSendMessageUtil.sendMessage(bizpartnerIds, new ArrayList<>(userPkId), msgParams);

    }

    /**
     * Ends one entryentity row per supplier_id. Where a supplier has several rows, the one with
     * the highest entrycount wins and ties keep the first seen. For example, rows with counts 1, 3
     * and 3 mark only the first row with count 3. The other duplicate rows are left unchanged.
     */
    private void setEntryEntityStatus(DynamicObject inquiryBill) {
        //设置状态为终止
        DynamicObjectCollection supplierInfo = inquiryBill.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> midSupplierInfoMap = new HashMap<>();

        //同一供应商多行时，取报价次数最多的行
        if (supplierInfo != null) {
            supplierInfo.forEach(info -> {
                DynamicObject keptInfo = midSupplierInfoMap.get(info.getString("supplier_id"));
                if (keptInfo == null) {
                    midSupplierInfoMap.put(info.getString("supplier_id"), info);
                } else {
                    if (keptInfo.getInt("entrycount") < info.getInt("entrycount")) {
                        midSupplierInfoMap.put(info.getString("supplier_id"), info);
                    }
                }
            });
        }

        midSupplierInfoMap.values().forEach(info -> {
            if (info != null) {
                info.set("supplierbizstatus", BizStatusEnum.END.getVal());
            }
        });
    }


    private DynamicObject getSouInquiryBillForSave() {
        Map<String, Map<String, Object>> params = this.getParams();
        // Adds the entry fields that setEntryEntityStatus and deleteEASInfo read, on top of the
        // header fields.
        StringBuilder selectFields = new StringBuilder(DynamicObjectUtil.getSelectfields("sou_inquiry", false));
        selectFields.append(",entryentity.supplier,entryentity.canshow,entryentity.supplierbizstatus,entryentity.entrycount,materialentry.srcbillid,materialentry.srcentryid");
        DynamicObject[] objs = ORMUtil.load("sou_inquiry", selectFields.toString(), params);
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * Builds the filter map {"id": {"=": id}} that ORMUtil.load takes. The id is parsed with
     * Long.parseLong, so a non-numeric value throws NumberFormatException.
     */
    private Map<String, Map<String, Object>> getParams() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object inquiryBillIdObj = param.get("inquiryBillId");
        if (inquiryBillIdObj == null) {
            return null;
        } else {
            Map<String, Map<String, Object>> params = new HashMap<>(2);
            Map<String, Object> idMap = new HashMap<>(1);
            idMap.put("=", Long.parseLong(inquiryBillIdObj.toString()));
            params.put("id", idMap);
            return params;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the "confirmend" box answered with Yes runs confirm; any other callback or answer
        // is ignored.
        if ("confirmend".equals(callBackId)
                && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            this.confirm();
        }
    }

}
