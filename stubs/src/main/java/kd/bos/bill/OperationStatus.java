// Stand-in for the host platform's OperationStatus: the mode a bill form opens in.
package kd.bos.bill;

public enum OperationStatus {
	ADDNEW, EDIT, VIEW
}
