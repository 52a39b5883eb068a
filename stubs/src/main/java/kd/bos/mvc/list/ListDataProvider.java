// Stand-in for the host platform's ListDataProvider: reads the rows a list shows.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import stub.Query;

public class ListDataProvider {

	/** The bills of the entity that pass the list's filters, in its order. */
	public List<DynamicObject> getData(String entity, List<QFilter> filters, String orderBy) {
		return Query.load(entity, filters.toArray(new QFilter[0]), orderBy);
	}

	/** Whether selecting all rows hands on only their pks. */
	protected boolean isOnlyPK4SelectedAllRows() {
		return false;
	}
}
