/*
 * Opens the bills handed in by the calling page as tabs in the tabbills area, and closes itself
 * once every tracked tab is closed. The custom parameter "param" maps an entity number to a list
 * of bill ids: one id opens that bill's form, several open a list filtered to those ids, and an
 * optional "permMsg" is shown as a tip. Each opened page id is kept in the page cache as JSON,
 * keyed by entity number. Each tab's close callback carries the entity number as its action id, so
 * closedCallBack can find and drop that entry.
 */
package kd.scm.sou.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class SouLookUpTrackerEdit extends AbstractFormPlugin {
    public static final String EntityNumber_LookUpTracker = "sou_lookuptracker";
    private static final String Key_TabBills = "tabbills";
    /**
     * Filled only while showAllList runs; closedCallBack reads the cached JSON copy, not this map.
     */
    private Map<String, String> childPageIds = new HashMap<>();
    private static final String CacheKey_PageIds = "pageids";

    @Override
    public void afterCreateNewData(EventObject object) {
        super.afterCreateNewData(object);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showAllList();
    }

    private void showAllList() {
        //父页面传来的展示的默认查询参数
        Object showParameterMap = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        // The custom params are cast to a map. If "param" is absent, nothing is opened and no page
        // ids are cached.
        Map<String, Object> result = (Map<String, Object>)((Map<?, ?>)showParameterMap).get("param");
        Object permMsg = ((Map<?, ?>) showParameterMap).get("permMsg");
        if (permMsg != null) {
            this.getView().showTipNotification(String.valueOf(permMsg));
        }
        if (result != null) {
            // Entries with a null or empty id list are skipped, so they get no tab and no cached
            // page id.
            childPageIds.clear();
            if (!result.isEmpty()) {
                //默认查询条件
                for (Map.Entry<String, Object> entry : result.entrySet()) {
                    List<Long> billIds = (List<Long>) entry.getValue();
                    if (billIds != null && billIds.size() != 0) {
                        showList(billIds, entry.getKey());
                    }
                }
            }
            // Written even when nothing was opened, which leaves an empty JSON map in the cache.
            putPageIds(childPageIds);
        }
    }

    private void showList(List<Long> billIds, String key) {
        // One id, such as a list holding only 1001, opens the bill itself; two or more ids open a
        // filtered list.
        if (billIds.size() == 1) {
            //如果只查一条，使用下面这种方法展示单据
            BillShowParameter showParameter = createBillShowParameter(key, billIds.get(0));
            if (showParameter != null) {
                this.getView().showForm(showParameter);
                childPageIds.put(key, showParameter.getPageId());
            }
        } else {
            // 默认的查询过滤条件为id
            ListShowParameter showParameter = createShowParameter(key, billIds);
            if (showParameter != null) {
                this.getView().showForm(showParameter);
                childPageIds.put(key, showParameter.getPageId());
            }
        }
    }

    protected BillShowParameter createBillShowParameter(String entityNumber, Long billId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(entityNumber);
        showParameter.setPkId(billId);
        showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        // 指定新打开页面的标签页ID为：tabbills
        showParameter.getOpenStyle().setTargetKey(Key_TabBills);
        //隐藏打开页面的标题
        showParameter.setShowTitle(false);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        //设置打开标签页面的标题为当前列表的标题
        showParameter.setCaption(mainType.getDisplayName().toString());
        // The entity number is the callback's action id, which later serves as the key into the
        // cached page ids.
        CloseCallBack closeCallBack = new CloseCallBack(this, entityNumber);
        //关闭回调
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setHasRight(true);
        return showParameter;
    }

    protected ListShowParameter createShowParameter(String entityNumber, List<Long> billIds) {
        QFilter qFilter = null;
        // A lone id uses an equality filter and more ids use IN; showList only reaches this with
        // two or more ids.
        if (billIds.size() == 1) {
            qFilter = new QFilter("id", "=", billIds.get(0));
        } else {
            qFilter = new QFilter("id", "in", billIds.toArray(new Long[0]));
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(entityNumber);
        showParameter.setIsolationOrg(false);
        showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        showParameter.getOpenStyle().setTargetKey(Key_TabBills);
        showParameter.setShowTitle(false);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        //设置打开标签页面的标题为当前列表的标题
        showParameter.setCaption(mainType.getDisplayName().toString());
        CloseCallBack closeCallBack = new CloseCallBack(this, entityNumber);
        //关闭回调
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getListFilterParameter().setFilter(qFilter);
        showParameter.setHasRight(true);
        return showParameter;
    }

    private void putPageIds(Map<String, String> childPageIds) {
        getPageCache().put(CacheKey_PageIds, SerializationUtils.toJsonString(childPageIds));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String entityNumber = closedCallBackEvent.getActionId();
        // A closing tab whose entity number has no cached page id is ignored.
        String pageId = getPageId(entityNumber);
        if (StringUtils.isNotBlank(pageId)) {
            closePage(entityNumber);
        }
    }

    private String getPageId(String entityNumber) {
        Map<String, String> pageIds = getPageIds();
        return pageIds.get(entityNumber);
    }

    private Map<String, String> getPageIds() {
        String cacheValue = getPageCache().get(CacheKey_PageIds);
        if (StringUtils.isBlank(cacheValue)) {
            return new HashMap<>();
        }
        return (Map<String, String>)SerializationUtils.fromJsonString(cacheValue, Map.class);
    }

    private void closePage(String entityNumber) {
        Map<String, String> pageIds = getPageIds();
        if (pageIds.containsKey(entityNumber)) {
            pageIds.remove(entityNumber);
        }
        // Once the last tracked tab is gone, the tracker page closes too; otherwise the shortened
        // map is written back for the next close.
        if (pageIds.isEmpty()) {
            this.getView().close();
        } else {
            putPageIds(pageIds);
        }
    }
}
