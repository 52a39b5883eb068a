// Stand-in for the vendor SCM library's ScmCardTplPlugin: a home-page card listing the bills of "pageKey" that pass
// "qFilter", newest first, in the card's entry "entryentity" (billid, billno).
package kd.scm.common.parent;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScmCardTplPlugin extends AbstractFormPlugin {
	protected String pageKey;
	protected QFilter qFilter;

	@Override
	public void afterBindData(EventObject e) {
		getModel().deleteEntryData("entryentity");
		for (DynamicObject bill : QueryServiceHelper.query(pageKey, "id,billno", new QFilter[] { qFilter }, "id desc")) {
			int row = getModel().createNewEntryRow("entryentity");
			getModel().setValue("billid", bill.get("id"), row);
			getModel().setValue("billno", bill.get("billno"), row);
		}
	}
}
