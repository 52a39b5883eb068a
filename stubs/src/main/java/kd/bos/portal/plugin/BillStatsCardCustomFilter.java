// Stand-in for the host platform's BillStatsCardCustomFilter: the custom filter of a home-page card that counts an
// entity's bills (the driver's cardCount runs it).
package kd.bos.portal.plugin;

import kd.bos.orm.query.QFilter;

public abstract class BillStatsCardCustomFilter {
	public abstract QFilter getCustomFilter();
}
