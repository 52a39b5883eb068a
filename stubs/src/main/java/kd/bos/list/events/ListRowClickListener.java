// Stand-in for the host platform's ListRowClickListener: told of clicks on the rows of a bill list.
package kd.bos.list.events;

public interface ListRowClickListener {
	void listRowClick(ListRowClickEvent evt);
}
