// Stand-in for the vendor SCM library's ORMUtil: loads and queries with conditions given as maps
// {field: {operator: value}}. An operator is a filter operator (=, !=, <, >, in, not in ...), "of", whose value
// compares two fields of the same row, e.g. "materialentry.qty>materialentry.orderqty", or "qfilter", whose value is
// a QFilter taken as it is.
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import stub.Query;

public class ORMUtil {
	private static final String[] FIELD_OPS = { ">=", "<=", "!=", "<>", ">", "<", "=" };

	private ORMUtil() {
	}

	public static QFilter[] map2QFilter(Map<String, Map<String, Object>> params) {
		List<QFilter> filters = new ArrayList<>();
		if (params != null) {
			for (Map.Entry<String, Map<String, Object>> field : params.entrySet()) {
				for (Map.Entry<String, Object> cond : field.getValue().entrySet()) {
					if ("of".equals(cond.getKey())) {
						filters.add(fieldFilter(String.valueOf(cond.getValue())));
					} else if ("qfilter".equals(cond.getKey())) {
						filters.add((QFilter) cond.getValue());
					} else {
						filters.add(new QFilter(field.getKey(), cond.getKey(), cond.getValue()));
					}
				}
			}
		}
		return filters.toArray(new QFilter[0]);
	}

	private static QFilter fieldFilter(String expr) {
		for (String op : FIELD_OPS) {
			int at = expr.indexOf(op);
			if (at > 0) {
				return new QFilter(expr.substring(0, at).trim(), op, Query.field(expr.substring(at + op.length()).trim()));
			}
		}
		throw new IllegalArgumentException(expr);
	}

	private static QFilter[] equalities(Map<String, Object> params) {
		List<QFilter> filters = new ArrayList<>();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			filters.add(new QFilter(e.getKey(), "=", e.getValue()));
		}
		return filters.toArray(new QFilter[0]);
	}

	private static String order(String orderBys) {
		return orderBys == null || orderBys.trim().isEmpty() ? null : orderBys.trim();
	}

	public static DynamicObject[] load(String entity, String fields, Map<String, Map<String, Object>> params) {
		return BusinessDataServiceHelper.load(entity, fields, map2QFilter(params));
	}

	public static DynamicObject[] load(String entity, String fields, Map<String, Map<String, Object>> params,
			String orderBys) {
		return BusinessDataServiceHelper.load(entity, fields, map2QFilter(params), order(orderBys));
	}

	public static DataSet queryDataSet(String entity, String fields, Map<String, Map<String, Object>> params,
			String orderBys) {
		return QueryServiceHelper.queryDataSet(ORMUtil.class.getName(), entity, fields, map2QFilter(params),
				order(orderBys));
	}

	public static DynamicObjectCollection queryDynamicObjectCollection(String entity, String fields,
			Map<String, Map<String, Object>> params) {
		return QueryServiceHelper.query(entity, fields, map2QFilter(params));
	}

	public static DynamicObjectCollection queryDynamicObjectCollection(String entity, String fields,
			Map<String, Map<String, Object>> params, String orderBys) {
		return QueryServiceHelper.query(entity, fields, map2QFilter(params), order(orderBys));
	}

	/** The first flat row whose fields equal the given values, or null. */
	public static DynamicObject queryOneByPro(String entity, String fields, Map<String, Object> params) {
		return QueryServiceHelper.queryOne(entity, fields, equalities(params));
	}

	/** The first object whose fields equal the given values, loaded with the given fields, or null. */
	public static DynamicObject querySingleByPro(String entity, String fields, Map<String, Object> params) {
		return BusinessDataServiceHelper.loadSingle(entity, fields, equalities(params));
	}

	/** A new object of an entity ("sou_compare") or a new detached row of one of its entries ("sou_compare.materialentry"). */
	public static DynamicObject newDynamicObject(String entity) {
		int dot = entity.indexOf('.');
		if (dot < 0) {
			return BusinessDataServiceHelper.newDynamicObject(entity);
		}
		DynamicObject main = BusinessDataServiceHelper.newDynamicObject(entity.substring(0, dot));
		return new DynamicObject(main.getDynamicObjectCollection(entity.substring(dot + 1)).getDynamicObjectType());
	}
}
