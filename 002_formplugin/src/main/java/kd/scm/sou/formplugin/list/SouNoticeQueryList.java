/*
 * Adds a filter to the sourcing notice query list when the caller passes a biztype custom
 * parameter. Rows are then limited to audited notices with supscope 1 whose biztype is in the
 * passed list.
 */
package kd.scm.sou.formplugin.list;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 寻源公告单查询用列表插件
 */
public class SouNoticeQueryList extends AbstractListPlugin {
    public static final String JUMP_BIZTYPE = "biztype";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getShowParameter().getCustomParams();
        List<QFilter> qFilters = e.getQFilters();
        // The value is a comma-separated list: "a,b" becomes an in filter on ["a","b"]. Without
        // the parameter no filter is added, and all rows the parent allows are shown.
        String biztype = (String) customParams.get(JUMP_BIZTYPE);
        if (biztype != null) {
            String[] biztypes = biztype.split(",");
            //只显示已审核且supscope为1的公告；根据业务类型筛选
            qFilters.add(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getVal())
                    .and("supscope", QCP.equals, "1")
                    .and("biztype", QCP.in, biztypes));
        }
    }
}
