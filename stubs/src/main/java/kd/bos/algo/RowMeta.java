// Stand-in for the host platform's RowMeta: the columns of a DataSet.
package kd.bos.algo;

public class RowMeta {
	private final String[] fieldNames;

	public RowMeta(String[] fieldNames) {
		this.fieldNames = fieldNames;
	}

	public String[] getFieldNames() {
		return fieldNames;
	}
}
