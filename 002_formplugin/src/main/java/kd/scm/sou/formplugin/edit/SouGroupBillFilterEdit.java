/*
 * Limits the purchaser picker on the person field to the current user's purchase group.
 * registerListener attaches this plugin to the person control when the form has one.
 * beforeF7Select then adds the filter returned by the group parameter service; a null filter
 * leaves the list unfiltered.
 */
package kd.scm.sou.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.sou.service.ISouGroupParamerterService;
import kd.scm.sou.service.SouGroupParamerterServiceImp;

public class SouGroupBillFilterEdit extends AbstractBillPlugIn implements BeforeF7SelectListener  {
   
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Forms without a person control skip the listener, so beforeF7Select is never called for
		// them.
		BasedataEdit person = (BasedataEdit) this.getView().getControl("person");
		if(person != null)
			person.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		if("person".equals(name)){
			//采购组启用时，过滤采购员  
			ISouGroupParamerterService service = getGroupParamerterService();
			QFilter filter = service.getCurrUserGroupFilter("person");
			if(filter != null)
				showParameter.getListFilterParameter().getQFilters().add(filter);
		}
	}


	/**
	 * Creates a new service on each call; subclasses can override it to supply another
	 * implementation.
	 */
	protected ISouGroupParamerterService getGroupParamerterService(){
		return new SouGroupParamerterServiceImp();
	}


}
