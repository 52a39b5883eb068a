// Stand-in for the vendor SCM library's ExcelUtil: exports a workbook to the user: writes it as .xlsx to the file
// service (stub.Files, under its file name) and has the view download it.
package kd.scm.common.util.excel;

import java.io.IOException;

import kd.bos.form.IFormView;
import stub.Files;

public class ExcelUtil {
	private ExcelUtil() {
	}

	public static void exportExcel(IFormView view, ExcelDataEntity entity) throws IOException {
		view.download(Files.put(entity.getFileName(), entity.toBytes()));
	}
}
