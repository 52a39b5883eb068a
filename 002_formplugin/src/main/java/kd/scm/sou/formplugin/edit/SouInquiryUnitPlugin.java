/*
 * Limits the unit picker of an inquiry material row to units tied to the row's material.
 * registerListener attaches beforeF7Select to the unit control. When the picker opens on a row
 * with no material, it shows a tip and cancels. Otherwise the list is filtered to the material's
 * base unit, the units at either end of any conversion involving that base unit, and the units
 * listed for the material in bd_multimeasureunit; only one unit may be picked.
 */
package kd.scm.sou.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *  询价   单位插件
 */
public class SouInquiryUnitPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit unit = (BasedataEdit) this.getControl("unit");
		if(unit != null)
			unit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		switch (name){
		    case "unit":
                int row = beforeF7SelectEvent.getRow();
                DynamicObject material = (DynamicObject) this.getModel().getValue("material",row);
                if(material == null ){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料信息", "SouInquiryEdit_31", "scm-sou-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                //单位，过滤
                 List<Object> ids = new ArrayList<>();
                // The list starts with only the base unit; the conversion query below is built
                // from this one-element list before more ids are added.
                ids.add(material.getLong("baseunit_id"));
                //查询 辅助单位转换
                QFilter qFilter=new QFilter("srcmuid", "in", ids);
                // Matches conversions where the base unit is either the source or the target.
                qFilter.or("desmuid", "in", ids);
                QFilter [] filters1 = new QFilter[]{qFilter};
                Map<Object, DynamicObject> activities = BusinessDataServiceHelper.loadFromCache("bd_measureunitconv", "srcmuid,desmuid,numerator, denominator, converttype",filters1);
                //拼接单位
                activities.forEach((key, info) ->{
                	ids.add(info.getLong("srcmuid_id"));
                	ids.add(info.getLong("desmuid_id"));
                });

                QFilter[] filters = new QFilter[]{new QFilter("materialid", "=", material.getPkValue())};
                String selectFields = "id,measureunitid.id";
                // Adds the units registered specifically for this material, found by its primary
                // key.
                Map<Object, DynamicObject> multimeasureunits = BusinessDataServiceHelper.loadFromCache("bd_multimeasureunit", selectFields, filters);
                multimeasureunits.forEach((key, info) -> {
                    ids.add(info.getLong("measureunitid.id"));
                });
               // The picker lists only units whose id is in the collected set.
               showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
               showParameter.setMultiSelect(false);
               break;
            default:
               break;
        }
	}
}
