/*
 * Drives the supplier replenishment grid. The supplier selector hides suppliers that were passed
 * in or are already entered. Adding a row through the newentry operation opens the selector on
 * that row, using a page cache flag set in beforeDoOperation and read in afterAddRow. Confirm
 * checks permission rules first and afterwards adds the entered suppliers to the inquiry bill.
 */
package kd.scm.sou.formplugin.edit;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.common.SouPermUtil;

/**
 * 补录供应商
 */
public class SouReplenishSupplierEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Routes the supplier field's selector event to beforeF7Select.
		BasedataEdit suppliernumber = (BasedataEdit) this.getControl("suppliernumber");
		if (suppliernumber != null) {
			suppliernumber.addBeforeF7SelectListener(this::beforeF7Select);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		// 供应商F7弹框，排除已有的供应商
		if ("suppliernumber".equals(name)) {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// 设置供应商准入组织标准
			GroupStandardUtil.getSupplierGroupStandard(showParameter);
			showParameter.setCustomParam("setSupStatusShowAll", "true");
			JSONArray passedSupplierIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("supplierIds");
			// Exclusion happens only when the opener passed supplierIds; grid rows with no
			// supplier chosen (id 0) add nothing.
			if (passedSupplierIds != null) {
				Set<Long> supplierIds = new HashSet<>(passedSupplierIds.toJavaList(Long.class));
				DynamicObjectCollection entrysupplier = this.getModel().getDataEntity(true)
						.getDynamicObjectCollection("entrysupplier");
				entrysupplier.stream().forEach(info -> {
					if (info.getLong("suppliernumber_id") != 0) {
						supplierIds.add(info.getLong("suppliernumber_id"));
					}
				});
				if (!supplierIds.isEmpty()) {
					// Both passed and entered ids are excluded, so a supplier cannot be picked
					// twice.
					showParameter.getListFilterParameter().getQFilters()
							.add(new QFilter("id", "not in", supplierIds));
				}
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		String operate = ((AbstractOperate) args.getSource()).getOperateKey();
		if ("newentry".equals(operate)) {
			// Only rows added through newentry set this flag; rows added any other way do not open
			// the selector.
			this.getView().getPageCache().put("suppliernumber", "1");
		} else if ("confirm".equals(operate)) {
			// 权限规则校验
			boolean rulePassed = SouPermUtil.validateRule(this.getView(), this.getModel().getDataEntity(true), null,
					new HashMap<>());
			if (!rulePassed) {
				// A failed rule check cancels confirm, so the operation does not proceed.
				args.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		String name = e.getEntryProp().getName();
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		if ("entrysupplier".equals(name)) {
			openF7Form(rowDataEntities, "suppliernumber");
		}
	}

	private void openF7Form(RowDataEntity[] rowDataEntities, String fieldKey) {
		// Only the first added row gets its selector clicked, and the flag is cleared so later
		// rows do not reopen it.
		if (rowDataEntities.length > 0) {
			RowDataEntity entitie = rowDataEntities[0];
			String firstF7 = this.getView().getPageCache().get(fieldKey);
			if (StringUtils.isNotEmpty(firstF7)) {
				// 表格触发新增行后主动打开供应商F7
				BasedataEdit entrySupplier = (BasedataEdit) this.getView().getFlexControl(fieldKey,
						entitie.getRowIndex());
				entrySupplier.click();
				this.getView().getPageCache().remove(fieldKey);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operate = ((AbstractOperate) args.getSource()).getOperateKey();
		if ("confirm".equals(operate)) {
			// 获取询价单
			DynamicObject souInquiryBill = SouPermUtil.getSouInquiryBill(this.getView());
			if (souInquiryBill != null) {
				// The inquiry's current turn and the grid rows go to dealQuoteSupplier, then the
				// inquiry bill is saved; nothing happens if no inquiry bill is found.
				String turns = souInquiryBill.getString("turns");
				DynamicObjectCollection entry = this.getModel().getDataEntity(true)
						.getDynamicObjectCollection("entrysupplier");
				SouCommonUtil.dealQuoteSupplier(souInquiryBill, entry, turns, 20);
				SaveServiceHelper.save(new DynamicObject[] { souInquiryBill });
			}
		}
	}
}
