/*
 * Limits the sourcing home page bid hall statistics card to bills whose org is among those OrgUtil
 * returns for sou_bidbill.
 */
package kd.scm.sou.formplugin.index;

import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BillStatsCardCustomFilter;
import kd.scm.common.util.OrgUtil;

/**
 * 寻源-首页-竞价大厅
 */
public class SouMainPageBidHallCardFilterPlugin extends BillStatsCardCustomFilter {
    @Override
    public QFilter getCustomFilter(){
        return new QFilter("org", "in",	OrgUtil.getAllSettlePermssionOrgs("sou_bidbill"));
    }
}
