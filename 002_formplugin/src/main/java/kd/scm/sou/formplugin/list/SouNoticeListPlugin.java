/*
 * Handles the top and untop operations on the sou_notice list, and hides the new button when the
 * list is opened under the src app. beforeDoOperation sends each operation key to a handler. Both
 * handlers first pass through validData, then read the single selected notice, write istop
 * straight to the database with SaveServiceHelper.update, and ask the view to refresh. Topping
 * also keeps the number of topped notices at MAXLENTH by untopping the earliest by bill date. A
 * failed check shows a tip and cancels the event, so the platform operation does not run.
 */
package kd.scm.sou.formplugin.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BillFormUtil;

public class SouNoticeListPlugin extends AbstractListPlugin {
    private static Log log = LogFactory.getLog(SouNoticeListPlugin.class);
    private static final String ISTOP = "istop";
    /**
     * Cap on how many notices may be topped at once, counting the one being topped now.
     */
    private static final int MAXLENTH = 5;
    private static final String SOUNOTICE = "sou_notice";
    //操作标识
    private static final String TBTOP = "top";
    private static final String TBUNTOP = "untop";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Keys other than top and untop fall to default and pass through unchanged. On success
        // neither handler cancels the event, so the platform operation still runs after the direct
        // save.
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (operateKey) {
            case TBTOP:
                tbltop(e);
                break;
            case TBUNTOP:
                tblutop(e);
                break;
            default:
                break;
        }
    }
    /**
     * 校验单据，只允许选中一条
     * @param e
     * @param tbType
     * @return
     */
    private boolean validData(BeforeDoOperationEventArgs e, String tbType){
        boolean valid = true;
        ListSelectedRowCollection listSelectedData = e.getListSelectedData();
        // Only a selection of more than one row is rejected here. The tip depends on tbType, and
        // any other tbType cancels with no tip.
        if (listSelectedData.size() > 1) {
            if(TBTOP.equals(tbType)){
                getView().showTipNotification(ResManager.loadKDString("置顶操作只允许置顶一条。", "SouNoticeListPlugin_0", "scm-sou-formplugin", new Object[0]));
            }else if(TBUNTOP.equals(tbType)){
                getView().showTipNotification(ResManager.loadKDString("取消置顶操作只允许取消一条。", "SouNoticeListPlugin_4", "scm-sou-formplugin", new Object[0]));
            }
            e.setCancel(true);
            valid = false;
        }
        return valid;
    }

    /**
     * 公告取消置顶按钮
     * @param e
     */
    private void tblutop(BeforeDoOperationEventArgs e) {
        if(!validData(e,TBUNTOP)){
            return;
        }
        ListSelectedRowCollection listSelectedData = e.getListSelectedData();
        // Reloads the row by primary key rather than using list columns, so the istop check sees
        // the stored value.
        Object primaryKeyValue = listSelectedData.get(0).getPrimaryKeyValue();
        DynamicObject selectRow = BusinessDataServiceHelper.loadSingle(SOUNOTICE,
                "istop,billdate,billstatus",
                new QFilter[]{new QFilter("id", "=",primaryKeyValue)});
      // Untopping a notice that is not topped is refused and cancelled, so no write happens.
      if(!selectRow.getBoolean(ISTOP)){
            getView().showTipNotification(ResManager.loadKDString("公告未置顶，不需要执行取消操作。", "SouNoticeListPlugin_3", "scm-sou-formplugin", new Object[0]));
            e.setCancel(true);
            return;
       }
        selectRow.set("istop",false);
        // The change is saved here, inside beforeDoOperation, and the refresh then redraws the
        // list so the row's new state shows.
        SaveServiceHelper.update(selectRow);
        //刷新列表
        this.getView().invokeOperation("refresh");
    }


    /**
     * 公告置顶按钮
     * @param e
     */
    private void tbltop(BeforeDoOperationEventArgs e) {
        if(!validData(e,TBTOP)){
            return;
        }
        IFormView view = this.getView();
        DynamicObject selectData = BillFormUtil.getSelectData(view, SOUNOTICE);
        // A null result is refused with the same already-topped tip as a notice whose istop is
        // already true.
        if (Objects.isNull(selectData) || (Objects.nonNull(selectData) && selectData.getBoolean(ISTOP))) {
            getView().showTipNotification(ResManager.loadKDString("公告已置顶，不需要再执行置顶操作。", "SouNoticeListPlugin_1", "scm-sou-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        //只允许审核状态的进行置顶
        if(!"C".equals(selectData.get("billstatus"))){
            // Reached when billstatus is anything other than the literal "C".
            getView().showTipNotification(ResManager.loadKDString("非审核状态不允许置顶。", "SouNoticeListPlugin_2", "scm-sou-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        ListSelectedRowCollection listSelectedData = e.getListSelectedData();
        // The next query returns every topped notice plus the selected one, which is not yet
        // topped, sorted by billdate. The selected row is therefore always found by its key, and
        // the rest arrive oldest first.
        Object primaryKeyValue = listSelectedData.get(0).getPrimaryKeyValue();
        //加载置顶列表
        DynamicObject[] dbtops = BusinessDataServiceHelper.load(SOUNOTICE,
                "istop,billdate,billstatus,noticetitle",
                new QFilter[]{new QFilter(ISTOP, "=", "1").or("id", "=", primaryKeyValue)},
                "billdate");
        List<DynamicObject> dbtoplist = Arrays.asList(dbtops);
        List<DynamicObject> selectTop = dbtoplist.stream().filter(row -> primaryKeyValue.equals(row.getPkValue())).collect(Collectors.toList());
        List<DynamicObject> saveDybamicObjects = new ArrayList<>();
        // The selected notice is saved first, with istop set to true.
        selectTop.get(0).set(ISTOP,true);
        saveDybamicObjects.addAll(selectTop);

        // The remaining rows are the previously topped notices, still in billdate order, and the
        // loop below relies on that order to untop the earliest.
        List<DynamicObject> filterDbTops = dbtoplist.stream().filter(row -> !primaryKeyValue.equals(row.getPkValue())).collect(Collectors.toList());
        //已置顶的公告超出数量时，按单据日期从早到晚取消置顶
        String noticetitle_cn = null;
        // Keeps at most MAXLENTH - 1 others plus the new one, for MAXLENTH in total. Example: 5 already topped gives
        // a loop bound of 1, so the earliest one is untopped. With 7, the three earliest are
        // untopped.
        if(!CollectionUtils.isEmpty(filterDbTops) && filterDbTops.size()>=MAXLENTH){
            for (int i=0;i<filterDbTops.size()-(MAXLENTH-1);i++){
                // noticetitle_cn is overwritten on each pass, so it ends holding only the Chinese
                // title of the last notice untopped, and the tip names that one.
                OrmLocaleValue noticetitle =   (OrmLocaleValue)filterDbTops.get(i).get("noticetitle");
                noticetitle_cn = noticetitle.getLocaleValue_zh_CN();
                filterDbTops.get(i).set(ISTOP,"0");
            }
        }
        // All previously topped notices are saved, including those left unchanged, in one update
        // call together with the selected notice.
        saveDybamicObjects.addAll(filterDbTops);
        SaveServiceHelper.update(saveDybamicObjects.toArray(new DynamicObject[saveDybamicObjects.size()]));
        // No tip appears when nothing was untopped. For example, with 3 others topped the loop is
        // skipped and the title stays null.
        if(Objects.nonNull(noticetitle_cn)){
            getView().showTipNotification(String.format(ResManager.loadKDString("置顶替换 : %1$s", "SouNoticeListPlugin_5", "scm-sou-formplugin", new Object[0]), noticetitle_cn));
        }
        //刷新列表
        log.info("SouNoticeListPlugin  top success");
        this.getView().invokeOperation("refresh");
    }

    /**
     * 加载数据后处理，应用为src时隐藏新建按钮
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The app id comes from the show parameter, so the same list opened from another app keeps
        // its new button.
        String appId = this.getView().getFormShowParameter().getAppId();
        if ("src".equals(appId)) {
            this.getView().setVisible(false, new String[]{"tblnew"});
        }
    }
}
