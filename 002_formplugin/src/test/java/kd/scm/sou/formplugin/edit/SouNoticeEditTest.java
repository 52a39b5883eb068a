/*
 * Tests the notice bill form: the supplier panel toggled by scope, templates filling the rich-text
 * editor, supplier picking with default contacts, and how the editor text is kept in the content
 * field across save, submit, audit, preview and copy. setUp opens a new notice and holds its model
 * and editor control. The content field and the editor are checked separately, because some
 * operations write the editor to storage and others reload the editor from it.
 */
package kd.scm.sou.formplugin.edit;

import kd.scm.sou.formplugin.BaseData;
import static kd.scm.sou.formplugin.BaseData.S1;
import static kd.scm.sou.formplugin.BaseData.S2;
import static kd.scm.sou.formplugin.BaseData.S3;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.field.BasedataEdit;
import stub.Driver;
import stub.FormView;

class SouNoticeEditTest {

	private FormView view;
	private IDataModel model;
	private RichTextEditor editor;

	@BeforeEach
	void setUp() {
		Driver.start();
		view = Driver.openBill("sou_notice", null);
		model = view.getModel();
		editor = view.getControl("richtexteditorap");
	}

	@Test
	void aNewNoticeStartsEmptyAndTheScopeShowsOrHidesAndClearsTheSupplierPanel() {
		assertEquals("", editor.getText());
		assertEquals("", model.getValue("content"));
		assertFalse(view.visible("pl_supinfo"));
		// Scope 2 shows the supplier panel. Scope 3 hides it and clears any supplier rows.
		model.setValue("supscope", "2");
		assertTrue(view.visible("pl_supinfo"));
		view.click("newentry");
		model.setValue("supplier", S1, 0);
		model.setValue("supscope", "3");
		assertFalse(view.visible("pl_supinfo"));
		assertEquals(0, model.getEntryRowCount("entryentity"));
	}

	@Test
	void aTemplateFillsTheEditorAsItIsOrFromTheSourceBillAndThePickerKeepsToTheSourceBillType() {
		// {form$field} placeholders in content_tag. The bid template below has none and is copied
		// as it is.
		DynamicObject inquiryTpl = Driver.record("pds_noticetpl", "number", "T1", "bizobject", "sou_inquiry",
				"content_tag", "<p>{sou_inquiry$billno}：{sou_inquiry$inquirytitle}，截止 {sou_inquiry$enddate}</p>");
		DynamicObject bidTpl = Driver.record("pds_noticetpl", "number", "T2", "bizobject", "sou_bidbill", "content_tag", "<p>竞价公告</p>");
		model.setValue("noticetpl", bidTpl.getPkValue());
		assertEquals("<p>竞价公告</p>", editor.getText());

		DynamicObject inquiry = Driver.record("sou_inquiry", "billno", "INQ-1", "inquirytitle", "螺丝采购", "enddate", "2030-01-02 10:00:00");
		model.setValue("srcbilltype", "sou_inquiry");
		model.setValue("srcbillid", String.valueOf(inquiry.getPkValue()));
		// With a source bill set, the placeholders are filled from that inquiry's fields.
		model.setValue("noticetpl", inquiryTpl.getPkValue());
		assertEquals("<p>INQ-1：螺丝采购，截止 2030-01-02 10:00:00</p>", editor.getText());
		// The template picker keeps only templates whose business object equals srcbilltype.
		assertEquals(List.of(inquiryTpl.getPkValue()), view.pick("noticetpl", -1).stream().map(DynamicObject::getPkValue).toList());
	}

	@Test
	void chosenSuppliersGetTheirDefaultContactsAndThePickerUsesTheGroupStandard() {
		model.setValue("supscope", "2");
		view.click("newentry");
		((BasedataEdit) view.getControl("supplier")).onRow(0).click();
		FormShowParameter picker = view.forms().get(view.forms().size() - 1);
		assertEquals(2000000000171L, ((Number) picker.getCustomParam("groupStandard")).longValue());
		assertEquals("true", picker.getCustomParam("setSupStatusShowAll"));

		// Choosing three suppliers from row 0 spreads them over three rows, each with its default
		// contact. S3 has none, so its contact stays null.
		assertTrue(view.choose("supplier", 0, S1, S2, S3));
		assertEquals(3, model.getEntryRowCount("entryentity"));
		assertEquals(S2, model.getValue("supplier_id", 1));
		assertEquals("王经理", model.getValue("supcontacter", 0));
		assertEquals("wang@s001.example.com", model.getValue("supemail", 0));
		assertEquals("13900000012", model.getValue("supphone", 1));
		assertNull(model.getValue("supcontacter", 2));

		// Typing numbers in the order S002, S001 refills rows 0 and 1 with those suppliers'
		// contacts.
		assertTrue(view.type("supplier", 0, "S002", "S001"));
		assertEquals("13900000012", model.getValue("supphone", 0));
		assertEquals("王经理", model.getValue("supcontacter", 1));
	}

	@Test
	void saveAndSubmitKeepTheEditorTextOtherOperationsShowItCopyClearsTheDueDateAndPreviewShowsTheNotice() {
		model.setValue("noticetitle", "询价公告");
		model.setValue("duedate", "2030-01-01 12:00:00");
		editor.setText("<p>正文</p>");
		// Save and submit both write the editor's current text into content.
		view.click("bar_save");
		Object pk = model.getDataEntity().getPkValue();
		assertEquals("<p>正文</p>", Driver.load("sou_notice", pk).getString("content"));
		editor.setText("<p>提交稿</p>");
		view.click("bar_submit");
		assertEquals("<p>提交稿</p>", Driver.load("sou_notice", pk).getString("content"));
		assertEquals("B", Driver.load("sou_notice", pk).getString("billstatus"));

		editor.setText("<p>未保存</p>");
		// newentry leaves unsaved editor text alone. Audit reloads the stored text into the
		// editor.
		view.click("newentry");
		assertEquals("<p>未保存</p>", editor.getText());
		view.click("bar_audit");
		assertEquals("<p>提交稿</p>", editor.getText());

		// Preview opens quo_notice with the stored text in its Html control.
		view.click("preview");
		FormShowParameter preview = view.forms().get(view.forms().size() - 1);
		assertEquals("quo_notice", preview.getFormId());
		assertEquals("<p>提交稿</p>", ((Html) Driver.child(view).getControl("htmlap")).getConent());

		// The copy drops the due date, keeps the title, and starts without pending changes.
		view.click("bar_copy");
		assertNull(model.getValue("duedate"));
		assertEquals("询价公告", model.getDataEntity().getString("noticetitle"));
		assertFalse(model.getDataChanged());
	}
}
