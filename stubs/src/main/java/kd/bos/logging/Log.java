// Stand-in for the host platform's Log.
package kd.bos.logging;

public interface Log {
	void info(String msg);

	void error(String msg);

	void error(String msg, Throwable t);
}
