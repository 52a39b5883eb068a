// Stand-in for the vendor SCM library's IExcelDataEntityService: builds the workbook of entry rows.
package kd.scm.common.service;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.form.ControlAp;
import kd.scm.common.util.excel.ExcelDataEntity;

public interface IExcelDataEntityService {
	/** One sheet of the rows, one column per grid column of their entry; the callback may drop or rename columns. */
	ExcelDataEntity wrapExcelDataEntity(DynamicObjectCollection rows, Function<List<ControlAp<?>>, Object> columns) throws IOException;
}
