/*
 * Comparison-bill list plugin that links to the shared rule-switch form through
 * IPbdBotpSwitchPlugin. On bind, it shows tbltraceorder only when pur_updateparamconfig holds
 * paramkey souApplyBotp with value Y. On push, it calls showPbdBotpForm and turns result code '3'
 * (mixed inquiry sources) and '4' (bill not audited) into error notifications.
 */
package kd.scm.sou.formplugin.list;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.form.IPbdBotpSwitchPlugin;
import kd.scm.common.form.PbdBotpSwitchFun;

/**
 * 比价单Botp列表插件，实现IPbdBotpSwitchPlugin接口。
 */
public class SouCompareBotpList extends AbstractListPlugin implements IPbdBotpSwitchPlugin {

    /**
     * 重写afterBindData方法，根据pur_updateparamconfig控制按钮显示
     */
    @Override
    public void afterBindData(EventObject e) {
        // 查询参数配置中是否启用souApplyBotp
        boolean souApplyBotp =
                QueryServiceHelper.exists("pur_updateparamconfig", new QFilter[] {new QFilter("paramkey", "=", "souApplyBotp")
                        .and(new QFilter("paramvalue", "=", "Y"))});
        // 无此KEY下按钮不可见
        if (souApplyBotp) {
            // Any row matching both key and value Y is enough; a missing key hides the button.
            this.getView().setVisible(Boolean.TRUE, new String[] {"tbltraceorder"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"tbltraceorder"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Handles only push. This method never cancels the operation itself, and other result
        // codes give no message here.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("push".equals(operateKey)) {
            char type = showPbdBotpForm(args, null, new PbdBotpSwitchFun());
            if ('3' == type) {
                this.getView().showErrorNotification(ResManager.loadKDString("您所选择的分录包含不同询价来源，请重新选择。", "SouCompareBotpList_0",
                        "scm-sou-formplugin", new Object[0]));
            } else if ('4' == type) {
                this.getView().showErrorNotification(ResManager.loadKDString("您所选择的单据，单据状态不是“已审核”，请重新选择。", "SouCompareBotpList_1",
                        "scm-sou-formplugin", new Object[0]));
            }
        }
    }

}
