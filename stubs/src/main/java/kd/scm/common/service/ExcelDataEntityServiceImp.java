// Stand-in for the vendor SCM library's ExcelDataEntityServiceImp: the workbook of entry rows: the columns are the
// grid columns of the rows' entry (after the callback), the header their captions (#key when the caption carries
// it), each cell the text of the row's value: numbers plain, base data by name, others as text.
package kd.scm.common.service;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.common.util.excel.ExcelDataEntity;
import stub.Values;

public class ExcelDataEntityServiceImp implements IExcelDataEntityService {

	@Override
	public ExcelDataEntity wrapExcelDataEntity(DynamicObjectCollection rows, Function<List<ControlAp<?>>, Object> columns) throws IOException {
		DynamicObjectType type = rows.getDynamicObjectType();
		DynamicObjectType main = type;
		while (main.getParent() != null) {
			main = main.getParent();
		}
		List<ControlAp<?>> items = MetaDataUtil.getControlAps(new FormMetadata(main.getName()), new EntityMetadata(main.getName()), type.getName());
		if (columns != null) {
			columns.apply(items);
		}
		ExcelDataEntity entity = new ExcelDataEntity();
		setHeader(entity, items);
		for (DynamicObject row : rows) {
			List<String> cells = new ArrayList<>();
			for (ControlAp<?> item : items) {
				Field<?> field = item instanceof EntryFieldAp ? ((EntryFieldAp) item).getField() : null;
				cells.add(field == null ? "" : getValueToString(field, row, item.getKey()));
			}
			entity.addRow(0, cells);
		}
		return entity;
	}

	protected void setHeader(ExcelDataEntity excelDataEntity, List<ControlAp<?>> items) throws IOException {
		excelDataEntity.setExcelHeaderWithControlAp(items, false);
	}

	protected String getValueToString(Field<?> item, DynamicObject dyObj, String key) {
		if (item instanceof DecimalField) {
			return getBigDecimalProp(dyObj, key);
		}
		if (dyObj.get(key) instanceof DynamicObject) {
			return getBaseDataInfo(item, dyObj, "name");
		}
		Object value = dyObj.get(key);
		return value == null ? "" : Values.string(value);
	}

	protected String getBigDecimalProp(DynamicObject dyObj, String key) {
		Object value = dyObj.get(key);
		return value == null ? "" : new BigDecimal(value.toString()).toPlainString();
	}

	/** The property (name) of the base data the field refers to. */
	protected String getBaseDataInfo(Field<?> item, DynamicObject dyObj, String name) {
		Object value = dyObj.get(item.getKey());
		return value instanceof DynamicObject ? ((DynamicObject) value).getString(name) : "";
	}
}
