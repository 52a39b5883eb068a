// Stand-in for the host platform's ClickListener: a listener of control clicks (none of the callers is told of one).
package kd.bos.form.control.events;

public interface ClickListener {
}
