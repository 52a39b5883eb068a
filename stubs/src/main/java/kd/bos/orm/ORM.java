// Stand-in for the host platform's ORM: turns a DataSet into plain rows.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORM {
	public static ORM create() {
		return new ORM();
	}

	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
		return dataSet.rows();
	}
}
