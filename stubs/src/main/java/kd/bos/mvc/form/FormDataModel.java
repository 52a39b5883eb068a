// Stand-in for the host platform's FormDataModel: the model of a dynamic form (a dialog), whose data is not stored.
package kd.bos.mvc.form;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {

	public FormDataModel(MainEntityType type, Listener listener) {
		super(type, listener);
	}
}
