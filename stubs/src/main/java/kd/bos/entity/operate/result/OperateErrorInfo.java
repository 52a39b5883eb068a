// Stand-in for the host platform's OperateErrorInfo: one error or warning of an operation on one bill.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
	private final Object pkValue;
	private final int dataEntityIndex;
	private final String message;
	private final boolean warning;

	public OperateErrorInfo(Object pkValue, int dataEntityIndex, String message, boolean warning) {
		this.pkValue = pkValue;
		this.dataEntityIndex = dataEntityIndex;
		this.message = message;
		this.warning = warning;
	}

	public Object getPkValue() {
		return pkValue;
	}

	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	public String getMessage() {
		return message;
	}

	public boolean isWarning() {
		return warning;
	}

	@Override
	public String toString() {
		return message;
	}
}
