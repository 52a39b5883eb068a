/*
 * Base class for sourcing mobile bill lists. It holds two helpers that a subclass calls after
 * refreshing its list: one switches between the list and an empty-state panel, the other shows or
 * hides the batch toolbar.
 */
package kd.scm.sou.formplugin.mobile;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.BillList;

/**
 * 寻源移动端单据列表基类
 */
public class CoreMobileBillList extends AbstractMobFormPlugin implements ClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

    }

    /**
     * A null or empty row collection shows flexinfo and hides billlistap. Any rows reverse this.
     */
    protected void initInfoVisible(BillList billList) {
        ListSelectedRowCollection allRows = billList.getCurrentListAllRowCollection();
        if (allRows == null || allRows.size() <= 0) {
            getView().setVisible(Boolean.FALSE, "billlistap");
            getView().setVisible(Boolean.TRUE, "flexinfo");
        } else {
            getView().setVisible(Boolean.TRUE, "billlistap");
            getView().setVisible(Boolean.FALSE, "flexinfo");
        }
    }

    protected void initBatchVisible(BillList billList) {
        // Expects activeTab in the page cache before the call, because contains on a null value
        // throws. The toolbar is hidden on the all tab or when the list has no rows.
        String activeTab = getPageCache().get("activeTab");
        ListSelectedRowCollection allRows = billList.getCurrentListAllRowCollection();
        if (activeTab.contains("all") || allRows == null
                || allRows.size() <= 0) {
            getView().setVisible(Boolean.FALSE, "flextoolbar");
        } else {
            getView().setVisible(Boolean.TRUE, "flextoolbar");
        }
    }
}
