package kd.scm.sou.formplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import stub.Driver;
import stub.FormView;

/** The compare bill of CompareToolData's inquiry, made by the compare assistant: S2's line 1 (10 x 10.50), S1's line 2 (5 x 22.60). */
public final class CompareBillData {
	private CompareBillData() {
	}

	/** The compare bill form the assistant opened on the new bill. */
	public static FormView open(Object... inquiryChanges) {
		CompareToolData.create(inquiryChanges);
		return make();
	}

	/** The compare bill the assistant makes of the inquiry INQ-1 as it is, opened. */
	public static FormView make() {
		FormView tool = Driver.openForm("sou_comparetool", Map.of("inquiryno", "INQ-1"));
		tool.click("tocompare");
		return Driver.child(tool);
	}

	public static DynamicObject bill(FormView view) {
		return Driver.load("sou_compare", view.getModel().getDataEntity().getPkValue());
	}

	public static String last(FormView view) {
		return view.shown().get(view.shown().size() - 1).toString();
	}
}
