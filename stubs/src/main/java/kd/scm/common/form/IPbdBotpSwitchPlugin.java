// Stand-in for the vendor SCM library's IPbdBotpSwitchPlugin: a form or list plug-in whose BOTP push first passes
// the checks of a PbdBotpSwitchFun on the bills it runs on (the list's selected bills, or the form's bill); a push
// that fails them is cancelled.
package kd.scm.common.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public interface IPbdBotpSwitchPlugin {
	/** The code of the checks (see PbdBotpSwitchFun); targetEntity null lets the push choose its target. */
	default char showPbdBotpForm(BeforeDoOperationEventArgs args, String targetEntity, PbdBotpSwitchFun fun) {
		String entity = ((AbstractOperate) args.getSource()).getEntityId();
		Object[] pks = args.getListSelectedData().isEmpty()
				? new Object[] { ((AbstractFormPlugin) this).getModel().getDataEntity().getPkValue() }
				: args.getListSelectedData().getPrimaryKeyValues();
		DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id,billstatus,inquiryno", new QFilter[] {
				new QFilter("id", "in", pks) });
		char code = fun.check(bills);
		if (code != '0') {
			args.setCancel(true);
		}
		return code;
	}
}
