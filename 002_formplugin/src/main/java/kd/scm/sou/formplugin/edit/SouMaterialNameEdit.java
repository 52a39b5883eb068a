/*
 * Before the bill's data is bound, fills any blank material-name text in the material entry,
 * entryentity and entryentity2 from the linked material's localized name. It first checks that
 * each entry and its two fields exist on the form. On inquiry and bid bills, a material-entry row
 * with a source entry id also disables the business type and bill type fields.
 */
package kd.scm.sou.formplugin.edit;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

import org.apache.commons.lang.StringUtils;

/**
 * description: 物料名称相关表单插件
 * 
 */
public class SouMaterialNameEdit extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        final DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        final String entityId =  this.getView().getEntityId();
        // 询价单和招标单有源单分录时锁定单据类型和业务类型
        boolean lockOnSourceEntry = "sou_inquiry".equals(entityId) || "sou_bidbill".equals(entityId);
        if (properties.containsKey("materialentry")) {
            final DynamicObjectCollection rows = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
            final DataEntityPropertyCollection entrysPro = rows.getDynamicObjectType().getProperties();
            if (entrysPro.containsKey("materialnametext") && entrysPro.containsKey("material"))
                dealMaterialName(rows, "materialnametext", "material",lockOnSourceEntry);
        }

        if (properties.containsKey("entryentity")) {
            final DynamicObjectCollection rows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            final DataEntityPropertyCollection entrysPro = rows.getDynamicObjectType().getProperties();
            if (entrysPro.containsKey("materialnametext") && entrysPro.containsKey("material"))
                dealMaterialName(rows, "materialnametext", "material",false);
        }

        if (properties.containsKey("entryentity2")) {
            final DynamicObjectCollection rows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity2");
            final DataEntityPropertyCollection entrysPro = rows.getDynamicObjectType().getProperties();
            if (entrysPro.containsKey("quotematerialnametext") && entrysPro.containsKey("quotematerial"))
                dealMaterialName(rows, "quotematerialnametext", "quotematerial",false);
        }
    }

    protected void dealMaterialName(final DynamicObjectCollection entrys, final String materialNameText,
                                    final String materialKey,final boolean lockOnSourceEntry) {
        // Ensures the two fields are disabled at most once per call, even when many rows have a
        // source entry.
        boolean notLockedYet = true;
        for (final DynamicObject entry : entrys) {
            final String localeValue = entry.getString(materialNameText);
            // Text already present is kept; only blank text on a row that has a material is
            // filled.
            if (StringUtils.isBlank(localeValue) && !Objects.isNull(entry.getDynamicObject(materialKey))) {
                final DynamicObject material = entry.getDynamicObject(materialKey);
                entry.set(materialNameText, material.getLocaleString("name").getLocaleValue());
            }
            // 有源单分录时锁定业务类型和单据类型
            if (lockOnSourceEntry) {
                final String srcentryid = entry.getString("srcentryid");
                if (StringUtils.isNotBlank(srcentryid) && notLockedYet) {
                    this.getView().setEnable(false, new String[] {"businesstype"});
                    this.getView().setEnable(false, new String[] {"billtype"});
                    notLockedYet = false;
                }
            }
        }
    }


}
