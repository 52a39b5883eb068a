// Stand-in for the host platform's CountDownListener: hears a count-down's end.
package kd.bos.ext.form.control.events;

public interface CountDownListener {
	void onCountDownEnd(CountDownEvent evt);
}
