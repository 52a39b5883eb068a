/*
 * Backs the filter dialog of the sourcing quote comparison assistant. A new form gets a default
 * start date. The purchasing-organization picker lists only organizations the user may use for
 * both quotes and inquiries. A date change that puts the start after the end is undone with a
 * message. When the query operation runs, the filled-in filter values are collected into a map and
 * handed back to the opening form, and then the dialog closes.
 */
package kd.scm.sou.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.OrgUtil;

/**
 * 寻源报价比价小助手过滤条件 
 *
 */
public class SouCompareAssistantQueryPlugin extends AbstractFormPlugin {
	private final static String BAR_QUERY = "bar_query";
	private static final String OP_QUERY = "query";

	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		IDataModel model = this.getModel();
		// 默认值
		model.setValue("fromdate", DateUtil.getPreviousSomeMonth(new Date(), 3));
	}
	
	@Override 
	public void registerListener(EventObject e) {
	    super.registerListener(e);
	    // Makes this plugin receive item clicks from the toolbarap toolbar.
	    this.addItemClickListeners("toolbarap");
	    
	    BasedataEdit org = (BasedataEdit)this.getControl("purorg");
	    org.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                // 采购组织包含询价单和报价单主组织用户有权限的组织
                String quoteId = "sou_quote";
                String inquiryId = "sou_inquiry";
                List<Long> quotePermissionOrgs = OrgUtil.getAllPurPermssionOrgs(quoteId);
                List<Long> inquiryPermissionOrgs = OrgUtil.getAllPurPermssionOrgs(inquiryId);
                // retainAll keeps in the quote list only the ids that are also in the inquiry
                // list, and it changes that list in place. An organization with quote permission
                // but no inquiry permission, or the reverse, is therefore left out of the picker.
                quotePermissionOrgs.retainAll(inquiryPermissionOrgs);
                //为下拉框增加过滤条件
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", quotePermissionOrgs));
            }
        });
	}
	
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		
		// The source is cast to AbstractOperate to read the key. Only the query operation is
		// handled; any other key passes through with nothing done.
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		Map<String, Object> returnData = new HashMap<>();

		IFormView view = this.getView();
		if (OP_QUERY.equals(operateKey)) {
			
			// 获取实体属性
			DataEntityPropertyCollection propertiesentity = this.getModel().getDataEntity().getDataEntityType().getProperties();
			// Walks every property of the form's data type, but only the keys named in the switch
			// are passed on. Null values are skipped, so an empty filter field is absent from the
			// map rather than mapped to null.
			for(IDataEntityProperty iDataEntityProperty : propertiesentity) {
				String nameKey = iDataEntityProperty.getName();
				// 获取模型值
				Object value = this.getModel().getValue(nameKey);
				
				if( null != value) {
					// 某些控件值类型转换、传递值
					switch (nameKey) {
						case "inquiryno":
						case "quotenum":
						case "monthnum":
						case "inquirytitle":
						case "maxcount":
							returnData.put(nameKey, value);
							break;
						// Dates are sent as strings from DateUtil.date2str with a null pattern, so
						// the parent receives text rather than Date objects.
						case "fromdate":
							returnData.put(nameKey, DateUtil.date2str((Date) value, null));
							break;
						case "enddate":
							returnData.put(nameKey,DateUtil.date2str((Date) value, null) );
							break;
						// The organization is added twice: the whole object under purorg and its
						// id alone under org.
						case "purorg":
							returnData.put(nameKey, value);
							// 采购组织传值是org
							Object orgId = ((DynamicObject)value).get("id");
							returnData.put("org", orgId);
							break;
						default:
					}
				}
			}
			
			// The map goes back to the form that opened this dialog before the dialog closes.
			view.returnDataToParent(returnData);
			view.close();
		}
	}
	

	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		IDataModel model = this.getModel();
		if ("fromdate".equals(fieldKey) || "enddate".equals(fieldKey)) {
			// 取出变更前的值，如果判断出错，可以赋予变更前的值
			Date oldDate = (Date) e.getChangeSet()[0].getOldValue();
			// 取出选择框的值
			Date from = (Date) model.getValue("fromdate");
			Date end = (Date) model.getValue("enddate");
			
			if (from != null && end != null) {
				// If either date is empty, no check is made. For example, from 10 May with end 1
				// May is rejected, while equal dates pass because after is strict.
				if (from.after(end)) {
					// This rolls back the changed date to its value before the change. It fires this
					// handler again, which stops once the restored range is empty or in order.
					model.setValue(fieldKey, oldDate);
					this.getView().showMessage(ResManager.loadKDString("起始日期不能晚于结束日期", "SouCompareAssistantQueryPlugin_0", "scm-sou-formplugin", new Object[0]));
				}
			}
		}
	}
	
}
