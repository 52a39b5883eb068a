package kd.scm.sou.service;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 寻源采购组控制服务：当前用户的采购组取自其启用、已审核的业务员（pur_bizperson）。
 */
public class SouGroupParamerterServiceImp implements ISouGroupParamerterService {

    @Override
    public QFilter getCurrUserGroupFilter() {
        Set<Long> groups = getCurrUserGroups();
        return groups.isEmpty() ? null : new QFilter("person.group", "in", groups);
    }

    @Override
    public QFilter getCurrUserGroupFilter(String personKey) {
        // The picker of the purchaser field lists purchasers, so their own group is filtered.
        Set<Long> groups = getCurrUserGroups();
        return groups.isEmpty() ? null : new QFilter("group", "in", groups);
    }

    /**
     * 当前用户所在的采购组。
     *
     * @return the ids of the groups of the current user's enabled, audited business persons; empty when none
     */
    protected Set<Long> getCurrUserGroups() {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId())
                .and("enable", "=", "1").and("status", "=", "C");
        Set<Long> groups = new LinkedHashSet<>();
        for (DynamicObject person : QueryServiceHelper.query("pur_bizperson", "group", new QFilter[] {filter})) {
            long group = person.getLong("group");
            if (group != 0L) {
                groups.add(group);
            }
        }
        return groups;
    }
}
