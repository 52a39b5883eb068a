// Stand-in for the host platform's AfterF7SelectEvent: the user chose records in the picker of a field (the source is
// the field's control), starting at an entry row. Of typed input (instead of picked rows) the driver plays typed
// texts (numbers); typed values are not played, so that list stays null.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
	private final int currentRowIndex;
	private final ListSelectedRowCollection listSelectedRowCollection;
	private List<String> inputTexts;
	private List<Object> inputValues;

	public AfterF7SelectEvent(Object source, int currentRowIndex, ListSelectedRowCollection listSelectedRowCollection) {
		super(source);
		this.currentRowIndex = currentRowIndex;
		this.listSelectedRowCollection = listSelectedRowCollection;
	}

	public int getCurrentRowIndex() {
		return currentRowIndex;
	}

	public ListSelectedRowCollection getListSelectedRowCollection() {
		return listSelectedRowCollection;
	}

	public List<String> getInputTexts() {
		return inputTexts;
	}

	public void setInputTexts(List<String> inputTexts) {
		this.inputTexts = inputTexts;
	}

	public List<Object> getInputValues() {
		return inputValues;
	}
}
