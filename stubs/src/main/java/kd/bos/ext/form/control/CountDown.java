// Stand-in for the host platform's CountDown: a count-down control (metadata control type "countdown"). A plug-in
// sets its duration in seconds and may pause it; when it reaches its end the host tells its listeners. The driver
// lets the time pass through end().
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {
	private final List<CountDownListener> listeners = new ArrayList<>();
	private int duration;
	private boolean paused;

	public void addCountDownListener(CountDownListener listener) {
		listeners.add(listener);
	}

	/** Arms the count-down for this many seconds; it runs again. */
	public void setDuration(int seconds) {
		this.duration = seconds;
		this.paused = false;
	}

	public void pause() {
		paused = true;
	}

	/** The seconds it was last armed with. */
	public int getDuration() {
		return duration;
	}

	public boolean isPaused() {
		return paused;
	}

	/** The time runs out: the listeners hear the count-down's end. */
	public void end() {
		duration = 0;
		CountDownEvent event = new CountDownEvent(this);
		new ArrayList<>(listeners).forEach(l -> l.onCountDownEnd(event));
	}
}
