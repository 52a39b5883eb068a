// The start: a user enters an inquiry through the inquiry form, as the host would run it, and submits it.
package stub;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Opens sou_inquiry through the stub host, fills the header, one material row and two supplier
 * rows, saves and submits, then prints the bill's number, statuses, totals and each thing the form
 * showed.
 */
public final class Example {
	private Example() {
	}

	public static void main(String[] args) {
		Driver.start();
		FormView view = Driver.openBill("sou_inquiry", null);
		IDataModel model = view.getModel();
		long day = 86_400_000L;
		model.setValue("inquirytitle", "Screws for line 2");
		model.setValue("enddate", new Date(System.currentTimeMillis() + 3 * day));
		model.setValue("delidate", new Date(System.currentTimeMillis() + 10 * day));
		model.setValue("supscope", "2");
		view.click("newentry");
		model.setValue("material", 2000000000081L, 0);
		model.setValue("qty", new BigDecimal("100"), 0);
		model.setValue("taxrateid", 2000000000031L, 0);
		model.setValue("taxprice", new BigDecimal("2.26"), 0);
		for (long supplier : new long[] { 2000000000111L, 2000000000112L }) {
			view.click("newsupplier");
			model.setValue("supplier", supplier, model.getEntryCurrentRowIndex("entryentity"));
		}
		view.click("bar_save");
		view.click("bar_submit");
		System.out.println("Bill number:  " + model.getValue("billno"));
		System.out.println("Bill status:  " + model.getValue("billstatus") + ", business status: " + model.getValue("bizstatus"));
		System.out.println("Total:        " + model.getValue("sumtaxamount") + " (tax " + model.getValue("sumtax") + ")");
		System.out.println("The form showed:");
		view.shown().forEach(shown -> System.out.println("  " + shown));
	}
}
