/*
 * Backs the form that records deposit refunds to the suppliers of a bidding bill. On creation, it
 * loads the bill named by the custom parameter "bidBillId" and lists in entryentity each supplier
 * whose deposit has a pay date but no return date. The "confirm" operation loads the bill again,
 * stamps the return user and time on the quote entries of every checked supplier, saves the bill
 * and closes the form. Unchecked rows leave the bill untouched.
 */
package kd.scm.sou.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * @descripton:竞价项目退还保证金单据插件
 */
public class SouRetdepositPlugin extends AbstractFormPlugin {

    /**
     * Key of the supplier quote entry collection, read when listing suppliers and written when
     * refunds are confirmed.
     */
    private final static String SUPQUOENTRY = "supquoentry";
    /**
     * Operation key that beforeDoOperation sends to confirmRetDeposit.
     */
    private final static String CONFIRM = "confirm";

    @Override
    public void afterCreateNewData(EventObject e) {
        bindData();
    }

    /**
     * 绑定数据
     */
    private void bindData() {
        DynamicObject souBidBill = getSouBidBill();
        if (souBidBill == null) {
            return;
        }
        setSupInfo(souBidBill);
    }

    /**
     * 获取竞价单据
     */
    private DynamicObject getSouBidBill() {
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object bidBillIdObj = param.get("bidBillId");
        // Without the parameter the method returns null, and both the grid fill and the confirm
        // step are skipped.
        if (bidBillIdObj == null) {
            return null;
        }
        // Builds the id equality filter in the operator-map form, such as {"id": {"=": 123}}.
        Map<String, Map<String, Object>> params = new HashMap<>(2);
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("=", Long.parseLong(bidBillIdObj.toString()));
        params.put("id", idMap);
        String selectFields = DynamicObjectUtil.getSelectfields("sou_bidbill",false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", "supquoentry",false);
        DynamicObject[] objs = ORMUtil.load("sou_bidbill", selectFields, params);
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * 设置供应商信息
     */
    private void setSupInfo(DynamicObject souBidBill) {
        DynamicObjectCollection quoCols = souBidBill.getDynamicObjectCollection(SUPQUOENTRY);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter ts = new TableValueSetter();
        int i = 0;
        // Removes the existing rows so that binding again does not duplicate suppliers.
        model.deleteEntryData("entryentity");
        // Iterates in reverse, so the grid lists the entries in the opposite of their stored
        // order. Only the supplier column is filled; the refund checkbox starts at its default.
        for (int j = quoCols.size() - 1; j >= 0; j--) {
            DynamicObject quoCol = quoCols.get(j);
            Date supreturndate = quoCol.getDate("supreturndate");
            Date suppaydate = quoCol.getDate("suppaydate");
            // A deposit that was paid and not yet returned is listed. One that was paid and
            // already returned, or never paid, is skipped, so a supplier refunded by an earlier
            // confirm does not appear again.
            if (suppaydate != null && supreturndate == null) {
                DynamicObject quoSupplier = quoCol.getDynamicObject("entrysupplier");
                ts.set("supplier", quoSupplier.getPkValue(), i);
                i++;
            }
        }
        model.batchCreateNewEntryRow("entryentity", ts);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();

        switch (operateKey) {
            case CONFIRM:
                confirmRetDeposit();
                break;
            default:
                break;
        }
    }

    /**
     * 确定退还保证金
     */
    private void confirmRetDeposit() {
        // Loads the bill afresh so that the return stamps apply to the stored state.
        DynamicObject souBidBill = getSouBidBill();
        IDataModel model = this.getModel();
        DynamicObjectCollection cols = model.getEntryEntity("entryentity");
        if (souBidBill != null) {
            DynamicObjectCollection supCols = souBidBill.getDynamicObjectCollection(SUPQUOENTRY);
            for (DynamicObject col : cols) {
                DynamicObject supplier = (DynamicObject) col.get("supplier");
                boolean isRetDeposit = col.getBoolean("depositstatus");
                for (DynamicObject supCol : supCols) {
                    DynamicObject entrySup = supCol.getDynamicObject("entrysupplier");
                    // Unchecked rows never match; checked rows update every quote entry whose
                    // supplier key, compared as a string, equals the row's supplier.
                    if (isRetDeposit && entrySup.getPkValue().toString().equals(supplier.getPkValue().toString())) {
                        supCol.set("supreturn", RequestContext.get().getUserId());
                        supCol.set("supreturndate", TimeServiceHelper.now());
                    }
                }
            }
            // The bill is saved once after all rows are processed and the form then closes; if the
            // bill was not found, neither happens.
            SaveServiceHelper.save(souBidBill.getDynamicObjectType(), new Object[]{souBidBill});
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }
}
