/*
 * Tests the compare tool (sou_comparetool), which is opened on an inquiry number taken from the
 * inquiryno parameter or from the query tree. CompareToolData.create builds inquiry INQ-1 with
 * quotes QUO-1 from S1 and QUO-2 from S2, and its arguments change one field such as adoptrule or
 * controlqty. The open view holds inquiry lines, each with nested quote_entry rows whose result2
 * marks the adopted supplier ("1"). Adoption buttons and edits rewrite those results and the
 * per-quote adopted totals in quohead_entry. tocompare turns the adopted lines into a sou_compare
 * bill and writes the quantities back to the quotes.
 */
package kd.scm.sou.formplugin;

import static kd.scm.sou.formplugin.CompareToolData.M1;
import static kd.scm.sou.formplugin.BaseData.S1;
import static kd.scm.sou.formplugin.BaseData.S2;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import stub.Driver;
import stub.FormView;
import stub.Query;

class SouCompareAssistantBatchPluginTest {

	@BeforeEach
	void setUp() {
		Driver.start();
	}

	private static FormView open(String inquiryNo) {
		return Driver.openForm("sou_comparetool", Map.of("inquiryno", inquiryNo));
	}

	private static DynamicObjectCollection lines(FormView view) {
		return view.getModel().getEntryEntity("inquiry_entry");
	}

	/** supplier id -> result2 of the quote lines of an inquiry line. */
	private static String results(DynamicObject line) {
		// Renders result2 as "supplier=result" pairs in quote-row order, for example "S2=1 S1="
		// when only S2 is adopted.
		StringBuilder text = new StringBuilder();
		for (DynamicObject quote : line.getDynamicObjectCollection("quote_entry")) {
			text.append(quote.get("supplier2_id")).append('=').append(quote.getString("result2")).append(' ');
		}
		return text.toString().trim();
	}

	/** The supplier price column headed by the supplier's name. */
	private static String supplierColumn(FormView view, String name) {
		// The price columns are headed by supplier names; this returns the column whose header
		// matches, or null when none of the four does.
		EntryGrid grid = view.getControl("inquiry_entry");
		for (String column : new String[] { "supprice1", "supprice2", "supprice3", "supprice4" }) {
			if (name.equals(String.valueOf(grid.columnProperty(column + ".header")))) {
				return column;
			}
		}
		return null;
	}

	private static String last(FormView view) {
		return view.shown().get(view.shown().size() - 1).toString();
	}

	@Test
	void opensAnInquiryWithItsQuotesAdoptedByItsRule() {
		CompareToolData.create();
		// PO-1 has no material rows; PO-2 buys M1 at 11, so PO-2 is the recent price row.
		Driver.record("pur_order", "billno", "PO-1", "billdate", CompareToolData.days(-3), "supplier", S1);
		DynamicObject order = Driver.load("pur_order", Driver.record("pur_order", "billno", "PO-2", "billdate", CompareToolData.days(-2)).getPkValue());
		Driver.row(order, "materialentry", "material", M1, "qty", 3, "taxprice", new BigDecimal("11"));
		Driver.save(order);
		// An audited compare bill of another inquiry pricing M1 at 9.50 supplies the historical
		// minimum, the last compare price and its id.
		DynamicObject compare = Driver.bill("sou_compare", "billno", "CMP-0", "inquiryno", "INQ-0", "org", Driver.DEFAULT_ORG, "billstatus", "C",
				"billdate", CompareToolData.days(-5), "curr", BaseData.CNY);
		Driver.row(compare, "materialentry", "material", M1, "taxprice", new BigDecimal("9.50"), "quotecurr", BaseData.CNY, "exrate", 1);
		Driver.save(compare);

		FormView view = open("INQ-1");
		DynamicObjectCollection lines = lines(view);
		assertEquals(3, lines.size());
		assertEquals(S2 + "=1 " + S1 + "=", results(lines.get(0)));
		assertEquals(S1 + "=1 " + S2 + "=", results(lines.get(1)));
		assertEquals("价税合计", lines.get(2).getString("inquiryno1"));
		assertEquals(0, new BigDecimal("9.50").compareTo(lines.get(0).getBigDecimal("hisminprice")));
		assertEquals(0, new BigDecimal("9.50").compareTo(lines.get(0).getBigDecimal("lastcompareprice")));
		assertEquals(compare.getPkValue().toString(), lines.get(0).getString("lastcompareid"));
		String column = supplierColumn(view, "华东五金有限公司");
		assertEquals("supprice1 supprice2", column + " " + supplierColumn(view, "南方电子科技有限公司"));
		assertEquals(0, BigDecimal.TEN.compareTo(lines.get(0).getBigDecimal(column)));
		assertEquals(0, new BigDecimal("226").compareTo(lines.get(2).getBigDecimal(column)));
		DynamicObjectCollection heads = view.getModel().getEntryEntity("quohead_entry");
		// Adopted totals per quote: 105.00 from QUO-2 and 113.00 from QUO-1.
		assertEquals("QUO-2 105.00 QUO-1 113.00", heads.get(0).getString("billno4") + " " + heads.get(0).getBigDecimal("adopttaxamount4").setScale(2)
				+ " " + heads.get(1).getString("billno4") + " " + heads.get(1).getBigDecimal("adopttaxamount4").setScale(2));
		assertEquals("PO-2", view.getModel().getEntryEntity("recentprice_entry").get(0).getString("billno3"));
		assertEquals("CMP-0", view.getModel().getEntryEntity("compareprice_entry").get(0).getString("billno5"));
	}

	@Test
	void takesTheLastAuditedComparePriceForAnInquiryWithoutOrg() {
		// With no org on the inquiry, the audited (C) compare at 9.50 wins over the newer draft
		// (A) at 7.
		CompareToolData.create("org", null);
		for (String status : new String[] { "C", "A" }) {
			DynamicObject compare = Driver.bill("sou_compare", "billno", "CMP-" + status, "inquiryno", "INQ-0", "org", Driver.DEFAULT_ORG,
					"billstatus", status, "billdate", CompareToolData.days("C".equals(status) ? -5 : -1), "curr", BaseData.CNY);
			Driver.row(compare, "materialentry", "material", M1, "taxprice", new BigDecimal("C".equals(status) ? "9.50" : "7"), "quotecurr", BaseData.CNY,
					"exrate", 1);
			Driver.save(compare);
		}
		FormView view = open("INQ-1");
		assertEquals(null, view.getModel().getValue("purorg"));
		assertEquals(0, new BigDecimal("9.50").compareTo(lines(view).get(0).getBigDecimal("lastcompareprice")));
	}

	@Test
	void opensEmptyWithATipWhenNoInquiryIsOpen() {
		// With an empty number the tool shows a tip, loads no lines, and refuses batch adoption
		// for lack of an inquiry number.
		FormView view = open("");
		assertEquals("tip: 对不起，暂无相关数据。", last(view));
		assertEquals(0, lines(view).size());
		view.click("allbilladopt");
		assertEquals("confirm: 未获取到询价单号。", last(view));
	}

	private static String adopted(FormView view, int head) {
		// "billno adopted-tax-amount" of one quohead_entry row, scaled to two decimals for
		// comparison.
		DynamicObject row = view.getModel().getEntryEntity("quohead_entry").get(head);
		return row.getString("billno4") + " " + row.getBigDecimal("adopttaxamount4").setScale(2);
	}

	@Test
	void adoptsByTheChosenRuleAndBySingleQuoteLines() {
		CompareToolData.create("adoptrule", "2");
		FormView view = open("INQ-1");
		assertEquals(S1 + "=1 " + S2 + "=", results(lines(view).get(0)));
		assertEquals(S1 + "=1 " + S2 + "=", results(lines(view).get(1)));
		assertEquals("QUO-1 226.00", adopted(view, 0));
		view.click("adopttaxprice");
		assertEquals(S2 + "=1 " + S1 + "=", results(lines(view).get(0)));
		assertEquals("QUO-2 105.00", adopted(view, 0));
		assertEquals("QUO-1 113.00", adopted(view, 1));
		view.click("adoptprice");
		assertEquals(S1 + "=1 " + S2 + "=", results(lines(view).get(0)));
		view.click("adoptamount");
		assertEquals(S1 + "=1 " + S2 + "=", results(lines(view).get(0)));
		view.click("adopttaxamount");
		assertEquals(S2 + "=1 " + S1 + "=", results(lines(view).get(0)));
		assertEquals("QUO-1 113.00", adopted(view, 1));

		((EntryGrid) view.getControl("inquiry_entry")).rowClick(0);
		view.getModel().setValue("result2", "2", 0);
		DynamicObject s2 = lines(view).get(0).getDynamicObjectCollection("quote_entry").get(0);
		assertEquals("0 0", s2.getBigDecimal("cfmqty2").intValue() + " " + s2.getBigDecimal("cfmtaxamount2").intValue());
		assertEquals("QUO-2 0.00", adopted(view, 0));
		view.getModel().setValue("result2", "1", 1);
		assertEquals("QUO-1 226.00", adopted(view, 1));
		// A quantity of 6 gives 6 × 11.30 = 67.80 and QUO-1 113 + 67.80 = 180.80. Setting tax
		// price 11.30 and rate 6 gives price 11.30 / 1.06 = 10.6604, and the amount stays 67.80.
		view.getModel().setValue("cfmqty2", 6, 1);
		DynamicObject s1 = lines(view).get(0).getDynamicObjectCollection("quote_entry").get(1);
		assertEquals("67.80", s1.getBigDecimal("cfmtaxamount2").setScale(2).toPlainString());
		assertEquals("QUO-1 180.80", adopted(view, 1));
		view.getModel().setValue("cfmtaxprice2", new BigDecimal("11.30"), 1);
		view.getModel().setValue("cfmtaxrate2", new BigDecimal("6"), 1);
		assertEquals("10.6604 67.80", s1.getBigDecimal("cfmprice2").setScale(4) + " " + s1.getBigDecimal("cfmtaxamount2").setScale(2));
	}

	private static int compareCount() {
		// The number of sou_compare bills stored, used to prove a refused tocompare created none.
		return Query.load("sou_compare", new QFilter[0], "id").size();
	}

	@Test
	void makesTheCompareBillOfTheAdoptedLinesAndWritesBackTheQuantities() {
		CompareToolData.create();
		FormView view = open("INQ-1");
		// Creates one draft (A) compare bill with one material row per adopted quote line (S2 10
		// at 105.00, S1 5 at 113.00). It opens that bill and adds the compared quantity to each
		// adopted quote row, leaving non-adopted rows at 0.
		view.click("tocompare");
		List<DynamicObject> bills = Query.load("sou_compare", new QFilter[0], "id");
		assertEquals(1, bills.size());
		DynamicObject bill = Driver.load("sou_compare", bills.get(0).getPkValue());
		assertEquals("INQ-1 A", bill.getString("inquiryno") + " " + bill.getString("billstatus"));
		StringBuilder rows = new StringBuilder();
		for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
			rows.append(row.get("supplier_id")).append(' ').append(row.getBigDecimal("qty").intValue()).append(' ')
					.append(row.getBigDecimal("taxamount").setScale(2)).append(';');
		}
		assertEquals(S2 + " 10 105.00;" + S1 + " 5 113.00;", rows.toString());
		rows.setLength(0);
		for (DynamicObject row : bill.getDynamicObjectCollection("quoentry")) {
			rows.append(row.get("entrysupplier_id")).append(' ').append(row.getString("isadopt")).append(' ')
					.append(row.getBigDecimal("adoptamount").setScale(2)).append(';');
		}
		assertEquals(S1 + " 1 113.00;" + S2 + " 1 105.00;", rows.toString());
		assertEquals("[form: sou_compare]", view.shown().toString());
		assertEquals(bill.getPkValue(), ((BillShowParameter) view.forms().get(view.forms().size() - 1)).getPkId());
		DynamicObject quote2 = Driver.load("sou_quote", CompareToolData.quote2.getPkValue());
		assertEquals(10, quote2.getDynamicObjectCollection("materialentry").get(0).getBigDecimal("sumcompareqty").intValue());
		assertEquals(0, quote2.getDynamicObjectCollection("materialentry").get(1).getBigDecimal("sumcompareqty").intValue());
		DynamicObject quote1 = Driver.load("sou_quote", CompareToolData.quote1.getPkValue());
		assertEquals(5, quote1.getDynamicObjectCollection("materialentry").get(1).getBigDecimal("sumcompareqty").intValue());
	}

	@Test
	void refusesTheCompareBillOverTheQuantityOrBesideASubmittedOneAndConfirmsBesideADraft() {
		// With controlqty 2, a confirmed quantity of 11 is over the inquiry quantity and nothing
		// is created.
		CompareToolData.create("controlqty", "2");
		FormView view = open("INQ-1");
		((EntryGrid) view.getControl("inquiry_entry")).rowClick(0);
		view.getModel().setValue("cfmqty2", 11, 0);
		view.click("tocompare");
		assertEquals("tip: 物料M001的确认数量之和不能超过询价数量，请调整。", last(view));
		assertEquals(0, compareCount());

		// A draft compare for the same inquiry only asks for confirmation, and Yes creates a
		// second bill. Once that draft is submitted (B), tocompare is refused.
		DynamicObject draft = Driver.record("sou_compare", "billno", "CMP-9", "inquiryno", "INQ-1", "billstatus", "A");
		view.getModel().setValue("cfmqty2", 10, 0);
		view.click("tocompare");
		assertEquals("confirm: 询价单INQ-1已生成保存的比价单，是否继续？", last(view));
		view.answer(MessageBoxResult.Yes);
		assertEquals(2, compareCount());

		draft.set("billstatus", "B");
		Driver.save(draft);
		view = open("INQ-1");
		view.click("tocompare");
		assertEquals("error: 已生成已提交的比价单，无法比价。", last(view));
		assertEquals(2, compareCount());
	}

	@Test
	void queriesByConditionsListsTheInquiriesAndLoadsTheClickedOne() {
		CompareToolData.create();
		// A second inquiry ended two days ago, for the conditional query.
		Driver.record("sou_inquiry", "billno", "INQ-2", "org", Driver.DEFAULT_ORG, "billstatus", "C", "bizstatus", "B", "enddate",
				CompareToolData.days(-2), "person", CompareToolData.PERSON);
		FormView view = Driver.openForm("sou_comparetool", Map.of());
		view.click("conditionquery");
		FormView query = Driver.child(view);
		assertEquals("sou_comparequery", query.getEntityId());
		Object from = query.getModel().getValue("fromdate");
		query.getModel().setValue("enddate", CompareToolData.days(-10));
		// A from date later than the end date is refused, and so is an end date earlier than the
		// from date; each time the field keeps its previous value.
		query.getModel().setValue("fromdate", CompareToolData.days(-5));
		assertEquals("message: 起始日期不能晚于结束日期", last(query));
		assertEquals(from, query.getModel().getValue("fromdate"));
		Object end = query.getModel().getValue("enddate");
		query.getModel().setValue("enddate", CompareToolData.days(-200));
		assertEquals(end, query.getModel().getValue("enddate"));
		query.getModel().setValue("fromdate", CompareToolData.days(-50));
		// With no end date, the query closes and fills the tree under root "0" with INQ-2 then
		// INQ-1. It loads the first one, and clicking a node loads that inquiry.
		query.getModel().setValue("enddate", null);
		query.click("bar_query");
		assertTrue(query.isClosed());
		TreeView tree = view.getControl("treeviewap");
		assertEquals("0 INQ-2 INQ-1", tree.nodes().stream().map(TreeNode::getId).collect(Collectors.joining(" ")));
		assertEquals("INQ-2", view.getModel().getValue("inquiryno"));
		tree.click("INQ-1");
		assertEquals("INQ-1", view.getModel().getValue("inquiryno"));
		assertEquals(3, lines(view).size());
	}

	@Test
	void adoptsOneSupplierForTheSelectedLines() {
		CompareToolData.create();
		CompareToolData.quote("QUO-3", BaseData.S3, "10", "13", "11.30", "0", "13", "0");
		FormView view = open("INQ-1");
		((EntryGrid) view.getControl("inquiry_entry")).selectRows(new int[] { 0, 1 }, 0);
		view.click("allbilladopt");
		FormView dialog = Driver.child(view);
		assertEquals(3, dialog.getModel().getEntryRowCount("entryentity"));
		// Confirming with no supplier ticked is refused.
		dialog.click("btnok");
		assertEquals("message: 有且只能选择一条供应商。", last(dialog));
		EntryGrid suppliers = dialog.getControl("entryentity");
		int s3 = row(dialog, BaseData.S3);
		suppliers.selectRows(s3, true);
		dialog.click("btnok");
		assertEquals("message: 第2行此供应商无报价，请重新选择供应商。", last(dialog));
		// Ticking S1 while S3 is the current row still adopts S1, so the ticked row counts, not
		// the current one. Every other supplier on the selected lines gets result 2, and QUO-2's
		// adopted total drops to 0.00.
		suppliers.selectRows(row(dialog, S1), true);
		dialog.getModel().setEntryCurrentRowIndex("entryentity", s3);
		dialog.click("btnok");
		assertTrue(dialog.isClosed());
		assertEquals(S2 + "=2 " + S1 + "=1 " + BaseData.S3 + "=2", results(lines(view).get(0)));
		assertEquals(S1 + "=1 " + S2 + "=2", results(lines(view).get(1)));
		assertEquals("QUO-2 0.00", adopted(view, 0));
		assertEquals("QUO-1 226.00", adopted(view, 1));
	}

	private static int row(FormView dialog, long supplier) {
		// The dialog row whose number_id is the supplier, or -1 when no row matches.
		DynamicObjectCollection rows = dialog.getModel().getEntryEntity("entryentity");
		for (int i = 0; i < rows.size(); i++) {
			if (Long.valueOf(supplier).equals(rows.get(i).get("number_id"))) {
				return i;
			}
		}
		return -1;
	}
}
