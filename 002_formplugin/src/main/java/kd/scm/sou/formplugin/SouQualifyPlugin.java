/*
 * Runs supplier prequalification for a sou_bidbill. On new data it loads the bill named by the
 * bidBillId custom parameter with its supquoentry rows. Suppliers awaiting review are listed in
 * entryentity, each with result "A". On the confirm operation it reloads the bill and copies each
 * row's result onto the matching supplier entries with the auditor and time. The bid status
 * advances when no row is left at "A", and then the bill is saved and the view closed.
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
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * 寻源协同平台，招标单，供应商资格预审
 *
 */
public class SouQualifyPlugin extends AbstractFormPlugin {
	private static final String SUPQUOENTRY = "supquoentry";
	private static final String CONFIRM = "confirm";

	@Override
	public void afterCreateNewData(EventObject e) {
		bindData();
	}
	
	private void bindData() {
		DynamicObject souBidBill = getSouBidBill();
		if (souBidBill == null) {
			return;
		}
		setSupInfo(souBidBill);
	}

	private DynamicObject getSouBidBill() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String,Object> param = parameter.getCustomParams();
		Object bidBillIdObj = param.get("bidBillId");
		if (bidBillIdObj == null) {
			return null;
		} else {
			Map<String,Map<String,Object>> params = new HashMap<>(2);
			Map<String,Object> idMap = new HashMap<>(1);
			idMap.put("=", Long.parseLong(bidBillIdObj.toString()));
			params.put("id", idMap);

			String selectFields = DynamicObjectUtil.getSelectfields("sou_bidbill", false);
			// Appends the supquoentry fields to the header field list so the entries load with the
			// bill.
			selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", SUPQUOENTRY, false);
			
			DynamicObject[] objs = ORMUtil.load("sou_bidbill", selectFields, params);
			return objs.length == 0 ? null : objs[0];
		}
	}

	private void setSupInfo(DynamicObject souBidBill) {
		DynamicObjectCollection quoCols = souBidBill.getDynamicObjectCollection(SUPQUOENTRY);
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		TableValueSetter ts = new TableValueSetter();
		int i=0;
		model.deleteEntryData("entryentity");
		// Walks the entries from last to first, so rows appear in reverse order. The counter i
		// counts only chosen entries, keeping the row indexes contiguous: with five entries where
		// entries 4 and 1 qualify, they become rows 0 and 1.
		for (int j=quoCols.size()-1;j>=0;j--) {
			DynamicObject quoCol = quoCols.get(j);
			DynamicObject quoSupplier = quoCol.getDynamicObject("entrysupplier");
			String supEntryStatus = quoCol.getString("supentrystatus");
			
			//待审核的供应商，或需资审且尚未审核的供应商，列入资格预审
			Date supauditdate = quoCol.getDate("supauditdate");
			String checktype = souBidBill.getString("checktype");
			// An entry is listed when its status is BEEXAMINING, or when checktype is "2" and it
			// has no audit date yet.
			if (supEntryStatus.equals(SupBidStatusEnum.BEEXAMINING.getVal())
					|| (("2".equals(checktype)) && supauditdate == null)) {
				ts.set("qualifyresult", "A", i);
				ts.set("supplier", quoSupplier.getPkValue(), i);
				i++;
			}
		}
		// All chosen rows are created in one batch after deleteEntryData has cleared the old ones.
		model.batchCreateNewEntryRow("entryentity", ts);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs event) {
		super.beforeDoOperation(event);
		String operateKey = ((AbstractOperate)event.getSource()).getOperateKey();
		switch (operateKey) {
			case CONFIRM:
				// Runs directly inside beforeDoOperation, with no confirmation prompt.
				this.confirmQualify();
				break;
			default :
				break;
		}
	}
	
	private void confirmQualify() {
		DynamicObject souBidBill = getSouBidBill();
		IDataModel model = this.getModel();
		DynamicObjectCollection cols = model.getEntryEntity("entryentity");
		DynamicObjectCollection supCols = souBidBill.getDynamicObjectCollection(SUPQUOENTRY);
		boolean isConvertStatus = true;
		String bidstatus = souBidBill.getString("bidstatus");
		// Rows are matched to entries by comparing primary keys as strings, so one row updates
		// every entry for the same supplier.
		for (DynamicObject col : cols) {
			DynamicObject supplier = (DynamicObject) col.get("supplier");
			String qualifyResult = col.getString("qualifyresult");
			for (DynamicObject supCol : supCols) {
				DynamicObject entrySup = supCol.getDynamicObject("entrysupplier");
				if (entrySup.getPkValue().toString().equals(supplier.getPkValue().toString())) {
					// Result "A" leaves the entry untouched (continue skips the audit stamp) and
					// blocks the bid status change. "B" sets BEENEXAMINED and "C" sets
					// HAVEREFUSED. Any other value still stamps the auditor and date without
					// changing the status.
					if (qualifyResult.equals("A")) {
						isConvertStatus = false;
						continue;
					} else if (qualifyResult.equals("B")){
						supCol.set("supentrystatus", SupBidStatusEnum.BEENEXAMINED.getVal());
					} else if (qualifyResult.equals("C")){
						supCol.set("supentrystatus", SupBidStatusEnum.HAVEREFUSED.getVal());
					}
					supCol.set("supaudit", RequestContext.get().getUserId());
					supCol.set("supauditdate", TimeServiceHelper.now());
				}
			}
		}
		// The bid moves to BEENEXAMINED only when no row is "A" and the current status is null,
		// ENROLMENT or DEADLINE.
		if (isConvertStatus && (bidstatus == null || BidStatusEnum.ENROLMENT.getVal().equals(bidstatus) || BidStatusEnum.DEADLINE.getVal().equals(bidstatus))) {
			souBidBill.set("bidstatus", BidStatusEnum.BEENEXAMINED.getVal());
		}
		// The bill is saved whether or not any entry changed.
		SaveServiceHelper.save(souBidBill.getDynamicObjectType(), new Object[] {souBidBill});
		this.getView().close();
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
	}
}
