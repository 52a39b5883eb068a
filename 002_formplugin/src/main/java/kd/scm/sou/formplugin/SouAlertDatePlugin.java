/*
 * Handles a popup that changes an inquiry's quote deadline. When the form opens, it shows the end
 * date passed by the caller. On a confirm operation that ends without a message, it loads the
 * inquiry by the passed billid and writes the new alertdate to the header, the current round's
 * supplier rows and the log rows, then saves the inquiry. It then moves downstream notices still
 * due on the old deadline, and the end date of same-round quotes, to the new date.
 */
package kd.scm.sou.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.InquiryUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 变更询价截止日期的插件
 */
public class SouAlertDatePlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取FormShowParameter，通过FormShowParameter来获取弹窗时传递的参数值。
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 获取数据模型DataModel对象。
        IDataModel model = this.getModel();
        // The caller passes enddate in the custom params, and it is shown as srcdate; a missing
        // value leaves srcdate empty.
        Map<String, Object> param = parameter.getCustomParams();
        model.setValue("srcdate", param.get("enddate"));
    }

    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String msg = event.getOperationResult().getMessage();
        // Any message on the operation result stops processing, so the confirm logic runs only
        // when the operation ended without one.
        if (null != msg) {
            return;
        }

        // 获取操作标识key。
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        // Only the confirm key is handled; any other operation key falls through and nothing
        // happens.
        switch (operateKey) {
            case "confirm":
                // 确定（同时修改询价单和报价单）
                confirmAlert();
                break;
        }
    }

    /**
     * 变更截止日期，保存询价单，修改报价单
     */
    private void confirmAlert() {
        IFormView view = this.getView();
        DynamicObject inquiryBill = getSouInquiryBill();
        // Stops with a message when the billid param is missing or no inquiry matches it.
        if (null == inquiryBill) {
            view.showMessage(ResManager.loadKDString("未找到询价单。", "SouAlertDatePlugin_0", "scm-sou-formplugin", new Object[0]));
            return;
        }

        IDataModel model = getModel();
        Object alertDate = model.getValue("alertdate");
        inquiryBill.set("enddate", alertDate);
        DynamicObjectCollection supplierEntry = inquiryBill.getDynamicObjectCollection("entryentity");
        if (supplierEntry != null) {
            supplierEntry.forEach(supplierRow -> {
                // Rounds are compared as strings. Only supplier rows whose entryturns equals the
                // header turns get the new deadline, and rows from other rounds keep theirs.
                if (StringUtils.equals(inquiryBill.getString("turns"), supplierRow.getString("entryturns"))) {
                    supplierRow.set("deadline", alertDate);
                }
            });
        }

        /** 拿日志表的旧截止日期，用于修改通知单 */
        DynamicObjectCollection logs = inquiryBill.getDynamicObjectCollection("entrylog");
        // The old deadline is read from the current round's log row before that row is
        // overwritten. If several log rows match, the last one wins; if none match, it stays null.
        Date oldDeadLine = null;
        if (logs != null) {
            for (DynamicObject info : logs) {
                if (StringUtils.equals(inquiryBill.getString("turns"), info.getString("turns_log"))) {
                    oldDeadLine = info.getDate("logdeadline");
                    info.set("logdeadline", alertDate);
                }
            }
        }

        Object[] objs = SaveServiceHelper.save(new DynamicObject[]{inquiryBill});
        // Notices are updated only when the save returns at least one object. The loaded inquiry's
        // primary key is passed along with the old deadline.
        if (objs.length > 0) {
            //询价单关联了通知单
            updateNoticeDate(((Long) inquiryBill.getPkValue()), oldDeadLine);
            view.showMessage(ResManager.loadKDString("变更时间成功。", "SouAlertDatePlugin_1", "scm-sou-formplugin", new Object[0]));
            // 关闭页面
            view.close();
        }
        // Runs after the save block whether or not the save returned objects. In the success case
        // it runs after the view has already been closed.
        updateQuoteBill(inquiryBill);
    }

    private void updateQuoteBill(DynamicObject inquiryBill) {
        String billno = inquiryBill.getString("billno");
        // Quote bills are found by the inquiry's billno. Only those whose turns equals the
        // inquiry's current round take the new end date, but every returned bill is saved.
        int turns = inquiryBill.getInt("turns");
        List<String> billnos = new ArrayList<>();
        billnos.add(billno);
        DynamicObject[] quoteBills = InquiryUtil.getNormalQuoteBillByInquiryBill(billnos);
        for (DynamicObject quoBill : quoteBills) {
            if (turns == quoBill.getInt("turns")) {
                quoBill.set("enddate", inquiryBill.getDate("enddate"));
            }
        }
        SaveServiceHelper.save(quoteBills);
    }

    /**
     * 根据询价ID，修改通知单的日期
     * @param inquiryId
     * @param oldDeadLine
     */
    private void updateNoticeDate(Long inquiryId,Date oldDeadLine) {
        /** 查找询价单下游的通知单（条件：通知单截止日期与原截止日期一致） */
        Map<String, HashSet<Long>> targetDataMap = BFTrackerServiceHelper.findTargetBills("sou_inquiry",new Long[]{inquiryId});
        // Only downstream sou_notice bills are used; when none are linked, nothing is loaded or
        // saved.
        Set<Long> noticeSet = targetDataMap.get("sou_notice");
        if (null != noticeSet) {
            Object alertDate = this.getModel().getValue("alertdate");
            String selectProperties = "id,duedate";
            QFilter filter = new QFilter ("id", "in", noticeSet);
            // With a known old deadline, only notices whose duedate still equals it are moved;
            // with a null one, every linked notice gets the new date. For example, with an old
            // deadline on the 5th and notices due on the 5th and the 7th, only the first changes.
            if (oldDeadLine != null) {
                filter.and("duedate", "=", oldDeadLine);
            }
            //加载通知单集合
            DynamicObject[] noticeObjs = BusinessDataServiceHelper.load("sou_notice", selectProperties, new QFilter[]{filter});
            for(int i = 0; i < noticeObjs.length; i++){
                DynamicObject noticeObj = noticeObjs[i];
                noticeObj.set("duedate",alertDate);
            }
            //保存
            SaveServiceHelper.save(noticeObjs);
        }
    }

    /**
     * 获取询价单dy
     * @return DynamicObject
     */
    private DynamicObject getSouInquiryBill() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object inquiryBillIdObj = param.get("billid");
        // A missing billid returns null, which confirmAlert reports as an inquiry that was not
        // found.
        if (inquiryBillIdObj == null) {
            return null;
        }
        QFilter qFilter = new QFilter("id", "=", inquiryBillIdObj);
        // Loads only the fields the update reads or writes, including the supplier and log entry
        // fields matched by round.
        String selectFields = "id,billno,enddate,bizstatus,turns,entryentity.canshow,entryentity.deadline,entryentity.entryturns,entrylog.turns_log,entrylog.logdeadline";
        return BusinessDataServiceHelper.loadSingle("sou_inquiry", selectFields, new QFilter[]{qFilter});
    }
}
