// Stand-in for the vendor SCM library's ExceptionUtil: the text of an operation's errors.
package kd.scm.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ExceptionUtil {
	private ExceptionUtil() {
	}

	/** The stack trace of the exception as text. */
	public static String getStackTrace(Throwable e) {
		java.io.StringWriter text = new java.io.StringWriter();
		e.printStackTrace(new java.io.PrintWriter(text));
		return text.toString();
	}

	/** The messages of the errors and warnings, one a line. */
	public static String getErrorInfoDetails(List<OperateErrorInfo> infos) {
		return infos.stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
	}
}
