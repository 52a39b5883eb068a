// Stand-in for the vendor SCM library's ExceptionUtil: the text of an operation's errors.
package kd.scm.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ExceptionUtil {
	private ExceptionUtil() {
	}

	/** The messages of the errors and warnings, one a line. */
	public static String getErrorInfoDetails(List<OperateErrorInfo> infos) {
		return infos.stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
	}
}
