// Stand-in for the host platform's LogFactory: logs through java.util.logging (info at FINE, so a run stays quiet).
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
	private LogFactory() {
	}

	public static Log getLog(Class<?> type) {
		return getLog(type.getName());
	}

	public static Log getLog(String name) {
		Logger logger = Logger.getLogger(name);
		return new Log() {
			@Override
			public void info(String msg) {
				logger.fine(msg);
			}

			@Override
			public void error(String msg) {
				logger.warning(msg);
			}

			@Override
			public void error(String msg, Throwable t) {
				logger.log(Level.WARNING, msg, t);
			}
		};
	}
}
