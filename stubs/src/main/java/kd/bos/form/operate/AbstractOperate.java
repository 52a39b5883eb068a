// Stand-in for the host platform's AbstractOperate: an operation invoked on a form, the source of its events.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class AbstractOperate {
	private final String operateKey;
	private final String entityId;
	private final OperateOption option;

	public AbstractOperate(String operateKey, String entityId, OperateOption option) {
		this.operateKey = operateKey;
		this.entityId = entityId;
		this.option = option;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public String getEntityId() {
		return entityId;
	}

	public OperateOption getOption() {
		return option;
	}
}
