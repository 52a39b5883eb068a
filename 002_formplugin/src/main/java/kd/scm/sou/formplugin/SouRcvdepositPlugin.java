/*
 * Backs the form that records which suppliers of a bidding bill have paid their deposit. When the
 * form is created, it loads the bill whose id arrives in the custom parameter "bidBillId" and
 * fills the grid entryentity with the suppliers whose quote entries have the status that the
 * bill's check type calls for. The "confirm" operation loads the same bill again and copies each
 * grid row's deposit checkbox back onto the matching supplier quote entries. It then saves the
 * bill and closes the form. Both paths depend on that parameter; without it, nothing is shown and
 * nothing is saved.
 */
package kd.scm.sou.formplugin;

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
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * @descripton:竞价项目收取保证金单据插件
 */
public class SouRcvdepositPlugin extends AbstractFormPlugin {

    /**
     * Key of the supplier quote entry collection on the bidding bill; it is read when the grid is
     * filled and written when deposits are confirmed.
     */
    private final static String SUPQUOENTRY = "supquoentry";
    /**
     * Operation key that beforeDoOperation sends to confirmDeposit.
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
        // A missing id gives null, so bindData leaves the grid as it is and confirmDeposit does
        // nothing; a value that is not a number makes Long.parseLong throw.
        if (bidBillIdObj == null) {
            return null;
        }
        long bidBillIdLong = Long.parseLong(bidBillIdObj.toString());
        // The filter is a field-to-operator-to-value map, for example id 123 becomes {"id": {"=":
        // 123}}.
        Map<String, Map<String, Object>> params = new HashMap<>(2);
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("=", bidBillIdLong);
        params.put("id", idMap);
        String selectFields = DynamicObjectUtil.getSelectfields("sou_bidbill",false);
        // Adds the supquoentry entry fields to the header fields, so setSupInfo can read
        // supentrystatus, entrysupplier and suppaydate.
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
        // Clears the old rows first so that binding again does not append duplicate suppliers.
        model.deleteEntryData("entryentity");
        String checktype = souBidBill.getString("checktype");
        // Walks the entries from last to first, so the grid order is the reverse of the entry
        // order: matching entries 0, 1 and 2 become grid rows 0, 1 and 2 filled from entries 2, 1
        // and 0.
        for (int j = quoCols.size() - 1; j >= 0; j--) {
            DynamicObject quoCol = quoCols.get(j);
            String supentrystatus = quoCol.get("supentrystatus").toString();
            DynamicObject quoSupplier = quoCol.getDynamicObject("entrysupplier");
            // A check type of "2" lists suppliers still in BEEXAMINING; any other check type lists
            // suppliers in BEENEXAMINED.
            if ("2".equals(checktype)) {
                if (SupBidStatusEnum.BEEXAMINING.getVal().equals(supentrystatus)) {
                    i = setSupplier(i, ts, quoCol, quoSupplier);
                }
            } else {
                if (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)) {
                    i = setSupplier(i, ts, quoCol, quoSupplier);
                }
            }
        }
        model.batchCreateNewEntryRow("entryentity", ts);
    }

    /**
     * 设置供应商
     */
    private int setSupplier(int i, TableValueSetter ts, DynamicObject quoCol, DynamicObject quoSupplier) {
        ts.set("supplier", quoSupplier.getPkValue(), i);
        if (quoCol.getDate("suppaydate") == null) {
            ts.set("depositstatus", Boolean.FALSE, i);
            ts.set("deposittime", null, i);
        } else {
            ts.set("depositstatus", Boolean.TRUE, i);
            ts.set("deposittime", quoCol.getDate("suppaydate"), i);
        }
        i++;
        return i;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();

        switch (operateKey) {
            case CONFIRM:
                confirmDeposit();
                break;
            default:
                break;
        }
    }

    /**
     * 确定收取保证金
     */
    private void confirmDeposit() {
        // Loads the bill from storage again instead of keeping the one used at creation, so the
        // write-back starts from the persisted state.
        DynamicObject souBidBill = getSouBidBill();
        IDataModel model = this.getModel();
        DynamicObjectCollection cols = model.getEntryEntity("entryentity");
        if (souBidBill != null) {
            DynamicObjectCollection supCols = souBidBill.getDynamicObjectCollection(SUPQUOENTRY);
            // Matches grid rows to quote entries by comparing supplier primary keys as strings, so
            // every quote entry of that supplier is updated.
            for (DynamicObject col : cols) {
                DynamicObject supplier = (DynamicObject) col.get("supplier");
                boolean isRecDeposit = col.getBoolean("depositstatus");
                for (DynamicObject supCol : supCols) {
                    DynamicObject entrySup = supCol.getDynamicObject("entrysupplier");
                    if (entrySup.getPkValue().toString().equals(supplier.getPkValue().toString())) {
                        // A checked row sets the status to RECEIPTDEPOSIT and stamps the current
                        // user and time. An unchecked row clears the payer and pay date but leaves
                        // supentrystatus unchanged.
                        if (isRecDeposit) {
                            supCol.set("supentrystatus", SupBidStatusEnum.RECEIPTDEPOSIT.getVal());
                            supCol.set("suppay", RequestContext.get().getUserId());
                            supCol.set("suppaydate", TimeServiceHelper.now());
                        } else {
                            supCol.set("suppay", null);
                            supCol.set("suppaydate", null);
                        }
                    }
                }
            }
            // The whole bill is saved once after all rows are applied, and the form then closes;
            // if the bill was not found, nothing is saved and the form stays open.
            SaveServiceHelper.save(souBidBill.getDynamicObjectType(), new Object[]{souBidBill});
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }
}
