// Stand-in for the host platform's HyperLinkClickListener: told of clicks on link cells.
package kd.bos.form.events;

public interface HyperLinkClickListener {
	void hyperLinkClick(HyperLinkClickEvent e);
}
