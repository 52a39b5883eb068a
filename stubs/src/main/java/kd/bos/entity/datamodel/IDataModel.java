// Stand-in for the host platform's IDataModel: the data behind a form, read and written by field key.
package kd.bos.entity.datamodel;

public interface IDataModel {
	void setValue(String key, Object value);

	void setValue(String key, Object value, int rowIndex);

	Object getValue(String key);

	Object getValue(String key, int rowIndex);
}
