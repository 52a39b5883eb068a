/*
 * Runs the dialog that changes the dates of a bid bill and copies the new enrollment date onto the
 * bid bill's downstream notices. afterCreateNewData copies the four dates from the custom
 * parameters into both the editable fields and the hidden old-value fields, then locks some fields
 * according to the bid status. After a successful operation, validateDate checks the ordering of
 * the dates and that changed dates lie in the future. For the confirm operation, confirmAlert then
 * loads the bid bill, writes the dates, moves the status between enrollment and deadline, and
 * saves. After a save that returns results, updateNoticeDate sets the due date on each linked
 * sou_notice record.
 */
package kd.scm.sou.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;

/**
 * 竞价时间变更的插件类。
 * 时间变更涉及竞价单、竞价公告。
 */
public class SouBidAlertDatePlugin extends AbstractFormPlugin {

    /**
     * Used only to record the incoming custom parameters.
     */
    private Log log = LogFactory.getLog(this.getClass().getName());

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        IDataModel model = this.getModel();
        Map<String, Object> param = parameter.getCustomParams();
        log.info("竞价时间变更时间参数param：" + param);
        // 原来时间字段
        model.setValue("oldenrolldate", param.get("enrolldate"));
        model.setValue("enrolldate", param.get("enrolldate"));
        model.setValue("oldopendate", param.get("opendate"));
        model.setValue("opendate", param.get("opendate"));
        model.setValue("oldresultdate", param.get("resultdate"));
        model.setValue("resultdate", param.get("resultdate"));
        model.setValue("olddelidate1", param.get("delidate1"));
        model.setValue("delidate1", param.get("delidate1"));

        // In the audited, bidding and evaluating states, enrolldate and opendate are locked. In
        // the confirmed state resultdate is locked as well. delidate1 stays editable in every
        // state.
        String bidStatus = (String) param.get("bidstatus");
        //竞价单处于已审核、竞价中或评审中状态时  不能调整报名截止时间和竞价开始时间
        if (BidStatusEnum.BEENEXAMINED.getVal().equals(bidStatus) || BidStatusEnum.BIDDING.getVal().equals(bidStatus) || BidStatusEnum.EVALUATING.getVal().equals(bidStatus)) {
            //控制文本设置成锁定状态
            this.getView().setEnable(Boolean.FALSE, new String[]{"enrolldate", "opendate"});
        } else if (BidStatusEnum.CONFIRMED.getVal().equals(bidStatus)) {
            //控制文本设置成锁定状态
            this.getView().setEnable(Boolean.FALSE, new String[]{"enrolldate", "opendate", "resultdate"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        // A failed operation skips both validation and saving.
        if (!event.getOperationResult().isSuccess()) {
            return;
        }
        // Validation runs for any successful operation, before the key is checked, so its tip
        // messages can also appear for keys other than confirm.
        if (this.validateDate()) {
            String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
            if ("confirm".equals(operateKey)) {
                //点击确定按钮
                this.confirmAlert();
            }
        }
    }

    /**
     * 点击确定按钮后的业务处理。
     */
    private void confirmAlert() {
        IFormView view = this.getView();
        // The result is null when the custom parameters carry no billid.
        DynamicObject bidBill = this.getBidBill();
        if (null == bidBill) {
            view.showMessage(ResManager.loadKDString("未找到竞价单。",
                    "SouBidAlertDatePlugin_0", "scm-sou-formplugin"));
            return;
        }
        IDataModel model = this.getModel();
        Object enrollDate = model.getValue("enrolldate");
        Object openDate = model.getValue("opendate");
        Object resultDate = model.getValue("resultdate");
        Object deliDate1 = model.getValue("delidate1");
        // 赋原来字段
        bidBill.set("enrolldate", enrollDate);
        bidBill.set("opendate", openDate);
        bidBill.set("resultdate", resultDate);
        bidBill.set("delidate1", deliDate1);
        // 方法描述：控制竞价单的状态值。
        if ((null != (enrollDate) && TimeServiceHelper.now().before((Date) enrollDate))
                && BidStatusEnum.DEADLINE.getVal().equals(bidBill.getString("bidstatus"))) {
            bidBill.set("bidstatus", BidStatusEnum.ENROLMENT.getVal());
        } else if ((null != (enrollDate) && TimeServiceHelper.now().after((Date) enrollDate))
                && BidStatusEnum.ENROLMENT.getVal().equals(bidBill.getString("bidstatus"))) {
            bidBill.set("bidstatus", BidStatusEnum.DEADLINE.getVal());
        }
        // The notice update, the success message and the close happen only when save returns at
        // least one object.
        Object[] objs = SaveServiceHelper.save(new DynamicObject[]{bidBill});
        if (objs.length > 0) {
            // 将竞价寻源单中的报名时间传递给竞价公告的截止日期字段。
            this.updateNoticeDate((Long) bidBill.getPkValue());
            view.showMessage(ResManager.loadKDString("变更时间成功。",
                    "SouAlertDatePlugin_1", "scm-sou-formplugin"));
            view.close();
        }
    }

    /**
     * 将竞价寻源单中的报名时间传递给竞价公告的截止日期字段。
     * @param bidBillId 竞价询价id
     */
    private void updateNoticeDate(Long bidBillId) {
        // 根据竞价询价id得到竞价公告id
        Map<String, HashSet<Long>> targetDataMap = BFTrackerServiceHelper.findTargetBills("sou_bidbill",
                new Long[]{bidBillId});
        // findTargetBills maps each downstream entity key to the ids found for the bid bill. Only
        // sou_notice is used, and the method does nothing when there is none.
        Set<Long> noticeSet = targetDataMap.get("sou_notice");
        if (null != noticeSet) {
            // 报名时间
            Object enrollDate = this.getModel().getValue("enrolldate");
            String selectProperties = "id,duedate";
            QFilter filter = new QFilter("id", "in", noticeSet);
            // Only id and duedate are loaded, which is enough for the single field being changed.
            DynamicObject[] noticeObjs = BusinessDataServiceHelper.load("sou_notice", selectProperties, new QFilter[]{filter});
            for (int i = 0; i < noticeObjs.length; i++) {
                DynamicObject noticeObj = noticeObjs[i];
                noticeObj.set("duedate", enrollDate);
            }
            SaveServiceHelper.save(noticeObjs);
        }
    }

    /**
     * 方法描述：获得竞价单对象。
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    private DynamicObject getBidBill() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> params = parameter.getCustomParams();
        Object bidBillIdObj = params.get("billid");
        if (bidBillIdObj == null) {
            return null;
        }
        // 获得竞价单
        String selectFields = "id,billno,bizstatus,enrolldate,opendate,resultdate,delidate1,bidstatus";
        return BusinessDataServiceHelper.loadSingle(bidBillIdObj, "sou_bidbill", selectFields);
    }

    /**
     * 验证变更后的时间是否合法。
     * @return true-合法
     */
    public boolean validateDate() {
        Date now = TimeServiceHelper.now();
        Date enrolldate = (Date) this.getModel().getValue("enrolldate");
        Date opendate = (Date) this.getModel().getValue("opendate");
        Date resultdate = (Date) this.getModel().getValue("resultdate");
        Object delidate1 = this.getModel().getValue("delidate1");
        // Enrollment, open and result dates are required; the delivery date is optional and is
        // checked only when present.
        if (null == enrolldate || opendate == null || resultdate == null) {
            // 不能为空
            this.getView().showTipNotification(
                    ResManager.loadKDString("请填写变更后时间",
                            "SouBidAlertDatePlugin_8", "scm-sou-formplugin"));
            return false;
        } else {
            Date oldEnrollDate = (Date) this.getModel().getValue("oldenrolldate");
            Date oldOpenDate = (Date) this.getModel().getValue("oldopendate");
            Date oldResultDate = (Date) this.getModel().getValue("oldresultdate");
            Object oldDeliDate1 = this.getModel().getValue("olddelidate1");
            // 竞价时间的变更校验
            //  报名时间必须大于当前时间
            if (!enrolldate.equals(oldEnrollDate) && (enrolldate.compareTo(now) <= 0)) {
                getView().showTipNotification(ResManager.loadKDString("报名截止时间的变更后时间应大于当前时间，请重新选择",
                        "SouBidAlertDatePlugin_1", "scm-sou-formplugin"));
                return false;
            } else if (opendate.compareTo(enrolldate) <= 0) {
                getView().showTipNotification(ResManager.loadKDString("预计竞价开始时间的变更后时间应大于报名截止时间，请重新选择",
                        "SouBidAlertDatePlugin_2", "scm-sou-formplugin"));
                return false;
            } else if (!opendate.equals(oldOpenDate) && (opendate.compareTo(now) <= 0)) {
                getView().showTipNotification(ResManager.loadKDString("预计竞价开始时间的变更后时间应大于当前时间，请重新选择",
                        "SouBidAlertDatePlugin_3", "scm-sou-formplugin"));
                return false;
            } else if (resultdate.compareTo(opendate) <= 0) {
                getView().showTipNotification(ResManager.loadKDString("预计公布结果的变更后时间应大于预计竞价开始时间，请重新选择",
                        "SouBidAlertDatePlugin_4", "scm-sou-formplugin"));
                return false;
            } else if (!resultdate.equals(oldResultDate) && (resultdate.compareTo(now) <= 0)) {
                getView().showTipNotification(ResManager.loadKDString("预计公布结果的变更后时间应大于当前时间，请重新选择",
                        "SouBidAlertDatePlugin_5", "scm-sou-formplugin"));
                return false;
            } else if (null != delidate1 && ((Date) delidate1).compareTo(resultdate) <= 0) {
                // 交货时间
                getView().showTipNotification(ResManager.loadKDString("交货的变更后时间应大于预计公布结果时间，请重新选择",
                        "SouBidAlertDatePlugin_6", "scm-sou-formplugin"));
                return false;
            } else if (null != delidate1 && !delidate1.equals(oldDeliDate1) && (((Date) delidate1).compareTo(now) <= 0)) {
                // 交货时间
                getView().showTipNotification(ResManager.loadKDString("交货的变更后时间应大于当前时间，请重新选择",
                        "SouBidAlertDatePlugin_7", "scm-sou-formplugin"));
                return false;
            }
            // Reaching here means every present date is strictly later than the date before it in
            // the chain enrollment, open, result, delivery.
            return true;
        }
    }

}
