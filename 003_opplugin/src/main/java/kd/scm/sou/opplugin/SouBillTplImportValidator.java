/*
 * Validates the material lines of imported inquiry and bid bills in two passes over all bills. The
 * first pass collects unit, material and base-unit ids and checks each line's line type against
 * the material's business attributes. Three batched lookups then build the set of usable units,
 * the unit conversion links and each material's extra measure units. The second pass checks every
 * line's unit against them. validate must call initBillFieldKeys first, because the entry
 * collection key is set there from the entity key.
 */
package kd.scm.sou.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SouBillTplImportValidator extends AbstractValidator {

   /**
    * Key of the line entry collection; it stays empty unless initBillFieldKeys matches the entity
    * key.
    */
   private String materialEntry = "";
   
   
   private void initBillFieldKeys() {
       String entityKey = this.getEntityKey();
       if("sou_inquiry".equals(entityKey) || "sou_bidbill".equals(entityKey)) {
           this.materialEntry = "materialentry";
       }
   }
    @Override
    public void validate() {

    	this.initBillFieldKeys();
    	
        // These ids are gathered across all bills so that each lookup below runs once per batch
        // rather than once per line.
        Set<Long> materialIds = new HashSet(1024);
        Set<Long> materialUnitIds = new HashSet(1024);
        Set<Long> unitIds = new HashSet(1024);
        Set<Long> lineTypeIds = new HashSet(1024);

        // 业务属性属于物料的行类型
        QFilter qFilter = new QFilter("serviceattribute.entity.number","=","bd_material");
        // Only line types whose business attribute is the material entity are kept;
        // checkMaterialLineType skips lines with any other line type.
        DynamicObjectCollection lineTypeCol = QueryServiceHelper.query("bd_linetype", "id", qFilter.toArray());
        for (DynamicObject lineType : lineTypeCol) {
            lineTypeIds.add(lineType.getLong("id"));
        }

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection(this.materialEntry);
            for (DynamicObject entry : materialentry) {
                DynamicObject unitDyn = entry.getDynamicObject("unit");
                // A missing unit is added as id 0; the missing unit itself is reported in the
                // second pass by checkMaterialUnit.
                Long unitId = unitDyn != null ? unitDyn.getLong("id"):0L;
                unitIds.add(unitId);
                DynamicObject lineType = entry.getDynamicObject("linetype");
                DynamicObject materialDyn = entry.getDynamicObject("material");
                // Lines without a material get neither check, because checkMaterialUnit also
                // returns early for them.
                if(null==materialDyn){
                    continue;
                }
                long materialId = materialDyn.getLong("id");
                materialIds.add(materialId);
                Long materialUnitId = materialDyn.getDynamicObject("baseunit").getLong("id");
                materialUnitIds.add(materialUnitId);
                
                checkMaterialLineType(dataEntity, lineType, materialDyn, lineTypeIds);
            }
        }

        // All three lookups need the ids from the first pass and must finish before the second
        // pass reads them.
        Set<Long> cacheUnits = cacheUnits(unitIds);
        Map<Long, Set<Long>> unitConvsMap = cacheUnitConvs(materialUnitIds, unitIds);
        Map<Long, Set<Long>> materialUnitsMap = cacheMaterialUnits(materialIds);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection(this.materialEntry);
            for (DynamicObject entry : materialentry) {

            	checkMaterialUnit(entry, dataEntity, cacheUnits, unitConvsMap, materialUnitsMap);
            }
        }

    }

    /**
     * Groups multi-unit records by material, since each record links one material to one measure
     * unit; for example, records (M1,U2) and (M1,U3) give {M1=[U2,U3]}.
     */
    private Map<Long, Set<Long>> cacheMaterialUnits(Set<Long> materialIds) {
        Map<Long, Set<Long>> map = new HashMap<>(1024);
        QFilter[] filters = new QFilter[]{new QFilter("materialid", "in", materialIds)};
        String selectFields = "id,materialid.id,measureunitid.id";
        Map<Object, DynamicObject> multimeasureunits = BusinessDataServiceHelper.loadFromCache("bd_multimeasureunit", selectFields, filters);

        for (Map.Entry<Object, DynamicObject> entry : multimeasureunits.entrySet()) {
            DynamicObject value = entry.getValue();
            long materialId = value.getLong("materialid.id");
            long measureunitid = value.getLong("measureunitid.id");
            Set<Long> existMaterial = map.get(materialId);
            if(existMaterial == null){
                existMaterial = new HashSet<>(1024);
            }
            existMaterial.add(measureunitid);
            map.put(materialId,existMaterial);
        }
        return map;
    }

    /**
     * The material's business attribute ids are collected first. A null line type raises no error,
     * and a line type outside lineTypeIds returns early. An error is added only when a
     * material-type line type's business attribute is not among the material's own.
     */
    private void checkMaterialLineType(ExtendedDataEntity dataEntity, DynamicObject lineType, DynamicObject materialDyn, Set<Long> lineTypeIds) {
        DynamicObjectCollection serviceAttributes;
        serviceAttributes = materialDyn.getDynamicObjectCollection("serviceattribute");
        //物料业务属性集合
        Set<Object> serviceAttributeList = new HashSet(serviceAttributes.size());
        for (DynamicObject serviceAttribute : serviceAttributes) {
            serviceAttributeList.add(serviceAttribute.get("fbasedataid_id"));
        }
        if (lineType != null && !lineTypeIds.contains(lineType.getLong("id"))){
            return;
        }
        if(lineType != null && !serviceAttributeList.contains(lineType.getDynamicObject("serviceattribute").getPkValue())){
            addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("引入的单据物料‘%1$s’的业务属性与行类型‘%2$s%3$s’的业务属性不相等，请检查后重新引入。",
                            "SouBillTplImportValidator_1", "scm-sou-opplugin",  new Object[0]),
                            materialDyn.get("number"), lineType.get("number"), lineType.get("name")));
        }
    }

    /**
     * Checks run in this order: no material means no check, a null unit is reported as missing,
     * and a unit outside cacheUnits is reported as nonexistent. A unit that differs from the
     * material's base unit must then be reachable by a conversion or listed among the material's
     * multi-units.
     */
    private void checkMaterialUnit(DynamicObject entry, ExtendedDataEntity dataEntity, Set<Long> cacheUnits, Map<Long, Set<Long>> unitConvsMap, Map<Long, Set<Long>> materialUnitsMap) {
        DynamicObject unitDyn = entry.getDynamicObject("unit");
        DynamicObject material = entry.getDynamicObject("material");
        if(null==material){
            return;
        }
        if (unitDyn == null) {
            addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("第%1$s行计量单位不存在",
            "SouBillTplImportValidator_0", "scm-sou-opplugin",  new Object[0]),
                            entry.get("seq")));
        } else {
            long materialId = material.getLong("id");
            Long unitId = unitDyn.getLong("id");
            String unitNum = unitDyn.getString("number");
            Long materialUnitId = material.getDynamicObject("baseunit").getLong("id");
                if (!cacheUnits.contains(unitId)) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("第%1$s行计量单位%2$s不存在",
                            "SouBillTplImportValidator_4", "scm-sou-opplugin",  new Object[0]),
                                    entry.get("seq"), unitNum));
                } else if (!unitId.equals(materialUnitId)) {
                    // Example: base unit A and line unit B pass if a conversion A↔B was stored in
                    // either direction, because cacheUnitConvs maps A to B as well as B to A.
                    if(!unitConvsMap.containsKey(materialUnitId) || !unitConvsMap.get(materialUnitId).contains(unitId)){
                        //物料单位与换算单位的map中不包含当次添加的单位，再去检查是否在物料多计量单位中

                        if(!materialUnitsMap.isEmpty()){
                            Set<Long> multiUnits = materialUnitsMap.get(materialId);
                            if(multiUnits!=null && multiUnits.contains(unitId)){
                                // Returning here skips the error for this line only; the other
                                // lines are checked by the caller's loop.
                                return;
                            }
                        }
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("第%1$s行计量单位不一致，请维护通用单位换算或维护该物料单位信息",
                                        "SouBillTplImportValidator_5", "scm-sou-opplugin", new Object[0]),
                                        entry.get("seq")));
                    }
                }
            }
    }

    /**
     * Keeps only the collected ids of enabled units with status C. Any id not returned, including
     * the 0 placeholder, counts as nonexistent in checkMaterialUnit.
     */
    private Set<Long> cacheUnits(Set<Long> unitIds) {
        Set<Long> set = new HashSet(1024);
        DynamicObjectCollection unitDyns = QueryServiceHelper.query("bd_measureunits", "id", new QFilter[]{(new QFilter("id", "in", unitIds)).and(new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C")))});
        for (DynamicObject unitDyn : unitDyns) {
            set.add(unitDyn.getLong("id"));
        }
        return set;
    }

    private Map<Long, Set<Long>> cacheUnitConvs(Set<Long> materialUnitIds, Set<Long> unitIds) {
        Map<Long, Set<Long>> map = new HashMap<>(1024);
        // The two filters match a conversion stored in either direction between a base unit and a
        // line unit.
        QFilter qFilter1 = new QFilter("srcmuid", "in", materialUnitIds).and(new QFilter("desmuid", "in", unitIds));
        QFilter qFilter2 = new QFilter("srcmuid", "in", unitIds).and(new QFilter("desmuid", "in", materialUnitIds));
        DynamicObjectCollection unitConvs = QueryServiceHelper.query("bd_measureunitconv", "id,srcmuid,desmuid", new QFilter[]{qFilter1.or(qFilter2)});
        for (DynamicObject unitConv : unitConvs) {
            long srcmuId = unitConv.getLong("srcmuid");
            long desmuid = unitConv.getLong("desmuid");
            // Both directions are recorded so that the lookup by base unit in checkMaterialUnit
            // finds a conversion whichever unit was its source.
            fillUnitMap(map, srcmuId, desmuid);
            fillUnitMap(map, desmuid, srcmuId);
        }
        return map;
    }

    /**
     * Adds desmuid to the set for srcmuId, creating and storing the set on first use.
     */
    private void fillUnitMap(Map<Long, Set<Long>> map, long srcmuId, long desmuid) {
        Set<Long> set = map.get(srcmuId);
        if(set == null) {
            set = new HashSet(16);
            map.put(srcmuId, set);
        }
        set.add(desmuid);
    }
}
