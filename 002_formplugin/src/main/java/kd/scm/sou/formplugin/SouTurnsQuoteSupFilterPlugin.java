/*
 * Builds and maintains a supplier grid ("entrysupplier") for one inquiry bill whose id arrives in
 * the "billid" custom parameter. loadFromCache reads the inquiry's supplier rows and their
 * confirmed quote amounts once, then keeps them as JSON in the page cache under the bill id.
 * afterCreateNewData fills the grid from that map and sorts it. Later supplier edits copy the
 * cached values for the chosen supplier into the row. The supplier picker hides suppliers already
 * in the grid.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;

public class SouTurnsQuoteSupFilterPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{
	@Override
	public void initialize() {
		// Registering here is what makes beforeF7Select run for the supplier field; without it the
		// picker would not exclude suppliers already in the grid.
		BasedataEdit supplier = this.getControl("suppliernumber");
		supplier.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String name = property.getName();
		switch(name){
		case "suppliernumber" :{
			ChangeData[] changeSet = e.getChangeSet();
			String billid = String.valueOf(this.getModel().getValue("billid"));
			// The cache is keyed by the bill id string, so this reuses the map built in
			// afterCreateNewData instead of querying again.
			Map<String, Map<String, Object>> cacheMap = loadFromCache(billid);
			if(cacheMap != null){
				for(ChangeData data : changeSet){
					DynamicObject newValue = (DynamicObject)data.getNewValue();
					if(newValue != null){
						String supplierId = newValue.getString("id");
						Map<String, Object> cacheInfo = cacheMap.get(supplierId);
						if(cacheInfo != null){
							// The previous supplier's amount and quoter are cleared first, as the
							// cache holds no key for a value the new supplier lacks.
							clearRfInfo(billid,data.getRowIndex());
							Set<Entry<String, Object>> entries = cacheInfo.entrySet();
							Iterator<Entry<String, Object>> iterator = entries.iterator();
							while(iterator.hasNext()){
								Entry<String, Object> next = iterator.next();
								// The row's own supplier field is what just changed, so writing it
								// back from the cache would set it again and is skipped.
								if("suppliernumber_id".equals(next.getKey())){
									continue;
								}
								
								this.getModel().setValue(next.getKey(), next.getValue(), data.getRowIndex());
							}
						}else{
							// A supplier not in the cache (not on the inquiry, or disabled) gets
							// the default status and empty amount and quoter.
							clearRfInfo(billid,data.getRowIndex());
						}
					}
				
				}
			}
			break;
		}
		}
	}

	protected void clearRfInfo(Object billpk,int index) {
		this.getModel().setValue("supplierbizstatus", "A",index);
		this.getModel().setValue("taxamount", null,index);
		this.getModel().setValue("quoter", null,index);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		 FormShowParameter parameter = this.getView().getFormShowParameter();
		 Map<String, Object> param = parameter.getCustomParams();
		 // Without a bill id the grid stays empty, since there is nothing to load.
		 Object billPk = param.get("billid");
		 if(billPk != null){
		 	this.getModel().setValue("billid",billPk);
		 	// Rows must exist before sortSupplierEntry runs, because it reorders the entity
		 	// collection in place.
		 	dealSupplierEntryInfo(billPk);
		 	sortSupplierEntry();
		 }
	}

	/**
	 * 处理供应商分录中的现有信息
	 * @param billpk
	 */
	protected void dealSupplierEntryInfo(Object billpk) {
		Map<String, Map<String, Object>> cacheMap = loadFromCache(billpk);
		if(cacheMap != null){
			TableValueSetter ts = new TableValueSetter();
			Set<Entry<String, Map<String, Object>>> entries = cacheMap.entrySet();
			Iterator<Entry<String, Map<String, Object>>> ito = entries.iterator();
			int seq = 0;
			while(ito.hasNext()){
				Entry<String, Map<String, Object>> next = ito.next();
				Map<String, Object> value = next.getValue();
				// Skipped suppliers do not advance seq, so the created rows stay contiguous from
				// index 0.
				if(value == null || isSkipSpecalSupplier(value)){
					continue;
				}
				Set<Entry<String, Object>> infoSet = value.entrySet();
				Iterator<Entry<String, Object>> infoIto = infoSet.iterator();
				while(infoIto.hasNext()){
					Entry<String, Object> info = infoIto.next();
					// Each cache key (supplierbizstatus, quoter_id, suppliernumber_id, taxamount)
					// is written as a field of row seq, so the keys must match entry field names.
					ts.set(info.getKey(), info.getValue(), seq);
				}
				seq ++;
			}
			AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
			model.batchCreateNewEntryRow("entrysupplier", ts);
		}
		
	}

	protected boolean isSkipSpecalSupplier(Map<String, Object> value) {
		if(value != null ){
			String supplierbizstatus = (String)value.get("supplierbizstatus");
			//邀标拒绝或者不考虑的供应商不显示
			if("C".equals(supplierbizstatus)){
				return true;
			}
		}
		return false;
	}
	
	protected Map<String,Map<String, Object>> loadFromCache(Object billpk){
		String cacheKey = String.valueOf(billpk);
		String value = this.getView().getPageCache().get(cacheKey);
		Map<String, Map<String, Object>> resultMap = null;
		if(StringUtils.isNotBlank(value)){
			// A cache hit skips both database queries; the map keys are supplier ids as strings.
			resultMap = (Map<String, Map<String, Object>>)SerializationUtils.fromJsonString(value, Map.class);
		}
		
		if(resultMap == null){
			QFilter qFilter = new QFilter("id","=",billpk);
			// Rows come back newest deadline first, so when a supplier appears more than once the
			// containsKey check below keeps only its latest entry.
			DynamicObjectCollection supplyEntry = QueryServiceHelper.query("sou_inquiry", "org,billno,entryentity,entryentity.supplier supplier,entryentity.supplierbizstatus supplierbizstatus,entryentity.canshow canshow,entryentity.quoter quoter,entryentity.deadline deadline,entryentity.supplier.enable enable",
					new QFilter[] { qFilter }, "entryentity.deadline desc");
			resultMap = new HashMap<String, Map<String,Object>>();
			String billno = null;
			if(supplyEntry != null){
				Set<Long> supplierIdSet = new HashSet<Long>();
				for(DynamicObject info : supplyEntry){
					billno = info.getString("billno");
					Map<String,Object> valueMap = new HashMap<String,Object>();
					String supplierId = info.getString("supplier");
					//只加载启用的供应商
					if(!resultMap.containsKey(supplierId) && info.getBoolean("enable")){
						String supplierBizStatus = info.getString("supplierbizstatus");
						// A blank status is stored as "A", the value setSupplierTaxAmount checks
						// before promoting a supplier to "B".
						supplierBizStatus = StringUtils.isBlank(supplierBizStatus) ? "A" : supplierBizStatus;
						valueMap.put("supplierbizstatus", supplierBizStatus);
						valueMap.put("quoter_id", info.get("quoter"));
						valueMap.put("suppliernumber_id", supplierId);
						supplierIdSet.add(info.getLong("supplier"));
						resultMap.put(supplierId, valueMap);
					}
				}
				
				setSupplierTaxAmount(supplierIdSet,billno,resultMap);
			}
			
			//放入缓存
			this.getView().getPageCache().put(cacheKey, SerializationUtils.toJsonString(resultMap));
		}
		
		return resultMap;
	}
	
	/**
	 * 供应商分录排序
	 * 报价的放前面
	 */
	protected void sortSupplierEntry(){
		DynamicObjectCollection entry = this.getModel().getDataEntity().getDynamicObjectCollection("entrysupplier");
		entry.sort((a,b) -> {
			// Among "B" rows the order is ascending tax amount with nulls first, e.g. null, 80,
			// 120; "B" rows precede all others, and the rest keep their relative order because
			// List.sort is stable.
			if("B".equals(a.getString("supplierbizstatus")) && "B".equals(b.getString("supplierbizstatus")) ){
				
				BigDecimal aTaxAmount = a.getBigDecimal("taxamount");
				BigDecimal bTaxAmount = b.getBigDecimal("taxamount");
				
				if(aTaxAmount == null || bTaxAmount == null){
					// Reference equality is enough here because at least one side is null: both
					// null gives 0, only a null gives -1.
					return aTaxAmount == bTaxAmount ? 0 : (aTaxAmount == null ? -1 : 1);
				}
				
				return aTaxAmount.compareTo(bTaxAmount);
			}
			
			if("B".equals(a.getString("supplierbizstatus")) && !"B".equals(b.getString("supplierbizstatus") )){
				return -1;
			}
			
			if(!"B".equals(a.getString("supplierbizstatus")) && "B".equals(b.getString("supplierbizstatus") ) ){
				return 1;
			}
			return 0;
		});
	}
	
	/**
	 * 为每个供应商附上报价金额和状态
	 * @param supplierIdSet
	 * @param billno
	 * @param supplierInfoMap
	 */
	protected void setSupplierTaxAmount(Set<Long> supplierIdSet, String billno,
			Map<String, Map<String, Object>> supplierInfoMap) {
		if(supplierIdSet == null || supplierIdSet.isEmpty() ||
				StringUtils.isBlank(billno) || supplierInfoMap == null){
			return;
		}
		
		DynamicObjectCollection quoteBillInfo = getQuoteBillInfo(supplierIdSet,billno);
		if(quoteBillInfo != null){
			quoteBillInfo.forEach(info ->{
				// Quote rows are matched to suppliers by the string id used as the map key; quotes
				// for suppliers not in the map are ignored.
				Map<String, Object> valueMap = supplierInfoMap.get(info.getString("supplier"));
				if(valueMap != null){
					BigDecimal sumtaxamount = info.getBigDecimal("sumtaxamount");
					//存在报价单就认为是报价
					if("A".equals(valueMap.get("supplierbizstatus"))
							&& sumtaxamount != null && sumtaxamount.compareTo(BigDecimal.ZERO) > 0){
						valueMap.put("supplierbizstatus", "B");
					}
					// If the query returns several rows for one supplier, the last row processed
					// decides the stored amount.
					valueMap.put("taxamount", sumtaxamount);
				}
			});
		}
		
	}
	
	protected DynamicObjectCollection getQuoteBillInfo(Set<Long> supplierIdSet,String inquiryno){
		QFilter qFilter = new QFilter("supplier","in",supplierIdSet);
		// Only confirmed quotes whose inquiry number equals the inquiry's billno count, and the
		// material entry filter further limits them to lines with entry status "A".
		qFilter.and("inquiryno", "=", inquiryno).and("billstatus", "=",BizStatusEnum.CONFIRMED.getVal());
		qFilter.and("materialentry.entrystatus","=","A");
		return QueryServiceHelper.query("sou_quote", "supplier,sumtaxamount",
				new QFilter[] {qFilter});
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String name = e.getProperty().getName();
		switch(name){
		case "suppliernumber":{
			ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
			GroupStandardUtil.getSupplierGroupStandard(showParameter);
			// The "true" flag is passed to the supplier list as a custom parameter, next to the
			// group standard set just before.
			showParameter.setCustomParam("setSupStatusShowAll", "true");
			//把供应商分录中的供应商信息添加到过滤条件(新建除外)
			DynamicObjectCollection entrysupplier = this.getModel().getDataEntity(true).getDynamicObjectCollection("entrysupplier");
			List<Object> supplierIds = new ArrayList<>();
			for(DynamicObject supplier : entrysupplier){
				supplierIds.add(supplier.getLong("suppliernumber_id"));
			}
			// With an empty grid no filter is added, so the full supplier list is shown.
			if(supplierIds.size() > 0){
				List<QFilter> customQFilters = e.getCustomQFilters();
				QFilter qFilter = new QFilter("id", "not in", supplierIds);
				customQFilters.add(qFilter);
			}
			break;
		}
		}
	}
}
