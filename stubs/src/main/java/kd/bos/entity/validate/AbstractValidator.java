// Stand-in for the host platform's AbstractValidator: checks the bills of an operation before it runs; each error
// keeps its bill from the operation, a warning is only reported.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Holds the bills, entity, operation and option set on it, and keeps in one list, in the order
 * reported, every error and warning validate() records, each with its bill's pk and index.
 */
public abstract class AbstractValidator {
	protected ExtendedDataEntity[] dataEntities;
	protected String entityKey;
	private String operateKey;
	private String operationName;
	private OperateOption option;
	private final List<OperateErrorInfo> errors = new ArrayList<>();

	public abstract void validate();

	public void initializeConfiguration() {
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public void setDataEntities(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public OperateOption getOption() {
		return option;
	}

	public void setOption(OperateOption option) {
		this.option = option;
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		errors.add(new OperateErrorInfo(dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(), message, false));
	}

	public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
		errors.add(new OperateErrorInfo(dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(), message, true));
	}

	/** What validate() reported. */
	public List<OperateErrorInfo> getErrors() {
		return errors;
	}
}
