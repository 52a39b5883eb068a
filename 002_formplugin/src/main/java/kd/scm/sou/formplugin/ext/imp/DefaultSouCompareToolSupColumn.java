/*
 * Default supplier-column logic for the comparison tool. dealSupColumn fills one inquiry row's
 * supplier price columns from its quote_entry rows and records the lowest and highest price.
 * buildInquirySumColumns appends a summary row to inquiry_entry. That row holds each supplier's
 * total quohead_entry tax amount, rounded to the currency's amount precision.
 */
package kd.scm.sou.formplugin.ext.imp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.sdk.scm.sou.extpoint.ISouCompareToolSupColumn;

public class DefaultSouCompareToolSupColumn implements ISouCompareToolSupColumn {
    @Override
    public void dealSupColumn(List<String> supColumnInfo, Map<String,String> supColumnRelation,
            Map<String,BigDecimal> priceMap,DynamicObject addInquiry){
        // supColumnInfo is not checked here, unlike the other inputs.
        if(supColumnRelation == null||priceMap == null||addInquiry == null){
            return;
        }
        DynamicObjectCollection quoteEntries = addInquiry.getDynamicObjectCollection("quote_entry");
        // Seeded from the int limits, so prices 5 and 8 give min 5 and max 8. With no quote rows,
        // minprice1 stays Integer.MAX_VALUE and maxprice1 stays Integer.MIN_VALUE.
        BigDecimal minValue = new BigDecimal(Integer.MAX_VALUE);
        BigDecimal maxValue = new BigDecimal(Integer.MIN_VALUE);
        for(DynamicObject dynamicObject:quoteEntries){
            BigDecimal excludeunittax2 =  dynamicObject.getBigDecimal("excludeunittax2");
            // Keyed by supplier id string in the caller's map; a later row for the same supplier
            // overwrites an earlier price.
            priceMap.put(dynamicObject.getString("supplier2_id"),dynamicObject.getBigDecimal("excludeunittax2"));
            if(minValue.compareTo(excludeunittax2) > 0){
                minValue = excludeunittax2;
            }
            if(maxValue.compareTo(excludeunittax2) < 0){
                maxValue = excludeunittax2;
            }
        }
        for(String supColumn:supColumnInfo){
            String sPk = supColumnRelation.get(supColumn);
            // The text "null" marks a column with no supplier; a mapped supplier without a price
            // sets the column to null.
            if("null".equals(sPk)){
                continue;
            }
            BigDecimal supPrice = priceMap.get(sPk);
            addInquiry.set(supColumn,supPrice);
        }
        addInquiry.set("minprice1",minValue);
        addInquiry.set("maxprice1",maxValue);
    }

	@Override
	public void buildInquirySumColumns(IDataModel model, String sumTitle,
			Map<String, String> supColumnRelation, List<String> supColumns) {
        
        DynamicObjectCollection quoSumCols = model.getEntryEntity("quohead_entry");
        // 取显示数字小数
        DynamicObject curr = model.getDataEntity().getDynamicObject("curr");
        // Precision 6 applies when the bill has no currency.
        int scale = 6;
        if (curr != null) {
        	scale = curr.getInt("amtprecision");
        }
        // 计算供应金额
        Map<String,BigDecimal> supTotalAmountMap=new HashMap<>(8);
        for(DynamicObject quoSum:quoSumCols){
            DynamicObject supplier=quoSum.getDynamicObject("supplier4");
            // Rows without a supplier are summed together under "0".
            String supplierPkStr = "0";//空，用于合计废标明细厂家的合计金额
            if (null != supplier) {
            	supplierPkStr = String.valueOf(supplier.getPkValue());
            }
            BigDecimal amount = quoSum.getBigDecimal("sumtaxamount4");
            // Amounts accumulate per supplier: rows of 100 and 50 for one supplier total 150.
            if(null == supTotalAmountMap.get(supplierPkStr)){
                supTotalAmountMap.put(supplierPkStr,amount);
            } else {
                BigDecimal newAmount = supTotalAmountMap.get(supplierPkStr);
                newAmount = newAmount.add(amount);
                supTotalAmountMap.put(supplierPkStr,newAmount);
            }
        }
        // 新增合计行
        int count = model.getEntryRowCount("inquiry_entry");
        model.createNewEntryRow("inquiry_entry");
        model.setValue("inquiryno1", sumTitle, count);
        // 插入供应商金额
        for(String supColumn : supColumns){
            // String.valueOf turns a missing mapping into "null", which the next check skips.
            String supplierPk=String.valueOf(supColumnRelation.get(supColumn));
            if(supplierPk.equals("null")){
                continue;
            }
            BigDecimal amount = supTotalAmountMap.get(supplierPk);
            if(amount != null){
            	// Rounded half up to the amount precision, e.g. scale 2 and an amount of 12.345
            	// give 12.35.
            	model.setValue(supColumn, amount.setScale(scale, BigDecimal.ROUND_HALF_UP), count);
            }
        }
		
	}

}
