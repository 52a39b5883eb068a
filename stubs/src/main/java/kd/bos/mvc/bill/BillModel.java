// Stand-in for the host platform's BillModel: the model of a bill form, loaded from the store by its pk.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import stub.Store;

public class BillModel extends AbstractFormDataModel {

	public BillModel(MainEntityType type, Listener listener) {
		super(type, listener);
	}

	public void load(Object pk) {
		setData(Store.get(getDataEntityType().getName(), pk));
	}

	public Object getPKValue() {
		return getDataEntity().getPkValue();
	}
}
