// Stand-in for the host platform's OperationServiceHelper: runs an operation of an entity (see stub.Operations).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import stub.Operations;

public class OperationServiceHelper {

	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
		return Operations.execute(operationKey, entityNumber, Operations.load(entityNumber, pks), option);
	}

	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] bills, OperateOption option) {
		return Operations.execute(operationKey, entityNumber, bills, option);
	}
}
