// Stand-in for the vendor SCM library's MaterialUtil: fills an entry row from its material (bd_material): unit and
// basicunit = the material's base unit, materialdesc = its description, materialname = its name, each only where
// the row has the field.
package kd.scm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;

public class MaterialUtil {
	private MaterialUtil() {
	}

	/**
	 * key "material" fills every field the material gives; another key (e.g. "unit") fills only that field. entryKey is
	 * the entry of the row, or a field of it (the row's entry is then the one holding that field).
	 */
	public static void materialChanged(IDataModel model, String key, DynamicObject material, String entryKey, int row) {
		DataEntityPropertyCollection rowProps = rowProperties(model, entryKey);
		if (rowProps == null || material == null) {
			return;
		}
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("unit", material.getDynamicObject("baseunit"));
		values.put("basicunit", material.getDynamicObject("baseunit"));
		values.put("materialdesc", material.getString("description"));
		values.put("materialname", material.getString("name"));
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (("material".equals(key) || e.getKey().equals(key)) && rowProps.containsKey(e.getKey())) {
				model.setValue(e.getKey(), e.getValue(), row);
			}
		}
	}

	private static DataEntityPropertyCollection rowProperties(IDataModel model, String entryKey) {
		for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
			if (p instanceof EntryProp) {
				DataEntityPropertyCollection props = ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties();
				if (p.getName().equals(entryKey) || props.containsKey(entryKey)) {
					return props;
				}
			}
		}
		return null;
	}
}
