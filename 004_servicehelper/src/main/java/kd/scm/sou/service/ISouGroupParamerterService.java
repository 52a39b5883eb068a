package kd.scm.sou.service;

import kd.bos.orm.query.QFilter;

/**
 * 寻源采购组控制：当前用户所在采购组的过滤条件。
 * A null filter means the current user is under no group control and nothing is restricted.
 */
public interface ISouGroupParamerterService {

    /**
     * Filter on sourcing bills: the bills whose purchaser ("person") belongs to one of the current user's purchase
     * groups.
     *
     * @return the filter, or null when the current user is in no purchase group
     */
    QFilter getCurrUserGroupFilter();

    /**
     * Filter on the picker of a purchaser field: the purchasers (pur_bizperson) of the current user's purchase
     * groups.
     *
     * @param personKey the purchaser field whose picker is filtered, e.g. "person"
     * @return the filter, or null when the current user is in no purchase group
     */
    QFilter getCurrUserGroupFilter(String personKey);
}
