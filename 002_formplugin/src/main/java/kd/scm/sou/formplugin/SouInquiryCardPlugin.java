/*
 * Configures a card template for sou_inquiry whose data is restricted to audited bills, to the
 * current user's list permission filters and to the user's sourcing group filter, all ANDed into
 * the inherited qFilter.
 */
package kd.scm.sou.formplugin;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.parent.ScmCardTplPlugin;
import kd.scm.sou.service.ISouGroupParamerterService;
import kd.scm.sou.service.SouGroupParamerterServiceImp;

/**
 * 寻源单据埋点显示卡片
 */
public class SouInquiryCardPlugin extends ScmCardTplPlugin {

    @Override
    public void initialize() {
        super.initialize();
        this.pageKey = "sou_inquiry";
        // The filter is rebuilt on each initialize call before the permission filters are added to
        // it.
        this.qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("sou_inquiry");
        List<QFilter> filters = PermissionFilterUtil.getListPermissionFilters(dataEntityType,
                true, "SE7SAP7HR2N", null, new UserService());
        for (QFilter filter : filters) {
            this.qFilter.and(filter);
        }
        this.addSouGroupFilter();
    }

    /**
     * 增加寻源组权限控制
     */
    protected void addSouGroupFilter() {
        ISouGroupParamerterService groupService = new SouGroupParamerterServiceImp();
        // A null group filter adds no restriction, leaving only the status and permission
        // conditions.
        QFilter filter = groupService.getCurrUserGroupFilter();
        if (filter != null) {
            this.qFilter.and(filter);
        }
    }
}
