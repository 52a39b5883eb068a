/*
 * Tests that the `quo_notice` view loads a notice from the `noticeId` parameter, which is passed
 * as the notice primary key in text form. After it opens, the test checks the header fields, the
 * HTML content shown in the `htmlap` control, and the names of the attachments bound to the panel.
 */
package kd.scm.sou.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Html;
import stub.Driver;
import stub.FormView;
import stub.Values;

class SouNoticeQueryPluginTest {
	@Test
	void theNoticeViewShowsTheNoticeGivenByItsIdWithItsContentAndAttachments() {
		Driver.start();
		DynamicObject notice = Driver.record("sou_notice", "billno", "N-1", "noticetitle", "询价公告", "billstatus", "C",
				"billdate", "2030-01-02", "duedate", "2030-01-09 18:00:00", "content", "<p>欢迎报价</p>");
		// The attachment is found by form id, the notice key as text in `interid`, and the panel
		// key `attachmentpanel`.
		Driver.record("bos_attachment", "formid", "sou_notice", "interid", String.valueOf(notice.getPkValue()),
				"attachkey", "attachmentpanel", "name", "技术要求.pdf");
		FormView view = Driver.openForm("quo_notice", Map.of("noticeId", String.valueOf(notice.getPkValue())));
		IDataModel model = view.getModel();
		assertEquals("询价公告", model.getDataEntity().getString("noticetitle"));
		assertEquals("N-1", model.getValue("billno"));
		assertEquals(Values.date("2030-01-02"), model.getValue("billdate"));
		assertEquals(Values.date("2030-01-09 18:00:00"), model.getValue("duedate"));
		// The control returns the stored HTML unchanged, including the tags.
		assertEquals("<p>欢迎报价</p>", ((Html) view.getControl("htmlap")).getConent());
		assertEquals(List.of("技术要求.pdf"), ((AttachmentPanel) view.getControl("attachmentpanel")).getBoundData().stream().map(a -> a.get("name")).toList());
	}
}
