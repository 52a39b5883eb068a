/*
 * Shows the quotes recorded on a sou_bidbill. On new data it loads the bill named by the bidBillId
 * custom parameter with its quoentry rows. Each quote is copied into entryentity with its
 * supplier, amount, time, material and the bill's currency. The material columns are shown only
 * when quotemode is "2".
 */
package kd.scm.sou.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * 寻源协同平台，招标单，展示报价供应商和报价情况
 *
 */
public class SouQuoViewPlugin extends AbstractFormPlugin {
	private static final String QUOENTRY = "quoentry";
	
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
			long bidBillIdLong = Long.parseLong(bidBillIdObj.toString());
			Map<String,Map<String,Object>> params = new HashMap<>(2);
			Map<String,Object> idMap = new HashMap<>(1);
			idMap.put("=", bidBillIdLong);
			params.put("id", idMap);
			
			String selectFields = DynamicObjectUtil.getSelectfields("sou_bidbill", false);
			// Appends the quoentry fields to the header field list so the quotes load with the
			// bill.
			selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", QUOENTRY, false);
			
			DynamicObject[] objs = ORMUtil.load("sou_bidbill", selectFields, params);
			return objs.length == 0 ? null : objs[0];
		}
	}
	
	private void setSupInfo(DynamicObject souBidBill) {
		DynamicObjectCollection quoCols = souBidBill.getDynamicObjectCollection(QUOENTRY);
		Long currId = souBidBill.getLong("curr_id");
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		TableValueSetter ts = new TableValueSetter();
		int i=0;
		model.deleteEntryData("entryentity");
		// Every entry is copied, from last to first. With three quotes, row 0 comes from entry 2
		// and row 2 from entry 0.
		for (int j=quoCols.size()-1;j>=0;j--) {
			DynamicObject quoCol = quoCols.get(j);
			DynamicObject quoSupplier = quoCol.getDynamicObject("quotesupplier");
			ts.set("supplier", quoSupplier.getPkValue(), i);
			ts.set("quoteamt", quoCol.get("quoteamount"), i);
			ts.set("quotetime", quoCol.getDate("quotedate"), i);
			long materialId = quoCol.getLong("quotematerial_id");
			ts.set("material", materialId, i);
			// Every row gets the same currency, the bill header's curr_id.
			ts.set("currency", currId, i);
			i++;
		}
		model.batchCreateNewEntryRow("entryentity", ts);
		String quotemode = souBidBill.getString("quotemode");
		// StringUtils.equals also handles a null quotemode, which hides the material columns.
		if (StringUtils.equals(quotemode, "2")) {
			this.getView().setVisible(true, new String[] {"material", "materialname"});
		} else {
			this.getView().setVisible(false, new String[] {"material", "materialname"});
		}
	}
}
