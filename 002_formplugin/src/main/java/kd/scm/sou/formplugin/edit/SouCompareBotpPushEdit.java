/*
 * Shows or hides the trace-order toolbar button and checks push operations on the bill.
 * afterBindData shows bar_traceorder only when pur_updateparamconfig holds a row with paramkey
 * souApplyBotp and paramvalue Y. beforeDoOperation passes a "push" to showPbdBotpForm from the
 * implemented interface. It turns result codes '3' and '4' into error notifications about mixed
 * inquiry sources or bills that are not audited.
 */
package kd.scm.sou.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.form.IPbdBotpSwitchPlugin;
import kd.scm.common.form.PbdBotpSwitchFun;

public class SouCompareBotpPushEdit extends AbstractBillPlugIn  implements IPbdBotpSwitchPlugin {
	@Override
	public void afterBindData(EventObject e){
		// The query runs on every data binding, so a change to the parameter takes effect the next
		// time the bill is shown.
		boolean souApplyBotp = QueryServiceHelper.exists("pur_updateparamconfig", new QFilter[]{new QFilter("paramkey", "=", "souApplyBotp").and(new QFilter("paramvalue","=","Y"))});
		if(souApplyBotp){
			this.getView().setVisible(Boolean.TRUE, "bar_traceorder");
		}else{
			this.getView().setVisible(Boolean.FALSE, "bar_traceorder");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		AbstractOperate formOperate = (AbstractOperate) args.getSource();
		String operate = formOperate.getOperateKey();
		if("push".equals(operate)) {
			// Codes other than '3' and '4' show no notification here, and operations other than
			// push pass through untouched.
			char type = showPbdBotpForm(args,null,new PbdBotpSwitchFun());
			if('3' == type){
				this.getView().showErrorNotification(ResManager.loadKDString("您所选择的分录包含不同询价来源，请重新选择。","SouCompareBotpList_0", "scm-sou-formplugin", new Object[0]));
			}else if('4' == type){
				this.getView().showErrorNotification(ResManager.loadKDString("您所选择的单据，单据状态不是“已审核”，请重新选择。","SouCompareBotpList_1", "scm-sou-formplugin", new Object[0]));
			}
		}
	}
}
