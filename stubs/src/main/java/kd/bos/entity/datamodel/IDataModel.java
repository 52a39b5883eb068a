// Stand-in for the host platform's IDataModel: the data behind a form, read and written by field key; a field of
// an entry is read and written on a row of its entry.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
	void setValue(String key, Object value);

	void setValue(String key, Object value, int rowIndex);

	Object getValue(String key);

	Object getValue(String key, int rowIndex);

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	MainEntityType getDataEntityType();

	IDataEntityProperty getProperty(String key);

	DynamicObjectCollection getEntryEntity(String entryKey);

	DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

	int getEntryRowCount(String entryKey);

	int getEntryCurrentRowIndex(String entryKey);

	void setEntryCurrentRowIndex(String entryKey, int rowIndex);

	int createNewEntryRow(String entryKey);

	int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);

	int insertEntryRow(String entryKey, int rowIndex);

	void deleteEntryRow(String entryKey, int rowIndex);

	void deleteEntryData(String entryKey);

	void beginInit();

	void endInit();

	void setDataChanged(boolean changed);

	boolean getDataChanged();

	void updateCache();
}
