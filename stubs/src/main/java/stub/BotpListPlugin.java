// Stand-in for the purchasing module's conversion-rule picker (form "pur_botp_list"): lists the rules handed in
// ("rules": {"number", "name"}); on "confirm" it returns the chosen row's rule with the "tobilltype" and "pkstr" it
// was opened with ("rule", "tobilltype", "pkstr") and closes.
package stub;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BotpListPlugin extends AbstractFormPlugin {
	@Override
	@SuppressWarnings("unchecked")
	public void afterCreateNewData(EventObject e) {
		List<Map<String, Object>> rules = getView().getFormShowParameter().getCustomParam("rules");
		for (Map<String, Object> rule : rules == null ? List.<Map<String, Object>>of() : rules) {
			int row = getModel().createNewEntryRow("entryentity");
			getModel().setValue("number", rule.get("number"), row);
			getModel().setValue("name", rule.get("name"), row);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		if (!"confirm".equals(e.getOperateKey())) {
			return;
		}
		int row = getModel().getEntryCurrentRowIndex("entryentity");
		if (row < 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择转换规则。", "BotpListPlugin_0", "scm-stub"));
			return;
		}
		FormShowParameter parameter = getView().getFormShowParameter();
		Map<String, Object> result = new HashMap<>();
		result.put("rule", getModel().getValue("number", row));
		result.put("tobilltype", parameter.getCustomParam("tobilltype"));
		result.put("pkstr", parameter.getCustomParam("pkstr"));
		getView().returnDataToParent(result);
		getView().close();
	}
}
