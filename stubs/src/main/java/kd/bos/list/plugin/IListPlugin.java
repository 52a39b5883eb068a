// Stand-in for the host platform's IListPlugin: a plug-in that sets the filters of a bill list; the runtime asks it
// when a list, or a bill list control of a form, loads its rows.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;

public interface IListPlugin {
	void setFilter(SetFilterEvent e);
}
