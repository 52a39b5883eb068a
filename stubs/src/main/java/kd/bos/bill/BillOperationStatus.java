// Stand-in for the host platform's BillOperationStatus: how a bill form opens.
package kd.bos.bill;

public enum BillOperationStatus {
	ADDNEW, VIEW
}
