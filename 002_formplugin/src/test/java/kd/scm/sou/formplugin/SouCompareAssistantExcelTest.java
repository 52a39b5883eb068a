/*
 * Tests the inquiry compare tool's Excel export and import by driving a `sou_comparetool` form
 * opened for `INQ-1`. Before each test, `setUp` rebuilds `CompareToolData` and keeps the entry ids
 * of the first material line of each of its two quotes. `read` parses a stored workbook into row
 * and column maps so export tests can inspect cells. `upload` writes rows into a new XLSX and
 * sends it through the import toolbar item. Every assertion then reads the last message the form
 * showed, or the quote rows the import changed.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.BaseData.S1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Toolbar;
import kd.bos.impt.ExcelReader;
import stub.Driver;
import stub.Files;
import stub.FormView;

class SouCompareAssistantExcelTest {
	private FormView view;
	/**
	 * Primary key of the first `materialentry` row of `quote1`, as text, because the import sheet
	 * carries entry ids as cell strings; set afresh in `setUp` before each test.
	 */
	private String s1Line1;
	private String s2Line1;

	@BeforeEach
	void setUp() {
		Driver.start();
		CompareToolData.create();
		view = Driver.openForm("sou_comparetool", Map.of("inquiryno", "INQ-1"));
		s1Line1 = String.valueOf(CompareToolData.quote1.getDynamicObjectCollection("materialentry").get(0).getPkValue());
		s2Line1 = String.valueOf(CompareToolData.quote2.getDynamicObjectCollection("materialentry").get(0).getPkValue());
	}

	/**
	 * Same as the `s1Line1` and `s2Line1` fields, but for the second material line, which only the
	 * full import test uses.
	 */
	private static String line2(DynamicObject quote) {
		return String.valueOf(quote.getDynamicObjectCollection("materialentry").get(1).getPkValue());
	}

	/**
	 * Loads the bytes stored under `url`, feeds them to `ExcelReader`, and returns the handler's
	 * rows keyed by row index and then by column index, with row 0 being the header.
	 */
	private static Map<Integer, Map<Integer, String>> read(String url) throws IOException {
		SouToolBatchDataSheetHandler handler = new SouToolBatchDataSheetHandler();
		new ExcelReader().read(new ByteArrayInputStream(Files.get(url)), handler);
		return handler.getRows();
	}

	private String last() {
		// Returns an empty string when nothing was shown, so a clean import can be asserted as
		// `""` rather than failing on an empty list.
		return view.shown().isEmpty() ? "" : view.shown().get(view.shown().size() - 1).toString();
	}

	/** Uploads a workbook of these rows through the import item; gives what the form showed last. */
	private String upload(String[]... rows) throws IOException {
		// The workbook is written out before `toByteArray` is read, all inside the try block, so
		// the uploaded bytes hold the complete file.
		try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			XSSFSheet sheet = workbook.createSheet();
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					// Every cell is written as a string, so the import has to parse quantities,
					// prices and rates from text such as "8" or "11.30".
					row.createCell(c).setCellValue(rows[r][c]);
				}
			}
			workbook.write(out);
			((Toolbar) view.getControl("tbmain")).upload("barimport", Files.put("import.xlsx", out.toByteArray()));
		}
		return last();
	}

	/**
	 * Each header cell is a label and a field key joined by `#`; the refusal test below shows that
	 * leaving out the starred `cfmqty2` column is rejected as a missing required property.
	 */
	private static final String[] HEADER = { "询价单号#inquiryno2", "报价分录#entryid2", "*采纳结果#result2", "*确认数量#cfmqty2",
			"*确认含税单价#cfmtaxprice2", "确认税率(%)#cfmtaxrate2", "备注#note2" };

	@Test
	void exportsTheInquiryLinesAndTheQuotesAsWorkbooks() throws IOException {
		view.click("myexport");
		assertEquals("download: tempfile/询价明细.xlsx", last());
		Map<Integer, Map<Integer, String>> rows = read("tempfile/询价明细.xlsx");
		// Scans the header row for the supplier's name; the last match wins, and if the name is
		// absent the column stays -1 and the lookups below give null.
		int column = -1;
		for (Map.Entry<Integer, String> header : rows.get(0).entrySet()) {
			column = "华东五金有限公司".equals(header.getValue()) ? header.getKey() : column;
		}
		// Joins the values of data rows 1 and 3 in that supplier's column with one space, so one
		// assertion checks both cells.
		assertEquals("10.0000 226.00", rows.get(1).get(column) + " " + rows.get(3).get(column));

		view.click("quoexport");
		assertEquals("download: tempfile/我要比价.xlsx", last());
		rows = read("tempfile/我要比价.xlsx");
		assertTrue(rows.get(0).containsValue("*确认数量#cfmqty2"));
		// The exported entry-id header carries a not-editable note in its label, while the import
		// header used in these tests has the plain label with the same `#entryid2` key.
		assertTrue(rows.get(0).containsValue("报价分录(不允许修改)#entryid2"));
		// The header row plus four data rows.
		assertEquals(5, rows.size());
		assertTrue(rows.get(1).containsValue("采纳") && !rows.get(2).containsValue("采纳"));
	}

	@Test
	void importsConfirmedQuotesAndAppliesTheAdoption() throws IOException {
		// Sends all four quote lines: only quote1's first line is adopted, with quantity 8,
		// tax-included price 11.30, rate 13 and note "ok"; the other three are rejected.
		upload(HEADER, new String[] { "INQ-1", s1Line1, "采纳", "8", "11.30", "13", "ok" }, new String[] { "INQ-1", s2Line1, "不采纳" },
				new String[] { "INQ-1", line2(CompareToolData.quote1), "不采纳" }, new String[] { "INQ-1", line2(CompareToolData.quote2), "不采纳" });
		// Both quote rows under the second inquiry line were rejected, and the result is stored as
		// the code "2", not as the sheet's text.
		assertEquals("2 2", view.getModel().getEntryEntity("inquiry_entry").get(1).getDynamicObjectCollection("quote_entry").stream()
				.map(r -> r.getString("result2")).collect(Collectors.joining(" ")));
		// Under the first inquiry line, quote row 0 belongs to S2 and row 1 to S1; the next line
		// checks the supplier so that a different ordering fails loudly.
		DynamicObject s2 = view.getModel().getEntryEntity("inquiry_entry").get(0).getDynamicObjectCollection("quote_entry").get(0);
		DynamicObject s1 = view.getModel().getEntryEntity("inquiry_entry").get(0).getDynamicObjectCollection("quote_entry").get(1);
		assertEquals(S1, s1.get("supplier2_id"));
		// Worked numbers: the tax amount is 8 × 11.30 = 90.40, and the price is 11.30 / 1.13 =
		// 10.0000 at the 13% rate; an adopted row stores result "1".
		assertEquals("1 8 10.0000 90.40 ok", s1.getString("result2") + " " + s1.getBigDecimal("cfmqty2").intValue() + " "
				+ s1.getBigDecimal("cfmprice2").setScale(4) + " " + s1.getBigDecimal("cfmtaxamount2").setScale(2) + " " + s1.getString("note2"));
		assertEquals("2 0", s2.getString("result2") + " " + s2.getBigDecimal("cfmtaxamount2").intValue());
		DynamicObject quo1 = view.getModel().getEntryEntity("quohead_entry").get(1);
		// The second quote header row, QUO-1, totals its adopted tax amount as 90.40, the single
		// adopted line.
		assertEquals("QUO-1 90.40", quo1.getString("billno4") + " " + quo1.getBigDecimal("adopttaxamount4").setScale(2));
	}

	@Test
	void importsABlankTaxRateAsZeroAndSkipsTheBlankUnusedPrice() throws IOException {
		String[] header = { "询价单号#inquiryno2", "报价分录#entryid2", "*采纳结果#result2", "*确认数量#cfmqty2", "*确认含税单价#cfmtaxprice2",
				"确认税率(%)#cfmtaxrate2", "确认单价#cfmprice2" };
		// A blank-space tax rate and an empty `cfmprice2` cell must pass without any message being
		// shown.
		assertEquals("", upload(header, new String[] { "INQ-1", s1Line1, "采纳", "8", "11.30", " ", "" }));
		DynamicObject s1 = view.getModel().getEntryEntity("inquiry_entry").get(0).getDynamicObjectCollection("quote_entry").get(1);
		// The rate is stored as 0, yet the tax amount is still 8 × 11.30 = 90.40, because it
		// follows the tax-included price.
		assertEquals("1 0 90.40", s1.getString("result2") + " " + s1.getBigDecimal("cfmtaxrate2").intValue() + " "
				+ s1.getBigDecimal("cfmtaxamount2").setScale(2));
	}

	@Test
	void refusesBadImports() throws IOException {
		// Every refusal shows this title line and then the specific reason.
		String title = "message: 引入确认报价信息错误\n";
		// A sheet with no inquiry-number column at all.
		assertEquals(title + "不存在询价单编号。", upload(new String[] { "报价分录#entryid2" }, new String[] { s1Line1 }));
		// Rows for `INQ-1` and `INQ-2` in one file are refused together.
		assertEquals(title + "请引入相同询价单报价信息!", upload(HEADER, new String[] { "INQ-1", s1Line1, "采纳", "8", "11.30", "13" },
				new String[] { "INQ-2", s2Line1, "不采纳" }));
		// The required quantity column is missing; the message ends with a newline.
		assertEquals(title + "缺少必录属性:确认数量\n", upload(new String[] { "询价单号#inquiryno2", "报价分录#entryid2", "*采纳结果#result2",
				"*确认含税单价#cfmtaxprice2" }, new String[] { "INQ-1", s1Line1, "采纳", "11.30" }));
		// Each case fills the columns from `result2` onward: an unknown result value, a
		// non-numeric quantity, a rate of 7, a quantity of -1 (which yields two joined messages),
		// and a 51-character note against a limit of 50.
		String[][] bad = { { "接受" }, { "采纳", "x", "11.30", "13" }, { "采纳", "8", "11.30", "7" }, { "采纳", "-1", "11.30", "13" },
				{ "采纳", "8", "11.30", "13", "x".repeat(51) } };
		String[] errors = { ",采纳结果为非法数据!", "确认数量不允许为非数值类数据! ", "确认税率(%)未维护指定税率值!", "确认数量超过指定精度!确认数量不允许小于0!",
				"备注超过指定长度50" };
		for (int i = 0; i < bad.length; i++) {
			// The row is sized to its case, so short cases leave the later columns out entirely.
			String[] row = new String[2 + bad[i].length];
			row[0] = "INQ-1";
			row[1] = s1Line1;
			System.arraycopy(bad[i], 0, row, 2, bad[i].length);
			// Each expected message is prefixed with the sheet row "第1行" and ends with a newline.
			assertEquals(title + "第1行" + errors[i] + "\n", upload(HEADER, row));
		}
	}
}
