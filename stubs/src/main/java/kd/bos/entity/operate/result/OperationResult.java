// Stand-in for the host platform's OperationResult: which bills an operation went through, and the errors and
// warnings of the others.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<OperateErrorInfo> infos = new ArrayList<>();
	private boolean success = true;
	private String message = "";

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
		return infos;
	}
}
