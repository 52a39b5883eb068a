// Stand-in for the host platform's AfterF7SelectListener: told after the user chose in a picker.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
	void afterF7Select(AfterF7SelectEvent event);
}
