// Stand-in for the host platform's BeforeF7SelectEvent: a picker about to open on a field (of an entry row), with the
// list parameter whose filters give its candidates.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
	private final IDataEntityProperty property;
	private final int row;
	private final FormShowParameter formShowParameter;
	private boolean cancel;
	private final List<QFilter> customQFilters = new ArrayList<>();

	public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, FormShowParameter formShowParameter) {
		super(source);
		this.property = property;
		this.row = row;
		this.formShowParameter = formShowParameter;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public int getRow() {
		return row;
	}

	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	/** Filters a listener adds; the picker's candidates pass them too. */
	public List<QFilter> getCustomQFilters() {
		return customQFilters;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
