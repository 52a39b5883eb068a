/*
 * Fills the sou_notice viewing form after its data is bound. When the custom parameter noticeId is
 * present, it queries that notice's header fields, copies them into the model, puts its content
 * into the htmlap HTML control and binds its attachments to the attachment panel. Without
 * noticeId, it only shows the content field of the form's own data entity in htmlap.
 */
package kd.scm.sou.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SouNoticeQueryPlugin extends AbstractFormPlugin {
    public static final String JUMP_NOTICEID = "noticeId";
    public static final String formId = "sou_notice";
    public static final String JUMP_BIZTYPE = "biztype";

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getShowParameter().getCustomParams();
        // The value is cast to String, so the caller must pass noticeId as a string; any other
        // type throws ClassCastException.
        String id = (String) customParams.get(JUMP_NOTICEID);
        if (id != null) {
            super.afterBindData(e);
            //主单
            String selectFields = "noticetitle,billdate,duedate,supscope,biztype,billstatus,content,id,billno,remark";
            long noticeId = Long.parseLong(id);
            QFilter filter = new QFilter("id", "=", noticeId);
            DynamicObjectCollection notices = QueryServiceHelper.query(formId, selectFields, new QFilter[]{filter});
            // Filtering on the id yields at most one row, and the first one is used.
            DynamicObject notice = notices.get(0);
            getModel().setValue("noticetitle", notice.getString("noticetitle"));
            getModel().setValue("billno", notice.getString("billno"));
            // Dates are copied into the model as their string form.
            getModel().setValue("billdate", notice.getString("billdate"));
            getModel().setValue("duedate",notice.getString("duedate"));
            getModel().setValue("supscope",notice.getString("supscope"));
            getModel().setValue("biztype",notice.getString("biztype"));
            getModel().setValue("billstatus",notice.getString("billstatus"));
            getModel().setValue("remark",notice.getString("remark"));
            Html html = getView().getControl("htmlap");
            html.setConent(notice.getString("content"));
            // The id as a string, together with formId and the panel key, selects the notice's
            // attachments.
            Object pkId = notice.getString("id");
            String attachKey = "attachmentpanel";
            AttachmentPanel attach = getView().getControl("attachmentpanel");
            attach.bindData(AttachmentServiceHelper.getAttachments(formId, pkId, attachKey));
        } else {
            super.afterBindData(e);
            //主单
            Html html = getView().getControl("htmlap");
            html.setConent(this.getModel().getDataEntity().getString("content"));
        }
    }

}
