// Stand-in for the host platform's QueryServiceHelper: flat rows of the store (see stub.Query).
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import stub.Query;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
		return Query.query(entity, selectFields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
		return Query.query(entity, selectFields, filters, orderBy, -1);
	}

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
		return Query.query(entity, selectFields, filters, orderBy, top);
	}

	public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = Query.query(entity, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !Query.load(entity, filters, null).isEmpty();
	}

	/**
	 * This stub ignores algoKey and reads every row at once, while the host's DataSet is read
	 * lazily by its algo engine under that key.
	 */
	public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
		return new DataSet(Query.query(entity, selectFields, filters, orderBy, -1));
	}
}
