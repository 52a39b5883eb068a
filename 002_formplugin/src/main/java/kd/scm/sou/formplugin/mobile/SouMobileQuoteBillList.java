/*
 * Mobile quote list that filters its rows by the selected tab. The active tab key is kept in the
 * page cache under activeTab: afterCreateNewData takes it from the show parameter, and tabSelected
 * updates it. setFilter, which builds the list query, turns that key into a bizstatus filter
 * through getQFilter. The helpers from CoreMobileBillList then adjust which panels show.
 */
package kd.scm.sou.formplugin.mobile;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BizStatusEnum;

/**
 * 移动端招标报价单单据列表插件
 */
public class SouMobileQuoteBillList extends CoreMobileBillList implements TabSelectListener, IListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = (Tab)this.getControl("tabap");
        tab.addTabSelectListener(this);

        BillList billList = (BillList)this.getControl("billlistap");
        // Both the row click and double click listeners are registered with empty bodies, so
        // clicking a row does nothing here.
        billList.addListRowClickListener(new ListRowClickListener() {

            @Override
            public void listRowClick(ListRowClickEvent evt) {
            }
        });
        billList.addListRowDoubleClickListener(new ListRowClickListener() {

            @Override
            public void listRowClick(ListRowClickEvent evt) {
            }
        });
    }

    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Only noreceipt, nostorage and all are stored. Any other key leaves the cached tab as it
        // was, so the list keeps the previous filter.
        switch (tabKey) {
            case "noreceipt":
                getPageCache().put("activeTab", tabKey);
                break;
            case "nostorage":
                getPageCache().put("activeTab", tabKey);
                break;
            case "all":
                getPageCache().put("activeTab", tabKey);
                break;
        }
        BillList billList = (BillList)this.getControl("billlistap");
        // The cache is written before the refresh so that setFilter, which builds the refreshed
        // query, reads the new tab.
        billList.refresh();
        // 根据列表数据控制页面显示
        initInfoVisible(billList);
        initBatchVisible(billList);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller must pass activeTab, since the tab control, the cache and later getQFilter
        // all use it.
        String activeTab = (String)this.getView().getFormShowParameter().getCustomParam("activeTab");
        Tab tab = (Tab)this.getControl("tabap");
        tab.activeTab(activeTab);
        getPageCache().put("activeTab", activeTab);

        BillList billList = (BillList)this.getControl("billlistap");
        // After this refresh only the empty-state toggle is applied. The batch toolbar keeps its
        // default until a tab is selected.
        billList.refresh();

        // 根据列表数据控制页面显示
        initInfoVisible(billList);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        QFilter qFilter = this.getQFilter();
        if (qFilter != null) {
            qFilters.add(qFilter);
        }
    }

    private QFilter getQFilter() {
        String activeTab = getPageCache().get("activeTab");
        QFilter qFilter = null;
        // A switch on a null string throws, so activeTab must be cached first. noreceipt maps to
        // the enrolment status and nostorage to the opened-bid status; all returns null, so
        // setFilter adds nothing.
        switch (activeTab) {
            case "noreceipt":
                qFilter = new QFilter("bizstatus", QCP.equals, BizStatusEnum.ENROLMENT.getVal());
                break;
            case "nostorage":
                qFilter = new QFilter("bizstatus", QCP.equals, BizStatusEnum.OPENEDTHEBID.getVal());
                break;
            case "all":
                break;
        }
        return qFilter;
    }
}
