// Stand-in for the vendor SCM library's PersonChangeUtil: when a bill's purchaser (a pur_bizperson) changes, the
// bill's purchase group ("group") follows the purchaser's group, where the bill has that field.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class PersonChangeUtil {
	private PersonChangeUtil() {
	}

	public static void personChange(IDataModel model, DynamicObject person) {
		if (model.getDataEntityType().getProperties().containsKey("group")) {
			model.setValue("group", person == null ? null : person.getDynamicObject("group"));
		}
	}
}
