/*
 * Default compare-assistant data source. It adds four settlement columns, each an amount or price
 * times the exchange rate, and queries the entity once. It then uses two copies of the result: one
 * grouped and summed per supplier, the other ordered as quote detail. Both collections go back in
 * a map under "supplier" and "quote".
 */
package kd.scm.sou.formplugin.ext.imp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ORMUtil;
import kd.sdk.scm.sou.entity.SouCompareAssistantDoingArgs;
import kd.sdk.scm.sou.extpoint.ISouCompareAssistantDataSource;

import org.apache.poi.util.StringUtil;

/**
 * 比价服务数据源：供应商金额合计与物料报价详情
 */
public class DefaultSouCompareAssistantDataSource implements ISouCompareAssistantDataSource {

	@Override
	public void doGetData(SouCompareAssistantDoingArgs args) {
		String entityName = args.getEntityName();
		Map<String, Map<String, Object>> params = args.getParams();
		String orderBys = args.getOrderBys();
		// These are added to the caller's select set itself; for example, taxamount 100 at exrate
		// 7 gives settletaxamount 700.
		args.getSelects().add("materialentry.taxamount*materialentry.exrate settletaxamount");
		args.getSelects().add("materialentry.amount*materialentry.exrate settleamount");
		args.getSelects().add("materialentry.taxprice*materialentry.exrate settletaxprice");
		args.getSelects().add("materialentry.price*materialentry.exrate settleprice");
	    String selects = StringUtil.join(args.getSelects().toArray(), ",");
		ORM orm = ORM.create();

		DataSet dataSet = QueryServiceHelper.queryDataSet(
				DefaultSouCompareAssistantDataSource.class.getSimpleName(), entityName, selects,
				ORMUtil.map2QFilter(params), orderBys);
		// Each branch works on its own copy so grouping and ordering read the same rows
		// independently.
		DataSet dataSetForSup = dataSet.copy();
		DataSet dataSetForQuoteSet = dataSet.copy();
		
		//求供应商金额合计
		GroupbyDataSet groupDateSet = dataSetForSup.groupBy(args.getSupGroupBy());
		// Sums the property named by args within the supplier grouping, then orders the totals by
		// args' supplier order.
		groupDateSet.sum(args.getSupSumProperty());
		DynamicObjectCollection supplierCols = orm.toPlainDynamicObjectCollection(groupDateSet.finish().orderBy(args.getSupOrderBy()));
		// 物料报价详情
		DynamicObjectCollection cols = orm
				.toPlainDynamicObjectCollection(dataSetForQuoteSet.orderBy(args.getQuoteOrderBy()));
		Map<String,Object> dataMap = new HashMap<String,Object>(2);
		dataMap.put("supplier", supplierCols);
		dataMap.put("quote", cols);
		args.setResult(dataMap);
	}

}
