// Stand-in for the host platform's AbstractListPlugin: a plug-in of a bill list; besides the form events it sets the
// list's filters and its data provider.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
	public void setFilter(SetFilterEvent e) {
	}

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
	}
}
